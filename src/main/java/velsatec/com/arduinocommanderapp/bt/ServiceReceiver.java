/*
 * Writes the text of a broadcast's "msg" extra to the connector's socket while the connector
 * reports being connected. Each char goes through OutputStream.write(int), which keeps only its
 * low eight bits. A failed write is skipped, and the next char is still tried.
 */
package velsatec.com.arduinocommanderapp.bt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class ServiceReceiver extends BroadcastReceiver{

    private DeviceConnector deviceConnector;

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("msg");
        // deviceConnector must be set first; a message without the "msg" extra is ignored.
        if (deviceConnector.isConnected() && message != null){
            for (char ch : message.toCharArray()){
                try {
                    deviceConnector.getSocket().getOutputStream().write(ch);
                } catch (IOException ignored) {}
            }
        }

    }

    public void setDeviceConnector(DeviceConnector deviceConnector) {
        this.deviceConnector = deviceConnector;
    }
}
