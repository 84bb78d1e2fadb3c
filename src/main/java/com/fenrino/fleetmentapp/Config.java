/*
 * Static helpers the screens call directly: text values kept in the app's default shared
 * preferences, an active-network check, a Play Services check, and two ways to show a message. The
 * messages are a long snackbar over the content view and an OK-only alert. No state is held
 * between calls.
 */
package com.fenrino.fleetmentapp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Static helpers shared by the screens: stored text values, connectivity, Play Services and
 * messages.
 */
public class Config {

    /**
     * Returns null when the key was never saved.
     */
    public static String getSharedPreferences(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    /**
     * commit() writes the value before returning rather than in the background.
     */
    public static void saveSharedPreferences(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False both when there is no active network and when one exists but is not connected.
        return info != null && info.isConnected();
    }

    public static boolean checkPlayServices(Activity activity) {
        // Only SUCCESS counts; any other result, such as Play Services being missing, disabled or
        // out of date, yields false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    public static void showSnackBar(Activity activity, String text) {
        // android.R.id.content is the root of the activity's own layout, so the snackbar attaches
        // there whatever layout the screen uses.
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }

    public static void showAlertForInternet(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("No Internet")
                .setMessage("An internet connection is needed. Please connect to the internet.")
                .setPositiveButton("OK", null)
                .show();
    }
}
