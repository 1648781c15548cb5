/*
 * Follows an SMS from broadcast to speech. receive wraps a hand-built PDU in an SMS_RECEIVED
 * broadcast, and a fake contacts provider gives a name for one number only. The tests check the
 * extras passed to the reader window or the background service, then run SMSReader and
 * SMSReaderService against the shadow speech engine. engineReady fires the engine's init callback
 * by hand, and spoken waits for the Timer thread that speaks before reading the shadow's spoken
 * list. Preferences set in each test choose whether the sender is spoken, whether the window
 * closes itself, and whether the service runs instead of the window.
 */
package de.zennorel.apps.factory.smsreader;

import static de.zennorel.apps.factory.smsreader.MainTest.nextStarted;
import static de.zennorel.apps.factory.smsreader.MainTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    /**
     * Only ANNA's number has a contact row; STRANGER gets an empty cursor.
     */
    private static final String ANNA = "+491701234567", STRANGER = "+491709999999";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Marks the default locale as available on the shadow engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Throwing without READ_CONTACTS lets a test deny the permission and see how a
                // failed lookup is handled.
                if (app.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("READ_CONTACTS not granted");
                }
                MatrixCursor cursor = new MatrixCursor(projection);
                // The match is on the last path segment, the number; the row holds one value, so
                // the projection asked for must have exactly one column.
                if (uri.getLastPathSegment().equals(ANNA)) cursor.addRow(new Object[]{"Anna"});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** An SMS-DELIVER PDU (3GPP TS 23.040) with an international sender and a GSM 7-bit body. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drops the leading plus; the address length byte that follows counts digits, not bytes.
        String digits = from.substring(1);
        out.write(0); // no SMSC
        out.write(0x04); // SMS-DELIVER
        out.write(digits.length());
        out.write(0x91);
        // Digits go in pairs with the second one in the high nibble, and an odd count pads the
        // last high nibble with 0xF; ANNA's digits start 4, 9, giving 0x94.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0); // protocol id
        out.write(0); // GSM 7-bit
        out.write(new byte[]{0x62, 0x21, 0x71, 0x21, 0x30, 0x00, 0x00}, 0, 7);
        // The user data length counts characters, since each one is packed into 7 bits.
        out.write(body.length());
        // Packs the characters into a bit buffer, lowest bits first, and writes each full byte;
        // for "Hi", 0x48 gives 7 bits, then 0x69 shifted by 7 gives 0x34C8 with 14 bits, so 0xC8
        // is written and 0x34 is left with 6 bits.
        int bits = 0, buffer = 0;
        for (char c : body.toCharArray()) {
            buffer |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, buffer >>= 8) out.write(buffer & 0xFF);
        }
        // Leftover bits fill one last byte, 0x34 for "Hi"; an empty body leaves no bits and writes
        // nothing.
        if (bits > 0) out.write(buffer);
        return out.toByteArray();
    }

    private void receive(String from, String body) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu(from, body)});
        // The format is sent alongside the pdus, as the platform's own SMS broadcast does.
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // Idling lets the receiver run before the test looks at what it started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertExtras(Intent intent, String message, String phone, String contact) {
        assertEquals(message, intent.getStringExtra("message"));
        assertEquals(phone, intent.getStringExtra("phone"));
        assertEquals(contact, intent.getStringExtra("contacts"));
    }

    /** The engine reports that it is ready, as TextToSpeech does once it is bound. */
    static void engineReady() {
        // Until this call the reader has no ready engine, which is how the tests check what is
        // shown before speaking.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** The speaking runs on a Timer thread; its utterance callbacks come on the main looper. */
    static List<String> spoken(int count) throws InterruptedException {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Polls up to 500 times at 10 ms, about 5 s, until count texts are spoken and no Timer
        // thread is running; a count of 0 still waits out a running Timer.
        for (int i = 0; i < 500 && (tts.getSpokenTextList().size() < count || timerRunning()); i++) Thread.sleep(10);
        // Then runs the utterance callbacks that were posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return tts.getSpokenTextList();
    }

    private static boolean timerRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches java.util.Timer's default thread names; a Timer thread waiting for its next
            // task is not RUNNABLE and does not count.
            if (thread.getName().startsWith("Timer-") && thread.getState() == Thread.State.RUNNABLE) return true;
        }
        return false;
    }

    private SMSReader reader(String message, String phone, String contact) {
        Intent intent = new Intent(app, SMSReader.class).putExtra("message", message)
                .putExtra("phone", phone).putExtra("contacts", contact);
        // Starts the reader window with the same three extras the listener puts on its intent.
        return Robolectric.buildActivity(SMSReader.class, intent).setup().get();
    }

    @Test
    public void anIncomingSmsOpensTheReaderWindowWithTheSendersName() {
        receive(ANNA, "See you at 8");
        Intent window = nextStarted();
        assertEquals(SMSReader.class.getName(), window.getComponent().getClassName());
        // The name comes from the fake provider, which matches ANNA's number.
        assertExtras(window, "See you at 8", ANNA, "Anna");
    }

    @Test
    public void anUnknownSenderComesWithTheNumberAlone() {
        receive(STRANGER, "Hello");
        // No row for the stranger leaves contacts null; once READ_CONTACTS is denied, even ANNA's
        // lookup throws in the provider and contacts is null as well.
        assertExtras(nextStarted(), "Hello", STRANGER, null);

        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        receive(ANNA, "Hi");
        assertExtras(nextStarted(), "Hi", ANNA, null);
    }

    @Test
    public void withoutTheReaderWindowTheServiceIsStarted() {
        // With the reader window off, the listener starts SMSReaderService with the same extras
        // and no activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefReaderWindowEnabled", false).commit();
        receive(ANNA, "Call me");
        assertNull(nextStarted());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SMSReaderService.class.getName(), service.getComponent().getClassName());
        assertExtras(service, "Call me", ANNA, "Anna");
    }

    @Test
    public void anEmptySmsOpensTheWindowWithoutExtrasAndNothingIsRead() throws InterruptedException {
        receive(ANNA, "");
        Intent window = nextStarted();
        // An empty body yields an intent with no extras at all, yet the window opens, enables its
        // speak button once the engine is ready, and speaks nothing.
        assertNull(window.getExtras());
        SMSReader reader = Robolectric.buildActivity(SMSReader.class, window).setup().get();
        engineReady();
        assertTrue(reader.findViewById(R.id.btnConvertTextToSpeech).isEnabled());
        assertTrue(spoken(0).isEmpty());
    }

    @Test
    public void theReaderWindowShowsTheSenderAndReadsTheMessage() throws InterruptedException {
        SMSReader reader = reader("See you at 8", ANNA, "Anna");
        assertEquals("Anna", text(reader, R.id.textViewAuthor));
        // The text is already set before the engine is ready.
        assertEquals("See you at 8", text(reader, R.id.textViewText)); // before the engine is ready
        engineReady();
        assertEquals("See you at 8", text(reader, R.id.textViewText));
        assertEquals(Arrays.asList("See you at 8"), spoken(1));
        // The speak button reads the message a second time without closing the window.
        reader.findViewById(R.id.btnConvertTextToSpeech).performClick();
        assertEquals(Arrays.asList("See you at 8", "See you at 8"), spoken(2));
        assertFalse(reader.isFinishing());

        // With no contact, the author view shows the number.
        assertEquals(STRANGER, text(reader(null, STRANGER, null), R.id.textViewAuthor));
    }

    @Test
    public void withTheSenderReadAndAutoCloseTheWindowReadsTheNameFirstAndCloses() throws InterruptedException {
        // prefSendeRead speaks the sender before the message, and prefAutoCloseAfterRead finishes
        // the window after reading; with no contact, the number is spoken instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefSendeRead", true)
                .putBoolean("prefAutoCloseAfterRead", true).commit();
        SMSReader reader = reader("Call me", ANNA, "Anna");
        engineReady();
        assertEquals(Arrays.asList("Anna", "Call me"), spoken(2));
        assertTrue(reader.isFinishing());

        reader("Hi", STRANGER, null);
        engineReady();
        assertEquals(Arrays.asList(STRANGER, "Hi"), spoken(2));
    }

    @Test
    public void theReaderWindowsButtons() {
        SMSReader reader = reader("Hi", ANNA, "Anna");
        // The inbox button opens an SMS compose intent addressed to the sender and finishes the
        // window.
        reader.findViewById(R.id.btnGoToInbox).performClick();
        Intent inbox = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, inbox.getAction());
        assertEquals("sms:" + ANNA, inbox.getDataString());
        assertTrue(reader.isFinishing());

        reader = reader("Hi", ANNA, "Anna");
        reader.findViewById(R.id.textViewText).performClick();
        // Tapping the message text opens the same compose intent.
        assertEquals("sms:" + ANNA, nextStarted().getDataString());

        reader = reader("Hi", ANNA, "Anna");
        // The main button opens Main and finishes; close only finishes.
        reader.findViewById(R.id.btnMain).performClick();
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(reader.isFinishing());

        reader = reader("Hi", ANNA, "Anna");
        reader.findViewById(R.id.btnClose).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void theReaderWindowOfflineDialogConnectsOrQuits() {
        MainTest.setOffline();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        reader("Hi", ANNA, "Anna");
        // The same offline dialog as on Main: positive turns Wi-Fi on, negative finishes the
        // reader.
        MainTest.click(MainTest.dialog("Internet connection!"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(wifi.isWifiEnabled());
        SMSReader reader = reader("Hi", ANNA, "Anna");
        MainTest.click(MainTest.dialog("Internet connection!"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void theBackgroundReaderReadsWithItsOwnKeysAndStops() throws InterruptedException {
        // The service reads smsReaderSendeRead, not prefSendeRead, so the sender is spoken here
        // even though the window's key is off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("smsReaderSendeRead", true)
                .putBoolean("prefSendeRead", false).commit();
        Intent intent = new Intent(app, SMSReaderService.class).putExtra("message", "Call me")
                .putExtra("phone", ANNA).putExtra("contacts", "Anna");
        SMSReaderService service = Robolectric.buildService(SMSReaderService.class, intent).create().startCommand(0, 1).get();
        engineReady();
        // a second SMS while the first is read, from a number with no contact
        service.onStartCommand(new Intent(app, SMSReaderService.class).putExtra("message", "Hi").putExtra("phone", STRANGER), 0, 2);
        List<String> said = spoken(4);
        assertEquals(4, said.size());
        // All four texts must be spoken; only membership is checked, not order.
        assertTrue(said.containsAll(Arrays.asList("Anna", "Call me", STRANGER, "Hi")));
        // Once both messages have been read, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());

        // With smsReaderAutoRead false, the service stops itself after the engine is ready.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("smsReaderAutoRead", false).commit();
        service = Robolectric.buildService(SMSReaderService.class, intent).create().startCommand(0, 1).get();
        engineReady();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
