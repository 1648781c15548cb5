/*
 * Drives the main screen the way a user would. launch starts Main from the launcher intent with
 * the contacts and SMS permissions granted, then empties the queue of started activities. Small
 * helpers read views, fetch the latest alert dialog by title, click its buttons and idle the main
 * looper. The tests cover the permission request, the promo dialog, the speech data check, turning
 * reading on and off with its receiver, notification and stored flag, and the rate, about, exit
 * and offline dialogs. Preferences and shadow state carry across launches within one test, which
 * lets several tests check what a second launch does.
 */
package de.zennorel.apps.factory.smsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.TextView;

import awesome.system.MyParser;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.StringReader;
import java.time.Duration;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Store page for this app's own package, which the rate dialog and the exit dialog's neutral
     * button both open.
     */
    static final String STORE = "https://play.google.com/store/apps/details?id=de.zennorel.apps.factory.smsreader";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Main as the launcher starts it, with the permissions granted. */
    static Main launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both permissions up front lets Main skip the permission request that
        // closesWhenThePermissionsAreDenied drives by hand.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        // Empties the started-activity queue, so a test's next nextStarted call sees only what its
        // own actions started.
        while (nextStarted() != null) {
            // the speech data check is left for getNextStartedActivityForResult
        }
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog(String title) {
        // Only the most recent dialog is checked, so a dialog opened after the expected one fails
        // the title assertion.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted to the main looper, such as the dismissal and any
        // listener code.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        // Removes and returns the oldest started intent, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void assertOpens(String className) {
        assertEquals(className, nextStarted().getComponent().getClassName());
    }

    static void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both network types report disconnected, which is the state in which Main and SMSReader
        // show their offline dialog.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, false));
        }
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The ApplicationInfo is filled in as well, so that getApplicationInfo finds the package,
        // as the promo's installed check expects.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void startsFromTheLauncher() {
        Main main = launch();
        assertEquals(main.getString(R.string.service_off), text(main, R.id.btnStatus));
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // The floating button is the content frame's last child because its Builder adds it after
        // the layout.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof FloatingActionButton);
    }

    @Test
    public void closesWhenThePermissionsAreDenied() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Nothing was granted here, so the speech data check comes first and the permission
        // request second.
        nextStarted(); // the speech data check
        Intent request = nextStarted();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS, Manifest.permission.RECEIVE_SMS), Arrays.asList(asked.requestedPermissions));
        // Denying both permissions through the permission activity makes Main finish.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void grantedShowsTheHouseAdOnceThenTheInterstitial() {
        ShadowLog.setCaptureLogsEnabled(true);
        launch();
        // The promo shows on the first launch only: its preference key is stored before showing,
        // so the relaunch below finds it set and shows nothing.
        AlertDialog promo = dialog("Better voices");
        click(promo, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts a view intent for the link of the promoted speech package.
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.tts", nextStarted().getDataString());
        // Nothing is logged right after launch; the interstitial attempt runs later, and with no
        // ad loaded it only logs under the FB tag.
        assertTrue(ShadowLog.getLogsForTag("FB").isEmpty());
        // Advancing the clock by 3.3 s is enough for Main's delayed interstitial call to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3300));
        assertEquals("Ad not loaded yet!", ShadowLog.getLogsForTag("FB").get(0).msg);

        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theHouseAdIsNotShownWhileThePromotedAppIsInstalled() throws Exception {
        // With the promoted package present, the smart check keeps the promo hidden.
        install("com.google.android.tts");
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // a promo that leaves out the dialog and smart attributes
        MyParser parser = new MyParser();
        // Parsing a bare element shows that both flags default to false, so a promo without a
        // dialog attribute is never shown.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<promo title=\"Better voices\"/>")), parser);
        assertFalse(parser.getDialog());
        assertFalse(parser.getSmart());
    }

    @Test
    public void checksTheSpeechDataAndOpensTheInstallerWhenItFails() {
        Main main = launch();
        // The check is started for a result, so it waits in the for-result queue, which launch
        // does not drain.
        Intent check = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // A pass result starts nothing; a fail result starts the voice data installer.
        shadowOf(main).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        assertNull(nextStarted());
        shadowOf(main).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, nextStarted().getAction());

        shadowOf(app).clearNextStartedActivities();
        // With prefTTSCheck false, a new launch does not start the check at all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefTTSCheck", false).commit();
        assertNull(shadowOf(launch()).getNextStartedActivityForResult());
    }

    @Test
    public void startAndStopReadingToggleTheReceiverAndTheNotification() {
        Main main = launch();
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, SMSMessagesListener.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Starting reading enables the receiver component, posts a notification that leads back to
        // Main, switches labels and background colour, and stores serviceWorking in the private
        // "prefs" file rather than in the default preferences.
        main.findViewById(R.id.tvStartService).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(main.getString(R.string.service_on), text(main, R.id.btnStatus));
        assertEquals(main.getString(R.string.stop_service), text(main, R.id.tvStartService));
        assertEquals(Color.parseColor("#03A9F4"), ((ColorDrawable) main.findViewById(R.id.rl1).getBackground()).getColor());
        assertTrue(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("serviceWorking", false));

        // A fresh launch reads serviceWorking and shows the on state without a click.
        Main next = launch();
        assertEquals(main.getString(R.string.service_on), text(next, R.id.btnStatus));

        // Stopping from the second Main disables the receiver, removes the notification and clears
        // the stored flag.
        next.findViewById(R.id.btnCallSpeakerService).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(main.getString(R.string.service_off), text(next, R.id.btnStatus));
        assertEquals(Color.parseColor("#ff9800"), ((ColorDrawable) next.findViewById(R.id.rl1).getBackground()).getColor());
        assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("serviceWorking", true));

        // With prefNotification off, reading still enables the receiver but posts nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefNotification", false).commit();
        Main quiet = launch();
        quiet.findViewById(R.id.tvStartService).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // turned on in Settings, then back on the main screen
        quiet.findViewById(R.id.tvStartService).performClick();
        // This Main is created while notifications are still off; after the preference is turned
        // on, a pause and resume bring it back as if returning from Settings, and its start click
        // must then post exactly one notification.
        ActivityController<Main> back = Robolectric.buildActivity(Main.class).setup();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefNotification", true).commit();
        back.pause().resume().get().findViewById(R.id.tvStartService).performClick();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void goSmsProDialogUntilDontShowItAgain() {
        // With this package installed, starting reading shows an information dialog.
        install("com.jb.gosms");
        Main main = launch();
        main.findViewById(R.id.tvStartService).performClick();
        // After the negative button, the start click made once the dialog record is reset shows no
        // dialog.
        click(dialog("SMS Reader Information"), DialogInterface.BUTTON_NEGATIVE);
        main.findViewById(R.id.tvStartService).performClick();
        ShadowAlertDialog.reset();
        main.findViewById(R.id.tvStartService).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void opensSettingsAndTheSpeechTest() {
        Main main = launch();
        main.findViewById(R.id.tvSettings).performClick();
        // The text view and the button each start one intent, and both open the same screen.
        assertOpens(Settings.class.getName());
        main.findViewById(R.id.btnAppSettings).performClick();
        assertOpens(Settings.class.getName());
        main.findViewById(R.id.tvSpeaker).performClick();
        assertOpens(SpeechTestActivity.class.getName());
        main.findViewById(R.id.btnTestSpeaker).performClick();
        assertOpens(SpeechTestActivity.class.getName());
    }

    @Test
    public void aboutRateAndExitDialogs() {
        Main main = launch();
        // The text and button versions of About both open the same dialog, which the positive
        // button closes.
        for (int id : new int[]{R.id.tvAbout, R.id.btnAbout}) {
            main.findViewById(id).performClick();
            AlertDialog about = dialog("About SMS Reader");
            click(about, DialogInterface.BUTTON_POSITIVE);
            assertFalse(about.isShowing());
        }

        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // The last child of the content frame is the floating button, which opens the rate dialog.
        content.getChildAt(content.getChildCount() - 1).performClick();
        click(dialog("Rate app"), DialogInterface.BUTTON_POSITIVE);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        // In the exit dialog, neutral opens the store page, positive keeps Main open, and only
        // negative finishes it.
        main.onBackPressed();
        click(dialog("Are You sure want to exit ?"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(STORE, nextStarted().getDataString());
        main.onBackPressed();
        click(dialog("Are You sure want to exit ?"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        click(dialog("Are You sure want to exit ?"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineDialogConnectsQuitsOrCloses() {
        // Offline with Wi-Fi off: positive turns Wi-Fi on, neutral only closes the dialog, and
        // negative finishes Main.
        setOffline();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        Main main = launch();
        click(dialog("Internet connection!"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(wifi.isWifiEnabled());

        main = launch();
        click(dialog("Internet connection!"), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(main.isFinishing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        main = launch();
        click(dialog("Internet connection!"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile network info at all the dialog still appears, so a missing mobile type
        // counts as offline.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only tablet
        launch();
        dialog("Internet connection!");
    }
}
