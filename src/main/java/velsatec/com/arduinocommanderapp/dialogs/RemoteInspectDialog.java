/*
 * Shows a read-only list of remote buttons in a dialog. The list is handed over through the
 * constructor, written to the saved state, and read back from it when the dialog is recreated. An
 * InspectArrayAdapter renders each button with the inspect_list_item layout. Only the close icon
 * dismisses the dialog.
 */
package velsatec.com.arduinocommanderapp.dialogs;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.ArrayList;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.custom.InspectArrayAdapter;
import velsatec.com.arduinocommanderapp.custom.RemoteButton;

public class RemoteInspectDialog extends AppCompatDialogFragment {

    /**
     * The buttons to display; this is the constructor's list or, after recreation, the list from
     * the saved state.
     */
    private ArrayList<RemoteButton> remoteButtons;

    /**
     * The constructor the framework uses when it recreates the dialog; the list then comes from
     * the saved state.
     */
    public RemoteInspectDialog() {}

    /**
     * The list is stored as given, and the adapter built in onCreateDialog displays it.
     */
    public RemoteInspectDialog(ArrayList<RemoteButton> remoteButtons) {
        this.remoteButtons = remoteButtons;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retained so the remoteButtons field survives configuration changes. A restored process
        // has only the saved state.
        setRetainInstance(true);
        // The bundle is read only on recreation; on a first creation the field still holds the
        // constructor's list.
        if(savedInstanceState != null)
            remoteButtons = savedInstanceState.getParcelableArrayList("remoteButtons");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.CommanderDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.remote_inspect_dialog,null);
        builder.setView(view);
        ListView inspectList = view.findViewById(R.id.remote_inspect_list);
        // The adapter is built from whatever list the field holds when the dialog is created.
        InspectArrayAdapter inspectAdapter = new InspectArrayAdapter(getActivity(),R.layout.inspect_list_item,remoteButtons);
        inspectList.setAdapter(inspectAdapter);

        ImageView inspectClose = view.findViewById(R.id.inspect_close_btn);
        inspectClose.setOnTouchListener((view1, motionEvent) -> {
            // The bounds are in the parent's coordinates, and the event coordinates are shifted by
            // left and top to match; a release inside the bounds dismisses, while moving outside
            // only drops the glow.
            Rect rect = new Rect(view1.getLeft(), view1.getTop(), view1.getRight(), view1.getBottom());

            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                inspectClose.setBackgroundResource(R.drawable.close_glow_256p);

            if(motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                inspectClose.setBackgroundResource(R.drawable.close_256p);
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
                    inspectClose.setBackgroundResource(R.drawable.close_256p);
            }

            // Every touch is consumed, so the view receives the whole gesture.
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
        // The list is written here so onCreateDialog can rebuild the adapter after the process is
        // restored.
        outState.putParcelableArrayList("remoteButtons", remoteButtons);
    }
}
