/*
 * Robolectric tests that click MainActivity's own buttons by label and read the five TextViews.
 * They check that keys, menus, settings, saved memory and the game all reach the screen. Menu
 * items are selected with RoboMenuItem ids 1, 2 and 3, the values of MainActivity's menu
 * constants.
 */
package jp.gr.java_conf.float_.kcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.preference.EditTextPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup carries the activity through create, start and resume before each test.
     */
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private MainActivity activity = controller.get();

    /**
     * Depth-first search of the view tree that returns the first button whose text equals the
     * label exactly, or null; KcalcLauncher uses it too.
     */
    static Button button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), label);
                if (b != null)
                    return b;
            }
        return null;
    }

    private void press(String labels) {
        for (String label : labels.split(" "))
            button(activity.getWindow().getDecorView(), label).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void keysReachTheCalculator() {
        press("1 2 + 3 4 =");
        assertEquals("46", text(R.id.display));
        // M+ stores 46, then GT sums the results 46 and 6 into 52.
        press("M+ 2 × 3 = GT");
        assertEquals("52", text(R.id.display));
        assertTrue(text(R.id.indicator).contains("M"));
        assertTrue(text(R.id.indicator).contains("GT"));
    }

    @Test
    public void pastePlacesTheClipboardNumber() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("n", "－1.50"));
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals("-1.5", text(R.id.display));
    }

    @Test
    public void settingsApplyOnReturn() {
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The started intent opens SettingsActivity, and setting fix there writes the shared
        // preferences that MainActivity reads.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settings);
        ((EditTextPreference) fragment.findPreference("fix")).setText("2");
        // Returning through restart and resume reaches onResume with settingsOpened set, so the
        // new fix takes effect.
        controller.pause().stop().restart().start().resume();
        press("2 ÷ 3 =");
        assertEquals("0.67", text(R.id.display));
        assertEquals("[Fix2]", text(R.id.status));
    }

    @Test
    public void memoryAndGrandTotalSurviveANewActivity() {
        press("5 M+ 2 + 3 =");
        // onPause saved memory 5 and the grand total 5 from 2 + 3; the new activity reads both
        // back in onCreate.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        press("MR");
        assertEquals("5", text(R.id.display));
        press("GT");
        assertEquals("5", text(R.id.display));
        assertTrue(text(R.id.indicator).contains("GT"));
    }

    @Test
    public void invaderFromTheMenuPlaysAndAcLeaves() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals("GAME START", ShadowToast.getTextOfLatestToast());
        String screen = text(R.id.display);
        long end = System.currentTimeMillis() + 10000;
        // Waits for an invader in the last of the row's eight places, then presses its digit and =
        // to fire.
        while (screen.charAt(7) == '_' && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            screen = text(R.id.display);
        }
        press(String.valueOf(screen.charAt(7)) + " =");
        assertNotEquals("SCORE  0", text(R.id.indicator));
        // Pausing stops a running game, and after resume it stays paused until C. AC then leaves
        // the game and brings back the calculator's 0.
        controller.pause();
        assertEquals("PAUSE", ShadowToast.getTextOfLatestToast());
        assertEquals("RESTART[C.CE]", text(R.id.status));
        controller.resume();
        press("C");
        assertEquals("RE STARTE", ShadowToast.getTextOfLatestToast());
        press("AC");
        assertEquals("GAME EXIT", ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(R.id.display));
    }
}
