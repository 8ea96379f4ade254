/*
 * Opens an RFCOMM socket to the chosen device on a background thread and reports the outcome to
 * the main screen through "MainActivityBroadcast" local broadcasts that carry connected and
 * connecting flags. A bond-state receiver registered in the constructor notes whether pairing
 * started during the attempt. If it did, the socket is closed after success is reported; otherwise
 * the selection screen is launched. On any socket failure the Bluetooth service is stopped and
 * both flags are reported false. setDeviceItem must be called before attemptConnection.
 */
package velsatec.com.arduinocommanderapp.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.UUID;

import velsatec.com.arduinocommanderapp.activities.SelectionActivity;
import velsatec.com.arduinocommanderapp.custom.DeviceListItem;
import velsatec.com.arduinocommanderapp.services.CommanderBluetoothService;

public class DeviceConnector {

    /**
     * A fixed service UUID used to create the RFCOMM socket.
     */
    private static final UUID SR_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private Context mContext;
    private DeviceListItem deviceItem;

    private BluetoothDevice device;
    private BluetoothSocket socket;

    private boolean isForceStopped;
    private boolean isConnected;
    private boolean isConnecting;
    private boolean isBonding;

    private BroadcastReceiver bondingReceiver;



    public DeviceConnector(Context context) {


        mContext = context;
        isConnected = false;
        // Starts as connecting, so a caller that polls isConnecting before the thread runs sees an
        // attempt in progress.
        isConnecting = true;

        // Records that pairing began for some device. connectToModule clears it at the start of
        // each attempt, so only a pairing during that attempt counts.
        bondingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
                    BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if(mDevice.getBondState() == BluetoothDevice.BOND_BONDING){
                        isBonding = true;
                    }
                }
            }
        };
        // Registered on the given context; getBondingReceiver exposes it so the owner can
        // unregister it.
        mContext.registerReceiver(bondingReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    public void attemptConnection() {
        // Socket creation and connect block, so they run off the calling thread, and connect is
        // tried only if the socket was created.
        new Thread(() -> {
            if (createSocket()) {
                connectToModule();
            }
        }).start();
    }

    private void startModeSelection() {
        Intent intent = new Intent(mContext, SelectionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    private void connectToModule() {
        isConnecting = true;
        isBonding = false;
        // Discovery is cancelled first, since an ongoing scan slows a connect.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        try {
            // Blocks until the link is up or throws.
            socket.connect();
        } catch (IOException e) {
            // The failed socket is closed so it is not left open.
            try { socket.close(); } catch (IOException ignored) {}
            stopSocketService();
            isConnected = false;
            isConnecting = false;
            broadcastConnectionStatus();

            return;
        }

        // The one-second wait gives the bonding receiver time to report whether this connect
        // started pairing.
        pause(1000);

        // Both branches broadcast success first. Pairing then closes the socket instead of opening
        // the selection screen.
        if (this.isBonding) {
            isConnected = true;
            isConnecting = false;
            broadcastConnectionStatus();
            closeSocket();
        } else {
            isConnected = true;
            isConnecting = false;
            broadcastConnectionStatus();
            startModeSelection();
        }
    }

    private boolean createSocket() {
        // Requires deviceItem to be set, because its address picks the remote device.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceItem.getAddress());

        try {
            socket = device.createRfcommSocketToServiceRecord(SR_UUID);
        } catch (IOException e) {
            stopSocketService();
            isConnected = false;
            isConnecting = false;
            broadcastConnectionStatus();


            return false;
        }
        return true;
    }

    public void closeSocket() {

        // Closing runs on its own thread and retries until close succeeds, which clears
        // isConnected. A null socket or an already disconnected state ends the loop at once.
        new Thread(() -> {
            while (socket != null && isConnected) {
                try {
                    socket.close();
                    isConnected = false;
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    private void stopSocketService() {
        Intent intent = new Intent(mContext, CommanderBluetoothService.class);
        mContext.stopService(intent);
    }

    private void startBluetoothService() {
        Intent intent = new Intent(mContext, CommanderBluetoothService.class);
        intent.putExtra("deviceItem", deviceItem);
        mContext.startService(intent);
    }

    private void broadcastConnectionStatus() {
        // MainActivityReceiver reads these two flags.
        Intent intent = new Intent("MainActivityBroadcast");
        intent.putExtra("isSocketConnected", isConnected);
        intent.putExtra("isSocketConnecting", isConnecting);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void setDeviceItem(DeviceListItem device) {
        this.deviceItem = device;
    }

    public DeviceListItem getDeviceItem() {
        return deviceItem;
    }
    public BluetoothSocket getSocket() {
        return socket;
    }
    public boolean isConnected() {
        return isConnected;
    }
    public boolean isForceStopped() {
        return isForceStopped;
    }
    public boolean isConnecting() {
        return isConnecting;
    }
    public void setForceStopped(boolean forceStopped) {
        this.isForceStopped = forceStopped;
    }
    public BroadcastReceiver getBondingReceiver() {
        return bondingReceiver;
    }
    /**
     * An interruption is printed and ends the wait early.
     */
    private void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
