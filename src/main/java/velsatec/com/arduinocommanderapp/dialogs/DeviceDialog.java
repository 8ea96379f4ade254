package velsatec.com.arduinocommanderapp.dialogs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import velsatec.com.arduinocommanderapp.MainActivity;
import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.bt.BluetoothConnector;
import velsatec.com.arduinocommanderapp.bt.DeviceReceiver;
import velsatec.com.arduinocommanderapp.custom.DeviceListAdapter;
import velsatec.com.arduinocommanderapp.custom.DeviceListItem;
import velsatec.com.arduinocommanderapp.utils.PrefUtilities;
import velsatec.com.arduinocommanderapp.utils.TextAnimator;

//------------------
//<fragment class>-----------------------------------------------------------------------------------------------------------------------------------

//<dialog fragment class for scanning and selecting bluetooth devices>-
public class DeviceDialog extends AppCompatDialogFragment
{
    //-------------------------
    //<linkers/declarations>---------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private RenameDeviceDialog renameDeviceDialog;                              //the dialog window for renaming a device

    /**
     * Shown while a scan runs and hidden again in setAnimationInvisible.
     */
    private TextView textView;                                                  //the text view that will display the searching text
    private BluetoothConnector bluetoothConnector;                              //the connector class
    private DeviceReceiver deviceReceiver;                                      //instance of the device receive class
    /**
     * This one list is shared by the adapter, the receiver and the rename dialog, so all three see
     * the same items.
     */
    private ArrayList<DeviceListItem> deviceItems;                              //the data for the bluetooth devices view

    private DeviceListAdapter deviceListAdapter;                                //the adapter associated with the rv for the bluetooth device list

    private ImageView searchImage;                                              //the circle in the device dialog will have this image icon in it
    private ObjectAnimator animator;                                            //the animator that will apply the scale to the search image
    private Button scanButton;
    //----------------
    //<functions>-------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    //<to run when creating the fragment>------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //<set up for the dialog>-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CommanderDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.device_list_dialog,null);
        builder.setView(view);

        //<setting up the connect and data>-------------------------------------------------------------------------------------------------------------------------------------------------------------
        bluetoothConnector = new BluetoothConnector();
        // A fresh list is made on each dialog creation, so devices from an earlier dialog are not
        // carried over.
        deviceItems = new ArrayList<>();

        RecyclerView bdView = view.findViewById(R.id.device_list_view);
        // This tells the RecyclerView that its size does not depend on the adapter contents.
        bdView.setHasFixedSize(true);
        bdView.setLayoutManager(new LinearLayoutManager(getContext()));

        //<initializing the adapter>-------------------------------------------------------------------------------------------------------------------------------------------------------------------
        deviceListAdapter = new DeviceListAdapter(deviceItems);
        // The adapter wraps deviceItems directly, so any change to the list must be followed by a
        // notify call.
        bdView.setAdapter(deviceListAdapter);

        //<initializing the adapter listener>----------------------------------------------------------------------------------------------------------------------------------------------------
        deviceListAdapter.setOnItemTouchListener(new DeviceListAdapter.OnItemTouchListener()
        {
            // Releasing on a row selects it. DOWN and CANCEL only switch the signal icon between
            // glow and normal.
            @Override
            public void onItemTouch(View view, MotionEvent motionEvent, int position)
            {
                //<selection the device item in the list>--------------------------------------------------------------------------------------------------------------------------------
                if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    view.findViewById(R.id.device_signal).setBackgroundResource(R.drawable.device_signal);

                    //<with the given position, find the item in the data array set for the adapter>-----------------------------------------------------------------------------
                    DeviceListItem deviceListItem = deviceItems.get(position);

                    //<send the item to the selected item in the main activity through an interface>-----------------------------------------------------------------------------
                    ItemSelector itemSelector = (MainActivity) (getActivity());
                    // This cast assumes MainActivity hosts the dialog. Any other host throws
                    // ClassCastException.
                    itemSelector.setSelectedItem(deviceListItem);

                    //<communicate to the main activity(parent)>-------------------------------------------------
                    SelectionListener selectionListener = (MainActivity)(getActivity());
                    selectionListener.setDeviceSelected(true);

                    //<stop and dismiss>-----------------------------------------------------------------------------------------------------------------------------------------------
                    bluetoothConnector.stopDeviceDiscovery();
                    // Discovery is stopped first so it does not keep running once the dialog is
                    // gone.
                    dismiss();
                }

                //<device signal image effect on touch of item>---------------------------------------------------------------------------------------------------------------------------------
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) view.findViewById(R.id.device_signal).setBackgroundResource(R.drawable.device_signal_glow);
                // On CANCEL the normal icon is restored, so the glow does not stay on after an
                // aborted touch.
                if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL) view.findViewById(R.id.device_signal).setBackgroundResource(R.drawable.device_signal);
            }

            @Override
            public void onItemRename(View view, TextView deviceName, MotionEvent motionEvent, int position)
            {
                //<opens up the rename device dialog>------------------------------------------------------------------------------------------------------------------------------------------------------
                if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    //<change the button image>---------------------------------------------------------------------------------------------------------------
                    view.findViewById(R.id.device_rename_button).setBackgroundResource(R.drawable.rename_64p);
                    //<to check for the dialog if already opened or not>-----------------------------------------------------------------------------------------------------------------
                    if(renameDeviceDialog != null) {if(renameDeviceDialog.isResumed()) return;}

                    //<look up the saved name using the device address as the key>---------------------------------------------------------------------------------------------------------------------------
                    String previousName = PrefUtilities.getString(getActivity(),deviceItems.get(position).getAddress());
                    // A new rename dialog is built on each release. The guard above only blocks
                    // this while an earlier one is resumed.
                    renameDeviceDialog = new RenameDeviceDialog();
                    renameDeviceDialog.setPosition(position);
                    // The rename dialog gets the same list and adapter, so it works on the rows
                    // shown here.
                    renameDeviceDialog.setDeviceItems(deviceItems);
                    renameDeviceDialog.setDeviceAdapter(deviceListAdapter);
                    renameDeviceDialog.setPreviousName(previousName);
                    // The dialog is shown with an empty fragment tag.
                    renameDeviceDialog.show(getActivity().getSupportFragmentManager(),"");
                }
                //<rename device button effect on touch of item>---------------------------------------------------------------------------------------------------------------------------------
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    view.findViewById(R.id.device_rename_button).setBackgroundResource(R.drawable.rename_glow_64p);
                if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                    view.findViewById(R.id.device_rename_button).setBackgroundResource(R.drawable.rename_64p);
            }
        });

        //<associate a text animator with the text view>-------------------------------------------------------------------------------------------------------------------------------------------------------------
        textView = view.findViewById(R.id.search_txt);
        // The text and fade-out text both start empty.
        TextAnimator textAnimator = new TextAnimator(textView);
        textAnimator.setText("");
        textAnimator.setFadeOutText("");
        textAnimator.setMainActivity((MainActivity) getActivity());

        //<set up for the bt reciever>-----------------------------------------------------------------------------------------------------------------------------------------------------------------------
        deviceReceiver = new DeviceReceiver();

        //<hand the list, adapter, animator and dialog to the receiver>----------------------------------------------------------------------------------------------------
        deviceReceiver.setDeviceItems(deviceItems);
        // The receiver keeps references to the shared list, the adapter, the animator and this
        // dialog, and acts on them in onReceive.
        deviceReceiver.setBdViewAdapter(deviceListAdapter);
        deviceReceiver.setTextAnimator(textAnimator);
        deviceReceiver.setDeviceDialog(this);

        //<filter values will perform these actions (onReceive)>----------------------------------------------------------------------------------------------------------------------------------------------
        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothDevice.ACTION_FOUND);
        btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        btFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered here for found-device and discovery start/finish broadcasts. The matching
        // unregister is in onDestroy.
        getActivity().registerReceiver(deviceReceiver, btFilter);

        //<set the image invisible>---------------------------------------------------------------------------------------------------------------------------------------------------------------------
        searchImage = view.findViewById(R.id.search_image);
        // The pulsing search image stays hidden until setAnimationVisible runs.
        searchImage.setVisibility(View.INVISIBLE);

        //<for the scan button>-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        scanButton = view.findViewById(R.id.scan_button);

        //<changing the scan to a stop button>----------------------------------------------------------------------------------------------------------------------------------------------------------
        scanButton.setOnClickListener(v ->
        {
            // The mode is read from the button label. "Scan" and "Stop" here and in
            // setAnimationInvisible must stay identical.
            if(scanButton.getText().equals("Scan"))
            {
                // The size is taken before clearing so the removed range is right. Three old
                // devices give notifyItemRangeRemoved(0, 3). An empty list gives a count of 0.
                int positionStart = deviceItems.size();                                 //size before clearing the list
                deviceItems.clear();                                                    //clear the previous devices in the list
                deviceListAdapter.notifyItemRangeRemoved(0,positionStart);    //notify the adapter that the items were removed
                bluetoothConnector.startDeviceDiscovery();                            //start discovery in the android system
                scanButton.setText("Stop");
            }
            else
            {
                // This path stops discovery and puts the label back.
                bluetoothConnector.stopDeviceDiscovery();
                scanButton.setText("Scan");
            }
        });

        //<set up for the cancel button>-----------------------------------------------------------------------------------------------------------------------------------------------------------------
        ImageView cancelButton = view.findViewById(R.id.cancel_device_dialog_button);
        cancelButton.setOnTouchListener((v, motionEvent) ->
        {
            // The bounds are in parent coordinates, so the touch x/y are offset by left/top before
            // the test.
            Rect rect = new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());

            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) cancelButton.setBackgroundResource(R.drawable.close_glow_256p);

            if(motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                cancelButton.setBackgroundResource(R.drawable.close_256p);

                if(rect.contains(v.getLeft() + (int)(motionEvent.getX()), v.getTop() + (int)(motionEvent.getY())))
                {
                    // Discovery is stopped first so the scan ends when the dialog is dismissed
                    // inside the button.
                    bluetoothConnector.stopDeviceDiscovery();
                    dismiss();
                }
            }
            if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                if(!rect.contains(v.getLeft() + (int)(motionEvent.getX()), v.getTop() + (int)(motionEvent.getY())))
                    cancelButton.setBackgroundResource(R.drawable.close_256p);
            }
            // Consuming every event keeps the gesture coming to this listener through UP.
            return true;
        });

        //<for interaction>-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        AlertDialog dialog = builder.create();
        // Touches outside the dialog are ignored, so it closes only through the buttons or by
        // selecting a device.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    //<dealing with deactivating the broadcast receiver>---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // If discovery is still running, it is stopped here in case the dialog goes away without
        // the cancel button.
        super.onDestroy();
        if(bluetoothConnector.isDiscovering())
            bluetoothConnector.stopDeviceDiscovery();
        // This pairs with registerReceiver in onCreateDialog.
        getActivity().unregisterReceiver(deviceReceiver);
    }

    //<turns on the search image animation>-------------------------------------------------------------------------------------------------------------------------------------------------------
    public void setAnimationVisible()
    {
        //<turn the text view visible>--------------------------------------------------
        textView.setVisibility(View.VISIBLE);

        //<display the image>--------------------------------------------------
        searchImage.setVisibility(View.VISIBLE);

        // The image pulses between full size and 90 percent, and between full and half opacity.
        PropertyValuesHolder scaleXvalues = PropertyValuesHolder.ofFloat("scaleX", 1.0f,0.9f);
        PropertyValuesHolder scaleYvalues = PropertyValuesHolder.ofFloat("scaleY", 1.0f,0.9f);
        PropertyValuesHolder alphaValues = PropertyValuesHolder.ofFloat("alpha",1.0f,0.5f);

        // REVERSE with INFINITE makes the pulse run back and forth until setAnimationInvisible
        // cancels it.
        animator = ObjectAnimator.ofPropertyValuesHolder(searchImage, scaleXvalues,scaleYvalues,alphaValues);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    //<turns off the search image animation>------------------------------------------------------------------------------------------------------------------------------------------------------
    public void setAnimationInvisible()
    {
        //<turn the text view invisible>--------------------------------------------------
        textView.setVisibility(View.INVISIBLE);

        // Hiding the views also returns the button to its scan label below.
        searchImage.setVisibility(View.INVISIBLE);

        //<set the button to scan mode>-------------------------------------------------
        scanButton.setText("Scan");

        // animator is null if setAnimationVisible has never run.
        if(animator != null)
        {
            animator.cancel();
            searchImage.clearAnimation();
        }
    }

    //<implemented by the main activity, receives the selected device item>-------------------------------------------------------------------------------------------------------------------------
    public interface ItemSelector {void setSelectedItem(DeviceListItem item);}

    //<implemented from the main activity, lets it know if a new device was selected>-------------------------------------------------------------------------------------------------------------
    public interface SelectionListener { void setDeviceSelected(boolean state); }
}
