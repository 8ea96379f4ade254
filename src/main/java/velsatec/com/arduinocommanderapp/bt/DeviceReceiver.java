/*
 * Fills a shared device list during Bluetooth discovery and drives the scan indicator. A found
 * device becomes a list item named by the name stored under its address, or by the name the device
 * reports if none is stored. New items go to the top of the list, and the adapter is told about
 * each insert. Discovery start shows the dialog's animation and "Scanning" with dots; discovery
 * finish hides both. The list, adapter, text animator and dialog must all be set before broadcasts
 * arrive.
 */
package velsatec.com.arduinocommanderapp.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.custom.DeviceListAdapter;
import velsatec.com.arduinocommanderapp.custom.DeviceListItem;
import velsatec.com.arduinocommanderapp.dialogs.DeviceDialog;
import velsatec.com.arduinocommanderapp.utils.PrefUtilities;
import velsatec.com.arduinocommanderapp.utils.TextAnimator;

public class DeviceReceiver extends BroadcastReceiver {

    private TextAnimator textAnimator;
    private DeviceListAdapter bdViewAdapter;
    private ArrayList<DeviceListItem> deviceItems;
    private DeviceDialog deviceDialog;


    @Override
    public void onReceive(Context context, Intent intent) {

        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {


            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                String savedName = PrefUtilities.getString(context, deviceAddress);

                DeviceListItem dItem;
                // An empty stored value falls back to the name the device reports.
                if (savedName.equals("")) {
                    dItem =  new DeviceListItem(R.drawable.device_signal,
                            deviceName, deviceAddress);
                } else {
                    dItem =  new DeviceListItem(R.drawable.device_signal,
                            savedName, deviceAddress);
                }

                // Devices lacking a reported name or address are skipped, even if a name is stored
                // for them.
                if (deviceName != null && deviceAddress != null) {
                    // Duplicates are judged by DeviceListItem's equals.
                    if (!deviceItems.contains(dItem)) {
                        // The first time an address is seen, its reported name is saved under it;
                        // later sightings show the saved name, which may differ from the reported
                        // one.
                        if (PrefUtilities.getString(context, deviceAddress).equals("")) {
                            PrefUtilities.putString(context, deviceAddress, deviceName);
                            dItem.setName(deviceName);
                        }
                        // Inserted at index 0 so the newest device shows first, and
                        // notifyItemInserted uses the same index.
                        deviceItems.add(0, dItem);
                        bdViewAdapter.notifyItemInserted(0);
                    }
                }
            }

        }

        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            deviceDialog.setAnimationVisible();

            textAnimator.setText("Scanning");
            textAnimator.startDotAnimation(4);

        }
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            deviceDialog.setAnimationInvisible();
            textAnimator.stopDotAnimationNow();

        }

    }

    public void setDeviceItems(ArrayList<DeviceListItem> deviceItems) { this.deviceItems = deviceItems; }
    public void setBdViewAdapter(DeviceListAdapter bdViewAdapter) { this.bdViewAdapter = bdViewAdapter; }
    public void setTextAnimator(TextAnimator textAnimator) { this.textAnimator = textAnimator; }
    public void setDeviceDialog(DeviceDialog deviceDialog) { this.deviceDialog = deviceDialog; }
}
