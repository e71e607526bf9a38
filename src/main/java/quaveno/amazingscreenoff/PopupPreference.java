/*
 * Shows a settings dialog that controls OntopService and stores no value of its own. The positive
 * button stops and then starts the service, so onCreate runs again and re-reads every setting. The
 * negative button only stops it.
 */
package quaveno.amazingscreenoff;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class PopupPreference extends DialogPreference{
    Context context;
    public PopupPreference(Context context,AttributeSet attrs)
    {
        super(context,attrs);

        // Not persistent, so choosing a button writes nothing to the shared preferences.
        setPersistent(false);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        context = getContext();
        // Positive button restarts the service, negative button stops it.
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            Intent intent = new Intent(context, OntopService.class);
            context.stopService(intent);
            context.startService(intent);
        }
        else if(which == DialogInterface.BUTTON_NEGATIVE)
        {
            Intent intent = new Intent(context, OntopService.class);
            context.stopService(intent);
        }

    }
}
