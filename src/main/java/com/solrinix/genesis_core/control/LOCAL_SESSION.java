/*
 * Reads five keys from the app_name preferences once, in the constructor, so an existing instance
 * does not see later changes. The static text helper is also what GLOBAL_SESSION uses to read
 * preferences, and it turns missing values into "" so callers never need to check for null.
 */
package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrinix.genesis_core.R;

/** A snapshot of the signed-in user and the open document, from the app_name preferences ("" when absent). */
public class LOCAL_SESSION {
    public String APP_ID, USERCODE, USERNAME, CURRENT_DOCNO, CURRENT_ACTION;

    public LOCAL_SESSION(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        APP_ID = text(prefs, "APP_ID");
        USERCODE = text(prefs, "USERCODE");
        USERNAME = text(prefs, "USERNAME");
        CURRENT_DOCNO = text(prefs, "CURRENT_DOCNO");
        CURRENT_ACTION = text(prefs, "CURRENT_ACTION");
    }

    static String text(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, "");
        return value == null ? "" : value;
    }
}
