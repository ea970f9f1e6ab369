/*
 * Starts the app and sends the user either to a connection profile or to the main menu. It reads
 * APPID and MODULE overrides from the launching intent, loads the shared session for the app id,
 * and then decides where to go. With no server URL it opens the connections screen, whose "xx"
 * answer reruns Start. With a user code already stored it goes straight on; otherwise it waits for
 * the login button, whose sign-in runs on an io thread and answers a code/message SparseArray.
 * Before the menu it asks for location when neither fine nor coarse is granted, and GoMain
 * finishes this screen so back does not return to it.
 */
package com.solrinix.gendelivery;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.view.DeviceUpdateService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** Launcher: loads the session, asks for a connection profile when there is none, and signs in. */
public class SplashActivity extends MyAppActivity {
    /**
     * Default app id, replaced by a non-empty APPID extra and passed to GLOBAL_SESSION.ini on
     * every Start.
     */
    private String appId = "GENDELIVERY";
    private TextInputEditText txtUser, txtPassword;
    private TextView txtMessage, txtHeader;

    /** ConnectionsActivity returns Status "xx" when the profile was saved. */
    private final ActivityResultLauncher<Intent> launchConnections = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A screen closed without data or with any other Status changes nothing, and the
                // splash stays as it was.
                Intent data = result.getData();
                if (result.getResultCode() == Activity.RESULT_OK && data != null
                        && "xx".equalsIgnoreCase(data.getStringExtra("Status"))) {
                    // Start reloads the session, so the profile just saved supplies the header's
                    // database name and the URL check.
                    Start();
                }
            });

    /** The menu opens whatever the answer: without the permission the service keeps position 0,0. */
    private final ActivityResultLauncher<String[]> launchLocation = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), granted -> GoMain());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Binding(SplashActivity.class);
        Bundle extras = getIntent().getExtras();
        String module = "DELIVERY";
        if (extras != null) {
            // Reading with an empty default avoids null; a missing or empty extra keeps the
            // default value.
            if (!extras.getString("APPID", "").isEmpty()) appId = extras.getString("APPID");
            if (!extras.getString("MODULE", "").isEmpty()) module = extras.getString("MODULE");
        }
        // The module is written to the shared session before Start runs.
        GLOBAL_SESSION.CURRENT_MODULE = module;

        txtHeader = findViewById(R.id.txtHeader);
        txtUser = findViewById(R.id.txtUser);
        txtPassword = findViewById(R.id.txtPassword);
        txtMessage = findViewById(R.id.txtMessage);
        ((TextView) findViewById(R.id.txtFooter)).setText(Html.fromHtml(getString(R.string.app_power) + " <b>" + Utils.getMyVersion(this) + "</b>"));
        findViewById(R.id.btnLogin).setOnClickListener(v -> SignIn());
        findViewById(R.id.btnDB).setOnClickListener(v -> OpenConnections());
        // Start runs last because it writes txtHeader and may open another screen.
        Start();
    }

    /** (Re)loads the session; then asks for a profile, goes on to the menu, or waits for sign-in. */
    void Start() {
        // The session is reinitialised on every call, so returning from the connections screen
        // picks up the new profile.
        GLOBAL_SESSION.ini(this, appId);
        txtHeader.setText(Html.fromHtml("<b>" + getString(R.string.app_name) + "</b> //" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME));
        // An empty ServerURL means there is no usable profile. A stored USERCODE skips the form.
        // Otherwise nothing more happens here and the form waits for the login button.
        if (GLOBAL_SESSION.CurrentProfile.ServerURL.isEmpty()) {
            OpenConnections();
        } else if (!new LOCAL_SESSION(this).USERCODE.isEmpty()) {
            OpenMain();
        }
    }

    void OpenConnections() {
        launchConnections.launch(new Intent(this, ConnectionsActivity.class));
    }

    /** Asks for the location first when neither location permission is granted. */
    void OpenMain() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Either grant is enough; the request is made only when both are missing.
        if (ContextCompat.checkSelfPermission(this, location[0]) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, location[1]) == PackageManager.PERMISSION_GRANTED) {
            GoMain();
        } else {
            launchLocation.launch(location);
        }
    }

    /** The signed-in user goes on to the menu; the device position is kept from now on. */
    void GoMain() {
        startService(new Intent(this, DeviceUpdateService.class));
        startActivity(new Intent(this, MainActivity.class));
        // Finishing after starting MainActivity removes the splash from the back stack.
        finish();
    }

    void ShowError(String msg) {
        txtMessage.setText(msg);
        txtMessage.setVisibility(View.VISIBLE);
        // The message is shown both inline under the form and in a dialog.
        ErrorDialog(msg);
    }

    void SignIn() {
        // The user code is trimmed and the password is sent exactly as typed.
        String user = String.valueOf(txtUser.getText()).trim();
        String password = String.valueOf(txtPassword.getText());
        // An empty user code stops before any network work or progress view.
        if (user.isEmpty()) {
            ShowError("User Code Is Required!");
            return;
        }
        // A message from an earlier attempt is hidden before the new one starts.
        txtMessage.setVisibility(View.GONE);
        Utils.hideKeyboard(this);
        StatusView(true, "Please Wait...");
        // The sign-in runs on an io thread. Any exception becomes the same shape as a server reply
        // (code "E-0006" at key 0, message at key 1), so the subscriber handles both alike.
        Observable.fromCallable(() -> {
            try {
                publishStatus("Signing In...");
                return GLOBAL_SESSION.SignIn(this, user, password);
            } catch (Exception e) {
                SparseArray<String> res = new SparseArray<>();
                res.put(0, "E-0006");
                res.put(1, String.valueOf(e.getMessage()));
                return res;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(res -> {
            StatusView(false, "");
            // Code "0" at key 0 means success. Any other code shows key 1, or "Sign In Failed"
            // when key 1 is empty; for example {0:"E-0006", 1:"timeout"} shows "timeout".
            if ("0".equals(Utils.Number_Map_String(res, 0))) {
                OpenMain();
            } else {
                String msg = Utils.Number_Map_String(res, 1);
                ShowError(msg.isEmpty() ? "Sign In Failed" : msg);
            }
        }, err -> {
            StatusView(false, "");
            ShowError(String.valueOf(err.getMessage()));
        });
    }
}
