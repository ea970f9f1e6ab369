package com.solrinix.gendelivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts the company server's stand-in (stubs/) in its own process and sets the app up against it. */
public final class TestSupport {
    private static Process server;
    private static int port;

    private TestSupport() {
    }

    /** A fresh server with fresh seed data, on a free port of 127.0.0.1. */
    public static void startServer() throws Exception {
        stopServer();
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File data = Files.createTempDirectory("stubdata").toFile();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "stubs.CompanyServer", String.valueOf(port), data.getPath())
                .redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(serverUrl() + "V1/Ping").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.getOutputStream().write("{}".getBytes());
                if (c.getResponseCode() == 200) return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the stub server did not start; see " + data + "/server.log");
    }

    public static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            server.waitFor();
            server = null;
        }
    }

    public static String serverUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Saves the connection profile at the stub and loads the session from it, as after ConnectionsActivity. */
    public static Application profile() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("SERVER_URL", serverUrl()).putString("DB_NAME", "GENDB").putString("CLIENT_CODE", "GEN")
                .putString("COMPANY", "01").putString("BRANCH", "001").commit();
        GLOBAL_SESSION.CurrentProfile = null;
        GLOBAL_SESSION.ini(app, "GENDELIVERY");
        return app;
    }

    /** Signs the user in on the stub (password 1234) and loads the parameters, as SplashActivity does. */
    public static void signIn(String user) {
        Application app = profile();
        String code = GLOBAL_SESSION.SignIn(app, user, "1234").get(0);
        if (!"0".equals(code)) throw new IllegalStateException("sign-in failed: " + code);
        GLOBAL_SESSION.LoadLocalParameters(app, user);
    }

    /** Runs the main looper until the condition holds (background work included), or fails after 15 s. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 15 s");
            Thread.sleep(10);
        }
    }

    /** The message of the dialog shown last (Utils.MessageDialog / dialog_query), or "". */
    public static String latestDialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d == null ? null : d.findViewById(R.id.message);
        return msg == null ? "" : msg.getText().toString();
    }
}
