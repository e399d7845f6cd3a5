package jp.gr.java_conf.float_.kcalc;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.t;
import androidx.preference.g;

public class SettingsActivity extends androidx.appcompat.app.c_2{

    /**
     * Builds its screen from R.xml.preferences with the given rootKey.
     */
    public static class SettingsFragment extends g{
        @Override
        public void y1(Bundle savedInstanceState, String rootKey){
            this.G1(R.xml.preferences, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        t transaction = n().i();
        transaction.m(R.id.settings, new SettingsActivity.SettingsFragment());
        transaction.g();
        androidx.appcompat.app.a_2 actionBar = this.v();
        if(actionBar != null){
            actionBar.r(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Any other item goes to the superclass. This one closes the activity and reports it
        // handled.
        if(item.getItemId() != 16908332){
            return super.onOptionsItemSelected(item);
        }
        this.finish();
        return true;
    }
}
