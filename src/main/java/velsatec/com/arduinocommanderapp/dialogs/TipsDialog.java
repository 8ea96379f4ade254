/*
 * Pages through the tips for one screen of the app. activityName picks an XML resource of tip
 * views, and tipCounter picks the view in it whose tag is a prefix plus that number; the chosen
 * view is moved into the scroll view. Next and previous step tipCounter between 0 and tipLimit -
 * 1, and hide the button at either end by setting its alpha to 0. activityName and tipLimit
 * survive recreation through the bundle, while every call to onCreateDialog starts again at tip 0.
 * Closing through the close button also records that the startup tip has been seen.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import velsatec.com.arduinocommanderapp.R;

public class TipsDialog extends AppCompatDialogFragment {
    /**
     * Holds one tip view at a time; a ScrollView accepts a single direct child, hence
     * removeAllViews before each change.
     */
    private ScrollView scrollView;
    private Button nextButton;
    private Button previousButton;
    private ImageView closeButton;

    /**
     * Zero-based index of the tip shown; it is not saved, so setStartTip resets it to 0 whenever
     * the dialog is built.
     */
    private int tipCounter;
    /**
     * Must be one of the four screen names matched in setStartTip and changeTipByActivityName,
     * otherwise no tip is shown.
     */
    private String activityName;
    /**
     * Number of tips for the screen; the last index is tipLimit - 1.
     */
    private int tipLimit;

    /**
     * The constructor the framework uses when it recreates the dialog; the fields then come from
     * the saved state.
     */
    public TipsDialog(){}

    /**
     * setRetainInstance keeps this instance, with these fields, across configuration changes.
     */
    public TipsDialog(String activityName, int tipLimit){
        this.activityName=activityName;
        this.tipLimit=tipLimit;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);
        // Restores the two constructor values when the framework has rebuilt the fragment through
        // the empty constructor.
        if(savedInstanceState != null){
            activityName = savedInstanceState.getString("activityName");
            tipLimit = savedInstanceState.getInt("tipLimit");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CommanderDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.tips_dialog, null);
        builder.setView(view);

        scrollView = view.findViewById(R.id.tips_scroll_view);
        nextButton = view.findViewById(R.id.next_tip_btn);
        previousButton = view.findViewById(R.id.previous_tip_btn);
        closeButton = view.findViewById(R.id.close_tips_dialog_btn);

        // Runs after the views are found, because it writes into scrollView.
        setStartTip();

        // A hidden (alpha 0) button ignores clicks
        nextButton.setOnClickListener((v)->{
            if(nextButton.getAlpha()>0.0f){
                nextTip();
            }
        });

        previousButton.setOnClickListener((v)->{
            if(previousButton.getAlpha()>0.0f){
                previousTip();
            }
        });
        // A release inside the button also stores startupTip as false before dismissing; the touch
        // point is shifted from button-relative to parent coordinates by left and top for the
        // test.
        closeButton.setOnTouchListener((v, event)->{
            Rect rect = new Rect(v.getLeft(),v.getTop(), v.getRight(), v.getBottom());
            if(event.getAction()== MotionEvent.ACTION_DOWN){
                closeButton.setBackgroundResource(R.drawable.close_glow_256p);
            }

            if(event.getAction()==MotionEvent.ACTION_UP){
                closeButton.setBackgroundResource(R.drawable.close_256p);
                if(rect.contains((v.getLeft()+(int)event.getX()),(v.getTop()+(int)event.getY()))){

                    SharedPreferences sharedPreferences=getActivity().getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE);
                    // An absent key reads as true, so the first close writes false, and later
                    // closes find false and skip the write.
                    if(sharedPreferences.getBoolean("startupTip", true)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("startupTip", false);
                        editor.apply();
                    }
                    dismiss();
                }
            }
            if(event.getAction()==MotionEvent.ACTION_MOVE){
                if(!rect.contains((v.getLeft()+(int)event.getX()),(v.getTop()+(int)event.getY()))){
                    closeButton.setBackgroundResource(R.drawable.close_256p);
                }
            }
            // Consuming the gesture keeps the MOVE and UP events coming to this listener.
            return true;
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these two are saved; tipCounter is rebuilt by setStartTip.
        outState.putString("activityName", activityName);
        outState.putInt("tipLimit", tipLimit);
    }

    /**
     * Trace with tipLimit 3: from 0 the previous button becomes visible and the counter goes to 1;
     * from 1 it goes to 2, the last index, and the next button is hidden. With tipLimit 1 the
     * counter stays at 0 and next is hidden at once.
     */
    public void nextTip(){
        // Empties the scroll view before changeTip adds the new tip, since it may hold only one
        // child.
        scrollView.removeAllViews();
        if(tipCounter==0){
            previousButton.setAlpha(1.0f);
        }
        if(tipCounter<tipLimit-1){
            tipCounter++;
        }
        changeTipByActivityName();
        if(tipCounter==tipLimit-1){
            nextButton.setAlpha(0.0f);
        }
    }

    /**
     * Mirrors nextTip: leaving the last tip shows next again, and reaching 0 hides previous; the
     * counter never drops below 0.
     */
    public void previousTip(){
        scrollView.removeAllViews();
        if(tipCounter==tipLimit-1){
            nextButton.setAlpha(1.0f);
        }
        if(tipCounter>0){
            tipCounter--;
        }
        changeTipByActivityName();
        if(tipCounter==0){
            previousButton.setAlpha(0.0f);
        }
    }

    private void changeTipByActivityName() {

        // -1 for an unknown name leaves the scroll view empty, as the second switch has no case
        // for it.
        int activityIndex = -1;
        switch(activityName){
            case "MainActivity":
                activityIndex = 0;
                break;
            case "SelectionActivity":
                activityIndex = 1;
                break;
            case "RemoteActivity":
                activityIndex = 2;
                break;
            case  "StopwatchActivity":
                activityIndex = 3 ;
                break;
            default:
        }
        switch(activityIndex){
            // The tag is the prefix plus the index, so the third remote tip is "remote_tip_2"; the
            // resource must hold a view with that tag.
            case 0: changeTip(R.xml.connection_menu_tips, "connection_tip_"+tipCounter, scrollView);
                break;
            case 1: changeTip(R.xml.selection_menu_tips, "selection_tip_"+tipCounter, scrollView);
                break;
            case 2: changeTip(R.xml.remote_activity_tips, "remote_tip_"+tipCounter, scrollView);
                break;
            case 3: changeTip(R.xml.stopwatch_activity_tips, "stopwatch_tip_"+tipCounter, scrollView);
                break;
        }
    }

    // Moves the view tagged with the given tag out of the inflated tips file into the scroll view
    public void changeTip(int file, String tag, ScrollView scrollView){
        LayoutInflater inflater =getActivity().getLayoutInflater();
        // The whole tips file is inflated on each change, and only the one tagged view is kept.
        View v=inflater.inflate(file,null);
        View tipLayout = v.findViewWithTag(tag);
        ((ViewGroup) v).removeView(tipLayout);
        scrollView.addView(tipLayout);
        // The new tip starts at its top rather than at the previous tip's scroll offset.
        scrollView.scrollTo(0,0);
    }

    private void setStartTip(){
        // Each matched name also sets tipCounter to 0, so the first tip shown is always tip 0 of
        // that screen's file.
        if(activityName.equals("MainActivity")) {
            tipCounter=0;
            changeTip(R.xml.connection_menu_tips, "connection_tip_" + tipCounter, scrollView);
        }
        if(activityName.equals("SelectionActivity")) {
            tipCounter=0;
            changeTip(R.xml.selection_menu_tips, "selection_tip_" + tipCounter, scrollView);
        }
        if(activityName.equals("RemoteActivity")) {
            tipCounter=0;
            changeTip(R.xml.remote_activity_tips, "remote_tip_" + tipCounter, scrollView);
        }
        if(activityName.equals("StopwatchActivity")) {
            tipCounter=0;
            changeTip(R.xml.stopwatch_activity_tips, "stopwatch_tip_" + tipCounter, scrollView);
        }
    }
}
