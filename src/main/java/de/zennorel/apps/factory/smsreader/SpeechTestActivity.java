/*
 * Reads the text in an edit field aloud with TextToSpeech, using pitch, speed, volume and language
 * taken from the default shared preferences. onCreate finds the views, loads those preferences,
 * starts the speech engine and sets the music stream volume. onInit then applies the chosen
 * language and, if the engine accepts it, enables the button and speaks once. The menu opens
 * Settings, and its return reloads the preferences; speakOut applies pitch, rate and language
 * again on every call so the new values take effect. A banner ad is loaded, and FacebookAd is
 * asked to preload and, on timers, show interstitials.
 */
package de.zennorel.apps.factory.smsreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.util.Locale;

public class SpeechTestActivity extends BaseActivity implements TextToSpeech.OnInitListener {
    /**
     * Pitch and speed hold the stored preference minus 10, so the defaults 11 and 12 become 1 and
     * 2. They are passed to the engine as floats in speakOut.
     */
    private int speakerPitch;
    private int speakerSpeed;
    /**
     * Holds the raw preference value. It is scaled and applied to the audio stream only in
     * onCreate, not when the preferences are reloaded after Settings.
     */
    private int volumeLevel;
    private static final int FIRST_LINE = 0;
    private TextToSpeech tts;
    private static final int RESULT_SETTINGS = 1;
    private Button btnSpeak;
    private EditText txtText;
    private AudioManager audioManager;
    private static final String TTS_SPEED_KEY = "prefsSpeed";
    private static final String TTS_PITCH_KEY = "prefsPitch";
    private static final String TTS_VOLUME_KEY = "prefsVolume";
    private static final String TTS_LANGUAGE_KEY = "prefLanguages";
    /**
     * Short language code read from the preferences, "def" by default; both language methods map
     * it to a Locale.
     */
    private String pickedLanguageCode;
    private TextView authorView;

    private AdView adView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testspeech_layout);


        RelativeLayout adContainer = findViewById(R.id.adViewContainer);
        adView = new AdView(SpeechTestActivity.this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // Add the ad view to your activity layout
        adContainer.addView(adView);
        // Request an ad
        adView.loadAd();

        setBarColor();
        FacebookAd.getInstance().earlyInterstitialLoad(getApplicationContext());
        // Must run before the engine is created and before the stream volume is set, because
        // onInit and setStreamVolume use btnSpeak, audioManager and pickedLanguageCode.
        loadElements();
        loadDefaultPreferences();


        // The activity is its own init listener. onInit is called later, once the engine is ready,
        // and not within this constructor call.
        tts = new TextToSpeech(this, this);
        // Rounds the preference value up to the next multiple of 3; for example, the default 15
        // stays 15 and 10 becomes 12.
        volumeLevel = scaleVolumeLevel(volumeLevel);

        // While this activity is in front, the hardware volume keys adjust the music stream, the
        // same stream whose level is set next.
        SpeechTestActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Flag 0 changes the level without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                volumeLevel, 0);

        //AD
        // Runs on the main thread 4 seconds after creation; it is never removed, so it also runs
        // if the activity has closed.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                FacebookAd.getInstance().showInterstitial();
            }
        }, 4000);
        //END OF AD

        btnSpeak.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                speakOut();
            }
        });
    }

    private void loadElements() {
        btnSpeak = findViewById(R.id.btnConvertTextToSpeech);
        txtText = findViewById(R.id.editText1);
        setAuthorView(findViewById(R.id.textViewAuthor));
        
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Places the cursor at the start of the prefilled text.
        txtText.setSelection(FIRST_LINE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                // The request code is checked in onActivityResult so the preferences are reloaded
                // when Settings closes.
                startActivityForResult(new Intent(this, Settings.class), RESULT_SETTINGS);
                break;

        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Preferences are reloaded for this request code whatever the result code is; the next
        // speakOut then uses the new pitch, speed and language.
        switch (requestCode) {

            case RESULT_SETTINGS:
                loadDefaultPreferences();
                break;
        }
    }

    private void loadDefaultPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        speakerPitch = (preferences.getInt(TTS_PITCH_KEY, 11)-10);
        speakerSpeed = (preferences.getInt(TTS_SPEED_KEY, 12)-10);
        volumeLevel = preferences.getInt(TTS_VOLUME_KEY, 15);
        pickedLanguageCode = preferences.getString(TTS_LANGUAGE_KEY, "def");
    }

    /**
     * Returns the setLanguage result so that onInit can detect missing or unsupported voice data.
     * For example, "fra" selects Locale.FRANCE, and any code not listed falls back to the device
     * default locale.
     */
    private int setPickedLanguageToLocale(){
        int result = 0;
        if (pickedLanguageCode.equals("def")) result = tts.setLanguage(Locale.getDefault());
        else if (pickedLanguageCode.equals("ger")) result = tts.setLanguage(Locale.GERMANY);
        else if (pickedLanguageCode.equals("enguk")) result = tts.setLanguage(Locale.UK);
        else if (pickedLanguageCode.equals("engus")) result = tts.setLanguage(new Locale("en", "US"));
        else if (pickedLanguageCode.equals("spa")) result = tts.setLanguage(new Locale("es", "ES"));
        else if (pickedLanguageCode.equals("fra")) result = tts.setLanguage(Locale.FRANCE);
        else if (pickedLanguageCode.equals("ita")) result = tts.setLanguage(Locale.ITALY);
        else if (pickedLanguageCode.equals("dutch")) result = tts.setLanguage(new Locale("nl", "NL"));
        else if (pickedLanguageCode.equals("port")) result = tts.setLanguage(new Locale("pt", "PT"));
        else if (pickedLanguageCode.equals("pol")) result = tts.setLanguage(new Locale("pl", "PL"));
        else if (pickedLanguageCode.equals("rus")) result = tts.setLanguage(new Locale("ru", "RU"));
        else if (pickedLanguageCode.equals("hindi")) result = tts.setLanguage(new Locale("hi", "IN"));
        else result = tts.setLanguage(Locale.getDefault());
        return result;
    }

    /**
     * Uses the same mapping as setPickedLanguageToLocale but discards the result. It runs before
     * every utterance, so a language changed in Settings applies without restarting the engine.
     */
    private void setLanguageDynamically(){
        if (pickedLanguageCode.equals("def"))tts.setLanguage(Locale.getDefault());
        else if (pickedLanguageCode.equals("ger"))tts.setLanguage(Locale.GERMANY);
        else if (pickedLanguageCode.equals("enguk"))tts.setLanguage(Locale.UK);
        else if (pickedLanguageCode.equals("engus")) tts.setLanguage(new Locale("en", "US"));
        else if (pickedLanguageCode.equals("spa")) tts.setLanguage(new Locale("es", "ES"));
        else if (pickedLanguageCode.equals("fra"))tts.setLanguage(Locale.FRANCE);
        else if (pickedLanguageCode.equals("ita"))tts.setLanguage(Locale.ITALY);
        else if (pickedLanguageCode.equals("dutch")) tts.setLanguage(new Locale("nl", "NL"));
        else if (pickedLanguageCode.equals("port")) tts.setLanguage(new Locale("pt", "PT"));
        else if (pickedLanguageCode.equals("pol")) tts.setLanguage(new Locale("pl", "PL"));
        else if (pickedLanguageCode.equals("rus")) tts.setLanguage(new Locale("ru", "RU"));
        else if (pickedLanguageCode.equals("hindi")) tts.setLanguage(new Locale("hi", "IN"));
        else tts.setLanguage(Locale.getDefault());
    }

    public void onBackPressed() {
        super.onBackPressed();
        FacebookAd.getInstance().earlyInterstitialLoad(getApplicationContext());
        //AD
        // Posted after super.onBackPressed, so it runs 2.5 seconds after the activity starts
        // finishing.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                FacebookAd.getInstance().showInterstitial();
            }
        }, 2500);
        //END OF AD
    }

    public void onDestroy() { //stop service
        // Stops any speech in progress, then releases the engine so it is not kept bound after the
        // activity ends.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }


    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            //SETUP WITH pickedLanguageCode

            int result = setPickedLanguageToLocale();
            // When the language has no data or is unsupported, nothing is done: the button is not
            // enabled here and no text is spoken.
            if (result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            } else {
                btnSpeak.setEnabled(true);
                // Speaks the current field text once, as soon as the engine is ready.
                speakOut();
            }

        }

    }

    private void speakOut() {

        String text = txtText.getText().toString();

        // The ints widen to float. Pitch 1 is the normal pitch, and the default speed 2 is twice
        // the normal rate; a stored value of 10 gives 0 for either.
        tts.setPitch(speakerPitch); // set pitch level
        tts.setSpeechRate(speakerSpeed); // set speech speed rate

        //set language manually
        setLanguageDynamically();

        // QUEUE_FLUSH drops anything still queued or being spoken, so repeated presses restart the
        // reading instead of queuing copies.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        FacebookAd.getInstance().earlyInterstitialLoad(getApplicationContext());

    }

    public TextView getAuthorView() {
        return authorView;
    }

    public void setAuthorView(TextView authorView) {
        this.authorView = authorView;
    }

    /**
     * Maps 1–3 to 3, 4–6 to 6, 7–9 to 9, 10–12 to 12 and 13–15 to 15; for example, 7 becomes 9.
     * Zero, negative values and values above 15 are returned unchanged.
     */
    private int scaleVolumeLevel(int volumeLevel) {
        //scale volumes
        if (volumeLevel == 0) volumeLevel = 0;
        else if (volumeLevel>0 && volumeLevel<=3) volumeLevel = 3;
        else if (volumeLevel>3 && volumeLevel<=6) volumeLevel = 6;
        else if (volumeLevel>6 && volumeLevel<=9) volumeLevel = 9;
        else if (volumeLevel>9 && volumeLevel<=12) volumeLevel = 12;
        else if (volumeLevel>12 && volumeLevel<=15) volumeLevel = 15;

        return volumeLevel;
    }

}
