/*
 * Receiver, switched on and off by Main through its component state, that turns each incoming SMS
 * into a reading request. For every PDU in the broadcast it fills the sender, body and
 * contact-name fields. It then either opens the SMSReader activity or sends the same three values
 * to SMSReaderService, depending on the prefReaderWindowEnabled default preference. The helper
 * methods share those fields, so for each message getMessageInfo must run before getContactName
 * and before the launch.
 */
package de.zennorel.apps.factory.smsreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.text.TextUtils;

/**
 * @Description Class to listen for SMS messages, sended to user
 */
public class SMSMessagesListener extends BroadcastReceiver {

    private String packageName;
    private String className;
    private String contactName;

    /**
     * senderNum and phoneNumber always hold the same address.
     */
    private String senderNum, message, phoneNumber;

    private static final String MESSAGE_KEY = "message";
    private static final String PHONE_NUMBER_KEY = "phone";
    private static final String CONTACT_NAME_KEY = "contacts";
    private static final String IS_READER_WINDOW_ENABLED = "prefReaderWindowEnabled";


    /**
     * Re-read on every broadcast; a missing key means the reader window is used.
     */
    private boolean isMessageWithWindowAllowed = true;
    @Override
    public void onReceive(Context context, Intent intent) {
        getPackageNames(context);

        isMessageWithWindowAllowed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_READER_WINDOW_ENABLED, true);

        // Retrieve the sms message received
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            try {
                // The "pdus" extra holds one entry per message part, and the loop handles each
                // part on its own. A message in three parts therefore gives three reading
                // requests.
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus != null) {
                    for (Object pdu : pdus) {
                        // Each element is cast to byte[]. A wrong type throws, and the outer catch
                        // drops the rest of the broadcast.
                        SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);

                        getMessageInfo(sms);
                        getContactName(context, senderNum);

                        if (isMessageWithWindowAllowed) { launchMessageReaderActivity(context);
                        } else {
                                // Uses the same three extra keys as the reader activity, so both
                                // targets read the message the same way.
                                Intent serviceIntent = new Intent(context, SMSReaderService.class);
                                serviceIntent.putExtra(MESSAGE_KEY, message);
                                serviceIntent.putExtra(PHONE_NUMBER_KEY, senderNum);
                                serviceIntent.putExtra(CONTACT_NAME_KEY, contactName);
                                context.startService(serviceIntent);
                        }
                    }
                }
            } catch (Exception e) { // a malformed broadcast is ignored
            }
        }
    }

    /**
     * Retrieve from Contacts if phone number is in user contact list.
     */
    private void getContactName(Context context, String phoneNumber) {
        // The number is URI-encoded before being appended as a path segment to the contacts lookup
        // URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        Cursor cursor = null;
        try {
            // Without READ_CONTACTS the query throws, and the SMS goes on without a name.
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                // When nothing matches, moveToFirst returns false and getString throws. The catch
                // swallows that, so this lookup sets no name.
                cursor.moveToFirst();
                contactName = cursor.getString(0);
            }
        } catch (Exception ex) { // number not found in contacts
        } finally { if (cursor != null) { cursor.close(); }
    }
}

    private void getPackageNames(Context context) {
        packageName = context.getPackageName();
        // The activity is addressed by class name under the app's own package, as packageName +
        // ".SMSReader".
        className = packageName + ".SMSReader";
    }

    private void getMessageInfo(SmsMessage sms) {
        phoneNumber = sms.getDisplayOriginatingAddress();
        senderNum = phoneNumber;
        message = sms.getDisplayMessageBody();
    }

    private void launchMessageReaderActivity(Context context) {
        Intent readerIntent = new Intent(); // Create the intent.
        readerIntent.setClassName(packageName, className); // Set the class.
        readerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Set intent to create a new activity.
        // With an empty or null body, the activity is still launched, but without any extras.
        if (!TextUtils.isEmpty(message)) {
            readerIntent.putExtra(MESSAGE_KEY, message);
            readerIntent.putExtra(PHONE_NUMBER_KEY, senderNum);
            readerIntent.putExtra(CONTACT_NAME_KEY, contactName);
        }
        context.startActivity(readerIntent);
    }
}
