/*
 * Robolectric tests for MainActivity, the menu screen, run against the stub server with ADMIN
 * signed in. They cover selecting a trip, the back dialog, resuming from saved preferences, and
 * turning pagination off. Activities are built separately, so each result is handed back to the
 * menu with receiveResult. The helpers measure the list by hand so that its rows exist as child
 * views that can be clicked. Resume state is written to the preferences file named after the app,
 * under CURRENT_DOCNO and CURRENT_ACTION.
 */
package com.solrinix.gendelivery;

import static com.solrinix.gendelivery.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.view.OutTruckActivity;
import com.solrinix.gendelivery.view.TripSheetActivity;
import com.solrinix.gendelivery.view.TripsActivity;
import com.solrinix.gendelivery.view.TrucksActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The menu: back asks Close or Logout, select a trip, resume, the pagination setting on the lists. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("ADMIN");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    private Activity menu() {
        // setup takes the menu through create, start and resume, so any start-up work is already
        // queued.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /** Waits for the next activity started for a result and checks its class. */
    private ShadowActivity.IntentForResult next(Activity a, Class<?> c) throws Exception {
        // The menu may launch its next screen only after background work finishes, so the looper
        // is idled until an intent is waiting.
        idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult ifr = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(c.getName(), ifr.intent.getComponent().getClassName());
        return ifr;
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.lstEvents);
        // Without a measure and layout pass, the RecyclerView creates no child rows to click. The
        // 20000-pixel height leaves room to lay out every row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    private static int rows(Activity a) {
        RecyclerView.Adapter<?> ad = ((RecyclerView) a.findViewById(R.id.lstEvents)).getAdapter();
        // Returns -1 while no adapter is attached, so "not loaded yet" can be told apart from an
        // empty list.
        return ad == null ? -1 : ad.getItemCount();
    }

    private void save(String docNo, String action) {
        // commit writes synchronously, so a menu built right after this call reads the new values.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("CURRENT_DOCNO", docNo).putString("CURRENT_ACTION", action).commit();
    }

    private String pref(String key) {
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).getString(key, "");
    }

    @Test
    public void selectTripDownloadsItAndOpensTheSheet() throws Exception {
        Activity main = menu();
        // Waits for the title, which shows that the menu has finished loading the user.
        idleUntil(() -> ((TextView) main.findViewById(R.id.txtTitle)).getText().toString().endsWith("'s MENU"));
        main.findViewById(R.id.btnSelectTrip).performClick();
        ShadowActivity.IntentForResult ifr = next(main, TripsActivity.class);
        // The menu asks TripsActivity for status level 1 in EDIT mode.
        assertEquals(1, ifr.intent.getIntExtra("STATUS_LEVEL", 0));
        assertEquals("EDIT", ifr.intent.getStringExtra("METHOD"));
        Activity trips = Robolectric.buildActivity(TripsActivity.class, ifr.intent).setup().get();
        idleUntil(() -> rows(trips) > 0);
        list(trips).getChildAt(0).performClick();
        // Robolectric does not pass results between activities built separately, so the picker's
        // result is handed to the menu here.
        shadowOf(main).receiveResult(ifr.intent, shadowOf(trips).getResultCode(), shadowOf(trips).getResultIntent());

        // After the result arrives, the menu opens the trip sheet. It has saved 2 detail lines and
        // one START log locally, and stored "1001" and "TRIP" for resuming.
        Intent sheet = next(main, TripSheetActivity.class).intent;
        assertEquals("1001", ((DeliveryTrip) sheet.getSerializableExtra("TRIP")).SHEETNO);
        assertEquals(2, GLOBAL_SESSION.myDB.getDeliveryTripDetls("01", "001", "1001").size());
        List<DeliveryTripLog> logs = GLOBAL_SESSION.myDB.getDeliveryTripLogs("01", "001", "1001", "", "");
        assertEquals(1, logs.size());
        assertEquals("START", logs.get(0).ACTION);
        assertEquals("1001 TRIP", pref("CURRENT_DOCNO") + " " + pref("CURRENT_ACTION"));
    }

    @Test
    public void backOnTheMenuAsksCloseOrLogout() {
        Activity main = menu();
        // Back does not finish the menu. It opens a dialog, and the dialog's btnNo, labelled
        // "[Close]", is what finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        Button close = ShadowDialog.getLatestDialog().findViewById(R.id.btnNo);
        assertEquals("[Close]", close.getText().toString());
        close.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void resumeReopensTheSavedScreen() throws Exception {
        // Each fresh menu reopens the screen that matches the saved action: OUT_TRUCK gives
        // OutTruckActivity, and TRIP gives TripSheetActivity.
        save("1001", "OUT_TRUCK");
        next(menu(), OutTruckActivity.class);
        save("1001", "TRIP");
        next(menu(), TripSheetActivity.class);
    }

    @Test
    public void paginationOffListsAllTrucks() throws Exception {
        Activity set = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra("USERCODE", "ADMIN").putExtra("SHOW_RESET", true)).setup().get();
        ((CheckBox) set.findViewById(R.id.chkPagination)).setChecked(false);
        set.findViewById(R.id.btnDone).performClick();
        // SettingsActivity reports a saved change with Status "9".
        assertEquals("9", shadowOf(set).getResultIntent().getStringExtra("Status"));
        // Reloads the parameters so the session sees pagination switched off before the list
        // opens.
        GLOBAL_SESSION.LoadLocalParameters(app, "ADMIN");

        Activity trucks = Robolectric.buildActivity(TrucksActivity.class, new Intent(app, TrucksActivity.class)).setup().get();
        // A count of 0 or more means the adapter is attached; rows returns -1 before that.
        idleUntil(() -> rows(trucks) >= 0);
        assertEquals(14, rows(trucks));
        // With paging off, the footer shows a record count instead of a page fraction such as
        // "1/2".
        assertEquals("Records 14", ((TextView) trucks.findViewById(R.id.txtFooter)).getText().toString());
    }
}
