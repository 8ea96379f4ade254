package velsatec.com.arduinocommanderapp.custom;

import android.os.Parcel;
import android.os.Parcelable;

//<base item class for our rv expand items>--------------------------------------------------------
//---(the show msg auto matically equals the start msg unless a change is made to it by the user)---
public class StopwatchListItem implements Parcelable
{
    //-----------------
    //<declarations>---------------------------------------------------------------------------------

    //<arrow id> (drawable resource of the arrow)-------------------------------------------------
    private int arrowID;

    //<the content in the item>-----------------------------------------------------------------
    private String startMSG,endMSG,showMSG;             //the <messages>
    private String delay, hour, minute,                 //the <time>
                   second,milisecond;                   //the <time>

    //--------------
    //<functions>------------------------------------------------------------------------------------

    //<default constructor>---------------------------------------------------------------------------
    public StopwatchListItem(int arrow, String start, String end, String show, String hh, String mm, String ss, String ms)
    {
        // The constructor is the only place the time parts are set. Each one is zero-padded before
        // delay is built from them.
        arrowID = arrow;
        startMSG = start;
        showMSG = show;
        endMSG = end;
        hour = formatTime(hh);
        minute = formatTime(mm);
        second = formatTime(ss);
        milisecond = formatTimeMS(ms);
        // Example: hh "1", mm "", ss "5", ms "7" gives "01:00:05:007". equals and hashCode compare
        // this string.
        delay = hour + ":" + minute + ":" + second + ":" + milisecond;
    }

    //<for retrieving a parcelable>-----------------------------------------------------------------------------------
    protected StopwatchListItem(Parcel in)
    {
        // They must be read in the same order writeToParcel writes them: start, end, show, delay,
        // then the arrow and the time parts that getDelay and the stopwatch read.
        startMSG = in.readString();
        endMSG = in.readString();
        showMSG = in.readString();
        delay = in.readString();
        arrowID = in.readInt();
        hour = in.readString();
        minute = in.readString();
        second = in.readString();
        milisecond = in.readString();
    }

    //<parcelable creator>----------------------------------------------------------------------------------
    public static final Creator<StopwatchListItem> CREATOR = new Creator<StopwatchListItem>()
    {
        @Override
        public StopwatchListItem createFromParcel(Parcel in)
        {
            return new StopwatchListItem(in);
        }

        @Override
        public StopwatchListItem[] newArray(int size)
        {
            return new StopwatchListItem[size];
        }
    };

    //<setters>-------------------------------------
    public void setArrowID(int arrowID) {
        this.arrowID = arrowID;
    }
    /**
     * Only showMSG and arrowID can change after construction. startMSG and delay, which drive
     * equality, stay fixed.
     */
    public void setShowMSG(String showMSG){this.showMSG = showMSG;}

    //<get functions>------------------------------------------------------------------------------------------
    public String getStartMSG(){return startMSG;}
    public String getEndMSG(){return endMSG;}
    public String getShowMSG(){return showMSG;}
    /**
     * This is rebuilt from the padded parts on each call rather than returning the delay field.
     */
    public String getDelay(){ return hour + ":" + minute + ":" + second + ":" + milisecond;}
    public int getArrowID() {return arrowID;}
    public String getHour() {return hour;}
    public String getMinute() {return minute;}
    public String getSecond() {return second;}
    public String getMilisecond() { return milisecond;}

    //<series of functions for filling out the input times>----------------------------------------------------------------
    private String formatTime(String time)
    {
        // Pads to at least two characters: "" becomes "00" and "7" becomes "07". Input of two or
        // more characters, such as "123", comes back unchanged. A null input throws on length().
        if (time.length() < 2)
        {
            // <zeros> will be initialized to the format : "00"
            if (time.length() < 1)
                time = "00";
            else // <zero> will be initialized to the format : "09/08"
                time = "0" + time;
        }
        return time;
    }
    private String formatTimeMS(String time)
    {
        // Pads to at least three characters: "" becomes "000", "7" becomes "007" and "42" becomes
        // "042". Longer input is returned as given.
        if (time.length() < 3)
        {
            // <zeros> will be initialized to the format : "000"
            if (time.length() < 2)
            {
                //<two zeros> will be initialized to the format : "007/006/005"
                if (time.length() < 1)
                    time = "000";
                else
                    time = "00" + time;
            }
            else // <zero> will be initialized to the format : "099/098/097"
                time = "0" + time;
        }
        return time;
    }

    //<equals override>-------------------------------------------------------------------------
    @Override
    public boolean equals(Object object)
    {
        if(object == null)
            return false;
        if(!(object instanceof StopwatchListItem))
            return false;

        //<compare the start messages and delays with each other>
        StopwatchListItem listItem = (StopwatchListItem)object;
        // Items count as equal when start message and delay match. The end message, show message
        // and arrow are ignored. A null startMSG here throws.
        return this.startMSG.equals(listItem.startMSG) && this.delay.equals(listItem.delay);
    }

    //<hash code override>----------------------------------------------------------------------
    @Override
    public int hashCode()
    {
        // Built from the same two fields as equals, so equal items always share a hash code.
        return startMSG.hashCode() + delay.hashCode();
    }

    //<to string override>---------------------------------------------------------------------
    @Override
    public String toString()
    {
        return this.startMSG + ":(" + this.delay + ")";
    }

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in the Parcel constructor.
        dest.writeString(startMSG);
        dest.writeString(endMSG);
        dest.writeString(showMSG);
        dest.writeString(delay);
        dest.writeInt(arrowID);
        dest.writeString(hour);
        dest.writeString(minute);
        dest.writeString(second);
        dest.writeString(milisecond);
    }

}
