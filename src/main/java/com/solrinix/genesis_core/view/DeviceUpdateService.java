/*
 * Registers the service once as a listener on the network and GPS providers. Before requesting
 * updates, it seeds the coordinates from each provider's last known fix. Every fix it receives is
 * written into the session as decimal strings. A provider that is disabled, missing or not
 * permitted is skipped, and the previous coordinates stay in place. onDestroy unregisters the
 * listener and clears the manager, so a later start registers again.
 */
package com.solrinix.genesis_core.view;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

/** Keeps GLOBAL_SESSION.LATITUDE / LONGITUDE from the device's GPS and network providers. */
public class DeviceUpdateService extends Service implements LocationListener {
    private LocationManager manager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The guard on a null manager means repeated start commands never register the listener
        // twice.
        if (manager == null) {
            manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // network first, so a GPS fix wins
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                try {
                    // getSystemService can return null, so the check stays inside the loop and
                    // each provider is skipped in that case.
                    if (manager == null || !manager.isProviderEnabled(provider)) continue;
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null) onLocationChanged(last);
                    // Asks for updates no more often than every 10,000 ms, and only after a move
                    // of at least 10 metres.
                    manager.requestLocationUpdates(provider, 10000, 10, this);
                } catch (SecurityException | IllegalArgumentException e) {
                    e.fillInStackTrace(); // no permission or no such provider: keep the last values
                }
            }
        }
        // The system may recreate the service with a null intent. The intent is never read, so
        // that is harmless.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Whichever provider reports last overwrites both values; String.valueOf gives text such
        // as "-33.9".
        GLOBAL_SESSION.LATITUDE = String.valueOf(location.getLatitude());
        GLOBAL_SESSION.LONGITUDE = String.valueOf(location.getLongitude());
    }

    // abstract before API 29
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (manager != null) manager.removeUpdates(this);
        manager = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
