/*
 * Launches whatever activity the package's launch intent names and expects it to be MainActivity.
 * After two seconds of main-looper time it checks three things: the dialog tagged connectionTips
 * is showing, commanderPrefs now holds tips as true, and the tip button is fully opaque.
 */
package velsatec.com.arduinocommanderapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDialogFragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Starts the app the way Android does: the launcher activity named by the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWithConnectionTipsOnFirstStart() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so the test follows whichever
        // activity the manifest marks for launch.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        MainActivity main = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // idleFor runs tasks posted with delays of up to 2 s, so delayed work at start has run
        // before the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        AppCompatDialogFragment tips = (AppCompatDialogFragment) main.getSupportFragmentManager().findFragmentByTag("connectionTips");
        assertTrue(tips.getDialog().isShowing());
        assertTrue(app.getSharedPreferences("commanderPrefs", 0).getBoolean("tips", false));
        assertEquals(1f, main.findViewById(R.id.connection_menu_tip_btn).getAlpha(), 0f);
    }
}
