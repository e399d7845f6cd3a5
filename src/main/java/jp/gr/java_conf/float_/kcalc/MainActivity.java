/*
 * Builds a calculator screen from KEYS and five TextViews. Each button sends its key code to
 * press, which passes it to Ccalc.pressKey; refresh then copies the calculator's status, display,
 * indicators, memory and operands into the views. applySettings reads the default shared
 * preferences when the activity is created, and again on the resume that follows the Settings
 * menu. Memory and total are saved on every pause and read back on create. While a ClInvader game
 * runs, it draws into the same five views and press routes keys to it until AC ends the game.
 */
package jp.gr.java_conf.float_.kcalc;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity{

    /**
     * Label and pressKey string of each key, five keys a row.
     */
    private static final String[] KEYS = {
            "STO V", "RCL T", "SCL !", "Ans A", "EXP E",
            "千 b3", "万 b4", "億 b8", "π P", "√ KR",
            "TAX−′ qq", "TAX+′ zz", "TAX− q", "TAX+ z", "GT G",
            "MC o", "MR r", "M− n", "M+ m", "x↔y x",
            "→ <", "± p", "% %", "C c", "AC a",
            "7 7", "8 8", "9 9", "÷ /", "CE e",
            "4 4", "5 5", "6 6", "× *", "− -",
            "1 1", "2 2", "3 3", "+ +", "= =",
            "0 0", "00 #2", "000 #3", ". ."};
    /**
     * Options menu ids; the tests select the same items as 1, 2 and 3.
     */
    private static final int MENU_SETTINGS = 1, MENU_INVADER = 2, MENU_PASTE = 3;

    /**
     * The first applySettings call creates this and later calls reuse it, so it stays null until
     * onCreate reaches that call.
     */
    private Ccalc calc;
    /**
     * Non-null only while a game is on screen; press and refresh check it to decide who gets the
     * keys and the views.
     */
    private ClInvader invader;
    private SharedPreferences preferences;
    private TextView statusView, displayView, indicatorView, totalView, operandView;
    /**
     * Set when Settings is opened, so only the resume that follows re-reads the preferences.
     */
    private boolean settingsOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.statusView = this.findViewById(R.id.status);
        this.displayView = this.findViewById(R.id.display);
        this.indicatorView = this.findViewById(R.id.indicator);
        this.totalView = this.findViewById(R.id.total);
        this.operandView = this.findViewById(R.id.operand);
        LinearLayout keypad = this.findViewById(R.id.keypad);
        LinearLayout row = null;
        for(int i = 0; i < KEYS.length; i++){
            if(i % 5 == 0){
                row = new LinearLayout(this);
                // Height 0 with weight 1 gives every row an equal share of the keypad height; 44
                // keys make eight rows of five and a last row of four, whose buttons split the
                // width four ways.
                keypad.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            }
            // Label and code are split at the single space, so neither may contain one: "TAX−′ qq"
            // gives the label "TAX−′" and the code "qq".
            final String[] key = KEYS[i].split(" ");
            Button button = new Button(this);
            button.setText(key[0]);
            // Keeps labels such as "Ans" and "x↔y" as written instead of upper-casing them.
            button.setAllCaps(false);
            button.setOnClickListener(v -> this.press(key[1]));
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        // This must come before applySettings, which reads it; applySettings in turn must come
        // before the memory calls, because it is what creates calc.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.applySettings();
        // These are the strings onPause stored under "memory" and "total", or "0" on a first run.
        this.calc.setMemoryValue(this.preferences.getString("memory", "0"));
        this.calc.setMemoryTotal(this.preferences.getString("total", "0"));
        this.refresh();
    }

    private void applySettings(){
        // All values are stored as strings, hence the parsing. In CcalcTest, fix 2 shows two
        // decimals and fix -2 reads entries in hundredths; rounding 0 cuts 0.666… to 0.66 where
        // rounding 2 gives 0.67.
        int digits = TextUtil.parseInt(this.preferences.getString("digits", "12"));
        double rate = TextUtil.toBigDecimal(this.preferences.getString("rate", "10")).doubleValue();
        double rate2 = TextUtil.toBigDecimal(this.preferences.getString("rate2", "8")).doubleValue();
        int fix = TextUtil.parseInt(this.preferences.getString("fix", "-1"));
        int rounding = TextUtil.parseInt(this.preferences.getString("rounding", "2"));
        int gt = this.preferences.getBoolean("gt", true) ? 1 : 0;
        // The first call builds the calculator; later calls, from onResume, pass the new settings
        // to the same object through initialize.
        if(this.calc == null){
            this.calc = new Ccalc(digits, rate, rate2, 0, "TAX,RATE,TAX+,TAX-", ".", ",", 2, 0, 0, 1, 0, 0, 1, gt, 0, fix, rounding);
        }else{
            this.calc.initialize(digits, rate, rate2, 0, "TAX,RATE,TAX+,TAX-", ".", ",", 2, 0, 0, 1, 0, 0, 1, gt, 0, fix, rounding);
        }
        // the widest display: every digit, separators, sign and point
        String widest = "-" + this.calc.formatValue(TextUtil.repeat(digits, "8"), 0, 1) + ".";
        // Sizing is done here rather than once in onCreate, so that a changed digit count refits
        // the display text to its new widest value.
        this.displayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.fitTextSize(this.displayView, widest, "", 0));
    }

    private void press(String key){
        if(this.invader == null){
            this.calc.pressKey(key);
            this.refresh();
        }else if(key.equals("a")){
            this.invader.setGameState(0);
            this.invader.showToast(12, 0);
            this.invader = null;
            this.refresh();
        }else if(key.equals("c") || key.equals("e")){
            // C and CE restart the game only from state[0] 2 or 3, which ClInvaderTest reaches by
            // pausing and by a game over.
            if(this.invader.state[0] == 2 || this.invader.state[0] == 3){
                this.invader.pauseFlag = 0;
                this.invader.showToast(14, 0);
                this.invader.setGameState(3);
            }
        }else if(key.equals("=")){
            this.invader.onAction();
        }else if(key.equals(".")){
            // The point key aims at 10, the value ClInvaderTest uses for an invader shown as n;
            // digit keys aim at their own digit, and any other key is ignored during a game.
            this.invader.setAim(10);
        }else if(key.length() == 1 && Character.isDigit(key.charAt(0))){
            this.invader.setAim(key.charAt(0) - '0');
        }
    }

    private void refresh(){
        if(this.invader != null){
            return;    // the game owns the five lines
        }
        this.statusView.setText(this.calc.getStatusText("", ""));
        this.displayView.setText(this.calc.getDisplay());
        int mode = this.calc.getMode();
        this.indicatorView.setText(this.calc.getMemoryText() + this.calc.getMemoryMinus() + "  " + this.calc.getTotal()
                + "  " + (mode == 0 ? "" : String.valueOf((char)mode)));
        this.totalView.setText(this.calc.getMemoryDisplay());
        this.operandView.setText(this.calc.getOperand() + "  " + this.calc.getSecondOperand());
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(this.settingsOpened){
            this.settingsOpened = false;
            this.applySettings();
            this.refresh();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Only a game in state[0] 1 is paused; its labels are redrawn so that the status line
        // offers the restart.
        if(this.invader != null && this.invader.state[0] == 1){
            this.invader.pauseFlag = 1;
            this.invader.setGameState(2);
            this.invader.showToast(13, 0);
            this.invader.updateLabels();
        }
        // This runs on every pause, even during a game, so memory and total survive a new
        // activity; apply writes them in the background.
        this.preferences.edit().putString("memory", this.calc.registers[7]).putString("total", this.calc.registers[8]).apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        menu.add(0, MENU_SETTINGS, 0, "Settings");
        menu.add(0, MENU_INVADER, 0, "Invader");
        menu.add(0, MENU_PASTE, 0, "Paste");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
        case MENU_SETTINGS:
            this.settingsOpened = true;
            this.startActivity(new Intent(this, SettingsActivity.class));
            return true;
        case MENU_INVADER:
            // Choosing Invader again while a game runs does nothing.
            if(this.invader == null){
                this.invader = new ClInvader(this, this.displayView, this.statusView, this.indicatorView, this.totalView,
                        this.operandView, "", 0, this.preferences.getBoolean("sound", false) ? 1 : 0, 0);
                this.invader.vibrateEnabled = this.preferences.getBoolean("vibrate", true) ? 1 : 0;
                this.invader.showToast(11, 0);
                this.invader.setGameState(3);
            }
            return true;
        case MENU_PASTE:
            ClipboardManager clipboard = (ClipboardManager)this.getSystemService(CLIPBOARD_SERVICE);
            // An empty clipboard changes nothing. Otherwise the first item's text goes to
            // setValue, which in CcalcTest turns "－1.50" into -1.5 and a non-number into 0.
            if(clipboard.hasPrimaryClip()){
                this.calc.setValue(clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString());
                this.refresh();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
