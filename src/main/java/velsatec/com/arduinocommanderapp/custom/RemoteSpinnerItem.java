/*
 * Wraps one button title for a spinner entry and makes it Parcelable. That single string is the
 * only state written to and read back from a Parcel.
 */
package velsatec.com.arduinocommanderapp.custom;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteSpinnerItem implements Parcelable {

    private String mButton;

    public RemoteSpinnerItem(String button) {
        mButton = button;
    }

    protected RemoteSpinnerItem(Parcel in) {
        mButton = in.readString();
    }

    public void setButtonTitle(String button) {
        mButton = button;
    }


    public String getButtonTitle() {
        return mButton;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mButton);
    }

    /**
     * Android finds this static field by name when it rebuilds items or arrays of items from a
     * Parcel.
     */
    public static final Parcelable.Creator<RemoteSpinnerItem> CREATOR = new Parcelable.Creator<RemoteSpinnerItem>() {
        public RemoteSpinnerItem createFromParcel(Parcel in) {
            return new RemoteSpinnerItem(in);
        }

        public RemoteSpinnerItem[] newArray(int size) {
            return new RemoteSpinnerItem[size];
        }
    };
}
