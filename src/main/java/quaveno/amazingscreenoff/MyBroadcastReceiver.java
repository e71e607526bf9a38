/*
 * Starts OntopService whenever this receiver gets a broadcast, without looking at the intent's
 * action or extras.
 */
package quaveno.amazingscreenoff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver{
    //收到廣播時啟動OntopService
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent myintent = new Intent(context,OntopService.class);
        context.startService(myintent);
    }
}
