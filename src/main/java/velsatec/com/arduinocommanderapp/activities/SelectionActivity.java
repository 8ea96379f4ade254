/*
 * Shows a menu screen with two image buttons that open the remote and stopwatch screens, and a tip
 * button that opens a tips dialog. Touch listeners swap glow and normal backgrounds on press and
 * release. Per-button flags stop a second release from launching a screen twice. onResume clears
 * those flags and registers a local-broadcast receiver that can finish this screen. Orientation
 * and tip visibility both come from the "commanderPrefs" preferences. Leaving by back press or
 * destruction unregisters the receiver and sends a "BT Service" broadcast telling listeners to
 * stop their checker.
 */
package velsatec.com.arduinocommanderapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.bt.ActivityReceiver;
import velsatec.com.arduinocommanderapp.dialogs.TipsDialog;
import velsatec.com.arduinocommanderapp.utils.AnimationUtils;

public class SelectionActivity extends AppCompatActivity {

    private ImageView remoteButton;
    private ImageView stopwatchButton;
    private ImageView tipBtn;
    /**
     * Read once in onCreate, right after the orientation request; animateMenu uses its orientation
     * to choose a vertical or horizontal spread.
     */
    private Configuration newConfig;

    private ActivityReceiver activityReceiver;
    /**
     * Guards against registering the receiver twice in onResume and against unregistering it
     * twice, since onBackPressed and onDestroy both unregister.
     */
    private boolean receiverRegistered;

    /**
     * Set when the tips dialog is shown and cleared in onWindowFocusChanged once the dialog is no
     * longer visible, so taps made while it is open do nothing.
     */
    private boolean isTipsDialogOpened;
    private TipsDialog tipsDialog;

    /**
     * Set on the first release of the matching button and cleared in onResume, so later releases
     * do nothing until this screen is resumed again.
     */
    private boolean isRemoteOpened;
    private boolean isStopwatchOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection);
        // The requested orientation is applied before the configuration is read on the next line.
        setScreenOrientation();
        newConfig = getResources().getConfiguration();


        remoteButton = findViewById(R.id.remote_btn);
        stopwatchButton = findViewById(R.id.stopwatch_btn);
        tipBtn = findViewById(R.id.selection_menu_tip_btn);
        remoteButton.setOnTouchListener(((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.drawable.remote_glow_256p);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.remote_256p);
                // A repeated release returns false, leaving the event unconsumed and starting
                // nothing.
                if (isRemoteOpened)
                    return false;
                else {
                    isRemoteOpened = true;
                    startRemoteActivity();
                }
            } return true; }));

        stopwatchButton.setOnTouchListener(((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.drawable.stopwatch_glow_256p);

            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.stopwatch_256p);
                if (isStopwatchOpened) {
                    return false;
                } else {
                    isStopwatchOpened = true;
                    startStopwatchActivity();


                }
            }
            return true; }));


        tipBtn.setOnTouchListener((v, event) -> {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // The rect is in parent coordinates while event coordinates are relative to the view,
            // so the point is offset by left and top before the contains check. For example, left
            // 100, top 200 and touch 30, 40 give the point 130, 240.
            Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());


            if (event.getAction() == MotionEvent.ACTION_DOWN)
                tipBtn.setBackgroundResource(R.drawable.question_mark_glow_256p);

            if (event.getAction() == MotionEvent.ACTION_UP) {

                tipBtn.setBackgroundResource(R.drawable.question_mark_256p);
                // The dialog opens only if the finger is lifted inside the button and the button
                // is not fully faded out, since alpha 0 means tips are turned off.
                if (rect.contains(v.getLeft() + x, v.getTop() + y)) {
                    if (tipBtn.getAlpha() > 0 && !isTipsDialogOpened) {
                        isTipsDialogOpened = true;
                        // A new dialog is made on each opening, and the reference is kept so
                        // onWindowFocusChanged can check its visibility.
                        tipsDialog = new TipsDialog("SelectionActivity", 4);
                        tipsDialog.show(getSupportFragmentManager(), "selectionTips");
                    }
                }

            }

            // Dragging outside the button removes the glow while the finger is still down.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!rect.contains(v.getLeft() + x, v.getTop() + y)) {
                    tipBtn.setBackgroundResource(R.drawable.question_mark_256p);
                }
            }

            return true;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The 50 ms wait runs on a background thread, and the animation is then posted back with
        // runOnUiThread, because views may only be changed on the UI thread. animateMenu reads
        // button sizes, which are zero before layout.
        new Thread(()-> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Fades both buttons from alpha 0 to 1 over 800 ms while moving them apart, without
            // returning them to their origin.
            runOnUiThread(() -> animateMenu(800, 0.f, 1.0f, false));

        }).start();

    }

    private void startStopwatchActivity() {
        Intent intent = new Intent(this, StopwatchActivity.class);
        startActivity(intent);
    }

    private void startRemoteActivity() {
        Intent intent = new Intent(this, RemoteActivity.class);
        startActivity(intent);
    }

    /**
     * Sends a local broadcast on the "BT Service" action with isCheckerAlive false.
     */
    private void stopChecker() {
        Intent intent = new Intent("BT Service");
        intent.putExtra("isCheckerAlive", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if onBackPressed has not already done so.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activityReceiver);
            receiverRegistered = false;
        }

        stopChecker();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activityReceiver);
            receiverRegistered = false;
        }

        stopChecker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset here so both buttons work again after returning from a screen they launched.
        isRemoteOpened = false;
        isStopwatchOpened = false;

        if (!receiverRegistered) {
            activityReceiver = new ActivityReceiver();
            activityReceiver.setActivity(this);
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(activityReceiver, new IntentFilter("Activity Receiver"));
            receiverRegistered = true;
        }
        // Runs on every resume, so the tip button follows any change to the tips preference made
        // while this screen was hidden.
        animateTipButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On regaining focus, the orientation preference is applied again and a dismissed dialog
        // re-enables the tip button.
        if (hasFocus) {
            setScreenOrientation();
            if (tipsDialog != null) {
                if (!tipsDialog.isVisible())
                    isTipsDialogOpened = false;
            }
        }

    }

    /**
     * Fades the tip button in or out over 1000 ms to match the "tips" preference, which defaults
     * to off. The alpha checks for exactly 0 or 1 skip the animation when the button is already in
     * the target state.
     */
    private void animateTipButton() {
        SharedPreferences sharedPreferences = getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("tips", false)) {
            if (tipBtn.getAlpha() == 0.f)
                AnimationUtils.translateWithAlpha(0, 0, 0.f, 1.0f, 1000, false, tipBtn);
        } else {
            if (tipBtn.getAlpha() == 1.0f)
                AnimationUtils.translateWithAlpha(0, 0, 1.0f, 0.f, 1000, false, tipBtn);
        }
    }

    private void animateMenu(int duration, float startAlpha, float endAlpha, boolean backToOrigin){
        float remoteX = 0, remoteY = 0, stopwatchX = 0, stopwatchY = 0;
        // The buttons move apart by two thirds of their size, for example height 256 gives
        // ±170.67. The remote moves up and the stopwatch down.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            remoteY = -remoteButton.getHeight() / 1.5f ;
            stopwatchY = stopwatchButton.getHeight() / 1.5f ;
        } else {
            // In landscape, the width gives the same two-thirds offset along x instead of y.
            remoteX = -remoteButton.getWidth() / 1.5f ;
            stopwatchX = stopwatchButton.getWidth() / 1.5f ;
        }

        AnimationUtils.translateWithAlpha(remoteX, remoteY, startAlpha, endAlpha, duration, backToOrigin, remoteButton);
        AnimationUtils.translateWithAlpha(stopwatchX, stopwatchY, startAlpha, endAlpha, duration, backToOrigin, stopwatchButton);
    }

    /**
     * An "orientation" value of true locks landscape; false or a missing value locks portrait.
     */
    private void setScreenOrientation() {
        SharedPreferences prefs = getSharedPreferences("commanderPrefs", Context.MODE_PRIVATE);

        if (prefs.getBoolean("orientation", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
