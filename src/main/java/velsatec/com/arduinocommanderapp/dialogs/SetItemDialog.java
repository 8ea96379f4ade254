/*
 * Edits one stopwatch step in place. The dialog opens with the fields of the item at position, and
 * on confirm it builds a new StopwatchListItem from them, stores it at that index of the shared
 * list, refreshes that row of the adapter and tells the StopwatchActivity host that an item
 * changed. The list and adapter are shared references, so the change lands in the caller's list
 * without any copying back. Only the position survives recreation through the bundle; the list and
 * adapter are fetched again from the host, which must therefore be a StopwatchActivity.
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
import velsatec.com.arduinocommanderapp.activities.StopwatchActivity;
import velsatec.com.arduinocommanderapp.custom.StopwatchListAdapter;
import velsatec.com.arduinocommanderapp.custom.StopwatchListItem;

public class SetItemDialog extends AppCompatDialogFragment {

    /**
     * Shared with the host; the confirm handler replaces one entry of it.
     */
    private ArrayList<StopwatchListItem> stopwatchListItems;
    /**
     * Notified for the single changed row only.
     */
    private StopwatchListAdapter stopwatchListAdapter;
    /**
     * Index into stopwatchListItems of the step being edited; it must lie within the list for the
     * prefill below to work.
     */
    private int position;

    /**
     * This is the constructor the framework uses when it recreates the fragment. The position then
     * comes from the saved bundle, the list and adapter from the host.
     */
    public SetItemDialog(){}
    public SetItemDialog(ArrayList<StopwatchListItem> stopwatchListItems, StopwatchListAdapter stopwatchListAdapter, int position){
        this.stopwatchListItems = stopwatchListItems;
        this.stopwatchListAdapter = stopwatchListAdapter;
        this.position=position;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CommanderDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.set_item_dialog, null);
        builder.setView(view);

        // Once recreated, the edit goes into the list and adapter that the recreated host shows.
        if(savedInstanceState!=null){
            stopwatchListItems = ((StopwatchActivity)getActivity()).getStopwatchListItems();
            stopwatchListAdapter = ((StopwatchActivity)getActivity()).getStopwatchListAdapter();
            position = savedInstanceState.getInt("position");
        }

        final EditText startMsgEdit = view.findViewById(R.id.set_start_msg_edit);
        final EditText endMsgEdit = view.findViewById(R.id.set_end_msg_edit);
        final EditText hourEdit = view.findViewById(R.id.set_delay_edit_HH);
        final EditText minuteEdit = view.findViewById(R.id.set_delay_edit_MM);
        final EditText secondEdit = view.findViewById(R.id.set_delay_edit_SS);
        final EditText milisecondEdit = view.findViewById(R.id.set_delay_edit_MS);

        // Prefilling with the current values means an untouched field keeps its old content when
        // the item is confirmed.
        startMsgEdit.setText(stopwatchListItems.get(position).getStartMSG());
        endMsgEdit.setText(stopwatchListItems.get(position).getEndMSG());
        hourEdit.setText(stopwatchListItems.get(position).getHour());
        minuteEdit.setText(stopwatchListItems.get(position).getMinute());
        secondEdit.setText(stopwatchListItems.get(position).getSecond());
        milisecondEdit.setText(stopwatchListItems.get(position).getMilisecond());

        Button setItemButton = view.findViewById(R.id.set_list_item);
        final ImageView cancelButton=view.findViewById(R.id.cancel_set_item_dialog);

        setItemButton.setOnClickListener((e)->{
            String startMSG= startMsgEdit.getText().toString();
            String endMSG= endMsgEdit.getText().toString();
            // Empty time fields fall back to zeros, and other fields pass as typed without
            // padding: hour "", minute "5", second "", millisecond "" give "00", "5", "00", "000".
            // The two message fields may stay empty.
            String hour= hourEdit.getText().toString().equals("") ? "00":hourEdit.getText().toString();
            String min= minuteEdit.getText().toString().equals("") ? "00":minuteEdit.getText().toString();
            String sec= secondEdit.getText().toString().equals("") ? "00":secondEdit.getText().toString();
            String milisec= milisecondEdit.getText().toString().equals("") ? "000":milisecondEdit.getText().toString();
            // The entry is replaced, not mutated, and gets the green arrow drawable; the start
            // message fills two of the constructor's arguments.
            stopwatchListItems.set(position, new StopwatchListItem(R.drawable.right_arrow_green_glow, startMSG, endMSG,startMSG,hour,min,sec,milisec));
            // Comes after the set so the adapter rebinds the row from the new item.
            stopwatchListAdapter.notifyItemChanged(position);
            ((StopwatchActivity)getActivity()).setItemChanged(true);
            dismiss();
        });

        // Glows while pressed; dismisses only when released inside the button
        cancelButton.setOnTouchListener((v, event)->{
            // The rect is in parent coordinates, and the event point is relative to the button, so
            // left and top are added before the containment test.
            Rect rect = new Rect(v.getLeft(),v.getTop(), v.getRight(), v.getBottom());
            if(event.getAction()== MotionEvent.ACTION_DOWN){
                cancelButton.setBackgroundResource(R.drawable.close_glow_256p);
            }

            if(event.getAction()==MotionEvent.ACTION_UP){
                cancelButton.setBackgroundResource(R.drawable.close_256p);
                if(rect.contains((v.getLeft()+(int)event.getX()),(v.getTop()+(int)event.getY()))){
                    dismiss();
                }
            }
            if(event.getAction()==MotionEvent.ACTION_MOVE){
                if(!rect.contains((v.getLeft()+(int)event.getX()),(v.getTop()+(int)event.getY()))){
                    cancelButton.setBackgroundResource(R.drawable.close_256p);
                }
            }
            // Consuming the gesture keeps the later MOVE and UP events coming here.
            return true;
        });

        AlertDialog dialog=builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateDialog; the list and adapter are not saved here because they are
        // taken from the host again.
        outState.putInt("position", position);
    }

    /**
     * Declares the setItemChanged(boolean) callback; the confirm handler calls a method of that
     * name on the host through a StopwatchActivity cast rather than through this type.
     */
    public interface ChangeItemListener{
        void setItemChanged(boolean itemChanged);
    }
}
