/*
 * Locks the screen through DevicePolicyManager.lockNow, but only once this app is an active device
 * administrator with DevicesAdminReceiver. When it is not, it opens the system request to add it
 * as an admin and finishes without locking. After locking, it waits 200 ms before finishing, so a
 * locking gesture, the notification or a sensor reading all end with no visible screen left
 * behind.
 */
package quaveno.amazingscreenoff;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class ScreenOffActivity extends Activity {
    //系統的內容
    Context thisapplication;
    DevicePolicyManager policyManager;

    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        //設定此畫面的主題為透明
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        // The translucent theme is set before super.onCreate so the activity shows nothing while
        // it locks.
        super.onCreate(savedInstanceState);
        thisapplication = getApplicationContext();
        //要求至少有管理員權限
        if(PopupAdminActive())
            //有再關螢幕沒得話直接結束
            turnScreenOffAndExit();
        else
            finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private void turnScreenOffAndExit()
    {

        //關螢幕
        turnScreenOff();
        //延後結束畫面
        Handler handler = new Handler();
        // Finishing is delayed 200 ms after lockNow rather than done at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish(); //關掉此結束
            }
        }, 200);
    }

    void turnScreenOff()
    {
        // lockNow needs this app to be an active device administrator, which onCreate checks
        // first.
        GetPolicy().lockNow();
    }

    DevicePolicyManager GetPolicy()
    {
        // The policy manager is fetched again on each call and also stored in the field.
        policyManager = (DevicePolicyManager) thisapplication.getSystemService(DEVICE_POLICY_SERVICE); //get a instance of a policy manager
        return policyManager;
    }

    ComponentName GetSender()
    {
        return new ComponentName(thisapplication, DevicesAdminReceiver.class); //get the current admin
    }

    boolean CheckAdminPolicyActive()
    {
        return GetPolicy().isAdminActive(GetSender());
    }

    //沒管理員就跳視窗要他開
    boolean PopupAdminActive()
    {
        // When admin is not active, this opens the system screen for adding the admin and reports
        // false, so this launch only finishes. Locking happens on a later launch once admin has
        // been granted.
        boolean status = CheckAdminPolicyActive();

        if (!status) //no we haven't
        {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, GetSender());
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Your should active Devices Administration this application for its full functionals");
            startActivityForResult(intent, 0x12);
            status = false;
        }
        return status;
    }

}
