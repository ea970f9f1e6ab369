/*
 * Runs a server reachability check on one background thread. The check runs once at start and then
 * again five seconds after each check ends. Each result goes out as a broadcast limited to this
 * app's package, sent from the main thread. The session connection is read only for its server
 * URL, and the ping itself goes through a separate connection. onDestroy stops the executor and
 * clears it, and the posted runnable checks for that before it sends anything.
 */
package com.solrinix.genesis_core.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.ServerConnection;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Pings the server at once and every 5 s while it lives; broadcasts "network_status" with "server_reachable". */
public class NetworkCheckService extends Service {
    /**
     * Posts results to the main thread, which is also the thread where onDestroy clears the
     * executor, so the null check in Check sees a current value.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService executor;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command creates and schedules the executor, so repeated starts
        // never stack extra checks.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "NetworkCheck");
                // A daemon thread does not hold the JVM open after everything else has ended.
                t.setDaemon(true);
                return t;
            });
            executor.scheduleWithFixedDelay(this::Check, 0, 5, TimeUnit.SECONDS);
        }
        // If the system kills the service, it is not recreated until someone starts it again.
        return START_NOT_STICKY;
    }

    private void Check() {
        // Before any sign-in has set a session connection, ok stays false and the server is
        // reported unreachable.
        ServerConnection shared = GLOBAL_SESSION.connection;
        boolean ok = false;
        try {
            // a connection of its own, so the screens' TOTAL_PAGES and ErrorMessage stay theirs
            ok = shared != null && new ServerConnection(shared.ServerURL).Ping();
        } catch (Exception ignored) {
        }
        final boolean reachable = ok;
        main.post(() -> {
            // A check that finishes after onDestroy finds the executor null and sends no
            // broadcast.
            if (executor != null) {
                sendBroadcast(new Intent("network_status").setPackage(getPackageName()).putExtra("server_reachable", reachable));
            }
        });
    }

    @Override
    public void onDestroy() {
        // shutdownNow cancels the schedule and interrupts a ping that is still running.
        if (executor != null) executor.shutdownNow();
        executor = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
