/*
 * Robolectric tests drive the speech test activity against the shadow text-to-speech engine and
 * check what it speaks, in which locale and with which parameters. Preferences written before the
 * activity is built set language, pitch and speed. engineReady, shared with the SMS tests, is
 * called after setup and before any assertion. The second test opens settings, picks a language in
 * its dialog and returns, then checks the next button press uses that language.
 */
package de.zennorel.apps.factory.smsreader;

import static de.zennorel.apps.factory.smsreader.SmsTest.engineReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpeechTestActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Returns the shadow of the most recently created engine instance, so it must be called after
     * the activity under test has made its engine.
     */
    private static ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void speaksTheTextOnceReadyAndAgainOnTheButton() {
        // commit writes synchronously, so the values are stored before the activity is built.
        prefs.edit().putString("prefLanguages", "dutch").putInt("prefsPitch", 13).putInt("prefsSpeed", 14).commit();
        // Registers nl-NL with the shadow engine so that an availability check for it can succeed.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("nl", "NL"));
        SpeechTestActivity test = Robolectric.buildActivity(SpeechTestActivity.class).setup().get();
        engineReady();
        assertTrue(test.findViewById(R.id.btnConvertTextToSpeech).isEnabled());
        assertEquals(test.getString(R.string.speech_test_text), tts().getLastSpokenText());
        assertEquals(new Locale("nl", "NL"), tts().getCurrentLanguage());
        // Speech parameters sit in the engine's private mParams bundle and are read by reflection;
        // the stored 13 and 14 are expected to arrive as 300 and 400.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(300, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
        assertEquals(400, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        test.findViewById(R.id.btnConvertTextToSpeech).performClick();
        // One utterance once the engine was ready plus one from the click makes two.
        assertEquals(2, tts().getSpokenTextList().size());
    }

    @Test
    public void aLanguagePickedInSettingsIsSpokenOnReturn() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        SpeechTestActivity test = Robolectric.buildActivity(SpeechTestActivity.class).setup().get();
        engineReady();
        shadowOf(test).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult request = shadowOf(test).getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), request.intent.getComponent().getClassName());

        Settings settings = Robolectric.buildActivity(Settings.class, request.intent).setup().get();
        // Opening settings is expected to have stored defaults for volume and read delay.
        assertEquals(15, prefs.getInt("prefsVolume", 0));
        assertEquals("0", prefs.getString("prefReadDelay", null));
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        int position = 0;
        while (adapter.getItem(position) != settings.findPreference("prefLanguages")) position++;
        list.performItemClick(null, position, 0);
        android.app.AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        languages.getListView().performItemClick(null, 10, 0); // Russian
        languages.dismiss(); // posted by ListPreference to the dialog's window, where the host does not run it
        // Runs the posted main-looper work so the choice is saved before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rus", prefs.getString("prefLanguages", null));

        // The result is cancelled and carries no data, so the new language can only come from the
        // saved preference.
        shadowOf(test).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        test.findViewById(R.id.btnConvertTextToSpeech).performClick();
        assertEquals(new Locale("ru", "RU"), tts().getCurrentLanguage());
    }
}
