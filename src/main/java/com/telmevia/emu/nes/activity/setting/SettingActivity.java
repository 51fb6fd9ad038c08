/*
 * Fills a preference screen from one of three XML resources, chosen by an integer intent extra.
 */
package com.telmevia.emu.nes.activity.setting;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.telmevia.emu.nes.mario.box.R;

/**
 * Shows one preference page, picked by the "Type" extra: 1 video, 2 key, 3 about.
 */
public class SettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, and any value outside 1 to 3 matches no case, so the screen
        // then stays empty with no error.
        switch (getIntent().getIntExtra("Type", 0)) {
            case 1:
                addPreferencesFromResource(R.xml.preferences_video);
                break;
            case 2:
                addPreferencesFromResource(R.xml.preferences_key);
                break;
            case 3:
                addPreferencesFromResource(R.xml.preferences_about);
                break;
        }
    }
}
