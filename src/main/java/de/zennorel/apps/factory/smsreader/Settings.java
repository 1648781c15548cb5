package de.zennorel.apps.factory.smsreader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen for every key that Main, SMSMessagesListener, SMSReader, SMSReaderService and
 * SpeechTestActivity read from the default shared preferences.
 */
public class Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
