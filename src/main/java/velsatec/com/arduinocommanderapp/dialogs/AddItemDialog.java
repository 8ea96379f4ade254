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
import velsatec.com.arduinocommanderapp.activities.StopwatchActivity;
import velsatec.com.arduinocommanderapp.custom.StopwatchListAdapter;
import velsatec.com.arduinocommanderapp.custom.StopwatchListItem;

//<dialog fragment class for the add button in the stopwatch list>-----------------------------------------------------------------
public class AddItemDialog extends AppCompatDialogFragment
{
    //-------------------------
    //<linkers/declarations>---------------------------------------------------------------------------

    private ArrayList<StopwatchListItem> stopwatchListItems;
    /**
     * The list and adapter come in through the setters before the dialog is shown. After rotation
     * they are taken from the recreated host instead.
     */
    private StopwatchListAdapter stopwatchListAdapter;

    //-----------------
    //<functions>-----------------------------------------------------------------------------------------

    //<to run when creating the fragment>--------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //<set up for the dialog with the adjusted style>
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CommanderDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.add_item_dialog,null);
        builder.setView(view);

        //<make sure the data is kept when rotated>--------------------------------------------------------------
        if(savedInstanceState != null)
        {
            //<take the list and adapter that the recreated host shows>
            stopwatchListItems = ((StopwatchActivity)getActivity()).getStopwatchListItems();
            stopwatchListAdapter = ((StopwatchActivity)getActivity()).getStopwatchListAdapter();
        }

        //<set up for the ui verticals>----------------------------------------------------------------------------------------
        EditText startMSG_edit = view.findViewById(R.id.start_msg_edit);
        EditText endMSG_edit = view.findViewById(R.id.end_msg_edit);
        EditText hour_edit = view.findViewById(R.id.delay_edit_HH);
        EditText min_edit = view.findViewById(R.id.delay_edit_MM);
        EditText sec_edit = view.findViewById(R.id.delay_edit_SS);
        EditText mls_edit = view.findViewById(R.id.delay_edit_MS);

        Button addButton = view.findViewById(R.id.add_list_item);
        ImageView cancelButton = view.findViewById(R.id.cancel_item_dialog);

        //<to add the item to the list>-------------------------------------------------------------------------
        addButton.setOnClickListener(v ->
        {
            String startMSG = startMSG_edit.getText().toString();
            String endMSG = endMSG_edit.getText().toString();
            // Empty fields default to "00" and "000". The item constructor pads shorter input
            // further, so "5" becomes "05".
            String hourTime = hour_edit.getText().toString().equals("") ? "00" : hour_edit.getText().toString();
            String minTime = min_edit.getText().toString().equals("") ? "00" : min_edit.getText().toString();
            String secTime = sec_edit.getText().toString().equals("") ? "00" : sec_edit.getText().toString();
            String mlsTime = mls_edit.getText().toString().equals("") ? "000" : mls_edit.getText().toString();

            // The start message is also passed as the show message, so the two match until the
            // user edits the shown one.
            stopwatchListItems.add(new StopwatchListItem(R.drawable.right_arrow, startMSG, endMSG, startMSG, hourTime,minTime, secTime, mlsTime));
            // The new item is always appended, so its position is size - 1. This is read after the
            // add.
            stopwatchListAdapter.notifyItemInserted(stopwatchListItems.size() - 1);

            //<communicate to the stopwatch activity(parent)>-------------------------------------------------
            AddedItemListener addedItemListener = (StopwatchActivity)(getActivity());
            addedItemListener.setItemAdded(true);
            dismiss();
        });

        //<cancel button>------------------------------------------------------------------------------
        cancelButton.setOnTouchListener((v, motionEvent) ->
        {
            // The view bounds are in parent coordinates and the event x/y are relative to the
            // view, so the touch point is offset by left/top before the containment test.
            Rect rect = new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());

            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) cancelButton.setBackgroundResource(R.drawable.close_glow_256p);

            if(motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                cancelButton.setBackgroundResource(R.drawable.close_256p);

                // The dialog closes only when the finger is lifted inside the button, so sliding
                // off cancels the press.
                if(rect.contains(v.getLeft() + (int)(motionEvent.getX()), v.getTop() + (int)(motionEvent.getY())))
                    dismiss();
            }
            if(motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                if(!rect.contains(v.getLeft() + (int)(motionEvent.getX()), v.getTop() + (int)(motionEvent.getY())))
                    cancelButton.setBackgroundResource(R.drawable.close_256p);
            }
            // Consuming every event keeps the gesture coming to this listener through UP.
            return true;
        });

        //<to make sure the dialog doesn't close on touch outside>-------------------------------------------------------
        AlertDialog dialog = builder.create();
        // Touches outside the dialog are ignored, so it closes only through the buttons.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    //<setters>-------------------------------------
    public void setStopwatchListItems(ArrayList<StopwatchListItem> listItems){this.stopwatchListItems = listItems;}
    public void setStopwatchListAdapter(StopwatchListAdapter adapter){this.stopwatchListAdapter = adapter;}

    //<implemented by the stopwatch activity, lets it know if a new item was added>-----------------------------------------
    public interface AddedItemListener { void setItemAdded(boolean state); }
}
