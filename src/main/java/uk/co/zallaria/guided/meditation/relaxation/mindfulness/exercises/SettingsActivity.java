package uk.co.zallaria.guided.meditation.relaxation.mindfulness.exercises;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows R.xml.preferences; Sublime reads them back when it resumes.
 */
public class SettingsActivity extends PreferenceActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
