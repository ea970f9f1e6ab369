/*
 * Static helpers for the screens: quoting values into T-SQL text, lenient number and map lookups,
 * fixed-locale date and number formats, network and version checks, image loading through Glide or
 * raw HTTP, and a one-button message dialog. getImageBytes reuses ServerConnection.readAll, and
 * MyAppActivity builds its dialogs with MessageDialog. Apart from the two shared date formats,
 * none of them keeps state.
 */
package com.solrinix.genesis_core.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.view.BoldDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Small helpers shared by the screens. */
public class Utils {
    /**
     * Locale.US keeps digits and separators fixed whatever the device language; both formats are
     * shared static instances.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /** 'text' with each ' doubled, for the T-SQL batches. */
    public static String QuotedStr(String text) {
        // Doubles each single quote and wraps the result, so it's becomes 'it''s' and null becomes
        // ''.
        return "'" + (text == null ? "" : text.replace("'", "''")) + "'";
    }

    public static String QuotedStr(int number) {
        // Numbers are quoted too: 42 gives '42'.
        return "'" + number + "'";
    }

    /** The value at key, or "" when missing. */
    public static String Number_Map_String(SparseArray<String> map, int key) {
        // A null map and a missing key both give "", as with key 2 of a failed ServerConnection
        // result.
        String value = map == null ? null : map.get(key);
        return value == null ? "" : value;
    }

    /** The number in text, or 0. */
    public static int String2Int(String text) {
        try {
            // Trims first, so " 42 " gives 42; null, "4.5", "" or a value past the int range all
            // land in the catch and give 0.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static Spanned fromHtml(String html) {
        String source = html == null ? "" : html;
        // From Android N on, legacy mode is passed explicitly; earlier versions have only the
        // one-argument form. Null reads as empty text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(source);
    }

    public static String formatDecimal(double value) {
        // Two fixed decimals with comma grouping in US symbols: 1234.5 gives "1,234.50".
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /** The app's versionName, or "". */
    public static String getMyVersion(Context context) {
        try {
            // Any lookup failure, and a null versionName, give "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Loads an image from url into view (Glide), with the loader picture meanwhile and on error. */
    public static void DisplayImage(Context context, String url, ImageView view) {
        if (url == null || url.isEmpty() || view == null) return;
        // Glide refuses a destroyed activity, so a load into a closing screen is dropped.
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) return;
        Glide.with(context).load(url).placeholder(R.drawable.loader1).error(R.drawable.loader1).into(view);
    }

    /** The bytes at url (HTTP GET); throws on an HTTP error. */
    public static byte[] getImageBytes(String url) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(5000);
        http.setReadTimeout(30000);
        try {
            int status = http.getResponseCode();
            // Statuses of 400 and up throw instead of returning the error page's bytes.
            if (status >= 400) throw new IOException("HTTP " + status + " " + url);
            return ServerConnection.readAll(http.getInputStream());
        } finally {
            // Runs after readAll has read and closed the stream, or after the throw.
            http.disconnect();
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Falls back to the window's decor view so that a window token exists when nothing has
        // focus.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** A message box (layout dialog_query) with an OK button; type 0 success, 1 error. The caller shows it. */
    public static Dialog MessageDialog(Context context, String title, String msg, int type) {
        // The dialog is built but not shown; the caller shows it and may first add a dismiss
        // listener, as MyAppActivity does.
        final BoldDialog dialog = new BoldDialog(context, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        ((TextView) dialog.findViewById(R.id.message)).setText(fromHtml(msg));
        Button btnYes = dialog.findViewById(R.id.btnYes);
        btnYes.setText("OK");
        btnYes.setOnClickListener(v -> dialog.dismiss());
        // Only one button is wanted, so the No button is hidden; the close button dismisses the
        // dialog just as OK does.
        dialog.findViewById(R.id.btnNo).setVisibility(View.GONE);
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }
}
