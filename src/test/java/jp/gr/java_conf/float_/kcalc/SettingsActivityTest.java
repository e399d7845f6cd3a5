/*
 * Checks that SettingsActivity's fragment holds a preference for each key MainActivity reads, and
 * that the Up item is handled and finishes the activity.
 */
package jp.gr.java_conf.float_.kcalc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void showsThePreferencesAndUpClosesIt() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
        // These are the eight keys that MainActivity reads with getString or getBoolean.
        for (String key : new String[] { "digits", "rate", "rate2", "fix", "rounding", "gt", "sound", "vibrate" })
            assertNotNull(key, fragment.findPreference(key));
        // android.R.id.home is the id the Up button sends.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }
}
