package velsatec.com.arduinocommanderapp.utils;

import android.content.Intent;
import android.os.CountDownTimer;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;

import velsatec.com.arduinocommanderapp.activities.StopwatchActivity;
import velsatec.com.arduinocommanderapp.custom.StopwatchListItem;

/**
 * Counts down the time of a single {@link StopwatchListItem} and shows the remaining time.
 * <p>
 * Sends the item's end message to the module when the countdown finishes, if one is set.
 **/
public class StopwatchTimer {

    /**
     * Item whose time is counted down and whose end message is sent.
     **/
    StopwatchListItem stopwatchListItem;

    /**
     * Remaining time split into hours, minutes, seconds and milliseconds.
     **/
    long hour;
    long minute;
    long second;
    long milisecond;

    /**
     * Displays current timer.
     **/
    TextView hDisplay;
    TextView mDisplay;
    TextView sDisplay;
    TextView msDisplay;

    /**
     * Used to executed timer.
     **/
    private CountDownTimer countDownTimer;
    private StopwatchActivity stopwatchActivity;

    /**
     * Time until timer completes in milliseconds.
     **/
    long millisUntilEnd;

    /**
     * Flag that check if timer is complete.
     **/
    boolean isFinished;

    /*******************************************************************************************************/
    /**
     * @param stopwatchListItem is the timer executed.
     **/
    public StopwatchTimer(StopwatchListItem stopwatchListItem, StopwatchActivity stopwatchActivity) {
        this.stopwatchListItem = stopwatchListItem;
        this.stopwatchActivity = stopwatchActivity;
    }

    /**
     * Shows the item's time and starts the countdown on the UI thread,
     * updating the TextViews with the remaining time on every tick.
     **/
    public void start() {
        // Integer.parseInt throws on empty or non-numeric fields.
        hour = Integer.parseInt(stopwatchListItem.getHour());
        minute = Integer.parseInt(stopwatchListItem.getMinute());
        second = Integer.parseInt(stopwatchListItem.getSecond());
        milisecond = Integer.parseInt(stopwatchListItem.getMilisecond());

        // Shows the item's full time right away, before the first tick.
        stopwatchActivity.runOnUiThread(() -> {
            hDisplay.setText(stopwatchListItem.getHour() + ":");
            mDisplay.setText(stopwatchListItem.getMinute() + ":");
            sDisplay.setText(stopwatchListItem.getSecond() + ":");
            msDisplay.setText(stopwatchListItem.getMilisecond());
        });

        long timer = TimeUnit.HOURS.toMillis(hour)
                    + TimeUnit.MINUTES.toMillis(minute)
                    + TimeUnit.SECONDS.toMillis(second)
                    + milisecond;

        // Built on the UI thread, because CountDownTimer needs a Looper and start() is called from
        // the Worker thread. Its callbacks then also run on the UI thread, so the TextViews can be
        // set directly.
        stopwatchActivity.runOnUiThread(() ->
        (countDownTimer = new CountDownTimer(timer, 1) {
            public void onTick(long millisUntilFinished) {
                millisUntilEnd = millisUntilFinished;
                // For example, 3,723,400 ms left gives 1 h, 62 - 60 = 2 min, 3,723 - 3,600 - 120 =
                // 3 s and 400 ms.
                hour = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);

                minute = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                        - TimeUnit.HOURS.toMinutes(hour);

                second = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)
                        - TimeUnit.HOURS.toSeconds(hour)
                        - TimeUnit.MINUTES.toSeconds(minute);

                milisecond = millisUntilFinished - TimeUnit.HOURS.toMillis(hour)
                        - TimeUnit.MINUTES.toMillis(minute)
                        - TimeUnit.SECONDS.toMillis(second);

                String hourToDisplay = formatTime(hour + "") + ":";
                String minuteToDisplay = formatTime(minute + "") + ":";
                String secondToDisplay = formatTime(second + "") + ":";
                String msToDisplay = formatTimeMS(milisecond + "");

                hDisplay.setText(hourToDisplay);
                mDisplay.setText(minuteToDisplay);
                sDisplay.setText(secondToDisplay);
                msDisplay.setText(msToDisplay);
            }

            public void onFinish() {
                if (!stopwatchListItem.getEndMSG().equals("")) {
                    sendMsgToModule(stopwatchListItem.getEndMSG());
                }

                // Set only after the end message has been sent; StopwatchExecutor polls this flag.
                isFinished = true;
                }
            }).start());
    }

    /**
     * Marks the timer finished and cancels the countdown.
     **/
    public void stop() {
        if (countDownTimer != null) {
            // Marks the timer finished without sending the end message, which only onFinish sends.
            isFinished = true;
            countDownTimer.cancel();
        }
    }

    /**
     * Sends message to module through Bluetooth Service.
     **/
    final void sendMsgToModule(String msg) {
        Intent intent = new Intent("BT Service");
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(stopwatchActivity).sendBroadcast(intent);
    }

    /**
     * Always gives the remaining hour, minute, and second
     * string value at least two digits.
     **/
    final String formatTime(String time) {
        // Values already two or more digits long pass unchanged. For example, "7" becomes "07" and
        // "100" stays "100".
        if (time.length() < 2) {
            if (time.length() < 1)
                return "00";

            time = "0" + time;
        }
        return time;
    }

    /**
     * Always gives the remaining millisecond
     * string value at least three digits.
     **/
    final String formatTimeMS(String time) {
        // For example, "7" becomes "007", "42" becomes "042" and "350" is unchanged.
        if (time.length() < 3) {
            if (time.length() < 2) {
                if (time.length() < 1)
                    return "000";

                return "00" + time;
            }
            time = "0" + time;
        }
        return time;
    }

    /**
     * Setters: Objects initialized from proper activity classes.
     **/
    public void setHourDisplay(TextView hDisplay) {
        this.hDisplay = hDisplay;
    }

    public void setMinuteDisplay(TextView mDisplay) {
        this.mDisplay = mDisplay;
    }

    public void setSecondDisplay(TextView sDisplay) {
        this.sDisplay = sDisplay;
    }

    public void setMilisecondDisplay(TextView msDisplay) {
        this.msDisplay = msDisplay;
    }

    /**
     * Retrieves time remaining in the timer in milliseconds.
     **/
    public long getMillisUntilEnd() {
        return millisUntilEnd;
    }

    /**
     * Checks if timer is completed.
     **/
    public boolean isFinished() {
        return isFinished;
    }
}
