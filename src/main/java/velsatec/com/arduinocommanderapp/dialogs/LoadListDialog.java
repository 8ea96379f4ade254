/*
 * Shows the saved sequence names in a dialog and loads the chosen sequence's stopwatch items into
 * the host's list. The names come from a JSON set stored under "sequenceNames" in the
 * "commanderPrefs" preferences, and each sequence's items are stored as JSON under the sequence's
 * own name. The row showing the glowing icon is the selected one: tapping a row calls markItem,
 * and the load button scans for that icon. Before the dialog is shown, the host must hand over its
 * stopwatch list and adapter through the two setters, because loadStopwatchData appends to that
 * list and notifies that adapter. Deleting a row removes both the row's preference entry and its
 * name from the stored set.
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.activities.StopwatchActivity;
import velsatec.com.arduinocommanderapp.custom.SequenceListAdapter;
import velsatec.com.arduinocommanderapp.custom.SequenceListItem;
import velsatec.com.arduinocommanderapp.custom.StopwatchListAdapter;
import velsatec.com.arduinocommanderapp.custom.StopwatchListItem;

public class LoadListDialog extends AppCompatDialogFragment {

    /**
     * Callback that reports whether a list was loaded.
     */
    public interface LoadItemListener
    {
        void setListLoaded(boolean isLoaded);
    }

    private SequenceListAdapter sequenceListAdapter;
    /**
     * One row per saved name, in the same index order as sequenceListsNames, so that a position
     * from the adapter indexes both lists.
     */
    private ArrayList<SequenceListItem> sequenceListItems;
    private StopwatchListAdapter stopwatchListAdapter;
    private ArrayList<StopwatchListItem> stopwatchListItems;
    /**
     * Mutable index-ordered copy of the stored set, so a row can be removed by its adapter
     * position.
     */
    private ArrayList<String> sequenceListsNames;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.CommanderDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // No root is passed; the AlertDialog supplies the parent for the inflated view.
        View view = inflater.inflate(R.layout.load_list_dialog,null);
        builder.setView(view);

        // The setters are not called again after recreation, so the stopwatch list and adapter are
        // taken from the recreated host, which shows them.
        if(savedInstanceState != null)
        {
            stopwatchListItems = ((StopwatchActivity)getActivity()).getStopwatchListItems();
            stopwatchListAdapter = ((StopwatchActivity)getActivity()).getStopwatchListAdapter();
        }

        Button loadButton = view.findViewById(R.id.load_sequence_button);
        ImageView cancelDialog = view.findViewById(R.id.cancel_load_dialog);
        RecyclerView savedSequenceList = view.findViewById(R.id.saved_sequence_list_view);
        savedSequenceList.setLayoutManager(new LinearLayoutManager(getActivity()));

        SharedPreferences preferences = getActivity().getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String json = preferences.getString("sequenceNames",null);
        // The TypeToken keeps the generic type so Gson rebuilds a LinkedHashSet<String>, which
        // keeps insertion order and holds no duplicate names.
        Type type = new TypeToken<LinkedHashSet<String>>(){}.getType();

        if(json != null)
            sequenceListsNames = new ArrayList<>(gson.fromJson(json,type));
        else
            sequenceListsNames = new ArrayList<>();

        if(savedInstanceState != null)
        {
            // The saved rows are used because rebuilding them from the names would reset every row
            // to the plain icon.
            sequenceListItems = savedInstanceState.getParcelableArrayList("sequenceListItems");
        }
        else
        {
            sequenceListItems= new ArrayList<>();
            if(sequenceListsNames != null)
                for(String sequenceName : sequenceListsNames)
                    sequenceListItems.add(new SequenceListItem(R.drawable.sequence_128p,sequenceName));
        }

        sequenceListAdapter = new SequenceListAdapter(sequenceListItems);
        savedSequenceList.setAdapter(sequenceListAdapter);
        savedSequenceList.setHasFixedSize(true);

        if(sequenceListItems.size() > 0)
        {
            sequenceListAdapter.notifyDataSetChanged();
        }

        sequenceListAdapter.setOnItemTouchListener(new SequenceListAdapter.OnItemTouchListener() {
            @Override
            public void onItemTouch(View v, MotionEvent event, int position) {
                // Only the finger lift selects a row; down and move events are ignored.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    markItem(position);
                }
            }

            @Override
            public void onDeleteSequence(View view, int position) {
               // Row and name are removed at the same index, e.g. deleting position 1 of [A, B, C]
               // leaves [A, C] in both lists.
               SequenceListItem removedItem = sequenceListItems.remove(position);
               sequenceListsNames.remove(position);
               sequenceListAdapter.notifyItemRemoved(position);

               // Drops the deleted sequence's own data entry and rewrites the name set from the
               // remaining names, so the stored set matches the rows; apply writes in the
               // background.
               SharedPreferences.Editor editor = preferences.edit();
               editor.remove(removedItem.getSequenceName());
               LinkedHashSet<String> newSequenceNames = new LinkedHashSet<>(sequenceListsNames);
               Gson gson = new Gson();
               String json = gson.toJson(newSequenceNames);
               editor.putString("sequenceNames",json);
               editor.apply();
            }
        });

        loadButton.setOnClickListener((view1) -> {
            // An empty string means no row is selected; the first glowing row wins, and with none
            // the button does nothing.
            String selectedSequence = "";
            for(SequenceListItem listItem : sequenceListItems)
                if(listItem.getImageID() == R.drawable.sequence_green_glow_128p)
                {
                    selectedSequence = listItem.getSequenceName();
                    break;
                }

            if(!selectedSequence.equals(""))
            {
                loadStopwatchData(selectedSequence);
                ((StopwatchActivity)getActivity()).setListLoaded(true);
                dismiss();
            }
        });
        cancelDialog.setOnTouchListener((view1, motionEvent) -> {

            // The rectangle is in the parent's coordinates, while event coordinates are relative
            // to the view, so the view's left and top are added; with left 40 and getX 10, x is
            // 50, which falls inside the rectangle.
            Rect rect = new Rect(view1.getLeft(), view1.getTop(), view1.getRight(), view1.getBottom());

            // The icon glows while pressed; moving off it restores the plain icon, and only a
            // release inside the bounds dismisses.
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

    /**
     * This must be the same list instance the host's adapter shows, since loaded items are
     * appended to it in place.
     */
    public void setStopwatchItems(ArrayList<StopwatchListItem> stopwatchListItems) {
        this.stopwatchListItems = stopwatchListItems;
    }

    public void setStopwatchListAdapter(StopwatchListAdapter stopwatchListAdapter) {
        this.stopwatchListAdapter = stopwatchListAdapter;
    }

    /**
     * Reads the JSON stored under the sequence name. Gson returns null when that entry is missing,
     * and then a toast is shown instead. Each loaded item gets the right-arrow icon and is
     * appended after the existing rows: with 3 rows present and 4 loaded, the range inserted is
     * (3, 4).
     */
    private void loadStopwatchData(String selectedSequence) {
        SharedPreferences preferences = getActivity().getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE);
        String json = preferences.getString(selectedSequence,null);
        Type type = new TypeToken<ArrayList<StopwatchListItem>>(){}.getType();
        Gson gson = new Gson();
        ArrayList<StopwatchListItem> loadItems = gson.fromJson(json,type);

        if(loadItems != null)
        {
            for(StopwatchListItem item : loadItems)
                item.setArrowID(R.drawable.right_arrow);

            int prevSize = stopwatchListItems.size();
            stopwatchListItems.addAll(loadItems);

            stopwatchListAdapter.notifyItemRangeInserted(prevSize,loadItems.size());
        }
        else
            Toast.makeText(getActivity(), "error reading " + selectedSequence + " data, delete corrupted entry", Toast.LENGTH_LONG).show();

    }



    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState(outState);

        // The rows are saved with their current icons, so the selection can be restored.
        outState.putParcelableArrayList("sequenceListItems", sequenceListItems);

    }

    /**
     * Clears every glowing row and then marks the given position, so at most one row is selected.
     * Tapping the already selected row clears it and then marks it again, so it stays selected.
     */
    public void markItem(int position)
    {
        for(int i = 0; i < sequenceListItems.size(); i++)
            if(sequenceListItems.get(i).getImageID() == R.drawable.sequence_green_glow_128p)
            {
                sequenceListItems.get(i).setImageID(R.drawable.sequence_128p);
                sequenceListAdapter.notifyItemChanged(i);
            }
        sequenceListItems.get(position).setImageID(R.drawable.sequence_green_glow_128p);
        sequenceListAdapter.notifyItemChanged(position);

    }

}
