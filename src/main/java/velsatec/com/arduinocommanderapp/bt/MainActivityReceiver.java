/*
 * Passes connection status broadcasts to the main activity through the SocketListener interface.
 * Only a true connected flag and a false connecting flag are forwarded, so these calls never set
 * connected to false or connecting to true.
 */
package velsatec.com.arduinocommanderapp.bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velsatec.com.arduinocommanderapp.MainActivity;

public class MainActivityReceiver extends BroadcastReceiver {

    private MainActivity mainActivity;

    @Override
    public void onReceive(Context context, Intent intent) {

        // setMainActivity must be called before the first broadcast.
        SocketListener listener = mainActivity;

        if (intent.getBooleanExtra("isSocketConnected", false)) {
            listener.setSocketConnected(true);
        }
        if (!intent.getBooleanExtra("isSocketConnecting", false)) {
            listener.setSocketConnecting(false);
        }

    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public interface SocketListener {
        void setSocketConnected(boolean connected);
        void setSocketConnecting(boolean connecting);
    }
}
