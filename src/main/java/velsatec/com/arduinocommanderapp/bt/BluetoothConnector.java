/*
 * Wraps the default Bluetooth adapter for the main activity: it toggles power, registers a
 * receiver for adapter state changes, and starts, stops and queries device discovery. Turning on
 * first requests coarse location permission if it is missing, then asks the system to enable
 * Bluetooth through a request intent. Turning off disables the adapter directly. Discovery start
 * and stop do nothing while the adapter is off.
 */
package velsatec.com.arduinocommanderapp.bt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import velsatec.com.arduinocommanderapp.MainActivity;

public class BluetoothConnector {

    /**
     * Acts as a toggle: an enabled adapter is disabled; otherwise the enable request is shown.
     */
    public void enableBluetooth(MainActivity mainActivity) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(mBluetoothAdapter.isEnabled()){
            //Bluetooth is enabled
            mBluetoothAdapter.disable();
        }else{

            enableBluetoothConnection(mainActivity);
        }

    }

    private void enableBluetoothConnection(MainActivity mainActivity) {
        // Both requests are started without waiting for each other; each shows its own system
        // prompt, and results come back to the main activity.
        checkRuntimePermissions(mainActivity);
        requestBluetoothConnection(mainActivity);
    }

    private void requestBluetoothConnection(MainActivity mainActivity) {
        // Request code 1 identifies this result in the activity's result callback.
        int REQUEST_ENABLE_BT = 1;
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mainActivity.startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
    }

    private void checkRuntimePermissions(MainActivity mainActivity) {
        if(ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // Request code 1 identifies this permission result in the activity's callback.
            ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    public void registerReceiver(MainActivity mainActivity, BluetoothReceiver bluetoothReceiver) {

        // Only adapter state changes are delivered, so the receiver sees the turning-on, on,
        // turning-off and off transitions.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mainActivity.registerReceiver(bluetoothReceiver, filter);

    }

    public void startDeviceDiscovery() {

        if (isBluetoothEnabled()){
            // Found devices and discovery start and end arrive later as broadcasts, not as a
            // return value.
            BluetoothAdapter.getDefaultAdapter().startDiscovery();
        }

    }

    public void stopDeviceDiscovery() {

        if (isBluetoothEnabled())
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

    }

    public boolean isBluetoothEnabled() {
        return  BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public boolean isDiscovering() {
        return BluetoothAdapter.getDefaultAdapter().isDiscovering();
    }

}
