/*
 * Runs a game in which a row of up to six invaders, each valued 0 to 9 or 10 for a UFO, grows on a
 * timer while the player picks an aim value with setAim and fires with onAction to remove the
 * nearest matching invader. All game data lives in the state and params arrays: the cc* rule
 * methods test and update them, ccinvcwrite_vaderSET renders them into display codes, and
 * setGameState, onAction and tick run those rules and then push the results to the TextViews,
 * sounds, vibration and toasts. A stage ends once its quota of invaders is hit. A life is lost
 * when the row fills or a shot is fired with no ammo, and losing the last life ends the game. Play
 * begins with setGameState(3), which builds the Timer whose ticks reach tick through the Handler.
 */
package jp.gr.java_conf.float_.kcalc;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Game state lives in int arrays that the cc* calls read and write in place. Views are only
 * touched from the thread that built this object, through the Handler.
 */
public class ClInvader{
    /**
     * state[0] is the phase: 0 idle, 1 running, 2 paused, and 3 as set by setGameState(4). Among
     * the rest, [1] is the score, [2] the aim, [3] the UFOs hit, [7] the row length, [8] the tick
     * period, [12] this stage's period, [16] the lives, [17] the hits this stage, [18] the stage
     * and [19] the ammo.
     */
    public int[] state = new int[33];
    /**
     * The invader row, oldest and nearest the aim at index 0; only the first state[7] entries are
     * live.
     */
    private int[] params = new int[6];
    /**
     * Eight character codes that refreshDisplay shows: the aim, a lives mark, then six row slots.
     */
    private int[] display = new int[8];
    /**
     * Indexed by value: 0 to 9 for invaders and the aim, 10 for a UFO, 11 to 13 for one, two, or
     * three or more lives, and 14 for an empty slot or no lives. The constructor replaces entries
     * 10 to 14.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 110, 65293, 65309, 8801, 95};
    /**
     * Vibration and sound each happen only when their flag is exactly 1.
     */
    public int vibrateEnabled = 1;
    public int soundEnabled = 0;
    public int startMode = 0;

    private Handler handler;

    private Context context;
    private TextView displayView;
    private TextView statusView;
    private TextView scoreView;
    private TextView ufoView;
    private TextView ammoView;
    private Toast toast;
    private Vibrator vibrator;
    private SoundPool soundPool;
    private int[] soundIds;
    private int[] loadedSounds;
    private int[] playingStreams;
    /**
     * Replaced on each setGameState(3); cases 0, 2, 3 and 4 of setGameState cancel the old one
     * first, so two schedules don't tick at once.
     */
    private Timer timer;
    /**
     * When nonzero, updateLabels leaves the UFO and ammo labels as they are.
     */
    public int pauseFlag = 0;
    public int tickCount = 0;

    /**
     * state[4] counts the invaders sent this stage, state[6] holds the one just hit, state[11] is
     * the first stage's period, state[13] how much faster each stage is, state[23] the ammo a
     * stage or a life brings and state[32] the newest invader in the row.
     */
    private boolean ccinvif(int ruleId, int[] state, int[] params, int optValue){
        switch(ruleId){
        // Besides the values named above, 14 and 15 are the extra delays in ms before the first
        // tick, 20 is the lives per game, 21 is the invaders per stage (both sent and to be hit)
        // and 22 is the number of stages.
        case 0:
            state[11] = 800;
            state[13] = 100;
            state[14] = 1000;
            state[15] = 1000;
            state[20] = 3;
            state[21] = 16;
            state[22] = 3;
            state[23] = 24;
            return true;
        case 1: // room for one more, or they reach the player
            return state[7] < 6;
        case 2: // the stage still has some to send
        case 5:
            boolean more = state[4] < state[21];
            // Rule 5 also counts the new invader into the sent total and the row, so tick must
            // write it at state[7]-1 right after.
            if(ruleId == 5 && more){
                state[4]++;
                state[7]++;
            }
            return more;
        case 3: // every eighth invader is a UFO
            // state[4] still counts the ones already sent, so the 8th and 16th invaders are UFOs:
            // 7+1 and 15+1 are multiples of 8.
            return (state[4] + 1) % 8 == 0;
        case 11: // a miss costs ammo while there is some
            if(state[19] == 0){
                return false;
            }
            state[19]--;
            return true;
        case 12: // a hit: farther invaders and UFOs score more
            state[6] = params[optValue];
            // For example, a hit at index 2 scores (2+1)*10 = 30, or (2+1)*50 = 150 for a UFO.
            state[1] += (optValue + 1) * (state[6] == 10 ? 50 : 10);
            if(state[6] == 10){
                state[3]++;
            }
            state[17]++;
            // A hit spends ammo just as a miss does.
            state[19]--;
            return true;
        case 13:
            // True when the invader just hit was a UFO.
            return state[6] == 10;
        case 14: // the row closes up over the one hit
            // For example, row [3,7,5,1] with a hit at 1 becomes [3,5,1] and state[7] becomes 3;
            // the stale copy left in the last slot lies past state[7].
            for(int i = optValue; i < state[7] - 1; i++){
                params[i] = params[i + 1];
            }
            state[7]--;
            return true;
        case 15: // the stage goes on until its quota is shot
            return state[17] < state[21];
        // The exact opposite of rule 15.
        case 16:
            return state[17] >= state[21];
        case 17: // the last stage was cleared
            return state[18] > state[22];
        case 21: // a life is lost; true while credits are left
            state[16]--;
            return state[16] > 0;
        // Rules 31 to 43 are plain tests: 31 means not idle (optValue is ignored), 41 means
        // paused, 42 means lives remain, and 43 means optValue is zero.
        case 31:
            return state[0] != 0;
        case 41:
            return state[0] == 2;
        case 42:
            return state[16] > 0;
        case 43:
            return optValue == 0;
        }
        // Any other ruleId gives false.
        return false;
    }

    private int ccinvif2(int ruleId, int[] state, int[] params, int optValue){
        // 11: the nearest invader equal to the aim, -1 for none or with no ammo
        for(int i = 0; i < state[7] && state[19] > 0; i++){
            if(params[i] == state[2]){
                return i;
            }
        }
        return -1;
    }

    private int ccinvgstart(int mode, int gameState){
        // Maps a requested mode to the next state[0]: 3 gives running (1), 2 pauses only a running
        // game, 4 gives 3, and any other mode gives idle (0).
        switch(mode){
        case 3:
            return 1;
        case 2: // only a running game pauses
            return gameState == 1 ? 2 : gameState;
        case 4:
            return 3;
        }
        return 0;
    }

    /**
     * Mode 0 sets up a new game, 1 the next stage (a new game after the last one), 2 the same
     * stage after a lost life: the row is cleared and its invaders come again.
     */
    private void ccinvdinit(int mode, int[] state, int[] params, int[] display, int[] keyCodes){
        // Mode 1 after the last stage, for example stage 4 of 3, starts a new game as mode 0 does.
        if(mode == 0 || (mode == 1 && state[18] > state[22])){
            state[1] = 0;
            state[3] = 0;
            state[16] = state[20];
            state[18] = 1;
            state[12] = state[11];
            state[2] = 0;
        }else if(mode == 1){
            // Each later stage ticks faster: with the defaults, 800, then 700, then 600 ms.
            state[12] -= state[13];
        }
        if(mode != 2){
            state[17] = 0;
            state[4] = 0;
            state[8] = state[12];
        }else{
            // For example, with 10 sent and 4 in the row, state[4] drops to 6, so those four are
            // sent again; the hits in state[17] are kept.
            state[4] -= state[7];
        }
        // Every mode empties the row and refills the ammo before redrawing.
        state[7] = 0;
        state[19] = state[23];
        this.ccinvcwrite_vaderSET(state, params, display, keyCodes);
    }

    private void ccinvcwrite_vaderSET(int[] state, int[] params, int[] display, int[] keyCodes){
        // aim, lives as one mark, then the row with its newest invader at the right
        display[0] = keyCodes[state[2]];
        // For example, 2 lives pick keyCodes[12], 5 lives are capped at keyCodes[13], and 0 lives
        // show keyCodes[14].
        display[1] = keyCodes[state[16] > 0 ? 10 + Math.min(state[16], 3) : 14];
        for(int i = 0; i < 6; i++){
            // The row is right-aligned: with state[7] = 4, slots 0 and 1 get k = -2 and -1 and
            // show empty, while slots 2 to 5 show params[0] to params[3].
            int k = i - (6 - state[7]);
            display[2 + i] = keyCodes[k >= 0 ? params[k] : 14];
        }
        // tick reads this as the newest invader; it is 0 when the row is empty.
        state[32] = state[7] > 0 ? params[state[7] - 1] : 0;
    }

    private void ccinvaimset(int[] state, int[] params, int[] display, int[] keyCodes, int aim){
        // The aim is both a keyCodes index and the value that ccinvif2 compares with invaders, so
        // an aim of 10 targets UFOs.
        state[2] = aim;
        display[0] = keyCodes[aim];
    }

    public ClInvader(Context context, TextView displayView, TextView statusView, TextView scoreView, TextView ufoView, TextView ammoView, String keyChars, int option, int soundEnabled, int startMode){
        // A no-argument Handler binds to the current thread's Looper, so the object must be built
        // on a thread that has one, normally the UI thread.
        this.handler = new Handler();
        // Indices into this array are the soundIndex values given to playSound; 5 and 6 both play
        // the same resource.
        this.soundIds = new int[]{ R.raw.mtrue, R.raw.mfalse, R.raw.mdie, R.raw.mufo, R.raw.mgameover, R.raw.mmenclear, R.raw.mmenclear };
        // The rule constants must be loaded before anything reads state.
        this.ccinvif(0, this.state, this.params, -1);
        this.soundEnabled = soundEnabled;
        this.startMode = startMode;
        // keyChars needs at least five characters, since five charAt calls follow; an empty string
        // gets the default set.
        if(keyChars.length() == 0){
            keyChars = "n－＝≡_";
        }
        // the last five key codes come from the given characters
        this.keyCodes[10] = keyChars.charAt(0);
        this.keyCodes[11] = keyChars.charAt(1);
        this.keyCodes[12] = keyChars.charAt(2);
        this.keyCodes[13] = keyChars.charAt(3);
        this.keyCodes[14] = keyChars.charAt(4);
        this.context = context;
        this.displayView = displayView;
        this.statusView = statusView;
        this.scoreView = scoreView;
        this.ufoView = ufoView;
        this.ammoView = ammoView;
        this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // loadedSounds[i] holds the ID that load returned for soundIds[i], and playingStreams[i]
        // the stream that play last returned for it; playSound indexes by the same position.
        this.soundPool = this.createSoundPool(this.soundIds.length);
        this.loadedSounds = new int[this.soundIds.length];
        this.playingStreams = new int[this.soundIds.length];
        for(int i = 0; i < this.soundIds.length; i++){
            // The last argument is the load priority; each load ID is stored at the same index as
            // its resource.
            this.loadedSounds[i] = this.soundPool.load(context, this.soundIds[i], 1);
        }
    }

    private SoundPool createSoundPool(int maxStreams){
        // Before Lollipop the music stream constructor is used; later versions use the Builder
        // with media usage. Either way there is one stream per sound.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }
        return new SoundPool.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setMaxStreams(maxStreams).build();
    }

    public void setAim(int aim){
        // The aim only changes while the game is running.
        if(this.state[0] == 1){
            this.ccinvaimset(this.state, this.params, this.display, this.keyCodes, aim);
            this.refreshDisplay(0);
        }
    }

    /**
     * A result of -1 from ccinvif2(11) takes the first branch. Any other value is passed on as index
     * to steps 12 and 14.
     */
    public void onAction() {
        int index = this.ccinvif2(11, this.state, this.params, -1);
        if(index == -1){
            // Both a miss and a shot with no ammo come here: with ammo left one round is spent,
            // and with none a life is lost through showResult.
            if(this.ccinvif(11, this.state, this.params, -1)){
                this.playSound(context, 1, 1);
                this.updateLabels();
            }else{
                this.showResult();
            }
        }else{
            // Records the hit, scores it and spends ammo before the row closes up.
            this.ccinvif(12, this.state, this.params, index);
            int onStrike = 0;
            if(this.ccinvif(13, this.state, this.params, -1)){
                this.playSound(context, 1, 3);
                // onStrike reaches refreshDisplay, but rule 31 ignores it.
                onStrike = 1;
            }else{
                this.playSound(context, 1, 0);
            }
            this.updateLabels();
            // Closes the row over the hit invader, then re-renders the display codes.
            this.ccinvif(14, this.state, this.params, index);
            this.syncState();
            if(this.ccinvif(15, this.state, this.params, -1)){
                this.refreshDisplay(onStrike);
            }else{
                int soundIndex;
                // Pausing stops the timer while the stage changes.
                this.setGameState(2);
                // The toast runs before state[18] advances, so it names the stage just cleared.
                this.showToast(2, 0);
                // Each cleared stage refills the lives.
                this.state[16] = this.state[20];
                this.state[18]++;
                // Sound 6 follows the final stage and sound 5 any other.
                if(this.ccinvif(16, this.state, this.params, -1) && this.ccinvif(17, this.state, this.params, -1)){
                    soundIndex = 6;
                }else{
                    soundIndex = 5;
                }
                this.playSound(context, 1, soundIndex);
                // Starts the next stage, or a new game after the last one. setGameState(3) then
                // resumes from paused, so the first tick waits state[8] + state[15]: for stage 2,
                // 700 + 1000 = 1700 ms.
                this.initState(1);
                this.setGameState(3);
            }
        }
    }

    private void syncState(){
        this.ccinvcwrite_vaderSET(this.state, this.params, this.display, this.keyCodes);
    }

    private void refreshDisplay(int onStrike){
        // While idle the display is blanked.
        if(this.ccinvif(31, this.state, this.params, onStrike)){
            // Each stored code becomes one char of the eight-character text.
            char[] ca = new char[this.display.length];
            for(int i = 0; i < ca.length; i++){
                ca[i] = (char)this.display[i];
            }
            this.displayView.setText(new String(ca));
        }else{
            this.displayView.setText("");
        }
    }

    private void showResult() {
        // Reached when the row is full (from tick) or on a shot with no ammo (from onAction).
        if(this.ccinvif(21, this.state, this.params, -1)){
            this.playSound(context, 1, 2);
            this.vibrate(300);
            this.showToast(1, 0);
            // The same stage is replayed with its row's invaders sent again, and play resumes at
            // once.
            this.initState(2);
            this.setGameState(3);
            this.updateLabels();
            return;
        }
        // Lives are now 0, so toast 1 shows the game-over text.
        this.playSound(context, 1, 4);
        this.vibrate(1000);
        this.showToast(1, 1);
        // The labels are updated before initState(0), so they show "GAME OVER" and the final score
        // instead of the reset values.
        this.setGameState(4);
        this.updateLabels();
        this.initState(0);
    }

    private void initState(int mode){
        this.ccinvdinit(mode, this.state, this.params, this.display, this.keyCodes);
    }

    private void tick(){
        int n;

        // There is room in the row; a full row costs a life instead.
        if(this.ccinvif(1, this.state, this.params, -1)){
            // Once the stage has sent its quota, rule 5 leaves the row length alone, so writing
            // the newest invader back into its own slot changes nothing and the tick only redraws.
            int invader = this.state[32];
            if(this.ccinvif(2, this.state, this.params, -1)){
                if(this.ccinvif(3, this.state, this.params, -1)){
                    n = 10;
                }else{
                    // Ordinary invaders are drawn uniformly from 0 to 9.
                    n = new Random().nextInt(10);
                }
                invader = n;
            }
            this.ccinvif(5, this.state, this.params, -1);
            // The newest invader goes at the end of the row.
            this.params[this.state[7] - 1] = invader;
            this.syncState();
            this.refreshDisplay(0);
        }else{
            this.showResult();
        }
    }

    public void setGameState(int gameState){
        int fastTimer;

        switch(gameState){
        case 0:
            if(this.timer != null){
                this.timer.cancel();
            }
            // Idle: refreshDisplay then blanks the display.
            this.state[0] = this.ccinvgstart(gameState, this.state[0]);
            this.refreshDisplay(0);
            return;
        case 3: 
            if(this.timer != null){
                this.timer.cancel();
            }
            // Starting from idle begins a fresh game first.
            if(this.state[0] == 0){    // 初期化
                this.initState(0);
            }
            // Starts from idle or after game over reset the period and wait the longer state[14]
            // delay before the first tick. Resumes from pause or after a lost life keep state[8]
            // and wait state[15].
            if(this.state[0] == 0 || this.state[0] == 3){
                this.state[8] = this.state[12];
                fastTimer = 1;
            }else{
                fastTimer = 0;
            }
            this.state[0] = this.ccinvgstart(3, this.state[0]);
            this.refreshDisplay(0);
            this.updateLabels();
            this.timer = new Timer();
            if(fastTimer == 1){
                // For example, stage 1 of a new game ticks first after 800 + 1000 = 1800 ms, then
                // every 800 ms.
                this.timer.schedule(new TimerTick(), this.state[8] + this.state[14], this.state[8]);
            }else{
                this.timer.schedule(new TimerTick(), this.state[8] + this.state[15], this.state[8]);
            }
            return;
        case 4:
            if(this.timer != null){
                this.timer.cancel();
            }
            // This moves state[0] to 3, from which the next setGameState(3) takes the fresh-start
            // path.
            this.state[0] = this.ccinvgstart(gameState, this.state[0]);
            return;
        // Other values, including 1, change nothing.
        default:
            return;
        case 2:
            if(this.timer != null){
                this.timer.cancel();
            }
            // Pausing changes state[0] only if the game was running, but the timer stops in any
            // case.
            this.state[0] = this.ccinvgstart(gameState, this.state[0]);
            return;
        }
    }

    /**
     * playStop 0 only stops. Any other value stops the same index, then plays it once at full
     * volume with no loop. soundIndex must be 0 to 6.
     */
    private void playSound(Context context, int playStop, int soundIndex){
        if(this.soundEnabled != 1){
            return;
        }
        if(playStop == 0){
            try{
                this.soundPool.stop(this.playingStreams[soundIndex]);
                return;
            }catch(Exception e){
                return;
            }
        }
        try{
            // A failed stop is ignored so the new play still happens.
            this.soundPool.stop(this.playingStreams[soundIndex]);
        }catch(Exception e){
        }
        // The stream ID is kept so the next call for this index can stop it.
        this.playingStreams[soundIndex] = this.soundPool.play(this.loadedSounds[soundIndex], 1, 1, 0, 0, 1);
    }

    private void vibrate(int millis){
        if(this.vibrateEnabled != 1){
            return;
        }
        // millis is the vibration length in ms.
        this.vibrator.vibrate(millis);
    }

    public void showToast(int showFlag, int duration) {
        String message = "";
        // Flag 0 cancels the current toast, then builds an empty one without showing it. Flags 1,
        // 2 and 11 to 14 pick messages, and other flags show an empty text.
        if(showFlag == 0){
            this.toast.cancel();
        }else{
            switch(showFlag) {
                case 1:
                    // The text depends on the lives left; with a negative count the message stays
                    // empty.
                    if(this.state[16] > 0){
                        message = "STAGE=" + this.state[18] + ", AIM=" + this.state[16] + ", SCORE=" + this.state[1];
                    }else if(this.state[16] == 0){
                        message = "GAME OVER!!  STAGE=" + this.state[18] + ", SCORE=" + this.state[1];
                        duration = 1;
                    }
                    break;
                case 2:
                    // The final-stage test works because onAction calls this before the stage
                    // number advances.
                    if(this.state[17] >= this.state[21] && this.state[18] >= this.state[22]){
                        duration = 1;
                        message = "ALL CLEAR!!  SCORE=" + this.state[1];
                    }else{
                        message = "STAGE " + this.state[18] + " CLEAR!, SCORE=" + this.state[1];
                    }
                    break;
                case 11:
                    message = "GAME START";
                    break;
                case 12:
                    message = "GAME EXIT";
                    break;
                case 13:
                    message = "PAUSE";
                    break;
                case 14:
                    message = "RE STARTE";
                    break;
            }
        }
        // The previous toast is cancelled so messages don't queue up behind each other.
        if(this.toast != null){
            this.toast.cancel();
        }
        this.toast = Toast.makeText(this.context, message, duration);
        if(showFlag != 0){
            // Places the toast just below the ammo label.
            this.toast.setGravity(Gravity.TOP, 0, this.ammoView.getBottom());
            View view = this.toast.getView();
            // When getView gives no ViewGroup, including null, the styling is skipped and the
            // toast still shows.
            if(view instanceof ViewGroup){
                ViewGroup group = (ViewGroup) view;
                for(int i = 0; i < group.getChildCount(); ++i){
                    View child = group.getChildAt(i);
                    if(child instanceof TextView){
                        ((TextView) child).setTextColor(Color.WHITE);
                    }
                }
                view.setBackgroundColor(-16777077);
            }
            this.toast.show();
        }
    }

    public void updateLabels(){
        // While paused, only the restart hint is set and the other labels keep their last text.
        if (this.ccinvif(41, this.state, this.params, -1)){
            this.statusView.setText("RESTART[C.CE]");
        }else{
            if(this.ccinvif(42, this.state, this.params, -1)){
                this.statusView.setText("CREDIT  " + this.state[16] + "/" + this.state[20]);
            }else{
                this.statusView.setText("GAME OVER");
            }
            // The format adds locale grouping with a minimum width of 3: 1234 gives "SCORE  1,234"
            // and 30 gives "SCORE   30".
            this.scoreView.setText(String.format("SCORE  %1$,3d", this.state[1]));
            if(!this.ccinvif(43, this.state, this.params, this.pauseFlag)){
                return;
            }
            // The UFO count shows its last digit only: 13 gives "UFO  3".
            this.ufoView.setText("UFO  " + (this.state[3] % 10));
            this.ammoView.setText("AMMO  " + this.state[19]);
        }
    }

    private class TimerTick extends TimerTask{
        @Override
        public void run() {
            // The Timer's thread only posts; tick itself runs on the Handler's thread, so the game
            // arrays and views are updated from that one thread.
            handler.post(new Runnable(){
                @Override
                public void run() {
                    tick();
                }
            });
        }
    }
}
