/*
 * Holds one device entry (an image resource ID, a display name and an address) plus a readiness
 * flag, and lets it travel between Android components as a Parcelable. Parcel writing and reading
 * use the same order: int, then name, then address. The readiness flag is not parcelled, so an
 * unparcelled item starts as not ready. Equality and hashing use only the three parcelled fields,
 * so readiness never affects whether two items match.
 */
package velsatec.com.arduinocommanderapp.custom;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceListItem implements Parcelable {
    private int imageId;
    private String name;
    private String address;
    private boolean isReady;

    public DeviceListItem(int imageId, String name, String address) {
        this.imageId = imageId;
        this.name = name;
        this.address = address;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; isReady is left at
     * false.
     */
    protected DeviceListItem(Parcel in) {
        imageId = in.readInt();
        name = in.readString();
        address = in.readString();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Marks whether the connection to this device is ready.
     * @param isReadyBool True for Ready, False for Faulty or Jammed
     */
    public void connectionReady(boolean isReadyBool) {
        isReady = isReadyBool;
    }

    public boolean isReady() {
        return isReady;
    }

    public int getImageId() {
        return imageId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object aThat) {
        // The name and address of this item must be non-null, since equals is called on them
        // below.
        if ( aThat == null ) return false;
        if ( !(aThat instanceof DeviceListItem) ) return false;
        //cast to native object is now safe
        DeviceListItem that = (DeviceListItem)aThat;
        //now a proper field-by-field evaluation can be made
        return ( this.imageId == that.imageId &&
                this.name.equals(that.name) &&
                this.address.equals(that.address));
    }

    @Override
    public int hashCode() {
        // Summing the three hashes stays consistent with equals. For example, imageId 5, name "A"
        // (hash 65) and address "B" (hash 66) give 136. Overflow simply wraps.
        int result = imageId;
        result += name.hashCode();
        result += address.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return name + ":(" + address + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageId);
        dest.writeString(name);
        dest.writeString(address);
    }

    public static final Creator<DeviceListItem> CREATOR = new Creator<DeviceListItem>() {
        @Override
        public DeviceListItem createFromParcel(Parcel in) {
            return new DeviceListItem(in);
        }

        @Override
        public DeviceListItem[] newArray(int size) {
            return new DeviceListItem[size];
        }
    };
}
