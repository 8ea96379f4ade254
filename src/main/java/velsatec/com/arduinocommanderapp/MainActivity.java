/*
 * Runs the main screen, where the user picks a Bluetooth device and starts a connection through a
 * background service. A central button opens and closes four menu buttons: settings, search,
 * connect and Bluetooth. Each of their touch handlers swaps a glow drawable, then closes the menu
 * and blocks further menu input for the animation time through isMenuAnimating. Connecting starts
 * CommanderBluetoothService with the selected DeviceListItem. A worker thread then animates a
 * status text and polls isSocketConnecting until the socket callbacks clear it, and reports the
 * outcome held in isSocketConnected. A bond-state receiver and setDeviceBondState keep the connect
 * icon and isDeviceBonding in step with pairing, and the "commanderPrefs" preferences drive screen
 * orientation and whether the tip and example-code buttons show.
 */
package velsatec.com.arduinocommanderapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import velsatec.com.arduinocommanderapp.bt.BluetoothConnector;
import velsatec.com.arduinocommanderapp.bt.BluetoothReceiver;
import velsatec.com.arduinocommanderapp.bt.MainActivityReceiver;
import velsatec.com.arduinocommanderapp.custom.DeviceListItem;
import velsatec.com.arduinocommanderapp.dialogs.DeviceDialog;
import velsatec.com.arduinocommanderapp.dialogs.ExampleCodeDialog;
import velsatec.com.arduinocommanderapp.dialogs.SettingsDialog;
import velsatec.com.arduinocommanderapp.dialogs.TipsDialog;
import velsatec.com.arduinocommanderapp.services.CommanderBluetoothService;
import velsatec.com.arduinocommanderapp.utils.AnimationUtils;
import velsatec.com.arduinocommanderapp.utils.TextAnimator;

/**
 * Takes the chosen device and a selection flag from DeviceDialog through its two callbacks, and
 * connection progress from MainActivityReceiver through the SocketListener callbacks.
 */
public class MainActivity extends AppCompatActivity implements DeviceDialog.ItemSelector, DeviceDialog.SelectionListener, MainActivityReceiver.SocketListener {

    private ImageView tipBtn, exampleCodeBtn, expandButton, settingsBtn, searchBtn, connectBtn, bluetoothBtn;
    private TextView msgView;

    /**
     * previousTextAnimator starts as the same object as textAnimator and is replaced only by an
     * animator restored from saved state, so the expand button can wait for either one to finish.
     */
    private TextAnimator textAnimator, previousTextAnimator;

    private MainActivityReceiver mainActivityReceiver;

    private BluetoothConnector bluetoothConnector;
    private BluetoothReceiver bluetoothReceiver;

    private BroadcastReceiver bondingReceiver;

    /**
     * isSocketConnecting and isSocketConnected are written by the socket callbacks and onDestroy
     * and read by the connect worker thread; isMenuAnimating is written by the timer thread in
     * animateMenu and read by every menu touch handler.
     */
    private boolean isExpanded, isSocketConnected, isSocketConnecting, isDeviceSelected, isTipsDialogOpened, isExampleCodeDialogOpened, isMainReceiverRegistered, isBtReceiverRegistered, isDeviceBonding, isMenuAnimating;

    private DeviceDialog deviceDialog;
    private SettingsDialog settingsDialog;
    private TipsDialog tipsDialog;
    private ExampleCodeDialog exampleCodeDialog;

    /**
     * Null until a device is chosen in DeviceDialog or restored from saved state; the connect
     * handler, the bond checks and the bonding receiver all test it for null first.
     */
    private DeviceListItem selectedDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set orientation according to user settings
        setScreenOrientation();

        tipBtn = findViewById(R.id.connection_menu_tip_btn);
        exampleCodeBtn = findViewById(R.id.code_example_btn);
        expandButton = findViewById(R.id.fingerprint_button);
        settingsBtn = findViewById(R.id.settings_btn);
        searchBtn = findViewById(R.id.search_btn);
        connectBtn = findViewById(R.id.connect_btn);
        bluetoothBtn = findViewById(R.id.bluetooth_btn);

        msgView = findViewById(R.id.msgView);
        textAnimator = new TextAnimator(msgView);
        textAnimator.setMainActivity(this);
        textAnimator.setText("");
        textAnimator.setFadeOutText("");

        previousTextAnimator = textAnimator;

        bluetoothConnector = new BluetoothConnector();
        bluetoothReceiver = new BluetoothReceiver();
        bluetoothReceiver.setBluetoothBtn(bluetoothBtn);
        bluetoothReceiver.setConnectBtn(connectBtn);
        // selectedDevice is still null here, so the receiver gets the real item later through
        // setSelectedItem or onRestoreInstanceState.
        bluetoothReceiver.setSelectedDevice(selectedDevice);
        bluetoothReceiver.setTextAnimator(textAnimator);

        bluetoothConnector.registerReceiver(this, bluetoothReceiver);

        // Register receiver with LocalBroadcastManager
        mainActivityReceiver = new MainActivityReceiver();
        mainActivityReceiver.setMainActivity(this);
        // Only local broadcasts with the action "MainActivityBroadcast" reach
        // mainActivityReceiver; it stays registered until onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mainActivityReceiver, new IntentFilter("MainActivityBroadcast"));

        isMainReceiverRegistered = true;
        isExpanded = false;
        isBtReceiverRegistered = false;
        isDeviceBonding = false;

        // Toggles the menu only when no menu animation is running and neither text animator is
        // animating: a 1 to 0 fade with backToOrigin closes it, a 0 to 1 fade opens it, each over
        // 800 ms.
        expandButton.setOnClickListener(v -> {
            if(isMenuAnimating)
                return;

            if (!textAnimator.isAnimating() && !previousTextAnimator.isAnimating()) {
                if (isExpanded)
                    animateMenu(800, 1, 0, true);
                else
                    animateMenu(800, 0, 1, false);
            }
        });

        // Returning true consumes the gesture so ACTION_UP is delivered. On release during a menu
        // animation the glow is still reset, but false is returned and no dialog opens.
        settingsBtn.setOnTouchListener((v, m) -> {

            if (m.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.settings_glow_70p);
            }

            if(m.getAction() == MotionEvent.ACTION_UP)
            {
                v.setBackgroundResource(R.drawable.settings_70p);

                if(isMenuAnimating)
                    return false;

                settingsDialog = new SettingsDialog();
                settingsDialog.show(getSupportFragmentManager(), "settings dialog");

                animateMenu(800,1, 0, true);

            }
            return true;
        });

        // The press glow appears only while Bluetooth is off. On release with Bluetooth already
        // on, any pending fade of msgView is cancelled before enableBluetooth is called.
        bluetoothBtn.setOnTouchListener((v, m) -> {

            if (m.getAction() == MotionEvent.ACTION_DOWN) {
                if(!bluetoothConnector.isBluetoothEnabled())
                    v.setBackgroundResource(R.drawable.bluetooth_glow_70p);
            }

            if(m.getAction() == MotionEvent.ACTION_UP)
            {
                v.setBackgroundResource(R.drawable.bluetooth_70p);

                if(isMenuAnimating)
                    return false;

                if(bluetoothConnector.isBluetoothEnabled())
                    msgView.animate().cancel();

                bluetoothConnector.enableBluetooth(this);

                animateMenu(800,1, 0, true);
            }
            return true;
        });

        // DeviceDialog opens only with Bluetooth on; otherwise "Enable Bluetooth" shows, waits
        // 1000 ms and fades out over 1000 ms. The menu closes in both cases.
        searchBtn.setOnTouchListener((v, m) -> {
            if (m.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.search_glow_70p);
            }

            if(m.getAction() == MotionEvent.ACTION_UP)
            {
                v.setBackgroundResource(R.drawable.search_70p);

                if(isMenuAnimating)
                    return false;

                if(bluetoothConnector.isBluetoothEnabled()) {
                    deviceDialog = new DeviceDialog();
                    deviceDialog.show(getSupportFragmentManager(), "bt devices");
                } else {
                    warningMsg("Enable Bluetooth", 1000, 1000);
                }

                animateMenu(800,1, 0, true);
            }
            return true;
        });

        // The paired drawables are used only when the selected device is bonded and Bluetooth is
        // on; any other state, including no selection, gets the plain ones.
        connectBtn.setOnTouchListener((v, m) -> {
            if (m.getAction() == MotionEvent.ACTION_DOWN) {

                if(isDeviceBonded() && bluetoothConnector.isBluetoothEnabled())
                    v.setBackgroundResource(R.drawable.connect_glow_paired_70p);
                else
                    v.setBackgroundResource(R.drawable.connect_glow_70p);
            }

            if(m.getAction() == MotionEvent.ACTION_UP)
            {
                if(isDeviceBonded() && bluetoothConnector.isBluetoothEnabled())
                    v.setBackgroundResource(R.drawable.connect_paired_70p);
                else
                    v.setBackgroundResource(R.drawable.connect_70p);

                if(isMenuAnimating)
                    return false;

                // The menu starts closing before the connection begins, and the worker thread
                // below waits 1000 ms so the 800 ms close has ended before the status text
                // animates.
                animateMenu(800,1, 0, true);

                if(!bluetoothConnector.isBluetoothEnabled())
                    warningMsg("Enable Bluetooth", 1000, 1000);
                else {
                    if (selectedDevice != null) {

                        // Raised before the service starts, so a result that the receiver reports
                        // at once is not overwritten.
                        isSocketConnecting = true;

                        // Start the connection service
                        connectToModule();

                        // The texts are chosen from isDeviceBonding as it stands when the thread
                        // runs, a value that setDeviceBondState set when the device was chosen.
                        // For a device named Rover that is not bonded, the status reads "Pairing
                        // Rover" and success reads "Device is Paired"; a bonded one reads
                        // "Connecting to Rover" and then "Connected to Rover".
                        new Thread(() -> {
                            String selectedDeviceName;
                            String msg;
                            String failedMsg;

                            pause(1000); // wait for animateMenu to complete

                            if(isDeviceBonding) {
                                selectedDeviceName = "Pairing " + selectedDevice.getName();
                                failedMsg = "Unable to connect to " + selectedDevice.getName();
                                msg = "Device is Paired";
                            } else {
                                selectedDeviceName = "Connecting to " + selectedDevice.getName();
                                msg = "Connected to " + selectedDevice.getName();
                                failedMsg = "Unable to connect to " + selectedDevice.getName();
                            }

                            // The animator is rebound to this activity and msgView before each
                            // attempt, because onRestoreInstanceState can leave other animators
                            // pointing at the same view.
                            textAnimator.setMainActivity(this);
                            textAnimator.setMsgView(msgView);
                            textAnimator.setText(selectedDeviceName);
                            textAnimator.setFadeOutText("");
                            textAnimator.startDotAnimation(4);

                            // The loop below ends only when the receiver calls
                            // setSocketConnecting(false), or when the activity is destroyed.
                            // Wait for the connection attempt to finish
                            while(isSocketConnecting)
                                pause(10);

                            // Reached only after the receiver (or onDestroy) has cleared
                            // isSocketConnecting, so isSocketConnected now holds the result of this
                            // attempt.
                            if(isSocketConnected) {
                                // On success the dots stop at once and the message is posted to
                                // the UI thread, since warningMsg changes views and this code runs
                                // on a worker thread.
                                textAnimator.stopDotAnimationNow();

                                pause(500); // give stopDotAnimationNow() time to finish

                                runOnUiThread(() -> warningMsg(msg, 1000, 1000));

                            } else {
                                textAnimator.setFadeOutText(failedMsg);
                                textAnimator.stopDotAnimation();
                            }

                            // Reset flags
                            isSocketConnecting = false;
                            isSocketConnected = false;

                        }).start();

                    } else { // selectedDevice is null
                        // The menu has already started closing, so this message appears while the
                        // buttons animate back.
                        warningMsg("Select Device", 1000, 1000);
                    }
                }
            }
            return true;
        });

        tipBtn.setOnTouchListener((view, motionEvent) -> {
            // The rectangle is in parent coordinates, while event x and y are relative to the
            // view, so the view's left and top are added before the test. For a view at left 40
            // and top 10, a release at (5, 5) is tested as (45, 15).
            Rect hitRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                tipBtn.setBackgroundResource(R.drawable.question_mark_glow_256p);
            }

            if(motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                tipBtn.setBackgroundResource(R.drawable.question_mark_nonglow_256p);

                // The dialog opens only when the finger is lifted inside the button, the button is
                // visible, and no tips dialog is marked open; onWindowFocusChanged clears the mark
                // once the dialog is no longer visible.
                if(hitRect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && tipBtn.getAlpha() > 0 && !isTipsDialogOpened) {

                    isTipsDialogOpened = true;
                    tipsDialog = new TipsDialog("MainActivity", 8);
                    tipsDialog.show(getSupportFragmentManager(), "connectionTips");
                }
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
            {
                // Remove glow once scroll passes original tipBtn coordinates
                Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                if(!bounds.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    tipBtn.setBackgroundResource(R.drawable.question_mark_nonglow_256p);
                }
            }

            return true;
        });

        exampleCodeBtn.setOnTouchListener((view, motionEvent) -> {
            Rect hitRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                exampleCodeBtn.setBackgroundResource(R.drawable.code_glow_256p);
            }

            if(motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                exampleCodeBtn.setBackgroundResource(R.drawable.code_nonglow_256p);

                // Uses the same inside, visible and not-already-open test as the tip button, with
                // isExampleCodeDialogOpened as the mark that onWindowFocusChanged clears.
                if(hitRect.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int) motionEvent.getY()) && exampleCodeBtn.getAlpha() > 0 && !isExampleCodeDialogOpened) {
                    isExampleCodeDialogOpened = true;
                    exampleCodeDialog = new ExampleCodeDialog();
                    exampleCodeDialog.show(getSupportFragmentManager(), "example code");
                }
            }
            // Here the glow is reset on ACTION_CANCEL when the pointer lies outside the bounds,
            // while a release inside still resets it above.
            if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
            {
                // Remove glow once the touch leaves the original exampleCodeBtn coordinates
                Rect bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                if(!bounds.contains(view.getLeft() + (int)motionEvent.getX(), view.getTop() + (int) motionEvent.getY())) {
                    exampleCodeBtn.setBackgroundResource(R.drawable.code_nonglow_256p);
                }
            }

            return true;
        });

        // Check location permission at runtime
        checkRuntimePermissions(this);

        // For device bonding
        bondingReceiver = new BroadcastReceiver() { // Must be registered and unregistered manually
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a transition of the selected device to BOND_BONDED is acted on. BOND_BONDING
                // and BOND_NONE broadcasts, and other devices, leave the flag and the icon unchanged.
                if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Comparing addresses ties the broadcast to the chosen device, so clearing
                    // isDeviceBonding here makes the next connect attempt use the "Connecting to"
                    // texts.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED && selectedDevice != null
                            && device.getAddress().equals(selectedDevice.getAddress())) {
                        isDeviceBonding = false;
                        connectBtn.setBackgroundResource(R.drawable.connect_paired_70p);
                    }
                }
            }
        };
        // Registered on the activity context here and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bondingReceiver, filter);

    }

    /**
     * Hands selectedDevice to the service under the "deviceItem" key. A started service keeps
     * running until stopService is called, which happens in onResume and onDestroy.
     */
    private void connectToModule() {
        Intent intent = new Intent(MainActivity.this, CommanderBluetoothService.class);

        intent.putExtra("deviceItem", selectedDevice);

        startService(intent);
    }

    /**
     * ACCESS_COARSE_LOCATION is requested with request code 1, and only when it has not already
     * been granted.
     */
    private void checkRuntimePermissions(MainActivity activity) {
        // Request location permission if it has not been granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    /**
     * Returns true only for BOND_BONDED; BOND_NONE, BOND_BONDING and having no selection all give
     * false.
     */
    private boolean isDeviceBonded() {
        if(selectedDevice != null) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(selectedDevice.getAddress());

            if(device.getBondState() == BluetoothDevice.BOND_NONE) {

                return false;

            }
            if(device.getBondState() == BluetoothDevice.BOND_BONDED) {

                return true;
            }
        }
        return false;
    }

    /**
     * isDeviceBonding set to true marks a device that is not yet paired, so a connect attempt
     * shows the pairing texts. BOND_BONDING leaves both the icon and the flag as they were.
     */
    private void setDeviceBondState() {
        if(selectedDevice != null) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(selectedDevice.getAddress());

            if(device.getBondState() == BluetoothDevice.BOND_NONE) {
                connectBtn.setBackgroundResource(R.drawable.connect_70p);
                isDeviceBonding = true;
            }
            if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
                connectBtn.setBackgroundResource(R.drawable.connect_paired_70p);
                isDeviceBonding = false;
            }

        }
    }

    /**
     * Runs each time the window gains focus, including when a dialog closes, so settings made in
     * SettingsDialog apply at once without a restart.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            // Apply the orientation setting
            setScreenOrientation();

            // Set tip button alpha as per user settings
            animateTipButton();

            // Set example code button alpha as per user settings
            animateExampleCodeButton();

            // isDeviceSelected is set by DeviceDialog through setDeviceSelected and cleared here,
            // so the "Selected" message and the bond check run once per selection.
            if(isDeviceSelected) {
                warningMsg("Selected  " + selectedDevice.getName(), 1000, 1000);
                isDeviceSelected = false;

                // Check if selected device has been paired
                setDeviceBondState();
            }

            // Clearing the marks once a dialog is gone lets its button open a new dialog; a dialog
            // still showing keeps its mark.
            if(exampleCodeDialog != null && !exampleCodeDialog.isVisible())
                isExampleCodeDialogOpened = false;

            if(tipsDialog != null && !tipsDialog.isVisible())
                isTipsDialogOpened = false;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the menu was open before the activity left the screen, it is opened again: a
        // background thread waits 50 ms, then the animation runs on the UI thread.
        if(isExpanded) {
            new Thread(() -> {

                try { Thread.sleep(50); } catch(InterruptedException e) {}

                runOnUiThread(() -> animateMenu(800, 0, 1, false));
            }).start();
        }

        setDeviceBondState();

        if(bluetoothConnector.isBluetoothEnabled()) {
            bluetoothBtn.setBackgroundResource(R.drawable.bluetooth_glow_70p);
        }

        // Alert user if the service was running
        if(stopService(new Intent(this, CommanderBluetoothService.class))) {
            warningMsg("Socket Disconnected", 1000, 1000);

            // Service was disconnected
            selectedDevice.connectionReady(true);
        }

        animateTipButton();

        animateExampleCodeButton();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones read in onRestoreInstanceState; isExpanded is kept so
        // that onResume reopens the menu.
        savedInstanceState.putBoolean("isExpanded", isExpanded);
        savedInstanceState.putBoolean("isBtReceiverRegistered", isBtReceiverRegistered);
        savedInstanceState.putString("animatorText", textAnimator.getText());
        savedInstanceState.putString("animatorFadeOutText", textAnimator.getFadeOutText());
        savedInstanceState.putParcelable("textAnimator", textAnimator);
        savedInstanceState.putParcelable("selectedItem", selectedDevice);
        savedInstanceState.putBoolean("isDeviceBonding", isDeviceBonding);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isExpanded = savedInstanceState.getBoolean("isExpanded");
        isDeviceBonding = savedInstanceState.getBoolean("isDeviceBonding");
        // The restored device is also handed to bluetoothReceiver, which keeps its own reference
        // and would otherwise still hold the value from onCreate.
        selectedDevice = savedInstanceState.getParcelable("selectedItem");
        bluetoothReceiver.setSelectedDevice(selectedDevice);
        isBtReceiverRegistered = savedInstanceState.getBoolean("isBtReceiverRegistered");
        textAnimator.setText(savedInstanceState.getString("animatorText"));
        textAnimator.setFadeOutText(savedInstanceState.getString("animatorFadeOutText"));

        // Get the saved TextAnimator object
        TextAnimator restoredAnimator = savedInstanceState.getParcelable("textAnimator");

        // A restored animator may still be running, so it becomes previousTextAnimator and the
        // expand button waits for it as well.
        if(restoredAnimator != null) {
            previousTextAnimator = restoredAnimator;

            msgView.animate().cancel();

            // Attach the current msgView and this activity to the restored animator
            restoredAnimator.setMsgView(msgView);
            restoredAnimator.setMainActivity(this);

            // Handed to the receiver before the thread below can hand over the live animator.
            bluetoothReceiver.setTextAnimator(restoredAnimator);

            // Wait for animation to complete
            new Thread(() -> {
                // Spins until the restored animator stops, then gives the receiver the live
                // textAnimator again.
                while(restoredAnimator.isAnimating()) {}

                bluetoothReceiver.setTextAnimator(textAnimator);
            }).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // let's make sure this service gets disconnected when the app is closed
        stopService(new Intent(this, CommanderBluetoothService.class));
        // No result can reach this activity any more, so the connect thread stops waiting.
        isSocketConnecting = false;

        // Both receivers were registered in onCreate, and mainActivityReceiver through
        // LocalBroadcastManager, so each is removed through the same path it was registered with.
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(bondingReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainActivityReceiver);
    }

    private void setScreenOrientation() {

        // A missing "orientation" key reads as false, so portrait is the default.
        SharedPreferences prefs = getSharedPreferences("commanderPrefs", MODE_PRIVATE);
        boolean landscape = prefs.getBoolean("orientation", false);

        if(landscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void animateExampleCodeButton() {
        SharedPreferences prefs = getSharedPreferences("commanderPrefs", MODE_PRIVATE);
        // Fades run only from an alpha of exactly 0 or 1, so a button that is halfway through a
        // fade is left alone until the next call.
        boolean exampleCodeOn = prefs.getBoolean("exampleCode", false);

        if(exampleCodeOn) {
            if(exampleCodeBtn.getAlpha() == 0)
                AnimationUtils.translateWithAlpha(0,0,0, 1f, 1000, false, exampleCodeBtn);

        } else {
            if(exampleCodeBtn.getAlpha() == 1)
                AnimationUtils.translateWithAlpha(0,0,1f, 0, 1000, false, exampleCodeBtn);
        }
    }

    private void animateTipButton() {
        SharedPreferences prefs = getSharedPreferences("commanderPrefs", MODE_PRIVATE);

        // "startupTip" defaults to true and is not changed here, so while it stays true the tips
        // dialog opens each time this runs and none is marked open. It also stores "tips" as true,
        // which makes the tip button fade in below.
        if(prefs.getBoolean("startupTip", true) && !isTipsDialogOpened) {
            isTipsDialogOpened = true;

            tipsDialog = new TipsDialog("MainActivity", 8);
            tipsDialog.show(getSupportFragmentManager(), "connectionTips");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("tips", true);
            editor.apply();

        }

        if(prefs.getBoolean("tips", false)) {
            if(tipBtn.getAlpha() == 0)
                AnimationUtils.translateWithAlpha(0,0,0, 1f, 1000, false, tipBtn);
        } else {
            if(tipBtn.getAlpha() == 1)
                AnimationUtils.translateWithAlpha(0,0,1f, 0, 1000, false, tipBtn);
        }
    }

    /**
     * Moves the four buttons diagonally by the expand button's width and height divided by 1.2:
     * settings up and right, search up and left, connect down and right, Bluetooth down and left.
     * For a button 120 px wide and high, each offset is 100 px. isExpanded changes at once rather
     * than when the animation ends.
     */
    private void animateMenu(int animationDuration, float startFadeVal, float endFadeVal, boolean backToOrigin) {

        // Block menu input until the animation duration has passed
        new Thread(() -> {
            isMenuAnimating = true;
            try
            {
                Thread.sleep(animationDuration);
            }catch (InterruptedException ignored){}
            isMenuAnimating = false;
        }).start();

        AnimationUtils.translateWithAlpha(expandButton.getWidth() / 1.2f, -expandButton.getHeight() / 1.2f, startFadeVal, endFadeVal, animationDuration, backToOrigin, settingsBtn);
        AnimationUtils.translateWithAlpha(-expandButton.getWidth() / 1.2f, -expandButton.getHeight() / 1.2f, startFadeVal, endFadeVal, animationDuration, backToOrigin, searchBtn);
        AnimationUtils.translateWithAlpha(expandButton.getWidth() / 1.2f, expandButton.getHeight() / 1.2f, startFadeVal, endFadeVal, animationDuration, backToOrigin, connectBtn);
        AnimationUtils.translateWithAlpha(-expandButton.getWidth() / 1.2f, expandButton.getHeight() / 1.2f, startFadeVal, endFadeVal, animationDuration, backToOrigin, bluetoothBtn);

        if(backToOrigin) {
            expandButton.setBackgroundResource(R.drawable.fingerprint_512p);
            isExpanded = false;
        } else {
            expandButton.setBackgroundResource(R.drawable.fingerprint_glow_512p);
            isExpanded = true;
        }

    }

    /**
     * Shows the text at full alpha, keeps it for the start delay, then fades it to 0 over the
     * duration; with 1000 and 1000 it is fully shown for 1 s and gone at 2 s.
     */
    private void warningMsg(String message, int startDelayMilliSeconds, int animationDuration){
        msgView.setText(message);
        msgView.setAlpha(1f);
        msgView.animate().setStartDelay(startDelayMilliSeconds).alpha(0f).setDuration(animationDuration).start();

    }

    @Override
    public void setSelectedItem(DeviceListItem item) {
        selectedDevice = item;
        bluetoothReceiver.setSelectedDevice(item);
    }

    @Override
    public void setDeviceSelected(boolean deviceSelected) {
        // Read and cleared in onWindowFocusChanged when focus returns after the device dialog.
        isDeviceSelected = deviceSelected;
    }


    /**
     * Swallows interruption after printing the stack trace, so a caller's wait loop simply goes
     * on.
     */
    private void pause(long millisecond)
    {
        try {
            Thread.sleep(millisecond);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSocketConnected(boolean socketConnected) {
        isSocketConnected = socketConnected;
    }

    @Override
    public void setSocketConnecting(boolean socketConnecting) {
        isSocketConnecting = socketConnecting;
    }

    /**
     * Writes a debug-level log entry under the tag "myLog".
     */
    public static void printMSG(String msg) {
        Log.d("myLog", msg);
    }
}
