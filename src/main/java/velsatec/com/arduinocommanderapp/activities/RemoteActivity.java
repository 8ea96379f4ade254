/*
 * Runs a screen laid out like a remote control whose buttons send text messages as in-process
 * broadcasts with the action "BT Service". The message for each button comes from a map saved in
 * shared preferences, or from an empty default map. onCreate loads that map, finds the views and
 * wires a listener to each button: power toggles and sends the on or off message, while each digit
 * sends its on message when pressed and its off message when released or dragged off. While a
 * digit, inspect or setup button is held, the other buttons in the views list are disabled, and
 * the disabled state of the power button doubles as the "a digit is held" flag. onResume registers
 * an ActivityReceiver on the "Activity Receiver" action, and back or destroy unregisters it.
 */
package velsatec.com.arduinocommanderapp.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

import velsatec.com.arduinocommanderapp.R;
import velsatec.com.arduinocommanderapp.bt.ActivityReceiver;
import velsatec.com.arduinocommanderapp.custom.RemoteButton;
import velsatec.com.arduinocommanderapp.dialogs.RemoteInspectDialog;
import velsatec.com.arduinocommanderapp.dialogs.RemoteSetupDialog;
import velsatec.com.arduinocommanderapp.dialogs.TipsDialog;
import velsatec.com.arduinocommanderapp.utils.AnimationUtils;

public class RemoteActivity extends AppCompatActivity {
    /**
     * tipBtn is kept out of the views list, so pressing another button never disables it and it
     * never disables others.
     */
    private ImageView powerButton, inspectButton, setupButton, tipBtn;
    private ImageView buttonZero, buttonOne, buttonTwo, buttonThree, buttonFour, buttonFive, buttonSix, buttonSeven, buttonEight, buttonNine;
    private RemoteSetupDialog remoteSetupDialog;
    private RemoteInspectDialog inspectDialog;
    private TipsDialog tipsDialog;
    /**
     * Power toggle state. It starts false in every new activity and is never written to
     * preferences, so the first tap after the activity is created always sends the on message.
     */
    private boolean powerOn;
    /**
     * Lets repeated onResume calls register the receiver once, and lets onBackPressed and
     * onDestroy each unregister it without unregistering twice.
     */
    private boolean receiverRegistered;
    /**
     * Set when the tips dialog is shown and cleared in onWindowFocusChanged once that dialog is no
     * longer visible, so quick repeat taps open one dialog.
     */
    private boolean isTipsDialogOpened;
    /**
     * The thirteen buttons that disableViewsWithException and enableAllViews walk: power, the ten
     * digits, inspect and setup. It is filled once in onCreate.
     */
    private ArrayList<View> views;
    /**
     * Keyed by button label ("Power" and "0" to "9"). Each entry is read at the moment of a press,
     * so an edit to an entry changes what the next press sends.
     */
    private HashMap<String, RemoteButton> buttonSetup;
    /**
     * Kept in a field so that the same receiver object that was registered is the one passed to
     * unregisterReceiver.
     */
    private ActivityReceiver activityReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        setScreenOrientation();
        // The same preferences file also holds the "tips" and "orientation" flags read further
        // down.
        SharedPreferences prefs = getSharedPreferences("commanderPrefs", MODE_PRIVATE);
        Gson gson = new Gson();
        // Null when nothing has been saved under "buttonSetup"; Gson returns null for a null
        // string, which sends control into the default branch below.
        String buttonSetupJson = prefs.getString("buttonSetup", null);
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds RemoteButton
        // values instead of plain maps.
        java.lang.reflect.Type type = new TypeToken<HashMap<String, RemoteButton>>() {
        }.getType();
        buttonSetup = gson.fromJson(buttonSetupJson, type);
        if (buttonSetup == null) {
            // LinkedHashMap keeps the insertion order Power, 0 to 9. Every message starts as an
            // empty string, and these defaults are not saved here, so until the setup changes them
            // a press broadcasts "".
            buttonSetup = new LinkedHashMap<>();
            buttonSetup.put("Power", new RemoteButton("Power", "", ""));
            buttonSetup.put("0", new RemoteButton("0", "", ""));
            buttonSetup.put("1", new RemoteButton("1", "", ""));
            buttonSetup.put("2", new RemoteButton("2", "", ""));
            buttonSetup.put("3", new RemoteButton("3", "", ""));
            buttonSetup.put("4", new RemoteButton("4", "", ""));
            buttonSetup.put("5", new RemoteButton("5", "", ""));
            buttonSetup.put("6", new RemoteButton("6", "", ""));
            buttonSetup.put("7", new RemoteButton("7", "", ""));
            buttonSetup.put("8", new RemoteButton("8", "", ""));
            buttonSetup.put("9", new RemoteButton("9", "", ""));
        }
        views = new ArrayList<>();
        powerButton = findViewById(R.id.remote_power_btn);
        buttonZero = findViewById(R.id.btn_0);
        buttonOne = findViewById(R.id.btn_1);
        buttonTwo = findViewById(R.id.btn_2);
        buttonThree = findViewById(R.id.btn_3);
        buttonFour = findViewById(R.id.btn_4);
        buttonFive = findViewById(R.id.btn_5);
        buttonSix = findViewById(R.id.btn_6);
        buttonSeven = findViewById(R.id.btn_7);
        buttonEight = findViewById(R.id.btn_8);
        buttonNine = findViewById(R.id.btn_9);
        inspectButton = findViewById(R.id.remote_inspect_btn);
        setupButton = findViewById(R.id.remote_setup_btn);
        tipBtn = findViewById(R.id.remote_tip_btn);
        // tipBtn is left out on purpose (see the tipBtn field).
        views.addAll(Arrays.asList(powerButton, buttonZero, buttonOne, buttonTwo, buttonThree, buttonFour, buttonFive
                , buttonSix, buttonSeven, buttonEight, buttonNine, inspectButton, setupButton));

        // A click listener rather than a touch listener. A disabled view gets no clicks, so power
        // cannot toggle while a digit, inspect or setup press holds it disabled.
        powerButton.setOnClickListener(view -> {
            if (powerOn) {
                powerOn = false;
                powerButton.setBackgroundResource(R.drawable.power_remote_256p);
                // Needs a "Power" key in the map; a saved map without it would make get return
                // null here.
                sendMsgToModule(buttonSetup.get("Power").getOffMessage());
            } else {
                powerOn = true;
                powerButton.setBackgroundResource(R.drawable.power_remote_glow_256p);
                sendMsgToModule(buttonSetup.get("Power").getOnMessage());
            }
        });

        // Digit listener for 0. The other nine repeat this pattern and differ only in their frame,
        // label and button ids.
        buttonZero.setOnTouchListener((view, motionEvent) -> {
            // Gets the size of the layout graphically
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            // Order on press: glow, disable the other twelve views (power included, which marks
            // the press as held), then send the on message.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.btn_0_frame).setBackgroundResource(R.drawable.remote_button_frame_glow_128p);
                TextView textView = findViewById(R.id.btn_0_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.royalBlue));
                disableViewsWithException(buttonZero);
                // The map key is the label's text, so the label in btn_0_txt must read exactly as
                // a key, e.g. "0" selects buttonSetup.get("0").
                sendMsgToModule(buttonSetup.get(textView.getText()).getOnMessage());
            }
            // Release, or a cancel by the system, re-enables the other buttons before sending off,
            // so they can be pressed again right away. Power stays disabled only while the press
            // is held, so after a slide-off neither later moves nor the release send off again.
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && !powerButton.isEnabled()) {
                findViewById(R.id.btn_0_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                TextView textView = findViewById(R.id.btn_0_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                enableAllViews();
                sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // getX and getY are relative to the view, while bounds uses parent coordinates, so
                // left and top are added back. Example: left 100, right 228, a touch at x 150
                // gives 250, which is outside, so the off message goes out.
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && !powerButton.isEnabled()) {
                    findViewById(R.id.btn_0_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                    TextView textView = findViewById(R.id.btn_0_txt);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                    enableAllViews();
                    sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
                }
            }
            // Consuming every event, ACTION_DOWN included, is what keeps the following MOVE and UP
            // events coming to this listener.
            return true;
        });

        // Same press cycle as digit 0. If btn_1_txt showed another key's label, that key's
        // messages would be the ones sent.
        buttonOne.setOnTouchListener((view, motionEvent) -> {
            // Gets the size of the layout graphically
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.btn_1_frame).setBackgroundResource(R.drawable.remote_button_frame_glow_128p);
                TextView textView = findViewById(R.id.btn_1_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.royalBlue));
                disableViewsWithException(buttonOne);
                sendMsgToModule(buttonSetup.get(textView.getText()).getOnMessage());
            }
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && !powerButton.isEnabled()) {
                findViewById(R.id.btn_1_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                TextView textView = findViewById(R.id.btn_1_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                enableAllViews();
                sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
            }
            // A move that stays inside the bounds does nothing, so the glow and the held state
            // last until release or a slide-off.
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && !powerButton.isEnabled()) {
                    findViewById(R.id.btn_1_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                    TextView textView = findViewById(R.id.btn_1_txt);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                    enableAllViews();
                    sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
                }
            }
            return true;
        });

        // The bounds rectangle is rebuilt from the current layout position on every event, so it
        // follows the view if layout moves it during a press.
        buttonTwo.setOnTouchListener((view, motionEvent) -> {
            // Gets the size of the layout graphically
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.btn_2_frame).setBackgroundResource(R.drawable.remote_button_frame_glow_128p);
                TextView textView = findViewById(R.id.btn_2_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.royalBlue));
                disableViewsWithException(buttonTwo);
                sendMsgToModule(buttonSetup.get(textView.getText()).getOnMessage());
            }
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && !powerButton.isEnabled()) {
                findViewById(R.id.btn_2_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                TextView textView = findViewById(R.id.btn_2_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                enableAllViews();
                sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && !powerButton.isEnabled()) {
                    findViewById(R.id.btn_2_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                    TextView textView = findViewById(R.id.btn_2_txt);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                    enableAllViews();
                    sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
                }
            }
            return true;
        });

        // The pressed label turns royalBlue and is put back to colorAppBlue by either the release
        // branch or the slide-off branch.
        buttonThree.setOnTouchListener((view, motionEvent) -> {
            // Gets the size of the layout graphically
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.btn_3_frame).setBackgroundResource(R.drawable.remote_button_frame_glow_128p);
                TextView textView = findViewById(R.id.btn_3_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.royalBlue));
                disableViewsWithException(buttonThree);
                sendMsgToModule(buttonSetup.get(textView.getText()).getOnMessage());
            }
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && !powerButton.isEnabled()) {
                findViewById(R.id.btn_3_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                TextView textView = findViewById(R.id.btn_3_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                enableAllViews();
                sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // Rect.contains excludes the right and bottom edges: with left 100 and right 228,
                // a point at 228 already counts as outside.
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && !powerButton.isEnabled()) {
                    findViewById(R.id.btn_3_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                    TextView textView = findViewById(R.id.btn_3_txt);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                    enableAllViews();
                    sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
                }
            }
            return true;
        });

        // A cancel from the system uses the same branch as a release, so the off message is still
        // sent when the gesture is taken away from this view.
        buttonFour.setOnTouchListener((view, motionEvent) -> {
            // Gets the size of the layout graphically
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.btn_4_frame).setBackgroundResource(R.drawable.remote_button_frame_glow_128p);
                TextView textView = findViewById(R.id.btn_4_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.royalBlue));
                disableViewsWithException(buttonFour);
                sendMsgToModule(buttonSetup.get(textView.getText()).getOnMessage());
            }
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && !powerButton.isEnabled()) {
                findViewById(R.id.btn_4_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                TextView textView = findViewById(R.id.btn_4_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                enableAllViews();
                sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && !powerButton.isEnabled()) {
                    findViewById(R.id.btn_4_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                    TextView textView = findViewById(R.id.btn_4_txt);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                    enableAllViews();
                    sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
                }
            }
            return true;
        });

        // At most one digit is held at a time, because pressing one disables the other twelve
        // views in the list.
        buttonFive.setOnTouchListener((view, motionEvent) -> {
            // Gets the size of the layout graphically
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.btn_5_frame).setBackgroundResource(R.drawable.remote_button_frame_glow_128p);
                TextView textView = findViewById(R.id.btn_5_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.royalBlue));
                disableViewsWithException(buttonFive);
                sendMsgToModule(buttonSetup.get(textView.getText()).getOnMessage());
            }
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && !powerButton.isEnabled()) {
                findViewById(R.id.btn_5_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                TextView textView = findViewById(R.id.btn_5_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                enableAllViews();
                sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && !powerButton.isEnabled()) {
                    findViewById(R.id.btn_5_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                    TextView textView = findViewById(R.id.btn_5_txt);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                    enableAllViews();
                    sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
                }
            }
            return true;
        });

        // After a slide-off, moving back inside does not press again; only a new ACTION_DOWN sends
        // the on message.
        buttonSix.setOnTouchListener((view, motionEvent) -> {
            // Gets the size of the layout graphically
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.btn_6_frame).setBackgroundResource(R.drawable.remote_button_frame_glow_128p);
                TextView textView = findViewById(R.id.btn_6_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.royalBlue));
                disableViewsWithException(buttonSix);
                sendMsgToModule(buttonSetup.get(textView.getText()).getOnMessage());
            }
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && !powerButton.isEnabled()) {
                findViewById(R.id.btn_6_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                TextView textView = findViewById(R.id.btn_6_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                enableAllViews();
                sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && !powerButton.isEnabled()) {
                    findViewById(R.id.btn_6_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                    TextView textView = findViewById(R.id.btn_6_txt);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                    enableAllViews();
                    sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
                }
            }
            return true;
        });

        // Hold time is not measured here; the receiving side sees it only as the gap between the
        // on and off broadcasts.
        buttonSeven.setOnTouchListener((view, motionEvent) -> {
            // Gets the size of the layout graphically
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.btn_7_frame).setBackgroundResource(R.drawable.remote_button_frame_glow_128p);
                TextView textView = findViewById(R.id.btn_7_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.royalBlue));
                disableViewsWithException(buttonSeven);
                sendMsgToModule(buttonSetup.get(textView.getText()).getOnMessage());
            }
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && !powerButton.isEnabled()) {
                findViewById(R.id.btn_7_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                TextView textView = findViewById(R.id.btn_7_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                enableAllViews();
                sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && !powerButton.isEnabled()) {
                    findViewById(R.id.btn_7_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                    TextView textView = findViewById(R.id.btn_7_txt);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                    enableAllViews();
                    sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
                }
            }
            return true;
        });

        buttonEight.setOnTouchListener((view, motionEvent) -> {
            // Gets the size of the layout graphically
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.btn_8_frame).setBackgroundResource(R.drawable.remote_button_frame_glow_128p);
                TextView textView = findViewById(R.id.btn_8_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.royalBlue));
                disableViewsWithException(buttonEight);
                sendMsgToModule(buttonSetup.get(textView.getText()).getOnMessage());
            }
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && !powerButton.isEnabled()) {
                findViewById(R.id.btn_8_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                TextView textView = findViewById(R.id.btn_8_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                enableAllViews();
                sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                // The cast truncates toward zero: a getX of -0.5 becomes 0, so a touch just past
                // the left edge still counts as inside.
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && !powerButton.isEnabled()) {
                    findViewById(R.id.btn_8_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                    TextView textView = findViewById(R.id.btn_8_txt);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                    enableAllViews();
                    sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
                }
            }
            return true;
        });

        // Last digit listener. openInspectDialog reads keys "0" to "9", the same labels these
        // listeners send by.
        buttonNine.setOnTouchListener((view, motionEvent) -> {
            // Gets the size of the layout graphically
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                findViewById(R.id.btn_9_frame).setBackgroundResource(R.drawable.remote_button_frame_glow_128p);
                TextView textView = findViewById(R.id.btn_9_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.royalBlue));
                disableViewsWithException(buttonNine);
                sendMsgToModule(buttonSetup.get(textView.getText()).getOnMessage());
            }
            if ((motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && !powerButton.isEnabled()) {
                findViewById(R.id.btn_9_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                TextView textView = findViewById(R.id.btn_9_txt);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                enableAllViews();
                sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && !powerButton.isEnabled()) {
                    findViewById(R.id.btn_9_frame).setBackgroundResource(R.drawable.remote_button_frame_128p);
                    TextView textView = findViewById(R.id.btn_9_txt);
                    textView.setTextColor(ContextCompat.getColor(this, R.color.colorAppBlue));
                    enableAllViews();
                    sendMsgToModule(buttonSetup.get(textView.getText()).getOffMessage());
                }
            }
            return true;
        });

        // Opens the inspect dialog on a release inside the button. Unlike a digit, it sends no
        // message.
        inspectButton.setOnTouchListener((view, motionEvent) -> {
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                inspectButton.setBackgroundResource(R.drawable.remote_inspect_glow_256p);
                // Disables power and the digits during the press, so no message can be sent while
                // inspect is held.
                disableViewsWithException(inspectButton);
            }
            // Unlike the digit listeners, this branch has no held check, so every release or
            // cancel restores the image and re-enables all views.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                inspectButton.setBackgroundResource(R.drawable.remote_inspect_256p);
                enableAllViews();
                // Same parent-coordinate conversion as the digit buttons. A cancel opens nothing.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    // Opening is skipped while the setup dialog is resumed, so the inspect dialog
                    // does not open on top of it.
                    if (remoteSetupDialog != null && remoteSetupDialog.isResumed()) return false;
                    openInspectDialog();
                }
            }
            // A slide-off only resets the image; the other buttons stay disabled until release or
            // cancel, and a release outside opens nothing.
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    inspectButton.setBackgroundResource(R.drawable.remote_inspect_256p);
                }
            }
            return true;
        });

        // Same press cycle as the inspect button, but the release opens the setup dialog.
        setupButton.setOnTouchListener((view, motionEvent) -> {
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                setupButton.setBackgroundResource(R.drawable.remote_settings_glow_256p);
                disableViewsWithException(setupButton);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                setupButton.setBackgroundResource(R.drawable.remote_settings_256p);
                enableAllViews();
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    // Skips making a second setup dialog while one is already resumed; otherwise a
                    // new RemoteSetupDialog is built on each open.
                    if (remoteSetupDialog != null && remoteSetupDialog.isResumed()) return false;
                    openSetupDialog();
                }
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    setupButton.setBackgroundResource(R.drawable.remote_settings_256p);
                }
            }
            return true;
        });

        // Not in the views list, so this press disables nothing and is not stopped by a held
        // digit.
        tipBtn.setOnTouchListener((view, motionEvent) -> {
            Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                tipBtn.setBackgroundResource(R.drawable.question_mark_glow_256p);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                tipBtn.setBackgroundResource(R.drawable.question_mark_256p);
                // Alpha above 0 means animateTipButton has at least started to show the button; a
                // hidden button still gets touches but opens nothing.
                if (bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) &&
                        tipBtn.getAlpha() > 0 && !isTipsDialogOpened) {
                    // Set before show so a second release that arrives before the dialog is
                    // visible finds the flag already set.
                    isTipsDialogOpened = true;
                    // The arguments are passed as they stand: the screen name and the count 6.
                    tipsDialog = new TipsDialog("RemoteActivity", 6);
                    tipsDialog.show(getSupportFragmentManager(), "RemoteTips");
                }
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (!bounds.contains(view.getLeft() + (int) motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    tipBtn.setBackgroundResource(R.drawable.question_mark_256p);
                }
            }
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the "tips" preference on each resume, so the button shows or hides to match the
        // current setting.
        animateTipButton();
        if (!receiverRegistered) {
            // The receiver gets a reference to this activity so it can call back into it when an
            // "Activity Receiver" broadcast arrives.
            activityReceiver = new ActivityReceiver();
            activityReceiver.setActivity(this);
            // LocalBroadcastManager only delivers broadcasts sent within this app's process.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(activityReceiver, new IntentFilter("Activity Receiver"));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        // The receiver is not unregistered here, so it stays registered while the activity is
        // paused.
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Unregisters on back, before onDestroy runs; the flag then makes the onDestroy check do
        // nothing.
        super.onBackPressed();
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activityReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers any destruction that was not preceded by back.
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(activityReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Acts only when the window gains focus, for example after a dialog closes.
        if (hasFocus) {
            // Reapplies the saved orientation, so a change to the preference takes effect when
            // focus comes back.
            setScreenOrientation();
            // tipsDialog is null until the first open, so the flag can only be cleared after a
            // tips dialog has been shown and is no longer visible.
            if (tipsDialog != null && !tipsDialog.isVisible()) isTipsDialogOpened = false;
        }
    }

    private void animateTipButton() {
        // Defaults to false, so with no saved value the button fades out, or stays hidden.
        boolean showTips = getSharedPreferences("commanderPrefs", MODE_PRIVATE).getBoolean("tips", false);
        if (showTips) {
            // Starts an animation only when alpha is exactly 0 or exactly 1, so an alpha between
            // the two starts neither call. Both calls use the value 1000.
            if (tipBtn.getAlpha() == 0) AnimationUtils.translateWithAlpha(0, 0, 0, 1, 1000, false, tipBtn);
        } else {
            if (tipBtn.getAlpha() == 1) AnimationUtils.translateWithAlpha(0, 0, 1, 0, 1000, false, tipBtn);
        }
    }

    private void sendMsgToModule(String msg) {
        // Goes out as a local broadcast with action "BT Service" and the text under the "msg"
        // extra. Only receivers registered for that action in this process get it, and an empty
        // message is sent as it is.
        Intent intent = new Intent("BT Service");
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The map that the remote sends from, for a setup dialog that the system recreated.
     */
    public HashMap<String, RemoteButton> getButtonSetup() {
        // Returns the activity's own map instance, the same one the press handlers read from.
        return buttonSetup;
    }

    private void openSetupDialog() {
        // Passes the map instance itself; no copy is made here.
        remoteSetupDialog = new RemoteSetupDialog(buttonSetup);
        remoteSetupDialog.show(getSupportFragmentManager(), "remoteSetupDialog");
    }

    private void openInspectDialog() {
        ArrayList<RemoteButton> buttonArrayList = new ArrayList<>();
        // Builds eleven entries in a fixed order: "0" to "9", then "Power" last. A key that is
        // missing from a loaded map adds null in its place.
        for (int i = 0; i < 10; i++) {
            buttonArrayList.add(buttonSetup.get("" + i));
        }
        buttonArrayList.add(buttonSetup.get("Power"));
        inspectDialog = new RemoteInspectDialog(buttonArrayList);
        inspectDialog.show(getSupportFragmentManager(), "inspectDialog");
    }

    private void disableViewsWithException(View view) {
        for (View localView : views) {
            // Matches by view id rather than by reference. Example: pressing btn_3 leaves it
            // enabled and disables the other twelve views, power included.
            if (localView.getId() == view.getId()) continue;
            localView.setEnabled(false);
        }
    }

    private void enableAllViews() {
        for (View localView : views) {
            // Re-enables all thirteen views, including power, which clears the held flag the digit
            // listeners check.
            localView.setEnabled(true);
        }
    }

    private void setScreenOrientation() {
        // Missing or false means portrait; true means landscape.
        boolean landscape = getSharedPreferences("commanderPrefs", MODE_PRIVATE).getBoolean("orientation", false);
        if (landscape) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }
}
