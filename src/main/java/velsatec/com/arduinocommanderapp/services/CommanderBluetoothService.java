package velsatec.com.arduinocommanderapp.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.bt.DeviceConnector;
import velsatec.com.arduinocommanderapp.bt.ServiceReceiver;
import velsatec.com.arduinocommanderapp.custom.DeviceListItem;

/**
 * <p>
 * Android Service class for starting, maintaining, and ending bluetooth connection
 * to Arduino module.
 */
public class CommanderBluetoothService extends Service {

    /**
     * Device connector object for connecting to Arduino device.
     **/
    private DeviceConnector deviceConnector;

    /**
     * Service Receiver for maintaining local broadcast commands and procedures required.
     **/
    private ServiceReceiver serviceReceiver;

    /**
     * Periodically writes to the Arduino module asynchronously to test the connection.
     **/
    private volatile Thread checker;

    /**
     * Checks if thread is live.
     **/
    private volatile boolean isCheckerAlive;

    /*******************************************************************************************************/

    @Override
    public void onCreate() {
        // Builds the connector and receiver once per service instance; each onStartCommand reuses
        // them for the new device.
        super.onCreate();

        deviceConnector = new DeviceConnector(getApplicationContext());
        serviceReceiver = new ServiceReceiver();

        serviceReceiver.setDeviceConnector(deviceConnector);
        // Messages broadcast with the "BT Service" action, as the stopwatch classes send them,
        // reach serviceReceiver, which passes them to the same deviceConnector.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(serviceReceiver, new IntentFilter("BT Service"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DeviceListItem deviceItem = intent.getParcelableExtra("deviceItem");
        String contentText = "Connected to " + deviceItem.getName();

        createForegroundNotification(deviceItem, contentText);

        deviceConnector.setDeviceItem(deviceItem);
        // Clears the force-stopped flag that onDestroy sets, so a new start is not treated as
        // stopped.
        deviceConnector.setForceStopped(false);

        deviceConnector.attemptConnection();
        // Started after attemptConnection; the checker first waits out the connecting phase before
        // writing.
        testConnectionPeriodically();


        // The system does not recreate this service after killing it; a new connection needs a
        // fresh start carrying a "deviceItem" extra.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared before the socket is closed, so a checker sleeping in pause ends its loop
        // instead of writing to the closed socket.
        isCheckerAlive = false;
        deviceConnector.setForceStopped(true);
        deviceConnector.getDeviceItem().connectionReady(false);

        deviceConnector.closeSocket();
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(serviceReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(deviceConnector.getBondingReceiver());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; all communication goes through local broadcasts.
        return null;
    }

    /**
     * Sets notification to be displayed while this service is used.
     **/
    private void createForegroundNotification(DeviceListItem deviceItem, String contentText) {
        // On Android 8.0 and later, a channel with this id has to exist before the notification is
        // posted, so it is created here first. Creating an existing channel changes nothing.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(
                "exampleServiceChannel", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("Commander Bluetooth Service").build());
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), "exampleServiceChannel")
                                        .setContentTitle("Commander Bluetooth Service")
                                        .setContentText(contentText)
                                        .setSmallIcon(R.drawable.icon)
                                        .build();

        // startForeground does not accept an id of 0.
        startForeground(1, notification);
    }

    /**
     * Loops asynchronously to test connection to connected bluetooth device.
     * Exits Service and corresponding activities if connection is severed.
     **/
    private void testConnectionPeriodically() {
        isCheckerAlive = true;

        checker = new Thread(() -> {
            // Polls every 10 ms so no write is tried on a socket that is still connecting.
            while (deviceConnector.isConnecting()) {
                pause(10);
            }

            // A checker left from an earlier start ends once a later start replaces it.
            while (isCheckerAlive && checker == Thread.currentThread()) {
                try {
                    // Writes one byte, 13 (carriage return), as a keep-alive. The example sketch
                    // ignores this character, so no pin changes. A failed write is how a lost
                    // connection is detected.
                    deviceConnector.getSocket().getOutputStream().write(13);
                    deviceConnector.getSocket().getOutputStream().flush();
                    pause(500);
                } catch (IOException e) {
                    isCheckerAlive = false;
                    // The loop ends because the flag is now false. The service itself is only
                    // asked to finish by broadcast.
                    exitProcedure();
                }
            }
        });


        checker.start();
    }

    /**
     * Procedure exiting service and destroys module initialization activities.
     **/
    private void exitProcedure() {
        Intent killActServiceIntent = new Intent("Activity Receiver");
        killActServiceIntent.putExtra("finish", "finish");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(killActServiceIntent);
    }

    /**
     * Pause between actions.
     *
     * @param val time in milliseconds.
     *
     * @return true if successful. Otherwise false.
     **/
    private boolean pause(int val) {
        try {
            Thread.sleep(val);
        } catch (InterruptedException e) {
            // Callers ignore the result, so an interrupt only shortens the pause.
            return false;
        }
        return true;
    }
}
