/*
 * Holds the app's process-wide state in static fields, together with the steps that fill and clear
 * it. ini rebuilds the profile from stored preferences, derives identifiers, and creates the
 * server connection and the local database; SignIn and SaveProfile call ini themselves, and
 * ResetLocalData calls openDB. SignIn stores the user in preferences. LoadLocalParameters later
 * turns those values into the access map, picture URL and pagination flag without using the
 * network, and SignOut removes them. Results come back as a SparseArray whose key 0 holds a code,
 * "0" on success, and whose key 1 holds a message.
 */
package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.model.ConnectionProfile;

/** The app-wide session: connection profile, server connection, local database and the signed-in user's parameters. */
public class GLOBAL_SESSION {
    public static ConnectionProfile CurrentProfile;
    public static ServerConnection connection;
    public static LocalDB myDB;
    public static String CURRENT_APPID = "", CURRENT_MODULE = "", SERVER_CODE = "", ACCOUNT_COMPANY = "", ACCOUNT_BRANCH = "";
    public static String DEVICEID = "", LATITUDE = "0", LONGITUDE = "0", APP_VERSION = "", Full_IMAGE_URL_360 = "", USERCODE = "";
    public static boolean ALLOW_PAGINATION = true;
    public static SparseArray<String> TIL_Access = new SparseArray<>();

    /**
     * Every key used here lives in the preference file named after the app_name string, the same
     * file LOCAL_SESSION and SettingsActivity read.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /** Loads the saved profile and builds the connection and the local database. */
    public static void ini(Context context, String appId) {
        SharedPreferences prefs = prefs(context);
        ConnectionProfile profile = new ConnectionProfile();
        profile.ServerURL = LOCAL_SESSION.text(prefs, "SERVER_URL");
        profile.Primary_DB_NAME = LOCAL_SESSION.text(prefs, "DB_NAME");
        profile.ClientCode = LOCAL_SESSION.text(prefs, "CLIENT_CODE");
        profile.Company = LOCAL_SESSION.text(prefs, "COMPANY");
        profile.Branch = LOCAL_SESSION.text(prefs, "BRANCH");
        CurrentProfile = profile;

        // A null or empty appId falls back to GENDELIVERY. CURRENT_MODULE keeps any value already
        // set and becomes DELIVERY only while blank.
        CURRENT_APPID = appId == null || appId.isEmpty() ? "GENDELIVERY" : appId;
        if (CURRENT_MODULE == null || CURRENT_MODULE.isEmpty()) CURRENT_MODULE = "DELIVERY";
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be absent, so the device id falls back to UNKNOWN rather than staying
        // empty.
        DEVICEID = id == null || id.isEmpty() ? "UNKNOWN" : id;
        APP_VERSION = Utils.getMyVersion(context);
        SERVER_CODE = profile.ClientCode;
        ACCOUNT_COMPANY = profile.Company;
        ACCOUNT_BRANCH = profile.Branch;
        // Each ini call builds a new connection, so a changed server URL takes effect at once; the
        // database, by contrast, is reopened only when openDB finds it necessary.
        connection = new ServerConnection(profile.ServerURL);
        openDB(context);
    }

    /** One local database per application. */
    private static void openDB(Context context) {
        Context app = context.getApplicationContext();
        // The check compares the application context, so repeated ini calls from different
        // activities reuse the open helper. A different application context closes the old helper
        // first.
        if (myDB != null && myDB.context == app) return;
        if (myDB != null) myDB.close();
        myDB = new LocalDB(app);
    }

    /** Signs in on the server (network: call off the main thread) and stores the user; {0 code, 1 message}. */
    public static SparseArray<String> SignIn(Context context, String user, String password) {
        // Initialises the session lazily if it was never set up, using whatever CURRENT_APPID
        // currently holds.
        if (connection == null) ini(context, CURRENT_APPID);
        SparseArray<String> res = new SparseArray<>();
        JsonObject data = connection.SignIn(user, password);
        // A null answer means the sign-in failed: the method returns code E-0001 with the
        // connection's ErrorMessage, and nothing is stored.
        if (data == null) {
            res.put(0, "E-0001");
            res.put(1, connection.ErrorMessage);
            return res;
        }
        String code = text(data, "USERCODE");
        // When the server sends no USERCODE, the typed user name becomes the code; for example,
        // signing in as driver1 with no USERCODE in the reply stores driver1.
        USERCODE = code.isEmpty() ? user : code;
        String name = text(data, "USERNAME");
        // commit blocks until the write finishes, which fits the requirement that callers run this
        // off the main thread.
        prefs(context).edit()
                .putString("APP_ID", CURRENT_APPID)
                .putString("USERCODE", USERCODE)
                .putString("USERNAME", name)
                .putString("ACCESS", text(data, "ACCESS"))
                .putString("IMAGE_URL", text(data, "IMAGE"))
                .commit();
        res.put(0, "0");
        res.put(1, "Welcome " + name);
        return res;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Missing keys and JSON nulls both become "", so callers test for emptiness rather than
        // null.
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Reads what sign-in stored (no network): access flags, picture, settings; {0 code, 1 message}. */
    public static SparseArray<String> LoadLocalParameters(Context context, String userCode) {
        SharedPreferences prefs = prefs(context);
        SparseArray<String> res = new SparseArray<>();
        String signed = LOCAL_SESSION.text(prefs, "USERCODE");
        // The comparison ignores case, so a stored DRIVER1 matches driver1. A missing or different
        // user yields 707.1 and leaves the session fields untouched.
        if (signed.isEmpty() || !signed.equalsIgnoreCase(userCode)) {
            res.put(0, "707.1");
            res.put(1, "Please Sign In");
            return res;
        }
        SparseArray<String> access = new SparseArray<>();
        access.put(107, "N"); // the flags this app reads
        access.put(110, "N");
        // ACCESS is a comma-separated list of numbers, and each non-blank entry is marked Y on top
        // of the N defaults. For example, "107,200" gives 107=Y, 110=N and 200=Y.
        for (String flag : LOCAL_SESSION.text(prefs, "ACCESS").split(",")) {
            if (!flag.trim().isEmpty()) access.put(Utils.String2Int(flag), "Y");
        }
        // The map is replaced as a whole rather than merged, so flags from a previous user do not
        // linger.
        TIL_Access = access;
        String image = LOCAL_SESSION.text(prefs, "IMAGE_URL");
        // The full picture URL is the connection's server URL followed directly by the stored
        // path, with no separator added. It is empty when there is no path or no connection.
        Full_IMAGE_URL_360 = image.isEmpty() || connection == null ? "" : connection.ServerURL + image;
        ALLOW_PAGINATION = prefs.getBoolean("ALLOW_PAGINATION", true);
        USERCODE = signed;
        res.put(0, "0");
        res.put(1, "Ready");
        return res;
    }

    /** Tells the server and forgets the user, off the main thread; calls back on the main thread. */
    public static void SignOut(Context context, String appId, ActionListenerCallback callback) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                SharedPreferences prefs = prefs(app);
                String user = LOCAL_SESSION.text(prefs, "USERCODE");
                ServerConnection server = connection;
                // The server sign-out is skipped, and counted as success, when there is no
                // connection or no stored user. If SignOut throws, control jumps to the catch
                // block, so the local data below is not cleared.
                boolean ok = server == null || user.isEmpty() || server.SignOut(user);
                // APP_ID is kept; only the user's data is removed.
                prefs.edit().remove("USERCODE").remove("USERNAME").remove("ACCESS").remove("IMAGE_URL").commit();
                USERCODE = "";
                TIL_Access = new SparseArray<>();
                SparseArray<String> res = new SparseArray<>();
                res.put(0, ok ? "0" : "E-0001");
                res.put(1, ok ? "Signed Out" : server.ErrorMessage);
                // Results are posted to the main looper, so the callback may touch views.
                main.post(() -> callback.onActionComplete(res));
            } catch (Exception e) {
                // Any exception skips the remaining steps and is reported on the main thread
                // through onActionError.
                main.post(() -> callback.onActionError(e));
            }
        }).start();
    }

    /** Stores the connection profile and applies it to the session. */
    public static void SaveProfile(Context context, ConnectionProfile profile) {
        prefs(context).edit()
                .putString("SERVER_URL", profile.ServerURL)
                .putString("DB_NAME", profile.Primary_DB_NAME)
                .putString("CLIENT_CODE", profile.ClientCode)
                .putString("COMPANY", profile.Company)
                .putString("BRANCH", profile.Branch)
                .commit();
        // Re-running ini rebuilds the profile, identifiers, connection and database from the
        // values just written.
        ini(context, CURRENT_APPID);
    }

    /** Empties the local trip tables and forgets the open document. */
    public static void ResetLocalData(Context context) {
        // openDB makes sure a database exists even if ini never ran.
        openDB(context);
        myDB.ResetTrips();
        // Removing these keys means LOCAL_SESSION reads CURRENT_DOCNO and CURRENT_ACTION back as
        // "".
        prefs(context).edit().remove("CURRENT_DOCNO").remove("CURRENT_ACTION").commit();
    }
}
