/*
 * Drives the stopwatch screen as a user would and checks what it shows and what it broadcasts.
 * Each test gets a fresh StopwatchActivity from open(), adds items through the add dialog and
 * reads rows as their message followed by hh:mm:ss:ms. Broadcast messages collect in sent, which
 * await polls while runs proceed in real time. After a recreate or restore, stopwatch must point
 * at the new instance.
 */
package velsatec.com.arduinocommanderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velsatec.com.arduinocommanderapp.TestSupport.addItem;
import static velsatec.com.arduinocommanderapp.TestSupport.await;
import static velsatec.com.arduinocommanderapp.TestSupport.backgroundOf;
import static velsatec.com.arduinocommanderapp.TestSupport.fragment;
import static velsatec.com.arduinocommanderapp.TestSupport.idle;
import static velsatec.com.arduinocommanderapp.TestSupport.prefs;
import static velsatec.com.arduinocommanderapp.TestSupport.restoreInNewProcess;
import static velsatec.com.arduinocommanderapp.TestSupport.row;
import static velsatec.com.arduinocommanderapp.TestSupport.tap;
import static velsatec.com.arduinocommanderapp.TestSupport.touch;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import velsatec.com.arduinocommanderapp.activities.StopwatchActivity;
import velsatec.com.arduinocommanderapp.dialogs.AddItemDialog;
import velsatec.com.arduinocommanderapp.dialogs.LoadListDialog;
import velsatec.com.arduinocommanderapp.dialogs.SaveListDialog;
import velsatec.com.arduinocommanderapp.dialogs.SetItemDialog;

/** The stopwatch list, its run, saved lists and recreation. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
    /**
     * Registered when the test object is built, before open() creates the screen, so every message
     * of the test lands here.
     */
    private final List<String> sent = TestSupport.recordMessages();
    private ActivityController<StopwatchActivity> controller;
    private StopwatchActivity stopwatch;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(StopwatchActivity.class).setup();
        stopwatch = controller.get();
        idle(100);
    }

    private int size() {
        return ((RecyclerView) stopwatch.findViewById(R.id.stopwatch_list_view)).getAdapter().getItemCount();
    }

    /**
     * Selects a row by sending only ACTION_UP to the row's view, with no preceding ACTION_DOWN;
     * the idle then runs what the touch posted.
     */
    private void select(int position) {
        RecyclerView list = stopwatch.findViewById(R.id.stopwatch_list_view);
        touch(list.findViewHolderForAdapterPosition(position).itemView, MotionEvent.ACTION_UP);
        idle(100);
    }

    /**
     * Returns the resource id of the row's arrow background; the tests expect
     * right_arrow_green_glow on the selected row.
     */
    private int arrow(int position) {
        RecyclerView list = stopwatch.findViewById(R.id.stopwatch_list_view);
        return backgroundOf(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.entry_item_image));
    }

    private String shown(int id) {
        return ((TextView) stopwatch.findViewById(id)).getText().toString();
    }

    /**
     * Taps the button, idles so the dialog fragment is added, then finds it by type; if none is
     * shown, getDialog throws on null.
     */
    private Dialog openDialog(int button, Class<? extends androidx.fragment.app.DialogFragment> type) {
        tap(stopwatch.findViewById(button));
        idle(100);
        return fragment(stopwatch, type).getDialog();
    }

    @Test
    public void itemsAreAddedSelectedSetDeletedAndCleared() {
        // Blank time fields read as zero; the second item shows how the four fields map: 1, 2, 3,
        // 45 become 01:02:03:045.
        addItem(stopwatch, "1", "-", "", "", "", "");
        addItem(stopwatch, "2", "-2", "1", "2", "3", "45");
        assertEquals("1 00:00:00:000", row(stopwatch, 0));
        assertEquals("2 01:02:03:045", row(stopwatch, 1));

        select(1);
        Dialog set = openDialog(R.id.set_entry_btn, SetItemDialog.class);
        assertEquals("2", ((EditText) set.findViewById(R.id.set_start_msg_edit)).getText().toString());
        ((EditText) set.findViewById(R.id.set_start_msg_edit)).setText("3");
        ((EditText) set.findViewById(R.id.set_delay_edit_HH)).setText("");
        // Only the edited fields change: start becomes 3 and the emptied hour field becomes 00,
        // while minutes, seconds and milliseconds keep 02:03:045.
        set.findViewById(R.id.set_list_item).performClick();
        idle(100);
        assertEquals("3 00:02:03:045", row(stopwatch, 1));

        tap(stopwatch.findViewById(R.id.delete_entry_btn));
        idle(100);
        assertEquals(1, size());
        tap(stopwatch.findViewById(R.id.delete_entry_btn)); // nothing selected any more
        assertEquals(1, size());
        tap(stopwatch.findViewById(R.id.clear_list_btn));
        idle(100);
        assertEquals(0, size());

        // the process is restored with the set and add dialogs open: both still edit the shown list
        addItem(stopwatch, "1", "-", "", "", "", "");
        select(0);
        openDialog(R.id.set_entry_btn, SetItemDialog.class);
        tap(stopwatch.findViewById(R.id.add_entry_btn));
        idle(100);
        // Both dialog fragments come back from the parcelled state, and their buttons must act on
        // the new screen's list: set edits row 0 to 4, and add appends a row with 5.
        stopwatch = restoreInNewProcess(controller, StopwatchActivity.class);
        set = fragment(stopwatch, SetItemDialog.class).getDialog();
        ((EditText) set.findViewById(R.id.set_start_msg_edit)).setText("4");
        set.findViewById(R.id.set_list_item).performClick();
        Dialog add = fragment(stopwatch, AddItemDialog.class).getDialog();
        ((EditText) add.findViewById(R.id.start_msg_edit)).setText("5");
        add.findViewById(R.id.add_list_item).performClick();
        idle(100);
        assertEquals("4 00:00:00:000", row(stopwatch, 0));
        assertEquals("5 00:00:00:000", row(stopwatch, 1));
    }

    @Test
    public void theArrowUnpacksAndPacksTheList() throws Exception {
        View list = stopwatch.findViewById(R.id.stopwatch_list_view);
        View add = stopwatch.findViewById(R.id.add_entry_btn);
        View frame = stopwatch.findViewById(R.id.stopwatch_frame);
        View arrow = stopwatch.findViewById(R.id.list_expansion_button);
        tap(arrow);
        // Animations run in real time, so await keeps idling until the add button has slid left
        // and the arrow has turned half round.
        await(() -> add.getTranslationX() < 0 && arrow.getRotation() == 180);
        // The list moves down by half the frame height while the frame moves up as far; a frame
        // 800 px high gives +400 and -400.
        assertEquals(frame.getHeight() / 2f, list.getTranslationY(), 0f);
        assertEquals(-frame.getHeight() / 2f, frame.getTranslationY(), 0f);

        Thread.sleep(900); // the arrow ignores taps until its last step has had its time
        tap(arrow);
        await(() -> arrow.getRotation() == 0 && frame.getTranslationY() == 0);
        assertEquals(0f, list.getTranslationY(), 0f);
    }

    @Test
    public void startRunsTheItemsInOrder() throws Exception {
        // The first item waits 1 s 500 ms, the second 300 ms; the run sends each item's start then
        // end, and the expected list ends with a second d.
        addItem(stopwatch, "a", "b", "", "", "1", "500");
        addItem(stopwatch, "c", "d", "", "", "", "300");
        stopwatch.findViewById(R.id.right_arrow_btn).performClick();
        // The start button glows while the run lasts and is plain again once it ends.
        assertEquals(R.drawable.right_arrow_glow, backgroundOf(stopwatch.findViewById(R.id.right_arrow_btn)));
        await(() -> sent.size() == 5);
        // Idles after the fifth message so the end of the run has updated the button before the
        // checks.
        idle(100);
        assertEquals(List.of("a", "b", "c", "d", "d"), sent);
        assertEquals(R.drawable.right_arrow, backgroundOf(stopwatch.findViewById(R.id.right_arrow_btn)));
    }

    @Test
    public void repeatRunsAgainUntilASecondTapStopsIt() throws Exception {
        addItem(stopwatch, "a", "b", "", "", "", "200");
        stopwatch.findViewById(R.id.repeat_btn).performClick();
        stopwatch.findViewById(R.id.right_arrow_btn).performClick();
        await(() -> sent.size() >= 3);
        assertEquals(List.of("a", "b", "a"), sent.subList(0, 3));

        stopwatch.findViewById(R.id.right_arrow_btn).performClick();
        idle(100);
        // Counts at the stop, then lets 500 ms pass in real and looper time, longer than the
        // item's 200 ms, so a run still going would have sent more.
        int stoppedAt = sent.size();
        Thread.sleep(500);
        idle(500);
        assertEquals(stoppedAt, sent.size());
        assertEquals(R.drawable.right_arrow, backgroundOf(stopwatch.findViewById(R.id.right_arrow_btn)));
    }

    @Test
    public void aRunCountsDownAndItsHourglassesSwitchBetweenStartAndEndMessages() throws Exception {
        // A ten-minute delay keeps the run going long enough to inspect the countdown.
        addItem(stopwatch, "a", "b", "", "10", "", "");
        // Each hourglass tap switches which message the row shows: the end message b first, then
        // the start message a again.
        stopwatch.findViewById(R.id.hourglass_btn).performClick();
        idle(100);
        assertEquals("b 00:10:00:000", row(stopwatch, 0));
        stopwatch.findViewById(R.id.hourglass_btn).performClick();
        idle(100);
        assertEquals("a 00:10:00:000", row(stopwatch, 0));

        ShadowChoreographer.setPaused(true); // the needle turns with the clock, not ahead of it
        stopwatch.findViewById(R.id.right_arrow_btn).performClick();
        // Minutes matching 0x: show the display has started counting down from 10 minutes while
        // the start message a is shown.
        await(() -> shown(R.id.msg_display).equals("a") && shown(R.id.MM_display).matches("0[0-9]:"));
        assertEquals("00:", shown(R.id.HH_display));
        assertTrue(shown(R.id.SS_display).matches("[0-5][0-9]:") && shown(R.id.MS_display).matches("[0-9]{3}"));
        ShadowChoreographer.setPaused(false);
        // During the run the switch button moves both display and row to the end message.
        stopwatch.findViewById(R.id.hourglass_switch_btn).performClick();
        idle(100);
        assertEquals("b", shown(R.id.msg_display));
        assertEquals("b 00:10:00:000", row(stopwatch, 0));
        stopwatch.findViewById(R.id.right_arrow_btn).performClick();
    }

    @Test
    public void saveStoresTheListUnderItsNameAndRefusesAnEmptyName() {
        addItem(stopwatch, "a", "b", "", "", "2", "");
        Dialog save = openDialog(R.id.save_list_btn, SaveListDialog.class);
        // With the name left empty, saving keeps the dialog open and writes no name list.
        save.findViewById(R.id.save_button).performClick();
        idle(100);
        assertTrue(save.isShowing());
        assertFalse(prefs().contains("sequenceNames"));

        ((EditText) save.findViewById(R.id.save_edit)).setText("blink");
        save.findViewById(R.id.save_button).performClick();
        idle(100);
        assertFalse(save.isShowing());
        // Names are kept as a JSON array under sequenceNames and each list as JSON under its own
        // name, with field startMSG holding the start message.
        assertEquals("[\"blink\"]", prefs().getString("sequenceNames", ""));
        assertTrue(prefs().getString("blink", "").contains("\"startMSG\":\"a\""));
    }

    @Test
    public void loadAppendsASavedListDeletesOneAndReportsAMissingOne() {
        // A name with no stored list, used later to trigger the read error.
        prefs().edit().putString("sequenceNames", "[\"ghost\"]").commit();
        addItem(stopwatch, "a", "b", "", "", "2", "");
        Dialog save = openDialog(R.id.save_list_btn, SaveListDialog.class);
        ((EditText) save.findViewById(R.id.save_edit)).setText("blink");
        save.findViewById(R.id.save_button).performClick();
        idle(100);

        openDialog(R.id.load_list_btn, LoadListDialog.class);
        // The load dialog is open when the process is restored; its choice must still reach the
        // restored screen's list.
        stopwatch = restoreInNewProcess(controller, StopwatchActivity.class); // loads into the shown list
        Dialog load = fragment(stopwatch, LoadListDialog.class).getDialog();
        RecyclerView names = load.findViewById(R.id.saved_sequence_list_view);
        // ghost was stored first, so the list just saved sits at position 1.
        assertEquals("blink", ((TextView) names.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.sequence_name)).getText().toString());
        touch(names.findViewHolderForAdapterPosition(1).itemView, MotionEvent.ACTION_UP);
        load.findViewById(R.id.load_sequence_button).performClick();
        idle(100);
        assertEquals(2, size());
        assertEquals("a 00:00:02:000", row(stopwatch, 1));

        load = openDialog(R.id.load_list_btn, LoadListDialog.class);
        names = load.findViewById(R.id.saved_sequence_list_view);
        touch(names.findViewHolderForAdapterPosition(0).itemView, MotionEvent.ACTION_UP);
        load.findViewById(R.id.load_sequence_button).performClick();
        idle(100);
        // ghost has no stored data, so loading it shows this toast instead of adding items.
        assertEquals("error reading ghost data, delete corrupted entry", ShadowToast.getTextOfLatestToast());

        // Deleting removes ghost from the dialog list and from the stored names, leaving only
        // blink.
        tap(names.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sequence_delete_button));
        idle(100);
        assertEquals(1, names.getAdapter().getItemCount());
        assertEquals("[\"blink\"]", prefs().getString("sequenceNames", ""));
    }

    @Test
    public void recreationKeepsTheListSelectionRepeatAndHourglassAndStillRuns() throws Exception {
        addItem(stopwatch, "a", "b", "", "", "", "200");
        addItem(stopwatch, "c", "d", "", "", "", "300");
        select(1);
        stopwatch.findViewById(R.id.repeat_btn).performClick();
        stopwatch.findViewById(R.id.hourglass_btn).performClick();

        // recreate passes the saved state straight to the new instance, without the parcel round
        // trip of restoreInNewProcess.
        stopwatch = controller.recreate().get();
        idle(100);
        // With the hourglass on, both rows still show their end messages.
        assertEquals("b 00:00:00:200", row(stopwatch, 0));
        assertEquals("d 00:00:00:300", row(stopwatch, 1));
        assertEquals(R.drawable.repeat_glow_128p, backgroundOf(stopwatch.findViewById(R.id.repeat_btn)));
        assertEquals(R.drawable.hourglass_end_256p, backgroundOf(stopwatch.findViewById(R.id.hourglass_btn)));
        assertEquals(R.drawable.right_arrow_green_glow, arrow(1));

        stopwatch.findViewById(R.id.right_arrow_btn).performClick();
        // Though row 1 is selected, the run starts at the first item and, with repeat on, returns
        // to a after d; the next tap stops it.
        await(() -> sent.size() >= 5);
        stopwatch.findViewById(R.id.right_arrow_btn).performClick();
        assertEquals(List.of("a", "b", "c", "d", "a"), sent.subList(0, 5));
    }

    @Test
    public void aScreenRestoredFromItsParcelledStateShowsEditsAndRunsTheItems() throws Exception {
        addItem(stopwatch, "a", "b", "", "", "", "200");
        select(0);
        // Row 0 is selected before the parcel round trip and is still marked selected afterwards.
        stopwatch = restoreInNewProcess(controller, StopwatchActivity.class);
        assertEquals("a 00:00:00:200", row(stopwatch, 0));
        assertEquals(R.drawable.right_arrow_green_glow, arrow(0));

        // Adding on the restored screen appends after the restored row, and a run sends both items
        // in order, again ending with a second d.
        addItem(stopwatch, "c", "d", "", "", "", "300");
        assertEquals("c 00:00:00:300", row(stopwatch, 1));
        stopwatch.findViewById(R.id.right_arrow_btn).performClick();
        await(() -> sent.size() == 5);
        assertEquals(List.of("a", "b", "c", "d", "d"), sent);
    }
}
