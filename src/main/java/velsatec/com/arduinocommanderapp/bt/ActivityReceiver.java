/*
 * Finishes the activity it is bound to when a broadcast carries the "finish" extra with the value
 * "finish", first stopping the stopwatch executor if one is set and running. SelectionActivity
 * registers it for the "Activity Receiver" action.
 */
package velsatec.com.arduinocommanderapp.bt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velsatec.com.arduinocommanderapp.utils.StopwatchExecutor;

public class ActivityReceiver extends BroadcastReceiver{

    private StopwatchExecutor stopwatchExecutor;
    private Activity activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("finish");

        if (msg != null) {

            if (msg.equals("finish")) {

                if (stopwatchExecutor != null) {
                    if (stopwatchExecutor.isRunning()) {
                        stopwatchExecutor.stop();
                    }
                }
                // setActivity must have been called before a finish message arrives; any other
                // message is ignored.
                activity.finish();
            }
        }
    }

    public void setActivity(Activity activity) { this.activity = activity; }
    public void setStopwatchExecutor(StopwatchExecutor stopwatchExecutor) { this.stopwatchExecutor = stopwatchExecutor; }
}
