/*
 * Drives OntopService through the inputs it reacts to: commits to the default shared preferences,
 * synthetic touches and clicks on its floating view, and proximity readings. The effects are read
 * back from the window manager's views, the view's layout params, the foreground notification and
 * the queue of started activities. start() creates the service and returns the first added view,
 * called the head. A preference committed before start() tests what the service reads at creation.
 * One committed after it tests how the service follows live changes. Every test gets a fake
 * proximity sensor with range 10, so the 10% and 90% thresholds fall at 1 and 9.
 */
package quaveno.amazingscreenoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OntopServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<OntopService> controller;
    private Sensor proximity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        controller = Robolectric.buildService(OntopService.class);
        // A phone has a proximity sensor; the service reads its range.
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A range of 10 puts the covered threshold at 1 and the uncovered one at 9, the values the
        // sensor test probes.
        shadowOf(proximity).setMaximumRange(10f);
        shadowOf(sensorManager()).addSensor(proximity);
    }

    private SensorManager sensorManager() {
        // controller.get() returns the service instance before create(), so this already works in
        // setUp.
        return (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
    }

    private List<View> views() {
        // The shadow window manager keeps the views added and not yet removed, so an empty list
        // means no floating head is shown.
        ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private View start() {
        controller.create();
        // Lets work posted during onCreate run before the views are checked. The result is null
        // when no view was added.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = views();
        return views.isEmpty() ? null : views.get(0);
    }

    private static WindowManager.LayoutParams params(View head) {
        return (WindowManager.LayoutParams) head.getLayoutParams();
    }

    private static void touch(View head, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the meta state is 0. dispatchTouchEvent sends
        // the event through the view's touch handling as a real touch would.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        head.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void drag(View head, float dx, float dy) {
        // Down at (10,10), then a move by (dx,dy), with no UP, so callers can check the position
        // mid-drag before they release.
        touch(head, MotionEvent.ACTION_DOWN, 10, 10);
        touch(head, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy);
    }

    /** Asserts that the next started activity is the given one, or that none was started. */
    private void assertStarted(Class<?> activity) {
        // Each call takes one intent off the queue, so calls in a row check starts in a row.
        // Passing null asserts that nothing was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (activity == null)
            assertNull(next);
        else
            assertEquals(activity.getName(), next.getComponent().getClassName());
    }

    private void sense(float value) {
        // The value array holds a single distance; the event reaches only the listeners registered
        // at that moment.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{value}).build());
    }

    @Test
    public void startPostsNotificationAndAddsFloatingButton() {
        View head = start();
        Notification noti = shadowOf(controller.get()).getLastForegroundNotification();
        // 17 is the notification id the service is expected to use for its foreground
        // notification.
        assertEquals(17, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name), noti.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.noti_text), noti.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.invisible_status, noti.getSmallIcon().getResId());
        assertTrue(noti.getLargeIcon() != null);
        // The head is an ImageView whose drawable was created from float_button.
        assertEquals(R.drawable.float_button, shadowOf(((ImageView) head).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingNotificationStartsScreenOff() throws Exception {
        start();
        // contentIntent is the notification's PendingIntent; send() fires it as a tap on the
        // notification would.
        shadowOf(controller.get()).getLastForegroundNotification().contentIntent.send();
        assertStarted(ScreenOffActivity.class);
    }

    @Test
    public void dragFollowsAndSnapsToNearerEdge() {
        View head = start();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        drag(head, 100, 150);
        // The head starts at (0,0) and moves by the finger's delta, so a drag of (100,150) lands
        // it at exactly those params.
        assertEquals(100, params(head).x);
        assertEquals(150, params(head).y);
        touch(head, MotionEvent.ACTION_UP, 110, 160);
        // 100 + 32 is short of the middle, so the head snaps to the left edge.
        assertEquals(0, params(head).x);
        assertEquals(150, params(head).y);
        // From x=0, a move of width/2 puts the head's center past the middle, so on release it
        // snaps to the right edge at width minus its measured width. The UP at (0,0) does not move
        // it: the position comes from the last move.
        drag(head, width / 2, 0);
        touch(head, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(width - head.getMeasuredWidth(), params(head).x);
    }

    @Test
    public void releaseWithoutStickOnEdgeClampsInsideTheScreen() {
        // Committed before start() so the service reads it at creation.
        prefs.edit().putBoolean("stick_on_edge", false).commit();
        View head = start();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // 5000 px is beyond any test screen, so release clamps to width and height minus the
        // head's measured size; the -5000 drag below clamps to (0,0).
        drag(head, 5000, 5000);
        touch(head, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(width - head.getMeasuredWidth(), params(head).x);
        assertEquals(height - head.getMeasuredHeight(), params(head).y);
        drag(head, -5000, -5000);
        touch(head, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(0, params(head).x);
        assertEquals(0, params(head).y);
    }

    @Test
    public void rotationKeepsRelativeHeight() {
        View head = start();
        int oldHeight = app.getResources().getDisplayMetrics().heightPixels;
        drag(head, 10, 200);
        touch(head, MotionEvent.ACTION_UP, 0, 0);
        // "+land" swaps the display's width and height; the service is then told of the new
        // configuration by a direct onConfigurationChanged call.
        RuntimeEnvironment.setQualifiers("+land");
        int newHeight = app.getResources().getDisplayMetrics().heightPixels;
        controller.get().onConfigurationChanged(app.getResources().getConfiguration());
        int size = head.getMeasuredHeight();
        // y keeps its share of the free vertical range. For example, with old height 800, new
        // height 480 and a 64 px head: 200*416/736 = 113 after integer division.
        assertEquals(200 * (newHeight - size) / (oldHeight - size), params(head).y);
    }

    @Test
    public void doubleClickStartsScreenOff() {
        View head = start();
        head.performClick();
        assertStarted(null);
        // The first click alone started nothing; the second, right after it, completes the double
        // click.
        head.performClick();
        assertStarted(ScreenOffActivity.class);
    }

    @Test
    public void lateSecondClickStartsNothingAndNextPairCounts() throws Exception {
        View head = start();
        head.performClick();
        // 850 ms puts the next click outside the double-click window, so it starts nothing, while
        // a quick pair after it still works.
        Thread.sleep(850);
        head.performClick();
        assertStarted(null);
        head.performClick();
        head.performClick();
        assertStarted(ScreenOffActivity.class);
    }

    @Test
    public void longPressStartsScreenOffAndHoldsTheHead() {
        View head = start();
        touch(head, MotionEvent.ACTION_DOWN, 10, 10);
        // The long click comes while the finger is still down, so the move below belongs to the
        // same press.
        head.performLongClick();
        assertStarted(ScreenOffActivity.class);
        // Moves of the same press are ignored after a long press.
        touch(head, MotionEvent.ACTION_MOVE, 110, 110);
        assertEquals(0, params(head).x);
    }

    @Test
    public void longPressAfterSmallJitterCountsButNotWhileDragging() {
        View head = start();
        // 10 by 3 px stays under the 5 px threshold on one axis: not a drag.
        drag(head, 10, 3);
        head.performLongClick();
        assertStarted(ScreenOffActivity.class);
        // UP ends the press, so the next drag starts a fresh one.
        touch(head, MotionEvent.ACTION_UP, 0, 0);
        // 10 by 10 passes the threshold on both axes, so the press counts as a drag and the long
        // click is ignored.
        drag(head, 10, 10);
        head.performLongClick();
        assertStarted(null);
    }

    @Test
    public void switchedOffTriggersStartNothing() {
        // Both triggers are off before start(), so neither a double click nor a long click may
        // start anything.
        prefs.edit().putBoolean("off_by_double_click", false).putBoolean("off_by_long_touch", false).commit();
        View head = start();
        head.performClick();
        head.performClick();
        head.performLongClick();
        assertStarted(null);
    }

    @Test
    public void coveredProximitySensorStartsScreenOff() {
        prefs.edit().putBoolean("use_proximity", true).commit();
        start();
        // 0 is below the covered threshold of 1.
        sense(0f);
        assertStarted(ScreenOffActivity.class);
    }

    @Test
    public void sensorThresholdsAreTenAndNinetyPercentOfRange() {
        prefs.edit().putBoolean("use_proximity", true).commit();
        start();
        // 1.5 lies between the thresholds, and 9 marks the sensor as uncovered.
        sense(1.5f);
        sense(9f);
        // Without use_cover, taking the cover away turns nothing on.
        assertStarted(null);
        // A reading of exactly 1 counts as covered, so the lower bound is inclusive.
        sense(1f);
        assertStarted(ScreenOffActivity.class);
        prefs.edit().putBoolean("use_cover", true).commit();
        // A covered reading after an earlier covered one starts ScreenOffActivity again.
        sense(1f);
        assertStarted(ScreenOffActivity.class);
        // 8.5 is still under 9, so it does not count as uncovered.
        sense(8.5f);
        assertStarted(null);
        sense(9f);
        // With use_cover on, a reading of exactly 9 counts as uncovered and starts
        // ScreenOnActivity.
        assertStarted(ScreenOnActivity.class);
    }

    @Test
    public void startsWithoutProximitySensor() {
        // The sensor is removed before start(), so the service must still add the head, take a
        // use_cover change and be destroyed without a sensor.
        shadowOf(sensorManager()).removeSensor(proximity);
        prefs.edit().putBoolean("use_proximity", true).commit();
        start();
        assertEquals(1, views().size());
        prefs.edit().putBoolean("use_cover", true).commit();
        controller.destroy();
        assertTrue(views().isEmpty());
    }

    @Test
    public void settingsFollowLive() {
        prefs.edit().putBoolean("stick_on_edge", false).commit();
        View head = start();
        drag(head, 100, 100);
        touch(head, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(100, params(head).x);
        prefs.edit().putBoolean("stick_on_edge", true).commit();
        // Turning stick_on_edge on at once snaps the released head at x=100 to the left edge, with
        // no new touch.
        assertEquals(0, params(head).x);
        prefs.edit().putBoolean("on_top_button", false).commit();
        assertTrue(views().isEmpty());
        prefs.edit().putBoolean("on_top_button", true).commit();
        assertEquals(1, views().size());
        // With use_proximity and use_cover both at their default of off, no listener is
        // registered; use_cover alone registers one.
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        prefs.edit().putBoolean("use_cover", true).commit();
        assertEquals(1, shadowOf(sensorManager()).getListeners().size());
        prefs.edit().putBoolean("use_cover", false).commit();
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
    }

    @Test
    public void stopRemovesButtonAndListeners() {
        prefs.edit().putBoolean("use_proximity", true).commit();
        start();
        // After destroy, the head and every sensor listener are gone.
        controller.destroy();
        assertTrue(views().isEmpty());
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        prefs.edit().putBoolean("on_top_button", false).commit();
        // Toggling on_top_button after destroy adds no view, so the service no longer reacts to
        // preference changes.
        prefs.edit().putBoolean("on_top_button", true).commit();
        assertTrue(views().isEmpty());
    }
}
