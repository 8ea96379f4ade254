/*
 * Runs a screen that edits a list of stopwatch entries and plays them through a StopwatchExecutor,
 * which receives the needle, the time displays and the list in startStopwatchExecutor. The same
 * list and adapter are handed to the add, set, save and load dialogs, and the row highlight,
 * deletion and message switching all change that one list. Showing or hiding the list is a chain
 * of animation steps: a background thread posts each step to the UI thread and sleeps between
 * them. While isAnimating is set, most buttons are ignored. The screen orientation is taken from
 * preferences, and a local broadcast receiver is registered in onResume and removed on back or in
 * onDestroy.
 */
package velsatec.com.arduinocommanderapp.activities;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.bt.ActivityReceiver;
import velsatec.com.arduinocommanderapp.custom.StopwatchListAdapter;
import velsatec.com.arduinocommanderapp.custom.StopwatchListItem;
import velsatec.com.arduinocommanderapp.dialogs.AddItemDialog;
import velsatec.com.arduinocommanderapp.dialogs.LoadListDialog;
import velsatec.com.arduinocommanderapp.dialogs.SaveListDialog;
import velsatec.com.arduinocommanderapp.dialogs.SetItemDialog;
import velsatec.com.arduinocommanderapp.dialogs.TipsDialog;
import velsatec.com.arduinocommanderapp.utils.AnimationUtils;
import velsatec.com.arduinocommanderapp.utils.StopwatchExecutor;

/**
 * The three listener methods only set one-shot flags, and onWindowFocusChanged acts on those flags
 * when the window gets focus back.
 */
public class StopwatchActivity extends AppCompatActivity implements AddItemDialog.AddedItemListener,
        LoadListDialog.LoadItemListener, SetItemDialog.ChangeItemListener
{
    private AddItemDialog addItemDialog;
    private LoadListDialog loadListDialog;
    private SaveListDialog saveListDialog;
    private SetItemDialog setItemDialog;

    /**
     * Captured once in onCreate, after the orientation request; every animation method reads its
     * orientation to choose vertical movement (portrait) or horizontal movement (landscape).
     */
    private Configuration newConfig;
    
    private ImageView startButton;
    private ImageView expandListButton;

    private ImageView stopwatchFrame;
    private ImageView stopwatchListFrame;
    private RecyclerView stopwatchList;
    private ImageView stopwatchNeedle;
    private ImageView needlePointer;

    private ImageView addButton;
    private ImageView saveButton;
    private ImageView loadButton;
    private ImageView setButton;
    private ImageView deleteButton;
    private ImageView clearButton;

    private ImageView repeatButton;
    private ImageView hourglassButton;
    private ImageView hourglassSwitchButton;

    private TextView msgDisplay;
    private TextView hDisplay, mDisplay, sDisplay, msDisplay;

    private ImageView tipBtn;

    /**
     * Stops onResume from registering a second receiver, and stops onDestroy from unregistering
     * again after onBackPressed has already done so.
     */
    private boolean receiverRegistered = false;

    private ArrayList<StopwatchListItem> stopwatchListItems;
    private StopwatchListAdapter stopwatchListAdapter;

    private StopwatchExecutor stopwatchExecutor;

    private boolean repeatOn;
    private boolean isHourglassOn;
    private boolean isListPresented;
    private boolean isListItemSelected;
    /**
     * Set on the UI thread before a pack or unpack starts, and cleared by the animation thread
     * after its last pause; while it is true, edits, toggles and starts are refused.
     */
    private boolean isAnimating;
    /**
     * True between a start and a stop in runStopwatchSequence; displayCounter and packList read it
     * to decide which way the counter moves and whether to start the executor.
     */
    private boolean isExecuting;
    private boolean isTipsDialogOpened;
    private boolean isPaused;
    /**
     * Set by the dialog callbacks and cleared in onWindowFocusChanged once the list has been
     * scrolled to match.
     */
    private boolean isListLoaded;
    private boolean isItemAdded;
    private boolean isItemChanged;

    /**
     * Index of the row with the green arrow; it is only meaningful while isListItemSelected is
     * true, and delete and set use it.
     */
    private int stopwatchItemPosition;

    private TipsDialog tipsDialog;

    private ActivityReceiver activityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stopwatch);
        // The orientation is requested from the preference before the configuration is read, so
        // newConfig reflects the request made on this launch.
        setScreenOrientation();
        newConfig = getResources().getConfiguration();

        startButton = findViewById(R.id.right_arrow_btn);
        expandListButton = findViewById(R.id.list_expansion_button);

        stopwatchFrame = findViewById(R.id.stopwatch_frame);
        stopwatchListFrame = findViewById(R.id.stopwatch_list_frame);
        stopwatchList = findViewById(R.id.stopwatch_list_view);
        stopwatchNeedle = findViewById(R.id.stopwatch_needle);
        needlePointer = findViewById(R.id.needle_pointer);

        addButton = findViewById(R.id.add_entry_btn);
        saveButton = findViewById(R.id.save_list_btn);
        loadButton = findViewById(R.id.load_list_btn);
        setButton = findViewById(R.id.set_entry_btn);
        deleteButton = findViewById(R.id.delete_entry_btn);
        clearButton = findViewById(R.id.clear_list_btn);

        repeatButton = findViewById(R.id.repeat_btn);
        hourglassButton = findViewById(R.id.hourglass_btn);
        hourglassSwitchButton = findViewById(R.id.hourglass_switch_btn);

        msgDisplay = findViewById(R.id.msg_display);
        hDisplay = findViewById(R.id.HH_display);
        mDisplay = findViewById(R.id.MM_display);
        sDisplay = findViewById(R.id.SS_display);
        msDisplay = findViewById(R.id.MS_display);

        tipBtn = findViewById(R.id.stopwatch_tip_btn);

        // True means each row shows its start message and false means its end message;
        // onRestoreInstanceState overwrites this default after a recreation.
        isHourglassOn = true;

        stopwatchExecutor = new StopwatchExecutor();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        stopwatchList.setLayoutManager(linearLayoutManager);

        // The list comes back under the key written in onSaveInstanceState, and the adapter is
        // built over it, so the rows show the list that is edited and run. The other saved flags
        // are read in onRestoreInstanceState.
        if(savedInstanceState != null)
        {
            stopwatchListItems = savedInstanceState.getParcelableArrayList("stopwatchItems");
        } else
        {
            stopwatchListItems = new ArrayList<>();
        }
        stopwatchListAdapter = new StopwatchListAdapter(stopwatchListItems);

        stopwatchList.setAdapter(stopwatchListAdapter);
        stopwatchList.setHasFixedSize(true);

        // Only one row is highlighted at a time: every glowing arrow is reset first, then the
        // tapped row glows. Example: with row 0 lit, tapping row 2 redraws row 0 plain, lights row
        // 2 and stores position 2.
        stopwatchListAdapter.setOnItemTouchListener(((v, event, position) ->
        {
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                if(isAnimating) return;

                for(int i = 0; i < stopwatchListItems.size(); i++)
                {
                    if(stopwatchListItems.get(i).getArrowID() == R.drawable.right_arrow_green_glow)
                    {
                        stopwatchListItems.get(i).setArrowID(R.drawable.right_arrow);
                        stopwatchListAdapter.notifyItemChanged(i);
                    }
                }

                stopwatchListItems.get(position).setArrowID(R.drawable.right_arrow_green_glow);
                stopwatchListAdapter.notifyItemChanged(position);
                stopwatchItemPosition = position;
                isListItemSelected = true;
            }
        }));

        // Each toolbar button works the same way: DOWN shows the glow, CANCEL restores the plain
        // image, and UP restores it and then acts. The isResumed check keeps a quick second tap
        // from opening another copy of a dialog that is already showing.
        addButton.setOnTouchListener(((v, event) ->
        {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                addButton.setBackgroundResource(R.drawable.add_glow_128p);
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                addButton.setBackgroundResource(R.drawable.add_128p);
                if(isAnimating) return false;
                if(addItemDialog != null && addItemDialog.isResumed()) return false;
                openAddDialog();
            }
            if(event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                addButton.setBackgroundResource(R.drawable.add_128p);
            }

            return true;
        }));
        saveButton.setOnTouchListener(((v, event) ->
        {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                saveButton.setBackgroundResource(R.drawable.save_glow_128p);
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                saveButton.setBackgroundResource(R.drawable.save_128p);
                if(isAnimating) return false;
                if(saveListDialog != null && saveListDialog.isResumed()) return false;
                openSaveDialog();
            }
            if(event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                saveButton.setBackgroundResource(R.drawable.save_128p);
            }

            return true;
        }));
        loadButton.setOnTouchListener(((v, event) ->
        {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                loadButton.setBackgroundResource(R.drawable.load_glow_128p);
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                loadButton.setBackgroundResource(R.drawable.load_128p);
                if(isAnimating) return false;
                if(loadListDialog != null && loadListDialog.isResumed()) return false;
                openLoadDialog();
            }
            if(event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                loadButton.setBackgroundResource(R.drawable.load_128p);
            }

            return true;
        }));
        setButton.setOnTouchListener(((v, event) ->
        {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                setButton.setBackgroundResource(R.drawable.set_glow_128p);
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                setButton.setBackgroundResource(R.drawable.set_128p);
                if(isAnimating) return false;
                if(setItemDialog != null && setItemDialog.isResumed()) return false;
                openSetDialog();
            }
            if(event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                setButton.setBackgroundResource(R.drawable.set_128p);
            }

            return true;
        }));

        // Deletion removes only the selected row, then clears the selection, so a second tap does
        // nothing until another row is tapped. Rows after it shift down by one index.
        deleteButton.setOnTouchListener(((v, event) ->
        {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                deleteButton.setBackgroundResource(R.drawable.bin_glow_128p);
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                deleteButton.setBackgroundResource(R.drawable.bin_128p);
                if(isAnimating) return false;
                if(isListItemSelected) {
                    stopwatchListItems.remove(stopwatchItemPosition);
                    stopwatchListAdapter.notifyItemRemoved(stopwatchItemPosition);
                    isListItemSelected = false;
                }
            }
            if(event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                deleteButton.setBackgroundResource(R.drawable.bin_128p);
            }

            return true;
        }));
        // The count is taken before clear(), because after clearing the size is 0 and the
        // notification would cover no rows. Example: with 5 rows, notifyItemRangeRemoved(0, 5).
        clearButton.setOnTouchListener(((v, event) ->
        {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                clearButton.setBackgroundResource(R.drawable.clear_glow_128);
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                clearButton.setBackgroundResource(R.drawable.clear_128);
                if(isAnimating) return false;
                int itemCount = stopwatchListItems.size();
                stopwatchListItems.clear();
                stopwatchListAdapter.notifyItemRangeRemoved(0, itemCount);
                isListItemSelected = false;
            }
            if(event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                clearButton.setBackgroundResource(R.drawable.clear_128);
            }

            return true;
        }));

        startButton.setOnClickListener(v ->
        {
            runStopwatchSequence();
        });

        // This only flips the flag and the image. The executor receives the value through
        // setLooping when a run starts, so a change during a run is not passed on here.
        repeatButton.setOnClickListener(v ->
        {
            if(isAnimating) return;
            if(repeatOn)
            {
                repeatButton.setBackgroundResource(R.drawable.repeat_128p);
                repeatOn = false;
            } else
            {
                repeatButton.setBackgroundResource(R.drawable.repeat_glow_128p);
                repeatOn = true;
            }
        });

        // Ignored on an empty list. It flips the start/end choice, swaps both hourglass images and
        // rewrites every row's shown message. Unlike the switch button, it does not update the
        // executor or msgDisplay.
        hourglassButton.setOnClickListener(v ->
        {
            if(isAnimating) return;
            if(stopwatchListItems.size() < 1) return;

            if(isHourglassOn)
            {
                isHourglassOn = false;
                hourglassButton.setBackgroundResource(R.drawable.hourglass_end_256p);
                setEntryMessages();
                hourglassSwitchButton.setBackgroundResource(R.drawable.hourglass_end_blue_256p);
            } else
            {
                isHourglassOn = true;
                hourglassButton.setBackgroundResource(R.drawable.hourglass_start_256p);
                setEntryMessages();
                hourglassSwitchButton.setBackgroundResource(R.drawable.hourglass_start_blue_256p);
            }
        });

        // Does the same flip as the hourglass button, and also puts the executor's selected item's
        // start or end message into msgDisplay and passes the new flag to the executor.
        hourglassSwitchButton.setOnClickListener(v ->
        {
            if (isAnimating) return;
            if (stopwatchListItems.size() < 1) return;

            if (isHourglassOn)
            {
                isHourglassOn = false;
                hourglassSwitchButton.setBackgroundResource(R.drawable.hourglass_end_blue_256p);
                msgDisplay.setText(stopwatchExecutor.getSelectedItem().getEndMSG());
                stopwatchExecutor.setHourglassOn(isHourglassOn);
                hourglassButton.setBackgroundResource(R.drawable.hourglass_end_256p);
                setEntryMessages();
            } else
            {
                isHourglassOn = true;
                hourglassSwitchButton.setBackgroundResource(R.drawable.hourglass_start_blue_256p);
                msgDisplay.setText(stopwatchExecutor.getSelectedItem().getStartMSG());
                stopwatchExecutor.setHourglassOn(isHourglassOn);
                hourglassButton.setBackgroundResource(R.drawable.hourglass_start_256p);
                setEntryMessages();
            }
        });

        // The arrow image follows the orientation: down in portrait, left in landscape. On
        // release, the list does not move while an animation or a run is in progress.
        // isListPresented is set right after the call, yet before any posted step runs, so each
        // step already sees the target state.
        expandListButton.setOnTouchListener(((v, event) ->
        {

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                    expandListButton.setBackgroundResource(R.drawable.down_arrow_glow);
                else
                    expandListButton.setBackgroundResource(R.drawable.left_arrow_glow);
            }

            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                    expandListButton.setBackgroundResource(R.drawable.down_arrow);
                else
                    expandListButton.setBackgroundResource(R.drawable.left_arrow);

                if(isAnimating || isExecuting) return true;
                if(isListPresented)
                {
                    isAnimating = true;
                    packList(800);
                    isListPresented = false;
                } else
                {
                    isAnimating = true;
                    unpackList(800);
                    isListPresented = true;
                }
            }

            if(event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                    expandListButton.setBackgroundResource(R.drawable.down_arrow);
                else
                    expandListButton.setBackgroundResource(R.drawable.left_arrow);
            }

            return true;

        }));

        // The rect holds the view's bounds in its parent's coordinates, and the event coordinates
        // are relative to the view, so adding left and top puts both in the same space. Example:
        // left 100, top 50, touch at (10, 5) gives (110, 55), which is inside.
        tipBtn.setOnTouchListener(((v, event) ->
        {
            Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

            if(event.getAction() == MotionEvent.ACTION_DOWN)
                tipBtn.setBackgroundResource(R.drawable.question_mark_glow_256p);
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                tipBtn.setBackgroundResource(R.drawable.question_mark_256p);
                float x = event.getX();
                float y = event.getY();
                // The tips open only if the finger is released inside the button, the button is
                // visible (alpha above 0) and no tips dialog is marked as open.
                if(rect.contains(v.getLeft() + (int) x, v.getTop() + (int) y) &&
                        tipBtn.getAlpha() > 0 && !isTipsDialogOpened)
                {
                    isTipsDialogOpened = true;
                    tipsDialog = new TipsDialog("StopwatchActivity", 13);
                    tipsDialog.show(getSupportFragmentManager(), "stopwatchTips");
                }
            }
            // Dragging outside the bounds drops the glow, and a release there opens nothing.
            if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
                float x = event.getX();
                float y = event.getY();
                if(!rect.contains(v.getLeft() + (int)x, v.getTop() + (int)y))
                {
                    tipBtn.setBackgroundResource(R.drawable.question_mark_256p);
                }
            }

            return true;
        }));

    }

    /**
     * Refused while animating or when the list is empty. Stopping halts the executor and slides
     * the counter back. Starting with the list hidden calls displayCounter at once, which starts
     * the executor. Starting with the list shown packs it first, and packList's last step calls
     * displayCounter because isExecuting is already true.
     */
    public void runStopwatchSequence() {
        if(isAnimating) return;
        if(stopwatchListItems.size() == 0) return;
        if(isExecuting)
        {
            isExecuting = false;
            startButton.setBackgroundResource(R.drawable.right_arrow);
            if(stopwatchExecutor != null)
                stopwatchExecutor.stop();
            displayCounter(800);
        } else
        {
            isExecuting = true;
            startButton.setBackgroundResource(R.drawable.right_arrow_glow);
            if(!isListPresented)
                displayCounter(800);
            else
            {
                isAnimating = true;
                packList(800);
                isListPresented = false;
            }
        }
    }

    /**
     * These keys must match the reads in onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isListPresented", isListPresented);
        outState.putBoolean("repeatOn", repeatOn);
        outState.putBoolean("hourglassOn", isHourglassOn);
        outState.putBoolean("isListItemSelected", isListItemSelected);
        outState.putInt("listItemPosition", stopwatchItemPosition);
        // The list is read back in onCreate, not in onRestoreInstanceState.
        outState.putParcelableArrayList("stopwatchItems", stopwatchListItems);
    }

    /**
     * Runs after onCreate, so the adapter already holds the restored list when setEntryMessages
     * rewrites the rows below.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        isListPresented = savedInstanceState.getBoolean("isListPresented");
        repeatOn = savedInstanceState.getBoolean("repeatOn");
        isHourglassOn = savedInstanceState.getBoolean("hourglassOn");
        isListItemSelected = savedInstanceState.getBoolean("isListItemSelected");
        stopwatchItemPosition = savedInstanceState.getInt("listItemPosition");

        // After a recreation the views start in the packed layout, so a list that was shown is
        // unpacked again. moveFrame and showList read view sizes, which are zero until layout; the
        // sleep runs on its own thread, so this method returns without waiting.
        if(isListPresented)
        {
            new Thread(() ->
            {
                try
                {
                    Thread.sleep(50);
                } catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
                isAnimating = true;
                unpackList(800);
            }).start();
        }

        if(repeatOn)
            repeatButton.setBackgroundResource(R.drawable.repeat_glow_128p);
        if(isHourglassOn)
        {
            hourglassButton.setBackgroundResource(R.drawable.hourglass_start_256p);
            setEntryMessages();
            hourglassSwitchButton.setBackgroundResource(R.drawable.hourglass_start_blue_256p);
        }
        else
        {
            hourglassButton.setBackgroundResource(R.drawable.hourglass_end_256p);
            setEntryMessages();
            hourglassSwitchButton.setBackgroundResource(R.drawable.hourglass_end_blue_256p);
        }
    }

    /**
     * Copies either the start or the end message into each row's shown message, following
     * isHourglassOn, and then redraws the whole range; an empty list gives a range of 0 rows.
     */
    private void setEntryMessages() {

        for (int i = 0; i < stopwatchListItems.size(); ++i) {

            StopwatchListItem item = stopwatchListItems.get(i);

            if (isHourglassOn)
                item.setShowMSG(item.getStartMSG());
            else
                item.setShowMSG(item.getEndMSG());
        }
        stopwatchListAdapter.notifyItemRangeChanged(0, stopwatchListItems.size());
    }

    /**
     * Focus returns when a dialog closes. The tips flag is cleared once that dialog is no longer
     * visible, so the tips can open again. Only one pending flag is handled each time, in the
     * order loaded, added, changed, and only while the list is shown and not empty; any other flag
     * stays set for a later focus gain.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            setScreenOrientation();

            if(tipsDialog != null && !tipsDialog.isVisible())
                isTipsDialogOpened = false;

            if(stopwatchListItems.size() > 0 && isListPresented) {
                if (isListLoaded) {
                    setEntryMessages();
                    // A loaded list or an added item scrolls to the last row, and a changed item
                    // scrolls back to the selected row.
                    stopwatchList.smoothScrollToPosition(stopwatchListItems.size() - 1);
                    isListLoaded = false;
                } else if (isItemAdded) {
                    setEntryMessages();
                    stopwatchList.smoothScrollToPosition(stopwatchListItems.size() - 1);
                    isItemAdded = false;
                } else if (isItemChanged) {
                    setEntryMessages();
                    stopwatchList.smoothScrollToPosition(stopwatchItemPosition);
                    isItemChanged = false;
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isPaused = false;
        animateTipButton();
        // The needle animation and play time are resumed only when the executor reports an
        // animator.
        if(stopwatchExecutor.getNeedleRotationAnimator() != null) {
            stopwatchExecutor.startNeedleAnimation();
            stopwatchExecutor.resumePlayTime();
        }
        if(!receiverRegistered)
        {
            // The receiver gets this activity and the executor, and it listens for the local
            // action "Activity Receiver" until onBackPressed or onDestroy removes it.
            activityReceiver = new ActivityReceiver();
            activityReceiver.setActivity(this);
            activityReceiver.setStopwatchExecutor(stopwatchExecutor);
            LocalBroadcastManager.getInstance(getApplicationContext()).
                    registerReceiver(activityReceiver, new IntentFilter("Activity Receiver"));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        isPaused = true;
        // The needle animation is stopped here and started again in onResume under the same
        // animator check.
        if(stopwatchExecutor.getNeedleRotationAnimator() != null)
            stopwatchExecutor.stopNeedleAnimation();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Leaving by back stops a running executor and unregisters the receiver; the flag stops
        // onDestroy from unregistering a second time.
        if(stopwatchExecutor != null && stopwatchExecutor.isRunning())
            stopwatchExecutor.stop();
        if(receiverRegistered)
        {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activityReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(receiverRegistered)
        {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activityReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Hands the executor the shared list, every display view and the current repeat and hourglass
     * settings; start() is called only after all of them are set.
     */
    private void startStopwatchExecutor() {

        stopwatchExecutor.setStopwatchActivity(this);
        stopwatchExecutor.setLooping(repeatOn);
        stopwatchExecutor.setStopwatchListItems(stopwatchListItems);
        stopwatchExecutor.setStopwatchNeedle(stopwatchNeedle);
        stopwatchExecutor.setNeedlePointer(needlePointer);
        stopwatchExecutor.setMsgDisplay(msgDisplay);
        stopwatchExecutor.setHourDisplay(hDisplay);
        stopwatchExecutor.setMinuteDisplay(mDisplay);
        stopwatchExecutor.setSecondDisplay(sDisplay);
        stopwatchExecutor.setMilisecondDisplay(msDisplay);
        stopwatchExecutor.setHourglassOn(isHourglassOn);
        stopwatchExecutor.start();

    }

    /**
     * Fades the tip button in when the preference is on and its alpha is exactly 0, and out when
     * the preference is off and its alpha is exactly 1. An alpha partway through a fade matches
     * neither, so no new fade starts.
     */
    private void animateTipButton()
    {
        final SharedPreferences sharedPreferences = getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE);
        final boolean showTips = sharedPreferences.getBoolean("tips", false);

        if(showTips)
        {
            if(tipBtn.getAlpha() == 0f)
                AnimationUtils.translateWithAlpha(0, 0, 0f, 1f, 1000, false, tipBtn);
        } else if(tipBtn.getAlpha() == 1f)
            AnimationUtils.translateWithAlpha(0, 0, 1f, 0f, 1000, false, tipBtn);
    }

    /**
     * Both orientation branches compute the same dy: a start moves the displays up and a stop
     * moves them down. Example: frame height 480 gives -300 on start and 120 on stop. The switch
     * button moves by -dy, the opposite way.
     */
    private void displayCounter(int time){

        float dy;

        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            if(!isExecuting) dy = stopwatchFrame.getHeight() / 4F;
            else dy = -stopwatchFrame.getHeight() / 1.6F;
        } else {
            if (!isExecuting) dy = stopwatchFrame.getHeight() / 4F;
            else dy = -stopwatchFrame.getHeight() / 1.6F;
        }

        AnimationUtils.translate(0, dy, time, msgDisplay, hDisplay, mDisplay,
                sDisplay, msDisplay);

        // While running, the expand button moves with the displays, along the vertical axis in
        // portrait and the horizontal axis in landscape; on stop its translation is set to (0, 0).
        if(isExecuting) {

            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                AnimationUtils.translate(0, dy, time, expandListButton);
            else
                AnimationUtils.translate(-dy, 0, time, expandListButton);

        } else
            AnimationUtils.translate(0, 0, time, expandListButton);

        AnimationUtils.translate(0, -dy, time, hourglassSwitchButton);

        // The executor starts after the animations have been issued, so a run starts at the end of
        // both the direct path and the packList path.
        if(isExecuting) startStopwatchExecutor();
    }

    /**
     * In portrait the two button rows keep repeatButton's current Y and spread in opposite X
     * directions; landscape swaps the axes. Example: list frame width 700: unpack gives -500 for
     * add/save/load and 500 for set/delete/clear, and pack gives 300 and -300.
     */
    private void showButtons(int time)
    {
        float dx, dy, mx, my;
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            dy = my = repeatButton.getTranslationY();
            if(isListPresented)
                dx = -stopwatchListFrame.getWidth() / 1.4F;
            else
                dx = stopwatchListFrame.getWidth() / 3F;
            mx = -dx;
        } else {
            dx = mx = repeatButton.getTranslationX();
            if(isListPresented)
                dy = stopwatchListFrame.getWidth() / 1.4F;
            else
                dy = -stopwatchListFrame.getWidth() / 3F;
            my = -dy;
        }

        AnimationUtils.translate(dx, dy, time, addButton, saveButton, loadButton);
        AnimationUtils.translate(mx, my, time, setButton, deleteButton, clearButton);
    }

    /**
     * Slides the list frame and its buttons by half the stopwatch frame's size. Example: height
     * 400 in portrait gives dy 200 when presenting and -200 when hiding.
     */
    private void showList(int time)
    {
        float dx = 0F, dy = 0F;
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(isListPresented)
                dy = stopwatchFrame.getHeight();
            else
                dy = -stopwatchFrame.getHeight();
            dy = dy / 2F;
        } else {
            if(isListPresented)
                dx = -stopwatchFrame.getWidth();
            else
                dx = stopwatchFrame.getWidth();
            dx = dx / 2F;
        }

        AnimationUtils.translate(dx, dy, time, stopwatchListFrame, stopwatchList,
                expandListButton, addButton, saveButton, loadButton, setButton,
                deleteButton, clearButton, repeatButton, hourglassButton);
    }

    /**
     * When presenting, the whole layout moves by half the frame. When hiding, the current
     * translation is folded in. Example: height 400 gives -200 on unpack; if the frame sits at
     * translationY -200, pack gives -200 + 200 = 0.
     */
    private void moveFrame(int time)
    {
        float dx = 0F, dy = 0F;
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(isListPresented)
                dy = -stopwatchFrame.getHeight() / 2F;
            else
                dy = stopwatchFrame.getTranslationY() + stopwatchFrame.getHeight() / 2F;
        }
        else {
            if(isListPresented)
                dx = stopwatchFrame.getWidth() / 2F;
            else
                dx = -stopwatchFrame.getTranslationX() + stopwatchFrame.getWidth() / 2F;
        }

        AnimationUtils.translate(dx, dy, time, startButton, expandListButton, stopwatchFrame, stopwatchNeedle,
                needlePointer, stopwatchList, stopwatchListFrame, addButton, saveButton, loadButton,
                setButton, deleteButton, clearButton, repeatButton, hourglassButton,
                hourglassSwitchButton, msgDisplay, hDisplay, mDisplay, sDisplay, msDisplay);
    }

    /**
     * Steps run in order, with one pause of time ms after each: frame move, list slide, buttons
     * fan out, arrow turns 0 to 180. That is four pauses, 3200 ms at 800, before isAnimating is
     * cleared.
     */
    private void unpackList(int time)
    {
        new Thread(() ->
        {
            runOnUiThread(() ->
                    moveFrame(time));

            pause(time);

            runOnUiThread(() ->
                    showList(time));

            pause(time);

            runOnUiThread(() ->
                    showButtons(time));

            pause(time);

            runOnUiThread(() ->
                    AnimationUtils.rotateAroundOrigin(0, 180, time, expandListButton));

            pause(time);
            isAnimating = false;
        }).start();
    }

    /**
     * This reverses unpackList: buttons, list, arrow from 180 to 0, then the frame. After the last
     * pause a pending start slides the counter and launches the executor, and only after that is
     * isAnimating cleared.
     */
    private void packList(int time)
    {
        new Thread(() ->
        {
            runOnUiThread(() ->
                    showButtons(time));

            pause(time);

            runOnUiThread(() ->
                    showList(time));

            pause(time);

            runOnUiThread(() ->
                    AnimationUtils.rotateAroundOrigin(180, 0, time, expandListButton));

            pause(time);

            runOnUiThread(() ->
                    moveFrame(time));

            pause(time);

            if(isExecuting)
                runOnUiThread(() ->
                        displayCounter(time));
            isAnimating = false;
        }).start();
    }

    private void openAddDialog()
    {
        // The dialog gets this activity's own list and adapter objects rather than copies made
        // here.
        addItemDialog = new AddItemDialog();
        addItemDialog.setStopwatchListItems(stopwatchListItems);
        addItemDialog.setStopwatchListAdapter(stopwatchListAdapter);
        addItemDialog.show(getSupportFragmentManager(), "");
    }

    private void openSetDialog()
    {
        // Does nothing unless a row is selected; the dialog gets the list, the adapter and the
        // selected index.
        if(isListItemSelected)
        {
            setItemDialog = new SetItemDialog(stopwatchListItems, stopwatchListAdapter, stopwatchItemPosition);
            setItemDialog.show(getSupportFragmentManager(), "");
        }
    }

    private void openSaveDialog()
    {
        saveListDialog = new SaveListDialog();
        saveListDialog.setStopwatchListItems(stopwatchListItems);
        saveListDialog.show(getSupportFragmentManager(), "");
    }

    private void openLoadDialog()
    {
        loadListDialog = new LoadListDialog();
        loadListDialog.setStopwatchItems(stopwatchListItems);
        loadListDialog.setStopwatchListAdapter(stopwatchListAdapter);
        loadListDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Returns false if the sleep is interrupted; the animation threads ignore the result, so an
     * interrupt only shortens that gap.
     */
    private boolean pause(int time)
    {
        try
        {
            Thread.sleep(time);
            return true;
        } catch(InterruptedException e)
        {
            return false;
        }
    }

    private void setScreenOrientation()
    {
        final SharedPreferences sharedPreferences = getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE);
        // A missing preference reads as false, which gives portrait.
        final boolean landscapeMode = sharedPreferences.getBoolean("orientation", false);
        if(landscapeMode)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Read and reset in onWindowFocusChanged, which scrolls to the last row.
     */
    @Override
    public void setItemAdded(boolean flag)
    {
        isItemAdded = flag;
    }

    @Override
    public void setListLoaded(boolean flag)
    {
        isListLoaded = flag;
    }

    /**
     * Read and reset in onWindowFocusChanged, which scrolls back to the selected row.
     */
    @Override
    public void setItemChanged(boolean flag)
    {
        isItemChanged = flag;
    }

    /**
     * The list and adapter that the screen shows, for the dialogs that the system recreated.
     */
    public ArrayList<StopwatchListItem> getStopwatchListItems()
    {
        return stopwatchListItems;
    }

    public StopwatchListAdapter getStopwatchListAdapter()
    {
        return stopwatchListAdapter;
    }

    /**
     * Reflects onPause and onResume unless setPaused has overridden it since.
     */
    public boolean isPaused()
    {
        return isPaused;
    }

    public void setPaused(boolean flag)
    {
        isPaused = flag;
    }
}
