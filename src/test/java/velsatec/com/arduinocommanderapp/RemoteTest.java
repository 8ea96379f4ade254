/*
 * Checks the remote control screen: which messages its power and digit buttons send on press and
 * release, the setup dialog that edits those messages, the inspect dialog that lists them, and
 * whether its dialogs return after the process is restored. Each test records sent messages into
 * sent, and most of them first store a known setup as JSON in the "buttonSetup" preference before
 * opening the screen. The last test starts the Bluetooth service for a device and reads what
 * reaches that device's shadow socket.
 */
package velsatec.com.arduinocommanderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velsatec.com.arduinocommanderapp.TestSupport.await;
import static velsatec.com.arduinocommanderapp.TestSupport.backgroundOf;
import static velsatec.com.arduinocommanderapp.TestSupport.idle;
import static velsatec.com.arduinocommanderapp.TestSupport.prefs;
import static velsatec.com.arduinocommanderapp.TestSupport.restoreInNewProcess;
import static velsatec.com.arduinocommanderapp.TestSupport.tap;
import static velsatec.com.arduinocommanderapp.TestSupport.touch;
import static velsatec.com.arduinocommanderapp.TestSupport.written;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashMap;
import java.util.List;

import velsatec.com.arduinocommanderapp.activities.RemoteActivity;
import velsatec.com.arduinocommanderapp.custom.DeviceListItem;
import velsatec.com.arduinocommanderapp.custom.RemoteButton;
import velsatec.com.arduinocommanderapp.services.CommanderBluetoothService;

/** The remote screen, its setup and inspect dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * JUnit builds a fresh instance for each test, so every test records into its own list from
     * the start.
     */
    private final List<String> sent = TestSupport.recordMessages();
    private RemoteActivity remote;

    /** Stores a setup in which digit N sends "N" and then "-N", and Power "+" and then "-". */
    private void storeSetup() {
        // A LinkedHashMap keeps insertion order in the JSON: Power first, then 0 to 9.
        LinkedHashMap<String, RemoteButton> setup = new LinkedHashMap<>();
        setup.put("Power", new RemoteButton("Power", "+", "-"));
        // For example, i = 3 gives a button named "3" that sends "3" on press and "-3" on release.
        for (int i = 0; i < 10; i++) setup.put("" + i, new RemoteButton("" + i, "" + i, "-" + i));
        // The remote screen also writes its own edits under "buttonSetup", as the setup test
        // shows.
        prefs().edit().putString("buttonSetup", new Gson().toJson(setup)).commit();
    }

    private void open() {
        remote = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        idle(100);
    }

    private View digit(int n) {
        // The view id is found by its resource name; for example, n = 7 looks up "btn_7".
        return remote.findViewById(remote.getResources().getIdentifier("btn_" + n, "id", remote.getPackageName()));
    }

    private <T extends View> T inDialog(String tag, int id) {
        // Finds the dialog fragment by its tag and searches the views of its dialog.
        return ((AppCompatDialogFragment) remote.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
    }

    @Test
    public void powerSwitchesOnAndOff() {
        storeSetup();
        open();
        View power = remote.findViewById(R.id.remote_power_btn);
        power.performClick();
        // The first click sends "+" and lights the button. The second sends "-" and switches the
        // light off.
        assertEquals(R.drawable.power_remote_glow_256p, backgroundOf(power));
        power.performClick();
        idle(10);
        assertEquals(List.of("+", "-"), sent);
        assertEquals(R.drawable.power_remote_256p, backgroundOf(power));
    }

    @Test
    public void digitsSendOnWhileHeldAndOffOnReleaseOrSlidingOff() {
        storeSetup();
        open();
        touch(digit(1), MotionEvent.ACTION_DOWN);
        // While one digit is held, the other digits and power are disabled, so only one button can
        // be on at a time.
        assertFalse(digit(2).isEnabled());
        assertFalse(remote.findViewById(R.id.remote_power_btn).isEnabled());
        assertTrue(digit(1).isEnabled());
        touch(digit(1), MotionEvent.ACTION_UP);
        assertTrue(digit(2).isEnabled());
        tap(digit(2));

        touch(digit(3), MotionEvent.ACTION_DOWN);
        // (-500, -500) lies outside the button.
        MotionEvent off = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -500, -500, 0);
        digit(3).dispatchTouchEvent(off);
        digit(3).dispatchTouchEvent(off); // the finger goes on moving off the button, then lifts
        touch(digit(3), MotionEvent.ACTION_UP);

        touch(digit(4), MotionEvent.ACTION_DOWN);
        touch(digit(4), MotionEvent.ACTION_CANCEL); // the system takes the gesture
        idle(10);
        // Each press sends exactly one off message, whether the finger lifts, slides off (even
        // across two moves) or the gesture is cancelled.
        assertEquals(List.of("1", "-1", "2", "-2", "3", "-3", "4", "-4"), sent);
        // After the cancel, the other digits are enabled again.
        assertTrue(digit(2).isEnabled());
    }

    @Test
    public void setupStoresEachMessageAndTheNextScreenSendsThem() {
        open();
        tap(remote.findViewById(R.id.remote_setup_btn));
        idle(100);
        EditText message = inDialog("remoteSetupDialog", R.id.remote_msg_edit);
        // The hint shows which message the field edits: the off message by default, and "onPress"
        // while the switch is on.
        assertEquals("off", message.getHint().toString());

        ((Spinner) inDialog("remoteSetupDialog", R.id.remote_spinner)).setSelection(4);
        idle(100);
        assertEquals("onRelease", message.getHint().toString());
        SwitchCompat onMessage = inDialog("remoteSetupDialog", R.id.remote_switch_btn);
        onMessage.setChecked(true);
        assertEquals("onPress", message.getHint().toString());
        // Text goes to the on message while the switch is checked and to the off message after it
        // is unchecked.
        message.append("3a");
        onMessage.setChecked(false);
        message.append("-");
        // Edits are stored as they are typed, with no save step.
        assertTrue(prefs().getString("buttonSetup", "").contains("\"onMessage\":\"3a\",\"offMessage\":\"-\""));

        open();
        tap(digit(3));
        idle(10);
        // A new screen reads the stored setup. Digit 3 sending both messages shows that spinner
        // position 4 is that button.
        assertEquals(List.of("3a", "-"), sent);
    }

    @Test
    public void inspectListsTheDigitsThenPowerWithItsHints() {
        open();
        tap(remote.findViewById(R.id.remote_inspect_btn));
        idle(100);
        ListView list = inDialog("inspectDialog", R.id.remote_inspect_list);
        // The list has 11 rows: the digits 0 to 9 first and Power last.
        assertEquals(11, list.getAdapter().getCount());
        for (int i = 0; i < 10; i++) assertEquals("" + i, ((RemoteButton) list.getAdapter().getItem(i)).getButtonName());
        View power = list.getAdapter().getView(10, null, list);
        assertEquals("Power", ((TextView) power.findViewById(R.id.inspect_list_button_name)).getText().toString());
        // The Power row uses "switchOn" and "switchOff" as hints in place of the digits' press and
        // release wording.
        assertEquals("switchOn", ((TextView) power.findViewById(R.id.inspect_list_on_press)).getHint().toString());
        assertEquals("switchOff", ((TextView) power.findViewById(R.id.inspect_list_on_release)).getHint().toString());
    }

    @Test
    public void itsDialogsComeBackWhenTheProcessIsRestored() {
        storeSetup();
        // Tips are switched on so the screen's tip button can open its dialog.
        prefs().edit().putBoolean("tips", true).commit();
        ActivityController<RemoteActivity> controller = Robolectric.buildActivity(RemoteActivity.class).setup();
        remote = controller.get();
        idle(1000);
        tap(remote.findViewById(R.id.remote_tip_btn));
        tap(remote.findViewById(R.id.remote_inspect_btn));
        tap(remote.findViewById(R.id.remote_setup_btn));
        idle(100);
        remote = restoreInNewProcess(controller, RemoteActivity.class);

        // The tips dialog comes back on its first page and can still page forward.
        assertEquals("remote_tip_0", ((ViewGroup) inDialog("RemoteTips", R.id.tips_scroll_view)).getChildAt(0).getTag());
        inDialog("RemoteTips", R.id.next_tip_btn).performClick();
        assertEquals("remote_tip_1", ((ViewGroup) inDialog("RemoteTips", R.id.tips_scroll_view)).getChildAt(0).getTag());
        ListView list = inDialog("inspectDialog", R.id.remote_inspect_list);
        // The restored inspect list shows the stored setup: digit 9's off message is "-9".
        assertEquals("-9", ((RemoteButton) list.getAdapter().getItem(9)).getOffMessage());
        ((Spinner) inDialog("remoteSetupDialog", R.id.remote_spinner)).setSelection(3);
        idle(100);
        ((EditText) inDialog("remoteSetupDialog", R.id.remote_msg_edit)).setText("off");
        tap(digit(2));
        idle(10);
        // Position 3 of the spinner is digit 2 here. Its off message, typed after the restore, is
        // sent when it is released.
        assertEquals(List.of("2", "off"), sent);
    }

    @Test
    public void aDigitPressReachesTheBoardThroughTheService() throws Exception {
        storeSetup();
        boolean[] connected = new boolean[1];
        // A one-element array lets the anonymous receiver hand its value out to the test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected[0] = intent.getBooleanExtra("isSocketConnected", false);
            }
        }, new IntentFilter("MainActivityBroadcast"));
        String address = "00:11:22:33:44:55";
        // The service is started directly with the device extra that the main screen would send.
        Intent start = new Intent().putExtra("deviceItem", new DeviceListItem(R.drawable.device_signal, "HC-05", address));
        ServiceController<CommanderBluetoothService> service =
                Robolectric.buildService(CommanderBluetoothService.class, start).create().startCommand(0, 1);
        await(() -> connected[0]);

        open();
        tap(digit(7));
        idle(10);
        // "7" then "-7" reach the socket once keep-alive carriage returns are removed.
        assertEquals("7-7", written(TestSupport.socket(address)).replace("\r", ""));
        // This class has no after-method, so the service is destroyed here.
        service.destroy();
    }
}
