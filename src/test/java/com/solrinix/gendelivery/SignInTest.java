/*
 * Drives sign-in, the menu, logout, the connection screen and settings reset under Robolectric,
 * against a server process that TestSupport starts fresh before each test and stops after it. Most
 * tests go through menu(), which types credentials into SplashActivity, answers its location
 * permission request, checks that Splash starts DeviceUpdateService and MainActivity, then builds
 * MainActivity from the captured intent. GLOBAL_SESSION is static and shared across tests, so
 * setUp resets the coordinates and reloads the connection profile every time. The service intent
 * menu() captures is kept in a field so a test can later build the service with the same extras.
 */
package com.solrinix.gendelivery;

import static com.solrinix.gendelivery.TestSupport.idleUntil;
import static com.solrinix.gendelivery.TestSupport.latestDialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.view.DeviceUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/** Sign-in through the launcher and its location request, the menu by access flags, logout, connection profile, settings. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Set by menu() from the service Splash started; null until menu() has run in the current
     * test.
     */
    private Intent service;

    @Before
    public void setUp() throws Exception {
        // Resets the shared coordinates so a location left by an earlier test cannot satisfy the
        // "1.5 2.5" assertion.
        GLOBAL_SESSION.LATITUDE = "0";
        GLOBAL_SESSION.LONGITUDE = "0";
        // Must come before profile(), which saves serverUrl() and so needs the port startServer
        // has just picked.
        TestSupport.startServer();
        TestSupport.profile();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the process here means the next startServer begins from new seed data in a new
        // temp directory.
        TestSupport.stopServer();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A null intent means a plain launch intent for cls; setup() takes the activity through
     * create, start and resume before it is returned.
     */
    private static Activity start(Class<? extends Activity> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(app(), cls) : intent).setup().get();
    }

    /**
     * Casting to TextView lets the same helper fill EditText fields as well.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Returns right after the click; the sign-in it starts finishes in the background, so callers
     * idle the looper before reading any result.
     */
    private static Activity signIn(String user, String password) {
        Activity splash = start(SplashActivity.class, null);
        type(splash, R.id.txtUser, user);
        type(splash, R.id.txtPassword, password);
        splash.findViewById(R.id.btnLogin).performClick();
        return splash;
    }

    /** Signs in through Splash, answers its location request, then opens the menu it starts and waits for its title. */
    private Activity menu(String user, boolean allowLocation) throws Exception {
        // Every menu() sign-in uses password 1234, the same one TestSupport.signIn uses.
        Activity splash = signIn(user, "1234");
        // Splash asks for location permission after its sign-in, so this wait is how the test
        // knows the background work has reached that point.
        idleUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);
        // No service may have started yet: DeviceUpdateService is expected only after the
        // permission answer.
        assertNull(shadowOf(splash).peekNextStartedService());
        // Robolectric records the permission request as a started activity with this action;
        // taking it off the queue here is what lets the MainActivity intent be read further down.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest ask = shadowOf(splash).getLastRequestedPermission();
        // One answer is used for every requested permission, and the results array below holds two
        // entries, so Splash is expected to ask for exactly two.
        int answer = allowLocation ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // On allow, the permissions are also granted to the application, so later permission
        // checks (in the service too) see them as held.
        if (allowLocation) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
        splash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{answer, answer});
        // Splash finishes itself on the answer, whether granted or denied.
        assertTrue(splash.isFinishing());
        // Checked for both answers, so the service starts even when location was denied.
        service = shadowOf(splash).getNextStartedService();
        assertEquals(DeviceUpdateService.class.getName(), service.getComponent().getClassName());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building MainActivity from Splash's own intent keeps whatever extras Splash put on it.
        Activity main = start(MainActivity.class, next);
        // The title is filled after loading, so the wait ends once it reads like "<name>'s MENU".
        idleUntil(() -> ((TextView) main.findViewById(R.id.txtTitle)).getText().toString().endsWith("'s MENU"));
        return main;
    }

    /**
     * A GPS fix stamped with the current time, used both as the last known location and as a live
     * update.
     */
    private static Location at(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void adminSeesAllButtonsAndIsTracked() throws Exception {
        // ADMIN signs in with location allowed, so all four buttons show and the service can read
        // locations.
        Activity main = menu("ADMIN", true);
        assertEquals("Admin User's MENU", ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
        for (int id : new int[]{R.id.btnNewTrip, R.id.btnSelectTrip, R.id.btnOutTruck, R.id.btnInTruck}) {
            assertTrue(shown(main, id));
        }
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and given a last known fix before the service is created, so its
        // first read can be checked at once.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(1.5, 2.5));
        // startCommand(0, 1) delivers the captured intent with flags 0 and start id 1.
        ServiceController<DeviceUpdateService> sc = Robolectric.buildService(DeviceUpdateService.class, service).create().startCommand(0, 1);
        try {
            // The service writes the last known fix into GLOBAL_SESSION as strings: 1.5 and 2.5
            // become "1.5" and "2.5".
            assertEquals("1.5 2.5", GLOBAL_SESSION.LATITUDE + " " + GLOBAL_SESSION.LONGITUDE);
            shadowOf(lm).simulateLocation(at(3.0, 4.0));
            // simulateLocation posts the update; idling the main looper delivers it to the service
            // before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("3.0 4.0", GLOBAL_SESSION.LATITUDE + " " + GLOBAL_SESSION.LONGITUDE);
        } finally {
            // Destroyed in finally so the service does not outlive the test even when an assertion
            // fails.
            sc.destroy();
        }
    }

    @Test
    public void clerkSeesNoTruckButtons() throws Exception {
        // CLERK reaches the menu with location denied; its access flags keep the trip buttons but
        // hide both truck buttons.
        Activity main = menu("CLERK", false);
        assertTrue(shown(main, R.id.btnNewTrip) && shown(main, R.id.btnSelectTrip));
        assertFalse(shown(main, R.id.btnOutTruck) || shown(main, R.id.btnInTruck));
    }

    @Test
    public void wrongPasswordStaysOnSplash() throws Exception {
        Activity splash = signIn("", "1234");
        // Read right after the click without idling, so the empty user code is rejected on the
        // main thread.
        assertEquals("User Code Is Required!", latestDialogText());
        type(splash, R.id.txtUser, "ADMIN");
        type(splash, R.id.txtPassword, "bad");
        splash.findViewById(R.id.btnLogin).performClick();
        TextView msg = splash.findViewById(R.id.txtMessage);
        // The rejection of the bad password comes from the server in the background, so the test
        // waits for the message label to change.
        idleUntil(() -> msg.getText().toString().equals("Invalid User Or Password"));
        assertTrue(shown(splash, R.id.txtMessage));
        assertEquals("Invalid User Or Password", latestDialogText());
        // Splash stays open and no user code is stored in LOCAL_SESSION after a failed sign-in.
        assertFalse(splash.isFinishing());
        assertEquals("", new LOCAL_SESSION(splash).USERCODE);
    }

    @Test
    public void logoutReturnsToSignIn() throws Exception {
        Activity main = menu("ADMIN", true);
        main.findViewById(R.id.btnPower).performClick();
        // The power button asks for confirmation first; clicking Yes in that dialog is what logs
        // out.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        idleUntil(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        // Splash is reopened with APPID "GENDELIVERY", the id TestSupport.profile passes to
        // GLOBAL_SESSION.ini.
        assertEquals("GENDELIVERY", next.getStringExtra("APPID"));
        Activity splash = start(SplashActivity.class, next);
        // Opened with that intent, Splash shows the login button again and the stored user code is
        // empty.
        assertFalse(splash.isFinishing());
        assertTrue(shown(splash, R.id.btnLogin));
        assertEquals("", new LOCAL_SESSION(splash).USERCODE);
    }

    @Test
    public void connectionSaveChangesServerUrl() throws Exception {
        Activity splash = start(SplashActivity.class, null);
        splash.findViewById(R.id.btnDB).performClick();
        // The request intent is kept so the connection screen's result can be handed back to
        // Splash by hand.
        ShadowActivity.IntentForResult ifr = shadowOf(splash).getNextStartedActivityForResult();
        Activity con = start(ConnectionsActivity.class, ifr.intent);
        // The connection screen is filled from the profile TestSupport saved.
        assertEquals(TestSupport.serverUrl(), ((TextView) con.findViewById(R.id.txtServerURL)).getText().toString());
        type(con, R.id.txtDatabase, "");
        con.findViewById(R.id.btnDone).performClick();
        // An empty database field is refused with a dialog and the screen stays open.
        assertEquals("Server URL And Database Are Required!", latestDialogText());
        type(con, R.id.txtDatabase, "OTHERDB");
        // The new URL does not have to answer; the test only checks that it is saved and applied.
        type(con, R.id.txtServerURL, "http://127.0.0.1:9/");
        con.findViewById(R.id.btnDone).performClick();
        assertTrue(con.isFinishing());
        // The connection screen finishes with a result whose Status extra is "xx".
        assertEquals("xx", shadowOf(con).getResultIntent().getStringExtra("Status"));
        // Results do not pass on their own between activities built separately here, so they are
        // delivered to Splash explicitly; Splash then reloads the session profile read below.
        shadowOf(splash).receiveResult(ifr.intent, shadowOf(con).getResultCode(), shadowOf(con).getResultIntent());
        assertEquals("http://127.0.0.1:9/", GLOBAL_SESSION.connection.ServerURL);
        // The header ends with "//" and the new database name once Splash has applied the profile.
        assertTrue(((TextView) splash.findViewById(R.id.txtHeader)).getText().toString().endsWith("//OTHERDB"));
    }

    @Test
    public void settingsResetEmptiesLocalTrips() throws Exception {
        TestSupport.signIn("ADMIN");
        Activity set = start(SettingsActivity.class, null);
        // Opened without SHOW_RESET, the settings screen hides the reset button.
        assertFalse(shown(set, R.id.btnReset));

        // Seeds a local trip head, one line and the current-trip preferences so the reset has
        // something to clear.
        DeliveryTrip trip = new DeliveryTrip();
        trip.CO = "01"; trip.BRANCH = "001"; trip.SHEETNO = "1001";
        DeliveryTripDetl line = new DeliveryTripDetl();
        line.CO = "01"; line.BRANCH = "001"; line.SHEETNO = "1001"; line.DOCNO = "CS-3001";
        assertTrue(GLOBAL_SESSION.myDB.updateDELTripSheetHead(trip));
        GLOBAL_SESSION.myDB.createDeliveryTripDetl(Collections.singletonList(line));
        app().getSharedPreferences(app().getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("CURRENT_DOCNO", "1001").putString("CURRENT_ACTION", "TRIP").commit();

        // A second settings screen, this time with SHOW_RESET true so the reset button is shown.
        set = start(SettingsActivity.class, new Intent(app(), SettingsActivity.class).putExtra("SHOW_RESET", true));
        set.findViewById(R.id.btnReset).performClick();
        // Reset asks for confirmation first; Yes in the latest dialog carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        assertEquals("xx", shadowOf(set).getResultIntent().getStringExtra("Status"));
        // After the reset the local head is gone, its lines are empty and CURRENT_DOCNO reads "".
        assertNull(GLOBAL_SESSION.myDB.getDELTripSheetHead("01", "001", "1001"));
        assertTrue(GLOBAL_SESSION.myDB.getDeliveryTripDetls("01", "001", "1001").isEmpty());
        assertEquals("", new LOCAL_SESSION(set).CURRENT_DOCNO);
    }
}
