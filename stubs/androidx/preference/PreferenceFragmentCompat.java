// Stand-in for AndroidX PreferenceFragmentCompat: hands on to the framework's
// android.preference.PreferenceFragment, which keeps the values in the default shared preferences.
package androidx.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    public void setPreferencesFromResource(int preferencesResId, String key) {
        addPreferencesFromResource(preferencesResId);
    }
}
