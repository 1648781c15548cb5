/*
 * Parses the raw promo resource with the SAX handler, then decides from the handler's values
 * whether to show a one-off alert dialog on the given activity. The checks run in a fixed order:
 * the dialog flag must be set, the preference named by the handler's shared key must not already
 * be true, and with the smart flag the named package must not be found. The key is stored before
 * the dialog is built, so a dialog that is dismissed without a choice is not shown again either.
 */
package awesome.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import javax.xml.parsers.SAXParserFactory;

import de.zennorel.apps.factory.smsreader.R;

/**
 * The house-ad dialog: parses the promo that ships in res/raw/promo.xml with MyParser and shows it
 * on the activity once, when its dialog attribute is "true"; with smart "true", not while the
 * promoted package is installed.
 */
public class DialogAdWindow {

    public DialogAdWindow(final Activity activity) {
        final MyParser parser = new MyParser();
        try {
            SAXParserFactory.newInstance().newSAXParser()
                    .parse(activity.getResources().openRawResource(R.raw.promo), parser);
        } catch (Exception e) {
            // A parse or resource failure ends the constructor before preferences are read or
            // written, so nothing is shown or recorded.
            return; // no promo to show
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!parser.getDialog() || prefs.getBoolean(parser.getShared(), false)
                || (parser.getSmart() && isAppInstalled(activity, parser.getPackagename()))) {
            return;
        }
        // Written with apply, so the flag is in memory at once and a second construction in the
        // same run already sees it.
        prefs.edit().putBoolean(parser.getShared(), true).apply();
        // The icon is looked up by name among this package's drawables; getIdentifier gives 0 when
        // no drawable has that name.
        new AlertDialog.Builder(activity)
                .setTitle(parser.getTitle())
                .setMessage(parser.getText())
                .setIcon(activity.getResources().getIdentifier(parser.getBIcon(), "drawable", activity.getPackageName()))
                .setPositiveButton("Get it!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens the handler's link with a view intent, so the
                        // link must parse as a Uri.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(parser.getLink())));
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create().show();
    }

    private boolean isAppInstalled(Activity activity, String packageName) {
        try {
            // Flags 0 ask for no extra data; an absent package throws NameNotFoundException, which
            // is the only path to false.
            activity.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
