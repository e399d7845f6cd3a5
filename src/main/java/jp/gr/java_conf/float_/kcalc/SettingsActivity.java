/*
 * Shows the app's preference screen. onCreate inflates the settings layout and puts a
 * SettingsFragment, which builds its entries from the preferences XML, into its container. The Up
 * arrow in the action bar closes the activity.
 */
package jp.gr.java_conf.float_.kcalc;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity{

    public static class SettingsFragment extends PreferenceFragmentCompat{
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey){
            // rootKey lets a nested preference screen open at that key.
            this.setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replacing, rather than adding, puts a single fragment in the container.
        transaction.replace(R.id.settings, new SettingsActivity.SettingsFragment());
        transaction.commit();
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null){
            // The action bar may be absent under some themes, hence the null check.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the Up arrow is handled here, by finishing the activity; other items go to the
        // superclass.
        if(item.getItemId() != android.R.id.home){
            return super.onOptionsItemSelected(item);
        }
        this.finish();
        return true;
    }
}
