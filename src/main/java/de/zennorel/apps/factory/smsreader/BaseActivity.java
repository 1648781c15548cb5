/*
 * Base activity with helpers for subclasses: tinting the action bar, an exit dialog, a rating
 * prompt and an internet check. Both the exit and rating dialogs send the user to the app's Play
 * Store page through connectForSupport. The exit dialog hands quitting over to the FacebookAd
 * singleton. Every dialog is non-cancelable, so only its buttons close it.
 */
package de.zennorel.apps.factory.smsreader;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set on each checkInternetConnection call and read only there; it stays null until the first
     * check.
     */
    private ConnectivityManager connManager;

    void setBarColor() {
        // getActionBar returns the framework action bar, not the AppCompat one from
        // getSupportActionBar. Under an AppCompat theme this may be null, and then the colour is
        // skipped.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#f57c00")));// set actionbar color
        }
    }

    private void connectForSupport(){
        // ACTION_VIEW on an https URL lets the system pick the handler, such as the Play Store app
        // or a browser.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=de.zennorel.apps.factory.smsreader"));//connect for support on google play
        startActivity(intent);

    }

    void showExitDialog(@NonNull final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are You sure want to exit ?");
        builder.setMessage("Thanks for using SMS Reader, if You like our app, please support us, and rate app, thanks ! :)")
                .setCancelable(false)
                .setIcon(R.drawable.ic_72)
                .setPositiveButton("No.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.cancel();
                    }
                })
                .setNeutralButton("Rate for support!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectForSupport();
                    }
                })
                .setNegativeButton("Quit!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The activity is finished inside FacebookAd, after the interstitial is
                        // dismissed or at once if no ad is loaded, so this button needs no
                        // finish() of its own.
                        FacebookAd.getInstance().showOnExit(activity);//show facebook ad, and then finish the activity
                    }
                });
        builder.create().show();
    }

    void rateDialog(){
        // Uses the same store link as the exit dialog but offers no quit option. Because of
        // setCancelable(false), the user must pick Rate or No.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Rate app")
                .setIcon(R.drawable.ic_72)
                .setMessage("If You like our app, please rate us for support !:)")
                .setCancelable(false)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectForSupport();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                    }
                });
        builder.create().show();
    }

    void checkInternetConnection(@NonNull final Activity activity){
        //check if is internet connection available
        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // a network type may be missing on the device, such as mobile on a Wi-Fi-only tablet
        if ((mWifi == null || !mWifi.isConnected()) && (mMobile == null || !mMobile.isConnected())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Internet connection!");
                builder.setMessage("You don't have internet connection !").setCancelable(false).setPositiveButton("Connect!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Wi-Fi is switched on without any later re-check, so the connection may
                        // still be absent when the dialog closes.
                        turnOnWifi();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Quit!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.finish();
                    }
                })
                .setNeutralButton("Close Alert!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
        }
    }

    private void turnOnWifi(){
        // The manager is taken from the application context so that it keeps no reference to this
        // activity.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }
}
