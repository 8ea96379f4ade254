/*
 * Updates the Bluetooth and connect button images and a status text animator whenever the adapter
 * state changes. Each case reads the adapter's current state rather than the intent's extra. The
 * on and off states set the final button images and stop the dot animation. The turning-on and
 * turning-off states set a progress message and a closing message, then start the dots. All four
 * setters must be called before the first broadcast.
 */
package velsatec.com.arduinocommanderapp.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.custom.DeviceListItem;
import velsatec.com.arduinocommanderapp.utils.TextAnimator;

public class BluetoothReceiver extends BroadcastReceiver {

    private ImageView bluetoothBtn;
    private ImageView connectBtn;
    private DeviceListItem selectedDevice;
    private TextAnimator textAnimator;




    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {

            bluetoothBtn.setBackgroundResource(R.drawable.bluetooth_glow_70p);

            // With a device selected, the connect image shows whether it is paired or not paired;
            // a device that is still bonding keeps its current image.
            if (selectedDevice != null) {
                if (BluetoothAdapter.getDefaultAdapter().getRemoteDevice(selectedDevice.getAddress()).getBondState() == BluetoothDevice.BOND_BONDED) {
                    connectBtn.setBackgroundResource(R.drawable.connect_paired_70p);
                }

                if (BluetoothAdapter.getDefaultAdapter().getRemoteDevice(selectedDevice.getAddress()).getBondState() == BluetoothDevice.BOND_NONE) {
                    connectBtn.setBackgroundResource(R.drawable.connect_70p);
                }
            }

            textAnimator.stopDotAnimation();

        }


        // Turning off always resets the connect image to the unpaired one, whatever device is
        // selected.
        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
            bluetoothBtn.setBackgroundResource(R.drawable.bluetooth_70p);

            connectBtn.setBackgroundResource(R.drawable.connect_70p);

            textAnimator.stopDotAnimation();
        }
        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_ON) {
            // The progress and closing messages are both set before the dots start.
            textAnimator.setText("Enabling Bluetooth");
            textAnimator.setFadeOutText("Bluetooth is On");
            textAnimator.startDotAnimation(4);

        }
        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_OFF) {
            textAnimator.setText("Disabling Bluetooth");
            textAnimator.setFadeOutText("Bluetooth is Off");
            textAnimator.startDotAnimation(4);

        }

    }

    public void setBluetoothBtn(ImageView bluetoothBtn) { this.bluetoothBtn = bluetoothBtn; }
    public void setConnectBtn(ImageView connectBtn) { this.connectBtn = connectBtn; }
    public void setTextAnimator(TextAnimator textAnimator){ this.textAnimator = textAnimator; }
    public void setSelectedDevice(DeviceListItem selectedDevice) { this.selectedDevice = selectedDevice; }
}
