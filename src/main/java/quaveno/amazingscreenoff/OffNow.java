/*
 * Launches ScreenOffActivity in a new task as soon as it is created, then finishes at once, so
 * opening it locks the screen without showing any screen of its own.
 */
package quaveno.amazingscreenoff;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class OffNow extends Activity{
    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        super .onCreate(savedInstanceState);
        //直接關閉螢幕
        Intent screenturnoff = new Intent();
        screenturnoff.setClass(getApplicationContext(), ScreenOffActivity.class);
        screenturnoff.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(screenturnoff);
        finish();
    }
}
