/*
 * Renames one device in the device list in a dialog. Before showing it, the host supplies the
 * list, its adapter, the row position and the current name through the setters. The field starts
 * with the current name and the cursor at the end. Set applies a non-empty name: it changes the
 * list item, stores the name under the device's address through PrefUtilities, refreshes that row
 * and closes. An empty name leaves the dialog open.
 */
package velsatec.com.arduinocommanderapp.dialogs;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.custom.DeviceListAdapter;
import velsatec.com.arduinocommanderapp.custom.DeviceListItem;
import velsatec.com.arduinocommanderapp.utils.PrefUtilities;

public class RenameDeviceDialog extends AppCompatDialogFragment {

    /**
     * The host's device list; the renamed item is changed in place.
     */
    private ArrayList<DeviceListItem> deviceItems;
    private DeviceListAdapter deviceAdapter;
    /**
     * Index of the device being renamed, in both deviceItems and deviceAdapter.
     */
    private int position;
    /**
     * Name shown initially in the edit field; onCreateDialog reads its length to place the cursor.
     */
    private String previousName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Retained so the fields set through the setters survive a configuration change. They are
        // also saved to the bundle, since a restored process starts with a new instance.
        setRetainInstance(true);

        // The device dialog behind starts a new list once recreated, so the saved items get their
        // own adapter; the new name is stored for the address and shown on the next scan.
        if(savedInstanceState != null) {
            deviceItems = savedInstanceState.getParcelableArrayList("deviceItems");
            deviceAdapter = new DeviceListAdapter(deviceItems);
            position = savedInstanceState.getInt("position");
            previousName = savedInstanceState.getString("previousName");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.CommanderDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.rename_device_dialog,null);
        builder.setView(view);
        EditText renameEdit = view.findViewById(R.id.rename_edit);
        renameEdit.setText(previousName);
        renameEdit.requestFocus();
        // The cursor goes after the last character of the current name, ready for editing.
        renameEdit.setSelection(previousName.length());

        Button setButton = view.findViewById(R.id.set_button);
        setButton.setOnClickListener((view1) -> {

            String newName = renameEdit.getText().toString();

            // An empty entry is ignored and the dialog stays open.
            if(newName.length() > 0) {
                DeviceListItem deviceListItem = deviceItems.get(position);
                deviceListItem.setName(newName);
                // Stored under the device address, so the name can be found again for the same
                // device.
                PrefUtilities.putString(getActivity(), deviceListItem.getAddress(), newName);

                // Only the renamed row is refreshed.
                deviceAdapter.notifyItemChanged(position);
                dismiss();
            }
        });

        ImageView cancelDialog = view.findViewById(R.id.cancel_rename_dialog);
        // The close icon glows while pressed; the touch is converted to the parent's coordinates,
        // and a release inside the icon's bounds dismisses.
        cancelDialog.setOnTouchListener((view1, motionEvent) -> {

            Rect rect = new Rect(view1.getLeft(), view1.getTop(), view1.getRight(), view1.getBottom());

            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                cancelDialog.setBackgroundResource(R.drawable.close_glow_256p);

            if(motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                cancelDialog.setBackgroundResource(R.drawable.close_256p);
                int x = view1.getLeft() + (int)motionEvent.getX();
                int y = view1.getTop() + (int)motionEvent.getY();

                if(rect.contains(x,y))
                    dismiss();
            }
            if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                int x = view1.getLeft() + (int)motionEvent.getX();
                int y = view1.getTop() + (int)motionEvent.getY();

                if(!rect.contains(x,y))
                    cancelDialog.setBackgroundResource(R.drawable.close_256p);
            }

            // Consuming every event keeps the rest of the gesture coming to this view.
            return true;
        });

        AlertDialog dialog = builder.create();
        // Tapping outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All four values are saved so a restored process can rebuild the dialog without the
        // setters.
        outState.putParcelableArrayList("deviceItems", deviceItems);
        outState.putInt("position", position);
        outState.putString("previousName", previousName);
    }

    /**
     * The setters are meant to be called before the dialog is shown, since onCreateDialog and the
     * Set button read these fields.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public void setDeviceAdapter(DeviceListAdapter deviceAdapter) {
        this.deviceAdapter = deviceAdapter;
    }

    public void setDeviceItems(ArrayList<DeviceListItem> deviceItems) {
        this.deviceItems = deviceItems;
    }

    public void setPreviousName(String previousName) {
        this.previousName = previousName;
    }
}
