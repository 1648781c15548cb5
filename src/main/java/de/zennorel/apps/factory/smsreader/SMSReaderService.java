package de.zennorel.apps.factory.smsreader;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service for reading SMSes
 */
public class SMSReaderService extends Service implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener {

    // get preferences from main
    private int
            speakerPitch,
            speakerSpeed,
            readerTimeDelay,
            volumeLevel; // from 0 to 15
    private boolean
            isAutoReadOn = true,
            isCallerReadOn = false,
            isEngineReady = false;
    // messages scheduled for reading whose utterance has not yet completed
    private int messagesToRead = 0;
    private String
            pickedLanguageCode;

    // Texts and contacts
    private String
            contactName,
            phoneNumber,
            message;

    //TTS object
    private TextToSpeech tts;
    private AudioManager audioManager;

    // hashmap for speaker settings
    private HashMap<String, String> speechParams;

    // some static final Strings declarations
    private static final String
            TAG = "SMS READER SERVICE: ",
            MESSAGE_UTTERANCE_ID = "SOME MESSAGE",
            SENDER_READ_KEY = "smsReaderSendeRead",
            TTS_PITCH_KEY = "ttsPitch",
            TTS_SPEED_KEY = "ttsSpeed",
            TTS_VOLUME_KEY = "ttsVolume",
            TTS_LANGUAGE_KEY = "ttsLanguages",
            MESSAGE_KEY = "message",
            CONTACT_NAME_KEY = "contacts",
            PHONE_NUMBER_KEY = "phone",
            AUTO_READ_KEY = "smsReaderAutoRead",
            AUTOREAD_DELAY_KEY = "smsReaderReadDelay";

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after killing it. The fields
        // then keep whatever they held before.
        if (intent != null) getDataFromExtras(intent);
        // A message that comes after the engine is ready is read the way onInit reads the first.
        if (isEngineReady) onInit(TextToSpeech.SUCCESS);
        // The superclass returns a sticky start mode, which is what allows the null-intent restart
        // handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Initialization of class objects
     */
    @Override
    public void onCreate() {
        // onInit reads the first message; onStartCommand reads later ones once the engine is ready.
        tts = new TextToSpeech(this, this);
        speechParams = new HashMap<>();
        // Plays the speech on the music stream, whose volume is set below. The ID is what
        // onUtteranceCompleted matches.
        speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, MESSAGE_UTTERANCE_ID);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // These keys differ from those read by SMSReader, so the service and the activity use
        // separate settings.
        loadDefaultPreferences();

        // set the volume level of music stream
        volumeLevel = scaleVolumeLevel(volumeLevel);
        try {
            // Flag 0 changes the volume without showing the system volume panel. If
            // SecurityException is thrown, the current volume is kept.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
        } catch (SecurityException ex) {
            // volume change not permitted
        }
        super.onCreate();
    }

    /**
     * Get data from extras with Bundle
     * Extras Phone, Author, Message
     */
    private void getDataFromExtras(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            message = extras.getString(MESSAGE_KEY);
            phoneNumber = extras.getString(PHONE_NUMBER_KEY);
            contactName = extras.getString(CONTACT_NAME_KEY);
        }
    }

    /**
     * Speak out the Message
     */
    private void speakOutWithCallerName(String author, String message, HashMap<String, String> params) {
        tts.setPitch(speakerPitch); // speaker Pitch
        tts.setSpeechRate(speakerSpeed); // speaker Speed
        // QUEUE_FLUSH drops anything still queued. A 1000 ms pause and the message are then
        // appended behind the name.
        tts.speak(author, TextToSpeech.QUEUE_FLUSH, null);
        tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
        tts.speak(message, TextToSpeech.QUEUE_ADD, params);
    }

    /**
     * Speak out the Message without Contact name
     */
    private void speakOutWithoutCallerName(String message, HashMap<String, String> params) {
        tts.setPitch(speakerPitch); // speaker Pitch
        tts.setSpeechRate(speakerSpeed); // speaker Speed
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * SpeechListener for checking if the message is done
     *
     * @param utteranceId ID of the utterance that was read
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // when the last message has been read, stop the service
        if (utteranceId.equals(MESSAGE_UTTERANCE_ID) && --messagesToRead <= 0) {
            // Only the message utterance carries this ID, so the service stops after the message
            // and not after the name. A message cut off by a newer one completes too, so the
            // service waits for that one. onDestroy then shuts the engine down.
            stopSelf();
        }
    }

    /**
     * Start when the engine is initialized
     *
     * @param status engine for tts on/off
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            isEngineReady = true;
            int result = setPickedLanguageToLocale();
            // Any result other than missing data or not supported counts as usable.
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setOnUtteranceCompletedListener(this);
                // if text is not empty, read the message
                if (!TextUtils.isEmpty(message) && isAutoReadOn) {
                    messagesToRead++;
                    // kept for the task, since a newer message replaces the fields before it runs
                    final String text = message, sender = TextUtils.isEmpty(contactName) ? phoneNumber : contactName;
                    // if sender should be spoken, say the contact name, or the number without one
                    if (isCallerReadOn) {
                        // The speak call runs on the Timer's own thread after readerTimeDelay ms.
                        new Timer().schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        speakOutWithCallerName(sender, text, speechParams);
                                    }
                                },
                                readerTimeDelay // delay for reading the message
                        );
                    } else { // else, just say the message
                        new Timer().schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        speakOutWithoutCallerName(text, speechParams);
                                    }
                                },
                                readerTimeDelay // delay for reading the message
                        );
                    }
                }
            }
        }
        // nothing is left to read, so the service and its engine are not kept
        if (messagesToRead == 0) stopSelf();
    }

    /**
     * Set the locale according to the picked language
     *
     * @return int setLanguage
     */
    private int setPickedLanguageToLocale() {
        // Every switch branch and the catch assign this value, so no initial value is needed.
        int setLanguage;

        try {
            switch (pickedLanguageCode) {
                case "def":  // default locale of the device
                    setLanguage = tts.setLanguage(Locale.getDefault());
                    break;
                case "ger":  // language code for German
                    setLanguage = tts.setLanguage(Locale.GERMANY);
                    break;
                case "enguk":  // language code for English (UK)
                    setLanguage = tts.setLanguage(Locale.UK);
                    break;
                case "engus":  // language code for English (US)
                    setLanguage = tts.setLanguage(new Locale("en", "US"));
                    break;
                case "spa":  // language code for Spanish
                    setLanguage = tts.setLanguage(new Locale("es", "ES"));
                    break;
                case "fra":  // language code for French
                    setLanguage = tts.setLanguage(Locale.FRANCE);
                    break;
                case "ita":  // language code for Italian
                    setLanguage = tts.setLanguage(Locale.ITALY);
                    break;
                case "dutch":  // language code for Dutch
                    setLanguage = tts.setLanguage(new Locale("nl", "NL"));
                    break;
                case "pol":  // language code for Polish
                    setLanguage = tts.setLanguage(new Locale("pl", "PL"));
                    break;
                case "port":  // language code for Portuguese
                    setLanguage = tts.setLanguage(new Locale("pt", "PT"));
                    break;
                case "rus":  // language code for Russian
                    setLanguage = tts.setLanguage(new Locale("ru", "RU"));
                    break;
                case "hindi":  // language code for Hindi
                    setLanguage = tts.setLanguage(new Locale("hi", "IN"));
                    break;
                default:
                    setLanguage = tts.setLanguage(Locale.getDefault());
                    break;
            }
        } catch (IllegalArgumentException ex) {
            // Falls back to the device locale.
            setLanguage = tts.setLanguage(Locale.getDefault());
        }

        return setLanguage;
    }

    /**
     * Load default preferences from main
     */
    private void loadDefaultPreferences() {
        // Preferences are read once, in onCreate. A change only takes effect when the service is
        // created again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // reader settings
        isAutoReadOn = prefs.getBoolean(AUTO_READ_KEY, true);
        isCallerReadOn = prefs.getBoolean(SENDER_READ_KEY, false);
        speakerPitch = prefs.getInt(TTS_PITCH_KEY, 1);
        speakerSpeed = prefs.getInt(TTS_SPEED_KEY, 1);
        volumeLevel = prefs.getInt(TTS_VOLUME_KEY, 15);
        // The delay is stored as a string and used as milliseconds. A non-numeric value throws
        // NumberFormatException.
        readerTimeDelay = Integer.parseInt(prefs.getString(AUTOREAD_DELAY_KEY, "0"));
        pickedLanguageCode = prefs.getString(TTS_LANGUAGE_KEY, "def");
    }

    /**
     * Close text to Speach on DESTROY method
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // on destroy if the tts is ON, is must be stopped
        tts.shutdown();
    }

    /**
     * Scale the volume level to steps of 3, up to 15
     */
    private int scaleVolumeLevel(int level) {
        // Rounds a level up to the next multiple of 3: 0 stays 0, 7 becomes 9, 14 becomes 15.
        // Values outside 0 to 15 are returned unchanged.
        int scaleV = level;
        if (level == 0) {
            scaleV = 0;
        } else if (level > 0 && level <= 3) {
            scaleV = 3;
        } else if (level > 3 && level <= 6) {
            scaleV = 6;
        } else if (level > 6 && level <= 9) {
            scaleV = 9;
        } else if (level > 9 && level <= 12) {
            scaleV = 12;
        } else if (level > 12 && level <= 15) {
            scaleV = 15;
        }

        return scaleV;
    }
}
