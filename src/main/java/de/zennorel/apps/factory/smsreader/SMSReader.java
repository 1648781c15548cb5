package de.zennorel.apps.factory.smsreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that shows a received SMS and reads it out with TextToSpeech
 */
public class SMSReader extends BaseActivity implements TextToSpeech.OnInitListener,
        TextToSpeech.OnUtteranceCompletedListener {

    // view items
    private Button
            btnSpeak,
            btnGoToInbox,
            btnClose,
            btnGoToMain;

    private TextView
            txtText,
            tVsmsAuthor;

    // get preferences from main
    private int
            speakerPitch,
            speakerSpeed,
            readerTimeDelay,
            volumeLevel; // from 0 to 15
    private boolean
            isAutoReadOn = true,
            isCallerReadOn = false,
            isAutoCloseAfterReadOn = false;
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
    private ConnectivityManager connManager;

    // hashmap for speaker settings
    private HashMap<String, String> speechParams;

    // some static final Strings delarations
    private static final String
            MESSAGE_UTTERANCE_ID = "SOME MESSAGE",
            SENDER_READ_KEY = "prefSendeRead",
            TTS_PITCH_KEY = "prefsPitch",
            TTS_SPEED_KEY = "prefsSpeed",
            TTS_VOLUME_KEY = "prefsVolume",
            TTS_LANGUAGE_KEY = "prefLanguages",
            MESSAGE_KEY = "message",
            CONTACT_NAME_KEY = "contacts",
            PHONE_NUMBER_KEY = "phone",
            AUTO_READ_KEY = "prefAutoRead",
            AUTO_CLOSE_AFTER_READ_KEY = "prefAutoCloseAfterRead",
            AUTOREAD_DELAY_KEY = "prefReadDelay";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Must run first: it sets connManager, audioManager, the views and speechParams, which the
        // following steps all use.
        loadViews();

        // Only warns the user. The activity still loads and reads the message whether or not a
        // network is connected.
        checkInternetConnection();

        // Preferences must be loaded before the volume is scaled below and before onInit reads
        // pickedLanguageCode and the reader flags.
        loadDefaultPreferences();

        // the engine for TTS
        tts = new TextToSpeech(this, this);

        // This fills message and contactName and shows them. onInit runs later and speaks them, so
        // with no extras nothing is shown or read.
        getDataFromExtras();

        // set the volume level of music stream
        volumeLevel = scaleVolumeLevel(volumeLevel);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        try {
            // Flag 0 changes the volume without showing the system volume panel. If
            // SecurityException is thrown, the current volume is kept.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
        } catch (SecurityException ex) {
            // volume change not permitted
        }
        // button listener for speaking
        btnSpeak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Never speaks the sender, whatever isCallerReadOn says. It uses the same
                // utterance ID as auto-read, so a manual read also triggers auto-close when that
                // is on.
                speakOutWithoutCallerName(message, speechParams);
            }
        });

        // button listener for closing the reader
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeActivity();
            }
        });

        // go to the inbox
        btnGoToInbox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToInbox();
                finish();
            }
        });

        //  go back to main
        btnGoToMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToMainActivity();
                finish();
            }
        });

        // text click listener
        txtText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the message text works like the inbox button.
                goToInbox();
                finish();
            }
        });
    }

    /**
     * Check is there a Internet connection on the device
     */
    private void checkInternetConnection() {
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // a network type may be missing on the device
        if ((wifi == null || !wifi.isConnected()) && (mobile == null || !mobile.isConnected())) {
            // Not cancelable, so the user must choose Connect or Quit.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Internet connection!");
            builder.setMessage("You don't have internet connection !")
                    .setCancelable(false)
                    .setPositiveButton("Connect!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog closes right after Wi-Fi is switched on; the connection
                            // is not checked again.
                            turnOnWifi();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Quit!", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Turn on wifi if there is no internet connection
     */
    private void turnOnWifi() {
        // Taken from the application context so the service does not hold a reference to the
        // activity.
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    /**
     * Load default preferences from main
     */
    private void loadDefaultPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // reader settings
        isAutoReadOn = prefs.getBoolean(AUTO_READ_KEY, true);
        isCallerReadOn = prefs.getBoolean(SENDER_READ_KEY, false);
        isAutoCloseAfterReadOn = prefs.getBoolean(AUTO_CLOSE_AFTER_READ_KEY, false);
        // Pitch and speed are stored as ints, so only whole multiples reach TTS; 1 is normal pitch
        // and rate.
        speakerPitch = prefs.getInt(TTS_PITCH_KEY, 1);
        speakerSpeed = prefs.getInt(TTS_SPEED_KEY, 1);
        volumeLevel = prefs.getInt(TTS_VOLUME_KEY, 15);
        // The delay is stored as a string and used as milliseconds by Timer.schedule. A
        // non-numeric value throws NumberFormatException here.
        readerTimeDelay = Integer.parseInt(prefs.getString(AUTOREAD_DELAY_KEY, "0"));
        // "def" matches the device-locale case in setPickedLanguageToLocale.
        pickedLanguageCode = prefs.getString(TTS_LANGUAGE_KEY, "def");
    }

    /**
     * Close the activity
     */
    private void closeActivity() {
        finish();
    }

    /**
     * Open the SMS conversation with the sender of the current SMS
     */
    private void goToInbox() {
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        smsIntent.setType("vnd.android-dir/mms-sms");
        smsIntent.setData(Uri.parse("sms:" + phoneNumber));
        startActivity(smsIntent);
    }

    /**
     * Go to the Main Activity
     */
    private void goToMainActivity() {
        startActivity(new Intent(SMSReader.this, Main.class));
    }

    /**
     * Load views and initialize variables
     */
    private void loadViews() {
        btnSpeak = findViewById(R.id.btnConvertTextToSpeech);
        btnGoToInbox = findViewById(R.id.btnGoToInbox);
        btnClose = findViewById(R.id.btnClose);
        btnGoToMain = findViewById(R.id.btnMain);
        txtText = findViewById(R.id.textViewText);
        tVsmsAuthor = findViewById(R.id.textViewAuthor);
        connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        speechParams = new HashMap<>();
        // Plays the speech on the music stream, whose volume was set in onCreate.
        speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        // onUtteranceCompleted matches this ID. Only the message utterance carries these params,
        // so completion fires after the message and not after the name or the pause.
        speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, MESSAGE_UTTERANCE_ID);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * Get data from extras with Bundle
     * Extras Phone, Author, Message
     */
    private void getDataFromExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            message = extras.getString(MESSAGE_KEY);
            phoneNumber = extras.getString(PHONE_NUMBER_KEY);
            contactName = extras.getString(CONTACT_NAME_KEY);
            // shown even when the speech engine never gets ready
            txtText.setText(message);

            // if contact does not exist, set the phone number only
            if (TextUtils.isEmpty(contactName)) {
                tVsmsAuthor.setText(phoneNumber);
            } else { // else show the name
                tVsmsAuthor.setText(contactName);
            }
        }
    }

    /**
     * Speak out the Message
     */
    private void speakOutWithCallerName(String author, String message, HashMap<String, String> params) {
        tts.setPitch(speakerPitch); // speaker Pitch
        tts.setSpeechRate(speakerSpeed); // speaker Speed
        // QUEUE_FLUSH drops anything still queued. The pause and the message are then appended
        // behind the name.
        tts.speak(author, TextToSpeech.QUEUE_FLUSH, null);
        // 1000 ms pause between the sender and the message.
        tts.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
        tts.speak(message, TextToSpeech.QUEUE_ADD, params);
    }

    /**
     * Speak out the Message without Contact name
     */
    private void speakOutWithoutCallerName(String message, HashMap<String, String> params) {
        tts.setPitch(speakerPitch); // speaker Pitch
        tts.setSpeechRate(speakerSpeed); // speaker Speed
        // QUEUE_FLUSH means a second press restarts the reading from the start.
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, params);
    }

    /**
     * SpeechListener for checking if the message is done
     *
     * @param utteranceId ID of the utterance that was read
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // if autoCloseAfterRead is ON, close the activity
        if (utteranceId.equals(MESSAGE_UTTERANCE_ID) && isAutoCloseAfterReadOn) {
            // Reached only for the message utterance, and only when auto-close is on.
            closeActivity();
        }
    }

    /**
     * Language initialization for speaking engine
     *
     * @param status locale set yes/no
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = setPickedLanguageToLocale();
            // Any result other than missing data or not supported counts as usable. Otherwise the
            // listener is not set, the button is not enabled and nothing is read.
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setOnUtteranceCompletedListener(this);
                btnSpeak.setEnabled(true);

                // if text is not empty, read the message
                if (!TextUtils.isEmpty(message)) {
                    // if auto read is ON!
                    if (isAutoReadOn) {
                        // if sender should be spoken, say the contact name, or the number without one
                        if (isCallerReadOn) {
                            // The speak call runs on the Timer's own thread after readerTimeDelay
                            // ms; with 0 it runs at once.
                            new Timer().schedule(
                                    new TimerTask() {
                                        @Override
                                        public void run() {
                                            speakOutWithCallerName(TextUtils.isEmpty(contactName) ? phoneNumber : contactName, message, speechParams);
                                        }
                                    },
                                    readerTimeDelay // delay for reading the message
                            );
                        } else { // else, just say the message
                            new Timer().schedule(
                                    new TimerTask() {
                                        @Override
                                        public void run() {
                                            speakOutWithoutCallerName(message, speechParams);
                                        }
                                    },
                                    readerTimeDelay // delay for reading the message
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Set the locale according to the picked language
     *
     * @return int setLanguage
     */
    private int setPickedLanguageToLocale() {
        // Returned if both setLanguage attempts throw, so onInit treats that case as a failure.
        int setLanguage = TextToSpeech.LANG_MISSING_DATA;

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
                // An unknown code falls back to the device locale, the same as "def".
                default:
                    setLanguage = tts.setLanguage(Locale.getDefault());
                    break;
            }
        } catch (IllegalArgumentException ex) {
            try {
                // Retries once with the device locale; if that also throws, the missing-data
                // result stands.
                setLanguage = tts.setLanguage(Locale.getDefault());
            } catch (IllegalArgumentException exf) {
                // keep the previous result
            }
        }

        return setLanguage;
    }

    /**
     * Close text to Speach on DESTROY method
     */
    @Override
    protected void onDestroy() {
        // Releases the TTS engine this activity created in onCreate.
        super.onDestroy();
        // on destroy if the tts is ON, is must be stopped
        tts.shutdown();
    }

    /**
     * Scale the Volume level
     *
     * @return scaleV
     */
    private int scaleVolumeLevel(int level) {
        // Rounds a level up to the next multiple of 3: 0 stays 0, 1 becomes 3, 10 becomes 12.
        // Values below 0 or above 15 are returned unchanged.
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
