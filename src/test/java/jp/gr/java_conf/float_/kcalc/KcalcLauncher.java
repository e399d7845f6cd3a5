/*
 * Runs MainActivity under Robolectric with native graphics on a fixed 360×640 dp xhdpi screen,
 * replaying the words of -Dkeys one at a time. Each word is matched against both button labels and
 * menu titles. After each word the output shows any started activity, any new toast and the five
 * lines.
 */
package jp.gr.java_conf.float_.kcalc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command, not part of the test run: starts MainActivity, presses the key
 * labels and menu titles given in -Dkeys ("wait" lets the game's timer run a second), prints the
 * five lines after each and saves the screen to target/kcalc-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KcalcLauncher {
    private static final int[] LINES = { R.id.status, R.id.display, R.id.indicator, R.id.total, R.id.operand };

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        Menu menu = shadowOf(activity).getOptionsMenu();
        String toast = null;
        // An empty -Dkeys splits into one empty word, which matches nothing, so only the starting
        // screen is printed.
        for (String label : System.getProperty("keys", "").trim().split("\\s+")) {
            Button button = MainActivityTest.button(screen, label);
            // Menu items are matched by exact title and passed straight to onOptionsItemSelected.
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).getTitle().toString().equals(label))
                    activity.onOptionsItemSelected(menu.getItem(i));
            if (label.equals("wait"))
                Thread.sleep(1000);
            else if (button != null)
                button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("> " + label);
            // get removes the started intent that peek only looked at, so each start is printed
            // once.
            if (shadowOf(activity).peekNextStartedActivity() != null)
                System.out.println("  started " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
            // A toast is printed only when its text differs from the last one printed.
            if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast))
                System.out.println("  toast: " + (toast = ShadowToast.getTextOfLatestToast()));
            for (int id : LINES)
                System.out.println("  | " + ((TextView) activity.findViewById(id)).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must exist, or opening the file throws.
        try (FileOutputStream out = new FileOutputStream("target/kcalc-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
