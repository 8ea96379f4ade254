/*
 * Asks for a name and saves the current stopwatch sequence under it in the "commanderPrefs"
 * preferences. The host hands in the item list through setStopwatchListItems before showing the
 * dialog, and after recreation the list comes back from the saved bundle instead. Each time the
 * dialog is built it loads the JSON list of known sequence names. A save writes the items as JSON
 * under the chosen name, then rewrites the name list with that name added.
 */
package velsatec.com.arduinocommanderapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.custom.StopwatchListItem;

public class SaveListDialog extends AppCompatDialogFragment{

    /**
     * Items to persist; restored from the bundle in onCreateDialog and written back in
     * onSaveInstanceState.
     */
    private ArrayList<StopwatchListItem> stopwatchListItems;
    /**
     * Names already saved, read from the "sequenceNames" JSON array; an empty list when that key
     * is absent.
     */
    private ArrayList<String>sequenceListsNames;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CommanderDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.save_list_dialog, null);
        builder.setView(view);

        if(savedInstanceState!=null){
            stopwatchListItems = savedInstanceState.getParcelableArrayList("stopwatchListItems");
        }

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE);
        if(sharedPreferences.getString("sequenceNames", null)==null){
            sequenceListsNames= new ArrayList<>();
        }else{
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            sequenceListsNames=gson.fromJson(sharedPreferences.getString("sequenceNames", null), type);
        }

        final EditText saveEdit = view.findViewById(R.id.save_edit);
        Button saveButton = view.findViewById(R.id.save_button);
        final ImageView cancelButton=view.findViewById(R.id.cancel_save_dialog);

        saveButton.setOnClickListener((v)->{
            // Only the exact empty string is refused, and the field then takes focus so a name can
            // be typed; a name made only of spaces passes.
            if(!saveEdit.getText().toString().equals("")){
                saveStopwatchData(saveEdit.getText().toString());
                dismiss();
            }else{
                saveEdit.requestFocus();

            }
        });

        // Glows while pressed; dismisses only when released inside the button
        cancelButton.setOnTouchListener((v, event)->{
            // The rect is in the parent's coordinates while getX and getY are relative to the
            // button, so the touch point is shifted by left and top before the test.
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
            // Returning true consumes the gesture, so the MOVE and UP events keep arriving at this
            // listener.
            return true;
        });

        AlertDialog dialog=builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void setStopwatchListItems(ArrayList<StopwatchListItem> stopwatchListItems) {
        this.stopwatchListItems = stopwatchListItems;
    }

    private void saveStopwatchData(String listName){
        // The set drops a repeated name but keeps first-seen order: with names [A, B], saving A
        // leaves [A, B] and only overwrites the items stored under key A. Gson writes the set as a
        // JSON array, so the ArrayList read in onCreateDialog still parses it.
        LinkedHashSet<String> namesHashSet = new LinkedHashSet<>(sequenceListsNames);
        namesHashSet.add(listName);
        Gson gson = new Gson();
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE).edit();
        editor.putString(listName, gson.toJson(stopwatchListItems));
        editor.putString("sequenceNames", gson.toJson(namesHashSet));
        // apply commits both keys from this editor together and writes them to disk in the
        // background.
        editor.apply();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateDialog reads this key back when the framework recreates the fragment.
        outState.putParcelableArrayList("stopwatchListItems", stopwatchListItems);
    }

}
