/*
 * Drives the main connection screen, the Bluetooth service and the mode selection screen under
 * Robolectric, faking the radio through shadows of the default adapter, of remote devices and of
 * sockets. Every test starts from the main screen built in startMainScreen, with the startup tip
 * turned off and Bluetooth on, and stopService destroys the service whenever a test started one.
 * The helpers chain together: selectBoard opens the device dialog, reports a found board with a
 * chosen bond state and taps its row. connect then taps the connect button and starts the service
 * itself from the intent the app queued. Results are read from the message view, view backgrounds,
 * shared preferences, started activities and the bytes written to the board's shadow socket.
 */
package velsatec.com.arduinocommanderapp;

import static android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED;
import static android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED;
import static android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsatec.com.arduinocommanderapp.TestSupport.addItem;
import static velsatec.com.arduinocommanderapp.TestSupport.await;
import static velsatec.com.arduinocommanderapp.TestSupport.backgroundOf;
import static velsatec.com.arduinocommanderapp.TestSupport.fragment;
import static velsatec.com.arduinocommanderapp.TestSupport.idle;
import static velsatec.com.arduinocommanderapp.TestSupport.prefs;
import static velsatec.com.arduinocommanderapp.TestSupport.restoreInNewProcess;
import static velsatec.com.arduinocommanderapp.TestSupport.tap;
import static velsatec.com.arduinocommanderapp.TestSupport.touch;
import static velsatec.com.arduinocommanderapp.TestSupport.written;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.util.List;

import velsatec.com.arduinocommanderapp.activities.RemoteActivity;
import velsatec.com.arduinocommanderapp.activities.SelectionActivity;
import velsatec.com.arduinocommanderapp.activities.StopwatchActivity;
import velsatec.com.arduinocommanderapp.custom.DeviceListItem;
import velsatec.com.arduinocommanderapp.dialogs.DeviceDialog;
import velsatec.com.arduinocommanderapp.dialogs.RenameDeviceDialog;
import velsatec.com.arduinocommanderapp.services.CommanderBluetoothService;

/** The connection screen, the service that owns the socket and the mode selection. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * BOARD is the device that tests select and connect to, and whose socket they inspect. OTHER
     * appears only in the scan test, as a second device with a saved name.
     */
    private static final String BOARD = "00:11:22:33:44:55";
    private static final String OTHER = "00:11:22:33:44:66";

    /**
     * The shadow of this adapter is what tests switch on and off. The scan test also reads its
     * discovery state.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The controller is kept so the rename test can restore the activity in a new process and the
     * connect test can save its instance state.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set only by connect and by the pairing test. In every other test it stays null and
     * stopService skips it.
     */
    private ServiceController<CommanderBluetoothService> service;

    @Before
    public void startMainScreen() {
        // Stops the main screen from opening its tips dialog at start, which it does while this
        // preference is unset (see the closing-tips test in SettingsTest).
        prefs().edit().putBoolean("startupTip", false).commit();
        // Bluetooth is turned on before the activity is built, so the screen starts in the on
        // state.
        setBluetooth(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(100);
        // Removing this intent here means later getNextStartedActivity checks see only activities
        // that the test itself caused.
        shadowOf(main).getNextStartedActivity(); // the location permission request
    }

    @After
    public void stopService() {
        // Only connect and the pairing test assign the service, so most tests skip this.
        if (service != null) service.destroy();
    }

    private void setBluetooth(boolean on) {
        // The enabled flag and the state are set together so that isEnabled and getState agree.
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    /**
     * The broadcast carries no EXTRA_STATE, so the new state exists only in the adapter's shadow.
     */
    private void sendState(int state) {
        shadowOf(adapter).setState(state);
        main.sendBroadcast(new Intent(ACTION_STATE_CHANGED));
        idle(10);
    }

    /**
     * The screen reports its status in msgView, and most assertions read it through this method.
     */
    private String message() {
        return ((TextView) main.findViewById(R.id.msgView)).getText().toString();
    }

    /** The menu ignores taps for 800 ms after it moved. */
    private void waitForMenu() throws InterruptedException {
        // 900 ms leaves 100 ms of margin over the menu's 800 ms lock.
        Thread.sleep(900);
        idle(1000);
    }

    private DeviceDialog openDeviceDialog() {
        // Returns null when the dialog did not open; the scan test relies on this with Bluetooth
        // off.
        tap(main.findViewById(R.id.search_btn));
        idle(100);
        return (DeviceDialog) main.getSupportFragmentManager().findFragmentByTag("bt devices");
    }

    /**
     * Mimics discovery by naming a device through its shadow and broadcasting ACTION_FOUND for it.
     * The device is returned so callers can set its bond state.
     */
    private BluetoothDevice found(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle(100);
        return device;
    }

    private static View row(DeviceDialog dialog, int position) {
        RecyclerView list = dialog.getDialog().findViewById(R.id.device_list_view);
        // This looks up a bound view holder, so the list must already be showing that position.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowName(DeviceDialog dialog, int position) {
        return ((TextView) row(dialog, position).findViewById(R.id.device_name)).getText().toString();
    }

    private void selectBoard(int bondState) throws InterruptedException {
        DeviceDialog dialog = openDeviceDialog();
        // The bond state is set after the found broadcast but before the row is tapped, so the
        // chosen device already has it when it is selected.
        shadowOf(found(BOARD, "HC-05")).setBondState(bondState);
        touch(row(dialog, 0), MotionEvent.ACTION_UP);
        idle(100);
        // Focus is handed back by hand, and the menu lock is waited out, so the next menu tap
        // counts.
        main.onWindowFocusChanged(true);
        waitForMenu();
    }

    /** Taps connect, then plays Android's part: starts the service at once with the intent the app sent. */
    private Intent connect() throws InterruptedException {
        tap(main.findViewById(R.id.connect_btn));
        // peek leaves the intent in the queue. connectWantsADeviceAndBluetooth uses the same call
        // to show that no start was queued.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // Start flags 0 and start id 1, as for the first start of the service.
        service = Robolectric.buildService(CommanderBluetoothService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private static BluetoothSocket socket() throws IOException {
        // The tests treat this as the same shadow socket that the service connects for BOARD.
        return TestSupport.socket(BOARD);
    }

    @Test
    public void fingerprintExpandsAndCollapsesTheMenu() throws Exception {
        View fingerprint = main.findViewById(R.id.fingerprint_button);
        int[] menu = {R.id.settings_btn, R.id.search_btn, R.id.connect_btn, R.id.bluetooth_btn};
        fingerprint.performClick();
        Thread.sleep(100);
        // The two clicks are 100 ms apart, inside the 800 ms lock, so only the first one expands
        // the menu.
        fingerprint.performClick(); // dropped: the menu is still moving
        idle(1000);
        // Expanded means all four buttons are fully visible, settings has moved right and
        // bluetooth has moved down.
        for (int id : menu) assertEquals(1f, main.findViewById(id).getAlpha(), 0f);
        assertTrue(main.findViewById(R.id.settings_btn).getTranslationX() > 0);
        assertTrue(main.findViewById(R.id.bluetooth_btn).getTranslationY() > 0);

        waitForMenu();
        fingerprint.performClick();
        idle(1000);
        // Once the lock has passed, the next click collapses the menu and all four buttons go
        // fully transparent.
        for (int id : menu) assertEquals(0f, main.findViewById(id).getAlpha(), 0f);
    }

    @Test
    public void bluetoothButtonAsksToEnableWhenOffAndTurnsOffWhenOn() throws Exception {
        setBluetooth(false);
        View bluetooth = main.findViewById(R.id.bluetooth_btn);
        tap(bluetooth);
        // With Bluetooth off, the button asks the system to enable it through
        // ACTION_REQUEST_ENABLE, started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        sendState(BluetoothAdapter.STATE_TURNING_ON);
        await(() -> message().startsWith("Enabling Bluetooth"));
        setBluetooth(true);
        sendState(BluetoothAdapter.STATE_ON);
        // When the state becomes on, the button takes its glowing background.
        assertEquals(R.drawable.bluetooth_glow_70p, backgroundOf(bluetooth));
        await(() -> message().equals("Bluetooth is On"));

        waitForMenu();
        tap(bluetooth);
        // Tapping the button while Bluetooth is on turns the adapter off directly, without asking.
        assertFalse(adapter.isEnabled());

        // turned on again while the last dots of turning off still run: the dots go on
        sendState(BluetoothAdapter.STATE_TURNING_OFF);
        await(() -> message().startsWith("Disabling Bluetooth"));
        sendState(BluetoothAdapter.STATE_OFF);
        sendState(BluetoothAdapter.STATE_TURNING_ON);
        // 2.5 s of real time passes after the off state, and the turning-on text must still be the
        // one shown.
        Thread.sleep(2500);
        idle(10);
        assertTrue(message().startsWith("Enabling Bluetooth"));
    }

    @Test
    public void scanListsFoundDevicesNewestFirstOnceEachUnderTheirSavedNames() throws Exception {
        setBluetooth(false);
        // With Bluetooth off, the search button opens no dialog and asks for Bluetooth instead.
        assertNull(openDeviceDialog());
        assertEquals("Enable Bluetooth", message());
        setBluetooth(true);
        waitForMenu();

        // A name saved under OTHER's address should replace the name the radio reports ("ESP32")
        // in its row.
        prefs().edit().putString(OTHER, "Lamp").commit();
        DeviceDialog dialog = openDeviceDialog();
        Button scan = dialog.getDialog().findViewById(R.id.scan_button);
        scan.performClick();
        assertEquals("Stop", scan.getText().toString());
        // Scan starts discovery on the adapter and relabels itself "Stop".
        assertTrue(adapter.isDiscovering());

        // The test sends DISCOVERY_STARTED itself. The dialog's "Scanning" text and its image
        // follow this broadcast.
        main.sendBroadcast(new Intent(ACTION_DISCOVERY_STARTED));
        TextView scanning = dialog.getDialog().findViewById(R.id.search_txt);
        await(() -> scanning.getText().toString().startsWith("Scanning"));
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.search_image).getVisibility());

        found(BOARD, "HC-05");
        found(OTHER, "ESP32");
        found(BOARD, "HC-05");
        // BOARD is reported twice but listed once, so 3 reports give 2 rows.
        assertEquals(2, ((RecyclerView) dialog.getDialog().findViewById(R.id.device_list_view)).getAdapter().getItemCount());
        // Newest first: OTHER, found last, is row 0 and shows its saved name. BOARD is row 1.
        assertEquals("Lamp", rowName(dialog, 0));
        assertEquals("HC-05", rowName(dialog, 1));
        // A device found without a saved name has the radio's name stored under its address.
        assertEquals("HC-05", prefs().getString(BOARD, ""));

        main.sendBroadcast(new Intent(ACTION_DISCOVERY_FINISHED));
        idle(100);
        // DISCOVERY_FINISHED hides the image and turns the button back into "Scan".
        assertEquals(View.INVISIBLE, dialog.getDialog().findViewById(R.id.search_image).getVisibility());
        assertEquals("Scan", scan.getText().toString());

        scan.performClick();
        tap(dialog.getDialog().findViewById(R.id.cancel_device_dialog_button));
        idle(100);
        // Cancelling while a new scan runs stops discovery and dismisses the dialog.
        assertFalse(adapter.isDiscovering());
        assertNull(dialog.getDialog());
    }

    @Test
    public void renameStoresTheNameUnderTheAddressRefusesAnEmptyOneAndSurvivesARestoredProcess() {
        DeviceDialog dialog = openDeviceDialog();
        found(BOARD, "HC-05");
        // The rename button sits in each row and opens a RenameDeviceDialog filled with the row's
        // current name.
        tap(row(dialog, 0).findViewById(R.id.device_rename_button));
        idle(100);
        RenameDeviceDialog rename = fragment(main, RenameDeviceDialog.class);
        EditText name = rename.getDialog().findViewById(R.id.rename_edit);
        assertEquals("HC-05", name.getText().toString());

        name.setText("");
        rename.getDialog().findViewById(R.id.set_button).performClick();
        idle(100);
        // An empty name is refused: the dialog stays showing and nothing is stored.
        assertTrue(rename.getDialog().isShowing());

        name.setText("Board");
        rename.getDialog().findViewById(R.id.set_button).performClick();
        idle(100);
        assertEquals("Board", prefs().getString(BOARD, ""));
        // A valid name is stored under the address, shown in the row at once, and the dialog is
        // dismissed.
        assertEquals("Board", rowName(dialog, 0));
        assertNull(rename.getDialog());

        // the process is restored with the rename dialog open
        tap(row(dialog, 0).findViewById(R.id.device_rename_button));
        idle(100);
        // The rename dialog comes back in the new process showing the last saved name, and it can
        // still store a new one.
        main = restoreInNewProcess(controller, MainActivity.class);
        rename = fragment(main, RenameDeviceDialog.class);
        name = rename.getDialog().findViewById(R.id.rename_edit);
        assertEquals("Board", name.getText().toString());
        name.setText("Lamp");
        rename.getDialog().findViewById(R.id.set_button).performClick();
        idle(100);
        assertEquals("Lamp", prefs().getString(BOARD, ""));
        assertNull(rename.getDialog());
    }

    @Test
    public void selectingADeviceShowsItAndHandsItToTheBluetoothReceiver() throws Exception {
        selectBoard(BluetoothDevice.BOND_BONDED);
        // Choosing a row closes the device dialog.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("bt devices"));
        // The text holds two spaces between "Selected" and the name.
        assertEquals("Selected  HC-05", message());

        View connect = main.findViewById(R.id.connect_btn);
        // The connect button is first reset to its plain background, so the paired background can
        // only come from the STATE_ON broadcast for the selected, bonded board.
        connect.setBackgroundResource(R.drawable.connect_70p);
        sendState(BluetoothAdapter.STATE_ON);
        assertEquals(R.drawable.connect_paired_70p, backgroundOf(connect));
    }

    @Test
    public void connectWantsADeviceAndBluetooth() throws Exception {
        // Without a selected device the connect button only asks for one.
        tap(main.findViewById(R.id.connect_btn));
        assertEquals("Select Device", message());
        waitForMenu();
        setBluetooth(false);
        tap(main.findViewById(R.id.connect_btn));
        assertEquals("Enable Bluetooth", message());
        // Neither refusal queues a start of the service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void connectStartsTheServiceWhichConnectsAndOpensModeSelection() throws Exception {
        selectBoard(BluetoothDevice.BOND_BONDED);
        Intent intent = connect();
        // The service learns which device to use from the DeviceListItem passed as the
        // "deviceItem" extra.
        assertEquals("HC-05", ((DeviceListItem) intent.getParcelableExtra("deviceItem")).getName());

        // The service runs in the foreground, with a notification that names the device and
        // belongs to a channel that exists.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Connected to HC-05", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        assertEquals("exampleServiceChannel", manager.getNotificationChannel(notification.getChannelId()).getId());

        await(() -> message().startsWith("Connecting to HC-05"));
        await(() -> message().equals("Connected to HC-05"));
        assertTrue(socket().isConnected());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals("Connecting to HC-05", state.getString("animatorText")); // the dots cut short are all gone
        // The selection screen is read from the application shadow rather than the activity, since
        // it may be started from another context.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aDevicePairedOnTheFirstConnectConnectsOnTheNext() throws Exception {
        selectBoard(BluetoothDevice.BOND_NONE);
        tap(main.findViewById(R.id.connect_btn));
        // Unlike connect, getNextStartedService removes the intent from the queue, so the second
        // tap's intent becomes the next one.
        service = Robolectric.buildService(CommanderBluetoothService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        await(socket()::isConnected);
        BluetoothDevice board = adapter.getRemoteDevice(BOARD);
        Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, board);
        shadowOf(board).setBondState(BluetoothDevice.BOND_BONDING); // the board pairs as the socket connects
        main.sendBroadcast(bond);
        await(() -> message().equals("Device is Paired"));
        // While the board is pairing, the selection screen is not opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(board).setBondState(BluetoothDevice.BOND_BONDED);
        main.sendBroadcast(bond);

        ShadowBluetoothDevice.reset(); // the radio opens a new socket for the next connection
        waitForMenu();
        tap(main.findViewById(R.id.connect_btn));
        // withIntent reuses the running service with start id 2, as for a second start of a
        // service that is already running.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        await(() -> message().equals("Connected to HC-05"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFailedConnectIsReported() throws Exception {
        socket().close(); // the shadow socket's connect() fails once it is closed
        selectBoard(BluetoothDevice.BOND_BONDED);
        connect();
        // A failed connect is reported by name and opens no selection screen.
        await(() -> message().equals("Unable to connect to HC-05"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void messagesAndKeepAliveReachTheSocket() throws Exception {
        selectBoard(BluetoothDevice.BOND_BONDED);
        connect();
        await(() -> message().equals("Connected to HC-05"));
        BluetoothSocket socket = socket();
        // The result is dropped, so the exact comparison below covers only what is written
        // afterwards.
        written(socket);

        // A message sent to the "BT Service" local broadcast reaches the socket. Carriage returns
        // are stripped before comparing.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("BT Service").putExtra("msg", "1a-"));
        idle(10);
        assertEquals("1a-", written(socket).replace("\r", ""));
        Thread.sleep(1100);
        // After more than a second with nothing to send, a keep-alive "\r" has been written.
        assertTrue(written(socket).contains("\r"));
    }

    @Test
    public void aLostLinkClosesTheScreensAndIsReportedOnTheMainScreen() throws Exception {
        selectBoard(BluetoothDevice.BOND_BONDED);
        connect();
        await(() -> message().equals("Connected to HC-05"));
        SelectionActivity selection = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        ShadowChoreographer.setPaused(true); // the run's needle turns with the clock, not ahead of it
        StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup().get();
        idle(100);
        // The checks on sent show the run sends this item's first value when it starts and its
        // second when it stops.
        addItem(stopwatch, "a", "b", "1", "", "", "");
        List<String> sent = TestSupport.recordMessages();
        stopwatch.findViewById(R.id.right_arrow_btn).performClick();
        await(() -> sent.contains("a"));

        // Closing the sink behind the socket's output stream breaks the link.
        shadowOf(socket()).getOutputStreamSink().close();
        // The selection, remote and stopwatch screens, all open at once, must all finish.
        await(() -> selection.isFinishing() && remote.isFinishing() && stopwatch.isFinishing());
        await(() -> sent.contains("b")); // the hour-long run was stopped

        // The message is checked after a pause and resume of the main screen.
        controller.pause().resume();
        assertEquals("Socket Disconnected", message());
    }

    @Test
    public void modeSelectionOpensEachScreenOncePerPress() {
        ActivityController<SelectionActivity> selection = Robolectric.buildActivity(SelectionActivity.class).setup();
        View remote = selection.get().findViewById(R.id.remote_btn);
        tap(remote);
        tap(remote);
        // A double tap opens only one remote screen.
        assertEquals(RemoteActivity.class.getName(), shadowOf(selection.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(selection.get()).getNextStartedActivity());

        // After a pause and resume, another screen can be opened.
        selection.pause().resume();
        tap(selection.get().findViewById(R.id.stopwatch_btn));
        assertEquals(StopwatchActivity.class.getName(), shadowOf(selection.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
