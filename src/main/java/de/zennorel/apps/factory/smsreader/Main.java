/*
 * Main screen of the app: it asks for the contacts and SMS-receive permissions, restores the saved
 * on/off state, and lets the user switch SMS reading on or off by enabling or disabling the
 * SMSMessagesListener component through the PackageManager. startService and stopService share the
 * same work: they change that component state, post or cancel the ongoing notification through
 * NotificationHelper, recolor the two layouts and save the flag under SERVICE_WORKING_KEY in the
 * "prefs" file. The next onCreate replays that flag in toggleButtonsAtBegin. Text labels and image
 * buttons lead to the same actions, and ads are loaded around creation, resume and back press.
 */
package de.zennorel.apps.factory.smsreader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import awesome.system.DialogAdWindow;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * @Application sms reader
 *
 * @Description this is the main app, which starts service
 * which reading our sms messages. We have to customize options
 * with preferences.
 *
 */

public class Main extends BaseActivity implements TextToSpeech.OnInitListener {

    /**
     * Created in initializeViews with this activity as its init listener, and shut down in
     * onDestroy.
     */
    private TextToSpeech tts;
    private FloatingActionButton fab;
    private NotificationManager notifiManager;
    /**
     * Assigned a new listener instance each time startService runs.
     */
    private SMSMessagesListener smsReceiver;
    private Button btnStatus;
    private TextView tvStartService, tvSettings, tvAbout, tvTestTTS;
    private LinearLayout ll;
    private RelativeLayout rl;
    private ImageButton imgButtonService, imgButtonAbout, imgButtonSpeakerTest,
            imgButtonSettings;
    /**
     * Points at the SMSMessagesListener class and is built in initializeViews, so startService and
     * stopService must not run before initializeViews.
     */
    private ComponentName component;
    /**
     * The private "prefs" file, separate from the default shared preferences read in
     * loadDefaultPreferences. It holds SERVICE_WORKING_KEY and DIALOG_KEY, and stays null until
     * loadServicePrefs runs.
     */
    private SharedPreferences servicePrefs;
    private NotificationCompat.Builder mBuilder;
    private NotificationHelper notificationHelper;
    private int notificationId = 1;

    /**
     * These starting values are overwritten by loadDefaultPreferences, which reads both keys with
     * a default of true. So isNotificationShowOn also ends up true when its key was never saved.
     */
    private boolean isNotificationShowOn = false;
    private boolean isTTSSearchDialogShowOn = true;
    /**
     * Mirrors the component state set by the last startService or stopService call, and is
     * restored from servicePrefs at startup.
     */
    private boolean isServiceWorking = false;
    private boolean dontShowDialogWithGo = false;

    /**
     * TTS_SEARCH_KEY and NOTIFICATION_KEY are read from the default shared preferences. DIALOG_KEY
     * and SERVICE_WORKING_KEY live in the "prefs" file.
     */
    private final String TTS_SEARCH_KEY = "prefTTSCheck";
    private final String GO_SMS_PRO_PACKAGE_NAME = "com.jb.gosms";
    private final String DIALOG_KEY = "keydialog";
    private final String SERVICE_WORKING_KEY = "serviceWorking";
    private final String NOTIFICATION_KEY = "prefNotification";



    // ############# Ad views ###########
    private AdView adView;

    @Override

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.main_layout2);


        RelativeLayout relativeLayout = findViewById(R.id.adViewContainer);
        // The banner is built in code and added to the adViewContainer layout; onDestroy destroys
        // it.
        adView = new AdView(this,  "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        relativeLayout.addView(adView);
        adView.loadAd();


        // Dexter library to check permissions
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS)
                .withListener(new MultiplePermissionsListener() { // check if permissions are granted.
                    // Without READ_CONTACTS and RECEIVE_SMS the activity closes, since
                    // SMSMessagesListener hears SMS only with RECEIVE_SMS and looks up sender
                    // names in the contacts. When both are granted, FacebookAd showInterstitial runs
                    // on the main looper after 3300 ms.
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (!report.areAllPermissionsGranted()){
                           finish();
                        } else {
                            new DialogAdWindow(Main.this);

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    FacebookAd.getInstance().showInterstitial();
                                }
                            }, 3300);

                        }
                    }
                    // Continuing at once shows no rationale of its own and lets Dexter go on to
                    // the system prompt.
                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();

        // Dexter's check returns before the user answers, so everything from here on runs whether
        // or not the permissions end up granted.
        FacebookAd.getInstance().earlyInterstitialLoad(getApplicationContext());
        setBarColor();
        initializeViews();
        loadDefaultPreferences();
        loadServicePrefs();
        checkInternetConnection(this);
        notificationHelper = new NotificationHelper(this);
        // The TTS data check runs only when TTS_SEARCH_KEY is true or absent in the default
        // preferences.
        if (isTTSSearchDialogShowOn) { checkIfTTSIsInstalledOnDevice(); }

        // Must come last, because it calls startService or stopService. Those need the views and
        // component from initializeViews, servicePrefs from loadServicePrefs and the
        // notificationHelper created above.
        toggleButtonsAtBegin();


        tvStartService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same toggle as the service image button. With the flag false, the
                // information dialog is checked first, then startService runs at once without
                // waiting for the dialog to close.
                if (isServiceWorking) { stopService();
                } else { showDialogWithGoSmsPro();
                    startService();
                }
            }
        });

        tvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main.this, Settings.class));
            }
        });

        tvAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogAboutApp();
            }
        });

        tvTestTTS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main.this, SpeechTestActivity.class));
            }
        });

        // Imagebuttons clicks
        imgButtonAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogAboutApp();
            }
        });

        imgButtonService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isServiceWorking) { stopService();
                } else { showDialogWithGoSmsPro();
                    startService();
                }
            }
        });

        imgButtonSpeakerTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main.this, SpeechTestActivity.class));
            }
        });

        imgButtonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Main.this, Settings.class));
            }
        });
    }

    /**
     * We check if service is working, to indicate status to preferences
     */
    private void toggleButtonsAtBegin() {
        // Replays the saved flag so the receiver component, notification and colors match it after
        // a restart. The first launch reads false, so it starts with reading off (orange) and any
        // leftover notification cancelled.
        if (isServiceWorking) {
            startService();
            rl.setBackgroundColor(Color.parseColor("#03A9F4"));
            ll.setBackgroundColor(Color.parseColor("#03A9F4"));
            btnStatus.setText(R.string.service_on);
            tvStartService.setText(R.string.stop_service);
            imgButtonService.setBackgroundResource(R.drawable.speaker_on);
        } else {
            stopService();
            rl.setBackgroundColor(Color.parseColor("#ff9800"));
            ll.setBackgroundColor(Color.parseColor("#ff9800"));
            btnStatus.setText(R.string.service_off);
            tvStartService.setText(R.string.start_service);
            imgButtonService.setBackgroundResource(R.drawable.speaker_off);
        }
    }

    /**
     * Start service: enables the SMS receiver and, if enabled, shows our NOTIFICATION.
     * We have to set receiver for SMS messages.
     */
    private void startService() {
        setSmsReceiver(new SMSMessagesListener());
        getApplicationContext().getPackageManager().getComponentEnabledSetting(component);
        // COMPONENT_ENABLED_STATE_ENABLED lets the system deliver SMS broadcasts to the receiver
        // even when this screen is closed. DONT_KILL_APP keeps the app process alive while the
        // state changes.
        getApplicationContext().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        // The notification appears only while NOTIFICATION_KEY is on, as last read in onCreate or
        // onResume.
        if (isNotificationShowOn) { notificationHelper.createNotification(getString(R.string.notification_title), getString(R.string.notification_description));}

        rl.setBackgroundColor(Color.parseColor("#03A9F4"));
        ll.setBackgroundColor(Color.parseColor("#03A9F4"));
        btnStatus.setText(getString(R.string.service_on));
        isServiceWorking = true;
        // apply writes in the background; the saved flag is what loadServicePrefs reads on the
        // next onCreate.
        servicePrefs.edit().putBoolean(SERVICE_WORKING_KEY, isServiceWorking).apply();
        tvStartService.setText(getString(R.string.stop_service));
        imgButtonService.setBackgroundResource(R.drawable.speaker_on);
    }



    /**
     * Stop service: disables the SMS receiver and cancels the notification
     */
    private void stopService() {
        // Disabling the component stops SMS broadcasts from reaching SMSMessagesListener. The
        // notification is cancelled whatever the notification preference says.
        getApplicationContext().getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        notificationHelper.cancelNotification();
        isServiceWorking = false;
        btnStatus.setText(getString(R.string.service_off));
        rl.setBackgroundColor(Color.parseColor("#ff9800"));
        ll.setBackgroundColor(Color.parseColor("#ff9800"));
        servicePrefs.edit().putBoolean(SERVICE_WORKING_KEY, isServiceWorking).apply();
        tvStartService.setText(getString(R.string.start_service));
        imgButtonService.setBackgroundResource(R.drawable.speaker_off);
    }

    /**
     * Load service prefs for status (working or not)
     */
    private void loadServicePrefs() {
        servicePrefs = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // With no saved value, reading counts as off.
        isServiceWorking = servicePrefs.getBoolean(SERVICE_WORKING_KEY, false);
    }

    /**
     * Checks if application is installed on device or not
     */

    private boolean isAppInstalled(Context context, String packageName) {
        // getApplicationInfo throws NameNotFoundException when no package of that name is
        // installed, which maps to false. Flag 0 asks for no extra data.
        try { context.getPackageManager().getApplicationInfo(packageName, 0);
        return true;
        } catch (PackageManager.NameNotFoundException e) { return false; }
    }

    /**
     * If users has installed Go Sms Pro on his device, we will inform him about it
     */
    private void showDialogWithGoSmsPro() {
        // The dialog appears only when that package is installed and DIALOG_KEY is still false.
        // The key is read on each call, so "Don't show it again" takes effect from the next click.
        if (isAppInstalled(this, GO_SMS_PRO_PACKAGE_NAME)) {
             dontShowDialogWithGo = servicePrefs.getBoolean(DIALOG_KEY, false);
            if (!dontShowDialogWithGo) {
                  showDialogWithInformation();
            }
        }
    }

    /**
     * Show dialog with information about app
     */
    private void showDialogAboutApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About SMS Reader");
        builder.setMessage("SMS Reader is simple app, which allows You to " +
                "read incoming SMS messages, using speaker. It is really helpfull app, " +
                "especially when You are driving car, or Your hands are busy, and You can't " +
                "read incoming messages. Before use, just customize Your preferences in setting, " +
                "You can pick speaker language, speed and pitch of speaker, and lot more options. " +
                "We hope, that our app will satisfy You.");

        // Not cancelable, so only the button closes the dialog.
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_72);

        builder.setPositiveButton("Ok, thanks.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     *  Show dialog with information about possible Go Sms Pro issues.
     */
    private void showDialogWithInformation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("SMS Reader Information");
        builder.setMessage("We have detected, that You are using Go SMS Pro " +
                "application. If You still want to use SMS Reader, please " +
                "launch Go SMS Pro, then under Menu -> Settings -> Receive Settings " +
                "uncheck  'Disable other message notification', otherwise our app wont work when Go SMS Pro " +
                "is installed");

        // Not cancelable, so one of the two buttons must be pressed to close it.
        builder.setCancelable(false);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setNegativeButton("Don't show it again!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dontShowDialogWithGo = true;
                // commit writes synchronously, unlike the apply used for the service flag.
                servicePrefs.edit().putBoolean(DIALOG_KEY, dontShowDialogWithGo).commit();
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    /**
     * Checking if application has installed TTS on user device. If not, it ask to install.
     */
    private void checkIfTTSIsInstalledOnDevice() {
        try {
            final Intent checkTTSIntent = new Intent();
            checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            // Request code 1 is what onActivityResult matches. If no activity handles
            // ACTION_CHECK_TTS_DATA, the exception is swallowed and no result comes back.
            startActivityForResult(checkTTSIntent, 1);
        } catch (ActivityNotFoundException e){
            // do nothing, just go further
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored.
        if (requestCode == 1) {
            // Any result but a pass opens the installer for voice data.
            if(resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                try {
                    final Intent installTTSIntent = new Intent();
                    installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installTTSIntent);
                } catch (ActivityNotFoundException e) {} // do nothing
            }
        }
    }
    @Override
    public void onInit(int status) {}

    /**
     * Initialize views, the floating button, TTS and the SMS receiver component
     */
    private void initializeViews() {

        // The two layouts whose background colors signal on (blue) and off (orange).
        rl = findViewById(R.id.rl1);
        ll = findViewById(R.id.main_layout);
        // Image buttons
        imgButtonService = findViewById(R.id.btnCallSpeakerService);
        imgButtonAbout = findViewById(R.id.btnAbout);
        imgButtonSettings = findViewById(R.id.btnAppSettings);
        imgButtonSpeakerTest = findViewById(R.id.btnTestSpeaker);

        tvStartService = findViewById(R.id.tvStartService);
        tvSettings = findViewById(R.id.tvSettings);
        tvAbout = findViewById(R.id.tvAbout);
        tvTestTTS = findViewById(R.id.tvSpeaker);
        btnStatus = findViewById(R.id.btnStatus);
        addFab();
        // Main implements TextToSpeech.OnInitListener, so it receives the engine's init callback
        // in onInit.
        tts = new TextToSpeech(this, this);
        // Built from this activity's package and the receiver class; these are the component
        // coordinates that startService and stopService switch on and off.
        component = new ComponentName(Main.this, SMSMessagesListener.class);
        notifiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Floating button with message to rate a app
     */
    private void addFab() {
        // The star button sits at the right edge, vertically centered, and calls rateDialog when
        // tapped.
        fab = new FloatingActionButton.Builder(this)
                .withDrawable(getResources().getDrawable(R.drawable.star))
                .withButtonColor(Color.parseColor("#2196f3"))
                .withGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL)
                .withMargins(0, 0, 16, 16)
                .create();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog();
            }
        });
    }

    /**
     * Method load preferences for app (not service on) for notification and for TTS install options
     */
    private void loadDefaultPreferences() {
        // A different file from servicePrefs; missing keys read as true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            isNotificationShowOn = prefs.getBoolean(NOTIFICATION_KEY, true);
            isTTSSearchDialogShowOn = prefs.getBoolean(TTS_SEARCH_KEY, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // settings changed meanwhile, such as the notification, apply on return
        loadDefaultPreferences();
        // The interstitial is loaded again each time the screen comes back.
        FacebookAd.getInstance().earlyInterstitialLoad(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving the screen depends on showExitDialog.
        FacebookAd.getInstance().earlyInterstitialLoad(getApplicationContext());
        showExitDialog(Main.this);
    }

    @Override
    protected void onDestroy() {
        // Ad resources and the banner are released here; tts.shutdown then frees the speech
        // engine.
        FacebookAd.getInstance().releaseResources();
        adView.destroy();
        super.onDestroy();
        tts.shutdown();
    }

    public void setSmsReceiver(SMSMessagesListener smsReceiver) {
        this.smsReceiver = smsReceiver;
    }
}
