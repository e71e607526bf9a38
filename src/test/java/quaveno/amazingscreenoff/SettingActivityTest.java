/*
 * Builds SettingActivity and works its preference screen by tapping list rows, as a finger would.
 * It checks that the six switches have the defaults that OntopServiceTest relies on and that
 * ticking one writes to the default shared preferences. It also checks the "service"
 * PopupPreference, whose dialog buttons stop or restart OntopService. setUp builds a fresh
 * activity for every test, and tap() idles the main looper afterwards, so a dialog or a stored
 * value can be checked right after a tap.
 */
package quaveno.amazingscreenoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingActivity activity;
    private PreferenceScreen screen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        screen = activity.getPreferenceScreen();
    }

    /** Taps the preference with the given key in the screen's list, as a finger would. */
    private void tap(String key) {
        // The row is found by comparing list items to the key's preference by identity; if the key
        // has no row, nothing is clicked.
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == screen.findPreference(key))
                list.performItemClick(null, i, 0);
        // Runs work posted by the click, such as showing a dialog, before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSixSwitchesWithServiceDefaultsAndTickingStoresIt() {
        String[] keys = {"stick_on_edge", "off_by_long_touch", "off_by_double_click", "on_top_button", "use_proximity", "use_cover"};
        // Without any commits, OntopServiceTest assumes edge sticking, both triggers and the
        // floating button are on, and both sensor options are off.
        boolean[] defaults = {true, true, true, true, false, false};
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], defaults[i], ((CheckBoxPreference) screen.findPreference(keys[i])).isChecked());
        assertTrue(screen.findPreference("service") instanceof PopupPreference);
        tap("use_proximity");
        // use_proximity started unticked, so one tap must store true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("use_proximity", false));
    }

    private void pressInServiceDialog(int which) {
        tap("service");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRestartsTheService() {
        pressInServiceDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive button records a stop of OntopService and a start of the same component.
        // The test checks both, but not their order.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(OntopService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(stopped.getComponent(), shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void stopStopsTheService() {
        pressInServiceDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(OntopService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The negative button only stops it: no start is queued.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
