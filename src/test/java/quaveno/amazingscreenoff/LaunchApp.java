/*
 * Finds the activity the package manager gives as the launcher entry and builds it with that same
 * intent. It then prints each top-level preference with a mark for its state, and draws the
 * window's decor view into a bitmap written out as PNG. The NATIVE graphics mode is what makes
 * draw() produce real pixels rather than an empty image. The output depends on the order of the
 * steps: the activity must be set up and the main looper idled before the preferences are read and
 * the view is drawn.
 */
package quaveno.amazingscreenoff;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app as a phone's launcher does, prints the screen's settings and saves a
 * picture of it to target/screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Null means the manifest marks no activity as the launcher entry.
        assertNotNull("no launcher entry", launch);
        // The class comes from the intent's component, so whichever activity the manifest marks is
        // the one started.
        Class<? extends Activity> entry = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(entry, launch).setup().get();
        // Runs work queued on the main looper, so the preference list and layout are settled
        // before they are printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + entry.getSimpleName() + ": " + activity.getTitle());
        // The cast assumes the launcher entry is a PreferenceActivity; any other activity would
        // throw ClassCastException here.
        PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // Two-state preferences such as checkboxes show [x] or [ ]; every other kind, which
            // has no on/off state, shows [...].
            String value = preference instanceof TwoStatePreference
                    ? (((TwoStatePreference) preference).isChecked() ? "[x]" : "[ ]") : "[...]";
            System.out.println(value + " " + preference.getTitle());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and the target directory must
        // already exist or FileOutputStream throws.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getPath());
    }
}
