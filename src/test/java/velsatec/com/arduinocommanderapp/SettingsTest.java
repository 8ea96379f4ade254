/*
 * Checks the main screen's settings dialog, the preference switches that each screen applies when
 * it gains focus, the tips dialogs of all four screens, and the example code dialog. Screens are
 * built with Robolectric, tapped through TestSupport, and judged by shared preferences, started
 * intents, view alpha and requested orientation. Most tests turn "startupTip" off first so that no
 * tips dialog covers the main screen. The one test that leaves it on checks that closing that
 * dialog turns the preference off.
 */
package velsatec.com.arduinocommanderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static velsatec.com.arduinocommanderapp.TestSupport.idle;
import static velsatec.com.arduinocommanderapp.TestSupport.prefs;
import static velsatec.com.arduinocommanderapp.TestSupport.tap;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import velsatec.com.arduinocommanderapp.activities.RemoteActivity;
import velsatec.com.arduinocommanderapp.activities.SelectionActivity;
import velsatec.com.arduinocommanderapp.activities.StopwatchActivity;
import velsatec.com.arduinocommanderapp.dialogs.TipsDialog;
import velsatec.com.arduinocommanderapp.utils.ExampleCode;

/** Settings, the example code and the tips of every screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity openMain() {
        // With "startupTip" unset, this screen opens its "connectionTips" dialog, which
        // closingTheTipsStopsThemOpeningByThemselves relies on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        return main;
    }

    private static ListView settingsList(MainActivity main) {
        // The settings button opens the dialog tagged "settings dialog". Its list holds the link
        // rows and then the switch rows.
        tap(main.findViewById(R.id.settings_btn));
        idle(100);
        return ((AppCompatDialogFragment) main.getSupportFragmentManager().findFragmentByTag("settings dialog"))
                .getDialog().findViewById(R.id.settings_list);
    }

    @Test
    public void linkRowsOpenTheirPages() {
        prefs().edit().putBoolean("startupTip", false).commit();
        MainActivity main = openMain();
        // Drained so that the link checks below read only the intents the rows start.
        shadowOf(main).getNextStartedActivity(); // the location permission request
        ListView list = settingsList(main);
        List<String> opened = new ArrayList<>();
        // Rows 0 to 3 are links, and each starts an ACTION_VIEW intent whose data is collected in
        // order.
        for (int i = 0; i < 4; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            opened.add(intent.getDataString());
        }
        // Row 0 opens the app's store page by package id, and rows 1 to 3 open web pages.
        assertEquals(List.of("market://details?id=velsatec.com.arduinocommanderapp", "https://studio.example/",
                "https://www.facebook.com/examplestudio/", "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"), opened);

        // a phone with a browser but no store app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, an intent that no activity can handle is not started. This
        // browser handles only https VIEW intents, so the store scheme has no handler.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // With no handler for the store scheme, row 0 falls back to the store's https page.
        assertEquals("https://play.google.com/store/apps/details?id=velsatec.com.arduinocommanderapp",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void switchesStoreTheirSettingsAndTheScreensApplyThemOnFocus() {
        prefs().edit().putBoolean("startupTip", false).commit();
        MainActivity main = openMain();
        ListView list = settingsList(main);
        // Rows 4 to 6 are switches. Checking each one stores its preference: orientation, tips and
        // exampleCode.
        for (int i = 4; i < 7; i++) {
            View row = list.getAdapter().getView(i, null, list);
            ((SwitchCompat) row.findViewById(R.id.settings_item_switch_btn)).setChecked(true);
            if (i == 4) assertEquals("Landscape", ((TextView) row.findViewById(R.id.settings_switch_item_title)).getText().toString());
        }
        assertTrue(prefs().getBoolean("orientation", false) && prefs().getBoolean("tips", false) && prefs().getBoolean("exampleCode", false));

        // The settings take effect only when the screen gains focus, so focus is given by hand
        // after each change.
        main.onWindowFocusChanged(true);
        idle(1000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // Alpha 1 on the tip and code buttons means they are shown; alpha 0 means they are hidden.
        assertEquals(1f, main.findViewById(R.id.connection_menu_tip_btn).getAlpha(), 0f);
        assertEquals(1f, main.findViewById(R.id.code_example_btn).getAlpha(), 0f);

        prefs().edit().putBoolean("orientation", false).putBoolean("tips", false).putBoolean("exampleCode", false).commit();
        main.onWindowFocusChanged(true);
        idle(1000);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(0f, main.findViewById(R.id.connection_menu_tip_btn).getAlpha(), 0f);
        assertEquals(0f, main.findViewById(R.id.code_example_btn).getAlpha(), 0f);

        prefs().edit().putBoolean("orientation", true).putBoolean("tips", true).commit();
        int[] tipButtons = {R.id.selection_menu_tip_btn, R.id.remote_tip_btn, R.id.stopwatch_tip_btn};
        List<Class<? extends AppCompatActivity>> screens = List.of(SelectionActivity.class, RemoteActivity.class, StopwatchActivity.class);
        for (int i = 0; i < 3; i++) {
            AppCompatActivity screen = Robolectric.buildActivity(screens.get(i)).setup().get();
            // Each screen is forced to portrait first, so the landscape result can only come from
            // applying the preference on focus.
            screen.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            screen.onWindowFocusChanged(true);
            idle(1000);
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
            assertEquals(1f, screen.findViewById(tipButtons[i]).getAlpha(), 0f);
        }
    }

    @Test
    public void everyScreensTipButtonPagesThroughItsTips() {
        prefs().edit().putBoolean("startupTip", false).putBoolean("tips", true).commit();
        List<Class<? extends AppCompatActivity>> screens = List.of(MainActivity.class, SelectionActivity.class, RemoteActivity.class, StopwatchActivity.class);
        int[] tipButtons = {R.id.connection_menu_tip_btn, R.id.selection_menu_tip_btn, R.id.remote_tip_btn, R.id.stopwatch_tip_btn};
        String[] prefixes = {"connection_tip_", "selection_tip_", "remote_tip_", "stopwatch_tip_"};
        // The number of tip pages for each screen, in the same order as screens.
        int[] counts = {8, 4, 6, 13};
        for (int s = 0; s < 4; s++) {
            AppCompatActivity screen = Robolectric.buildActivity(screens.get(s)).setup().get();
            idle(1000);
            tap(screen.findViewById(tipButtons[s]));
            idle(100);
            TipsDialog tips = TestSupport.fragment(screen, TipsDialog.class);
            ViewGroup page = tips.getDialog().findViewById(R.id.tips_scroll_view);
            View next = tips.getDialog().findViewById(R.id.next_tip_btn);
            View previous = tips.getDialog().findViewById(R.id.previous_tip_btn);
            assertEquals(0f, previous.getAlpha(), 0f);
            for (int i = 0; i < counts[s]; i++) {
                // Each page is tagged with its prefix and index (for example "remote_tip_5") and
                // has text.
                assertEquals(prefixes[s] + i, page.getChildAt(0).getTag());
                assertFalse(((TextView) page.getChildAt(0)).getText().toString().isEmpty());
                next.performClick();
            }
            // After next is clicked on the last page, the next button is hidden.
            assertEquals(0f, next.getAlpha(), 0f);
            // counts - 1 clicks of previous lead back to page 0, where previous is hidden again
            // and next is shown.
            for (int i = counts[s] - 1; i > 0; i--) previous.performClick();
            assertEquals(prefixes[s] + 0, page.getChildAt(0).getTag());
            assertEquals(0f, previous.getAlpha(), 0f);
            assertEquals(1f, next.getAlpha(), 0f);
        }
    }

    @Test
    public void closingTheTipsStopsThemOpeningByThemselves() {
        MainActivity main = openMain();
        TipsDialog tips = (TipsDialog) main.getSupportFragmentManager().findFragmentByTag("connectionTips");
        // This test leaves "startupTip" unset, so the tips dialog is open on start.
        tap(tips.getDialog().findViewById(R.id.close_tips_dialog_btn));
        idle(100);
        assertNull(tips.getDialog());
        // Closing the dialog stores "startupTip" as false, so a new main screen opens no tips
        // dialog.
        assertFalse(prefs().getBoolean("startupTip", true));
        assertNull(openMain().getSupportFragmentManager().findFragmentByTag("connectionTips"));
    }

    @Test
    public void codeButtonShowsTheSketchAndCopiesIt() {
        // exampleCode turns on the code button, which is hidden otherwise.
        prefs().edit().putBoolean("startupTip", false).putBoolean("exampleCode", true).commit();
        MainActivity main = openMain();
        tap(main.findViewById(R.id.code_example_btn));
        idle(100);
        AppCompatDialogFragment code = (AppCompatDialogFragment) main.getSupportFragmentManager().findFragmentByTag("example code");
        // The dialog shows ExampleCode.ARDUINO_CODE exactly.
        assertEquals(ExampleCode.ARDUINO_CODE, ((TextView) code.getDialog().findViewById(R.id.example_code_text)).getText().toString());

        code.getDialog().findViewById(R.id.clipboard_btn).performClick();
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        // The clipboard button copies the sketch and confirms with a toast.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("void setOutputsToHigh(char ch)"));
        assertEquals("Copied to Clipboard", ShadowToast.getTextOfLatestToast());
    }
}
