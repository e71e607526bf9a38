package quaveno.amazingscreenoff;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Launcher screen: the switches OntopService reads and the PopupPreference that starts or stops it.
 */
public class SettingActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);
    }
}
