/*
 * Gives static access to one private SharedPreferences file and to long toasts, all through the
 * static context that MainActivity.onCreate assigns. Until that assignment, context is null and
 * every helper that uses it fails with a NullPointerException.
 */
package com.mr.M.teleWeb3;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.crittercism.app.Crittercism;

public class Utils {
    public static Context context;
    static public String keyForYoutubeLink = "youtube";

    /**
     * Returns a Boolean typed as Object, false for unset keys, so callers must cast it.
     */
    public static Object getSharedPrefValue(String key) {
        SharedPreferences preferences = context.getSharedPreferences("jokeRed", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    /**
     * Only ever writes true; nothing in this class sets a key back to false.
     */
    public static void setSharedPrefValue(String key) {
        SharedPreferences preferences = context.getSharedPreferences("jokeRed", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    public static void setSharedPrefString(String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("jokeRed", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns null for a missing key, which MainActivity uses to tell whether a first run has been
     * recorded.
     */
    static public String getSharedPrefString(String key) {
        SharedPreferences preferences = context.getSharedPreferences("jokeRed", Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    static public void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void logme(String tag, String msg) {
    }


    /**
     * Reports an exception that was caught and handled to the Crittercism crash service.
     */
    public static void logMeOnServer(Exception e) {
        Crittercism.logHandledException(e);
    }
}
