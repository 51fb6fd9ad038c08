/*
 * Drives the settings screens in Robolectric. Focusing the game box's settings button shows three
 * buttons, each of which starts SettingActivity with a "Type" extra, and the tests also open
 * SettingActivity directly with types 1 to 3 through open. The video and key pages are told apart
 * by which preference keys they hold. A click on a list entry is simulated through the preference
 * screen's onItemClick, and the about page's entries start AboutActivity, whose shown text the
 * text helper reads back by building that activity from the started intent.
 */
package com.telmevia.emu.nes.activity.setting;

import static com.telmevia.emu.nes.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.telmevia.emu.nes.activity.about.AboutActivity;
import com.telmevia.emu.nes.activity.main.MainActivity;
import com.telmevia.emu.nes.mario.box.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game box's settings page, the three SettingActivity pages and the about screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void settingButtonsOpenTheirPages() throws Exception {
        MainActivity box = Robolectric.setupActivity(MainActivity.class);
        box.findViewById(R.id.ibtn_settings).requestFocus();
        // The short idle lets the settings page show its buttons before they are looked up and
        // clicked.
        idle(100);
        int[] buttons = {R.id.ibtn_video, R.id.ibtn_key, R.id.ibtn_about};
        for (int i = 0; i < buttons.length; i++) {
            box.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(box).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
            // Button order fixes the extra: video gives 1, key 2 and about 3, the same numbers
            // that open passes below.
            assertEquals(i + 1, intent.getIntExtra("Type", 0));
        }
    }

    @Test
    public void eachTypeShowsItsPreferencesAndChangesPersist() {
        SettingActivity video = open(1);
        assertNotNull(video.findPreference("scalingMode"));
        // Each type shows only its own keys, so a key from the other page is null here.
        assertNull(video.findPreference("enableVKeypad"));
        SettingActivity key = open(2);
        assertNotNull(key.findPreference("enableVKeypad"));
        assertNull(key.findPreference("scalingMode"));

        // the fourth entry of the video page is the full-screen check box, on by default
        video.getPreferenceScreen().onItemClick(video.getListView(), null, 3, 0);
        // The default passed is true, so reading false proves the click wrote the new value to the
        // default shared preferences and did not leave the key unset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("fullScreenMode", true));
    }

    @Test
    public void aboutPageEntriesOpenAboutScreenWithTheirText() {
        SettingActivity about = open(3);
        about.getPreferenceScreen().onItemClick(about.getListView(), null, 1, 0);
        Intent auth = shadowOf(about).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), auth.getComponent().getClassName());
        assertEquals(AboutActivity.TYPE_AUTH, auth.getIntExtra("Type", 0));
        // The text must come from the intent's type, since AboutActivity shows the fixed "NES 游戏盒
        // 1.0" when no Type is given.
        assertTrue(text(auth).startsWith("\t\tDescription "));

        about.getPreferenceScreen().onItemClick(about.getListView(), null, 0, 0);
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(AboutActivity.TYPE_ABOUT, intent.getIntExtra("Type", 0));
        // The about entry yields an empty text, unlike the case with no type.
        assertEquals("", text(intent));
    }

    @Test
    public void aboutScreenWithoutTypeKeepsItsOwnText() {
        assertEquals("NES 游戏盒 1.0", text(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)));
    }

    private static SettingActivity open(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("Type", type);
        // setup() takes the activity through create, start and resume, so its preference screen
        // and list view exist before the test clicks them.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static String text(Intent intent) {
        // Builds a fresh AboutActivity for each intent and reads the text of its R.id.about view.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        return ((TextView) about.findViewById(R.id.about)).getText().toString();
    }
}
