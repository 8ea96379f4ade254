package velsatec.com.arduinocommanderapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import velsatec.com.arduinocommanderapp.activities.StopwatchActivity;
import velsatec.com.arduinocommanderapp.dialogs.AddItemDialog;

/** Plays the user's and Android's part: touches, the main looper's time and the preferences. */
final class TestSupport {

    static void touch(View view, int action) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while the app's threads work, until condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle(10);
            Thread.sleep(10);
        }
    }

    /** Records every message the app sends to the board on its "BT Service" broadcast. */
    static List<String> recordMessages() {
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("msg"));
            }
        }, new IntentFilter("BT Service"));
        return sent;
    }

    /** Starts the screen anew from its state sent through a parcel, as Android does in a new process. */
    static <T extends Activity> T restoreInNewProcess(ActivityController<T> controller, Class<T> type) {
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T activity = Robolectric.buildActivity(type).setup(parcel.readBundle(TestSupport.class.getClassLoader())).get();
        idle(100);
        return activity;
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("commanderPrefs", 0);
    }

    /** The shadow socket that serves every device, as the app's DeviceConnector opens it. */
    static BluetoothSocket socket(String address) throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** What the app wrote to the socket since the last call. */
    static String written(BluetoothSocket socket) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        StringBuilder text = new StringBuilder();
        while (sink.available() > 0) text.append((char) sink.read());
        return text.toString();
    }

    static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        return null;
    }

    /** Adds a stopwatch item through the screen's add dialog; time is hh, mm, ss, ms. */
    static void addItem(StopwatchActivity stopwatch, String start, String end, String... time) {
        tap(stopwatch.findViewById(R.id.add_entry_btn));
        idle(100);
        Dialog dialog = fragment(stopwatch, AddItemDialog.class).getDialog();
        ((EditText) dialog.findViewById(R.id.start_msg_edit)).setText(start);
        ((EditText) dialog.findViewById(R.id.end_msg_edit)).setText(end);
        int[] fields = {R.id.delay_edit_HH, R.id.delay_edit_MM, R.id.delay_edit_SS, R.id.delay_edit_MS};
        for (int i = 0; i < time.length; i++) ((EditText) dialog.findViewById(fields[i])).setText(time[i]);
        dialog.findViewById(R.id.add_list_item).performClick();
        idle(100);
    }

    /** A stopwatch row as shown: its message and its time. */
    static String row(StopwatchActivity stopwatch, int position) {
        View row = ((RecyclerView) stopwatch.findViewById(R.id.stopwatch_list_view)).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.entry_name)).getText() + " " + ((TextView) row.findViewById(R.id.entry_delay)).getText();
    }
}
