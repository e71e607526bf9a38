/*
 * Turns the screen on and then finishes at once. It is started by OntopService when a covered
 * proximity reading clears.
 */
package quaveno.amazingscreenoff;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

public class ScreenOnActivity extends Activity
{
    private PowerManager myPowerManager;
    private KeyguardManager.KeyguardLock myKL;
    private PowerManager.WakeLock myWakeLock;
    private KeyguardManager myKeyGuardManager;
    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        //設定此畫面的主題為透明
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super .onCreate(savedInstanceState);
        myPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on. It is released right
        // away, so after waking the screen follows its normal timeout.
        myWakeLock = myPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
                //開螢幕
        myWakeLock.acquire();
        //釋放螢幕鎖
        myWakeLock.release();
        //結束畫面
        finish();
    }



}
