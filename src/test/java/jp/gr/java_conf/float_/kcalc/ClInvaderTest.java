/*
 * Robolectric tests that run ClInvader on five bare TextViews, with its timing slots shortened in
 * start so that a game plays out in seconds. waitFor sleeps in real time and then idles the main
 * looper, which lets the game's posted ticks run. shootFirst aims at the leftmost invader and
 * fires. The tests cover a hit and a miss, losing every life, clearing the stages, and pausing.
 */
package jp.gr.java_conf.float_.kcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClInvaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TextView display = new TextView(context), status = new TextView(context), score = new TextView(context),
            ufo = new TextView(context), ammo = new TextView(context);
    private ClInvader game;

    @Before
    public void start() {
        // The argument after 0 is the sound switch, on here; MainActivity passes the sound
        // preference in that place.
        game = new ClInvader(context, display, status, score, ufo, ammo, "", 0, 1, 0);
        // the game's own rules, only faster: 40 ms a tick, 10 ms faster a stage, no start delays
        game.state[11] = 40;
        game.state[13] = 10;
        game.state[14] = game.state[15] = 0;
        // setGameState(3) starts play, as the Invader menu does.
        game.setGameState(3);
    }

    @After
    public void stop() {
        // State 0 stops the game, as AC does, so its ticks do not carry into the next test.
        game.setGameState(0);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each wait fails with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void shootFirst() {
        String row = display.getText().toString();
        // Removing the empty slots leaves the "0≡" prefix at indexes 0 and 1, so index 2 is the
        // leftmost invader; an invader shown as n takes aim 10.
        char first = row.replace("_", "").charAt(2);
        game.setAim(first == 'n' ? 10 : first - '0');
        game.onAction();
    }

    @Test
    public void invadersEnterAndAHitScoresAndAMissCostsAmmo() throws Exception {
        // Before the first tick the row is empty and all three credits remain.
        assertEquals("0≡______", display.getText().toString());
        assertEquals("CREDIT  3/3", status.getText().toString());
        waitFor(() -> game.state[7] > 0);
        String row = display.getText().toString();
        assertTrue(row, row.matches("0≡_*[0-9n]+"));
        int before = game.state[7];
        shootFirst();
        // A hit lowers state[7] by one and raises the points in state[1]; each shot costs one
        // ammo, leaving 23 after the first.
        assertEquals(before - 1, game.state[7]);
        assertTrue(game.state[1] > 0);
        assertEquals("AMMO  23", ammo.getText().toString());
        int points = game.state[1];
        String left = display.getText().toString().substring(2);
        // Aims at a digit that is not on the row, so the shot misses: the points stay the same and
        // ammo still drops, to 22.
        for (int aim = 0; aim < 10; aim++)
            if (left.indexOf((char) ('0' + aim)) < 0) {
                game.setAim(aim);
                break;
            }
        game.onAction();
        assertEquals(points, game.state[1]);
        assertEquals("AMMO  22", ammo.getText().toString());
    }

    @Test
    public void theRowReachingThePlayerCostsALifeAndTheLastEndsTheGame() throws Exception {
        // With no shots fired the row reaches the player; the first lost life brings the toast, a
        // 300 ms vibration and two credits left.
        waitFor(() -> game.state[16] == 2);
        assertEquals("STAGE=1, AIM=2, SCORE=0", ShadowToast.getTextOfLatestToast());
        assertEquals(300, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals("CREDIT  2/3", status.getText().toString());
        waitFor(() -> game.state[0] == 3);
        assertEquals("GAME OVER!!  STAGE=1, SCORE=0", ShadowToast.getTextOfLatestToast());
        assertEquals("GAME OVER", status.getText().toString());
    }

    @Test
    public void aClearedQuotaEndsTheStageAndTheLastStageIsAllClear() throws Exception {
        // Shooting happens inside the condition, so each poll clears whatever the ticks have
        // brought until state[18] turns from 1 to 2.
        waitFor(() -> {
            while (game.state[7] > 0 && game.state[18] == 1)
                shootFirst();
            return game.state[18] == 2;
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("STAGE 1 CLEAR!, SCORE="));
        assertEquals(30, game.state[8]);
        waitFor(() -> {
            while (game.state[7] > 0 && !ShadowToast.getTextOfLatestToast().startsWith("ALL CLEAR"))
                shootFirst();
            return ShadowToast.getTextOfLatestToast().startsWith("ALL CLEAR");
        });
    }

    @Test
    public void aPausedGameStaysStillAndRestarts() throws Exception {
        waitFor(() -> game.state[7] > 0);
        // The same steps MainActivity.onPause takes for a running game.
        game.pauseFlag = 1;
        game.setGameState(2);
        game.updateLabels();
        assertEquals("RESTART[C.CE]", status.getText().toString());
        String row = display.getText().toString();
        // 200 ms covers five 40 ms ticks, so an unchanged row shows that the timer is held.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(row, display.getText().toString());
        // Clearing pauseFlag and setting state 3 is the restart that C and CE perform.
        game.pauseFlag = 0;
        game.setGameState(3);
        waitFor(() -> !display.getText().toString().equals(row));
    }
}
