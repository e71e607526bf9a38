/*
 * Starts each of the app's entry points under Robolectric and checks its effect through shadows of
 * the system services. ScreenOffActivity is expected to lock the keyguard when the admin is
 * active, and otherwise to send an add-admin request. OffNow is expected to hand off to
 * ScreenOffActivity, and a boot broadcast to start OntopService. ScreenOnActivity is expected to
 * take and release a screen wake lock. The tests share only the application and the admin
 * component, so each test sets up its own state.
 */
package quaveno.amazingscreenoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** The app's activities and receivers, started as the system starts them. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The name the system knows the admin receiver by. The active-admin setup and the extra in the
     * add-admin request are both compared against it.
     */
    private final ComponentName admin = new ComponentName(app, DevicesAdminReceiver.class);

    @Test
    public void screenOffLocksWithActiveAdminThenFinishes() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Marks the admin active in the shadow policy manager, so the activity locks the screen
        // instead of asking for admin rights.
        shadowOf(dpm).setActiveAdmin(admin);
        Activity activity = Robolectric.buildActivity(ScreenOffActivity.class).setup().get();
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertFalse(activity.isFinishing());
        // Right after setup the activity is not yet finishing, but it is once the main looper
        // clock moves 200 ms, so the test expects a delayed finish of at most 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenOffWithoutAdminAsksForItAndFinishes() throws Exception {
        Activity activity = Robolectric.buildActivity(ScreenOffActivity.class).setup().get();
        // Takes the first activity start recorded for this activity, which without an active admin
        // is expected to be the add-admin request.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(admin, asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(activity.isFinishing());
        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        // The manifest declares the admin with its force-lock policy.
        ActivityInfo info = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
        // metaData stores the policy file as a resource id under the standard device_admin key, so
        // an int compare against R.xml.device_admin is enough.
        assertEquals(R.xml.device_admin, info.metaData.getInt("android.app.device_admin"));
    }

    @Test
    public void offNowStartsScreenOffAndFinishes() {
        // Only create() is run, so starting ScreenOffActivity and finishing must both happen in
        // onCreate.
        Activity activity = Robolectric.buildActivity(OffNow.class).create().get();
        assertEquals(ScreenOffActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootCompletedStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is queued on the main looper, and idle() delivers it to the boot receiver
        // before the started-service queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OntopService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void screenOnWakesTheScreenThenFinishes() {
        Activity activity = Robolectric.buildActivity(ScreenOnActivity.class).create().get();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Held once yet not held now: the lock was acquired and released before create() returned.
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
        // WakeLock exposes no getter for its flags, so the private field is read by reflection. It
        // must be the bright-screen level OR'd with the flag that turns the screen on.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertTrue(activity.isFinishing());
    }
}
