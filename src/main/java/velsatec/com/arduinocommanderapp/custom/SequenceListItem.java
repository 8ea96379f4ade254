/*
 * Holds a sequence entry (an image resource ID and a name) and makes it Parcelable. Identity is
 * the name alone: equals and hashCode ignore imageID. Two entries with the same name but different
 * images are therefore equal, and a collection keyed on these items treats names as unique.
 */
package velsatec.com.arduinocommanderapp.custom;

import android.os.Parcel;
import android.os.Parcelable;

public class SequenceListItem implements Parcelable {

    private int imageID;
    private String sequenceName;

    public SequenceListItem(int imageID, String sequenceName) {
        this.imageID = imageID;
        this.sequenceName = sequenceName;
    }

    /**
     * Reads the int and then the string, matching writeToParcel; swapping either order would
     * misread both fields.
     */
    protected SequenceListItem(Parcel in) {
        imageID = in.readInt();
        sequenceName = in.readString();
    }

    public void setImageID(int imageID) {
        this.imageID = imageID;
    }

    public void setSequenceName(String sequenceName) {
        this.sequenceName = sequenceName;
    }

    public int getImageID() {
        return imageID;
    }

    public String getSequenceName() {
        return sequenceName;
    }

    @Override
    public boolean equals(Object aThat) {
        if ( aThat == null ) return false;
        if ( !(aThat instanceof SequenceListItem) ) return false;
        //cast to native object is now safe
        SequenceListItem that = (SequenceListItem)aThat ;
        // This item's sequenceName must be non-null, since equals is called on it.
        return this.sequenceName.equals(that.sequenceName);
    }

    @Override
    public int hashCode() {
        return sequenceName.hashCode();
    }

    @Override
    public String toString() {
        // Only the name is returned, so an ArrayAdapter showing these items displays just the
        // name.
        return sequenceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageID);
        dest.writeString(sequenceName);
    }

    public static final Creator<SequenceListItem> CREATOR = new Creator<SequenceListItem>() {
        @Override
        public SequenceListItem createFromParcel(Parcel in) {
            return new SequenceListItem(in);
        }

        @Override
        public SequenceListItem[] newArray(int size) {
            return new SequenceListItem[size];
        }
    };
}
