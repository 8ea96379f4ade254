/*
 * Mutable holder for a remote-control button: its name and the messages for press (on) and release
 * (off). It is Parcelable so that button lists can be passed in Intents or Bundles. Parcel values
 * are positional, so writeToParcel and the Parcel constructor must both keep the order name, on,
 * off.
 */
package velsatec.com.arduinocommanderapp.custom;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteButton implements Parcelable {

    private String buttonName;
    private String onMessage;
    private String offMessage;

    public RemoteButton(String buttonName, String onMessage, String offMessage) {
        this.buttonName = buttonName;
        this.onMessage = onMessage;
        this.offMessage = offMessage;
    }

    /**
     * The read order must match writeToParcel exactly; a mismatch would silently put one string
     * into another field.
     */
    protected RemoteButton(Parcel in) {
        buttonName = in.readString();
        onMessage = in.readString();
        offMessage = in.readString();
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public void setOnMessage(String onMessage) {
        this.onMessage = onMessage;
    }

    public void setOffMessage(String offMessage) {
        this.offMessage = offMessage;
    }

    public String getButtonName() {
        return buttonName;
    }

    public String getOnMessage() {
        return onMessage;
    }

    public String getOffMessage() {
        return offMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(buttonName);
        parcel.writeString(onMessage);
        parcel.writeString(offMessage);
    }

    @Override
    public String toString() {
        return "RemoteButton{" +
                "button='" + buttonName + '\'' +
                "onMessage='" + onMessage + '\'' +
                ", offMessage='" + offMessage + '\'' +
                '}';
    }

    /**
     * Android finds this static CREATOR field by name when it rebuilds RemoteButton objects and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<RemoteButton> CREATOR = new Parcelable.Creator<RemoteButton>() {
        public RemoteButton createFromParcel(Parcel in) {
            return new RemoteButton(in);
        }

        public RemoteButton[] newArray(int size) {
            return new RemoteButton[size];
        }
    };
}
