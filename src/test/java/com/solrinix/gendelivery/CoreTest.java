/*
 * Robolectric tests for the genesis_core layer, run against the stub server from TestSupport. Each
 * test restarts the server, loads a profile and resets the session's user code and access map. The
 * tests cover the SQL quoting helpers, parameters that change after sign-in, paged and unpaged
 * truck fetches, an error message that is set and then cleared on one connection, a trip-head
 * upsert, and MainActivity's logo following NetworkCheckService's broadcasts.
 */
package com.solrinix.gendelivery;

import static com.solrinix.gendelivery.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.widget.ImageView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.ServerConnection;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.services.NetworkCheckService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** genesis_core: Utils, the session, the connection's paging and errors, LocalDB, the network check service. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Session fields are static and outlive a single test in the same JVM, so they are reset
        // here.
        GLOBAL_SESSION.USERCODE = "";
        GLOBAL_SESSION.TIL_Access = new SparseArray<>();
        TestSupport.startServer();
        app = TestSupport.profile();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    @Test
    public void utilsQuoteAndMap() {
        assertEquals("'it''s'", Utils.QuotedStr("it's"));
        assertEquals("'5'", Utils.QuotedStr(5));
        SparseArray<String> m = new SparseArray<>();
        m.put(1, "a");
        assertEquals("", Utils.Number_Map_String(m, 2));
    }

    @Test
    public void loadLocalParametersNeedsSignIn() {
        // Before sign-in the first parameter is "707.1"; after signing in as ADMIN it is "0", and
        // access entry 110 is "Y".
        assertEquals("707.1", GLOBAL_SESSION.LoadLocalParameters(app, "ADMIN").get(0));
        TestSupport.signIn("ADMIN");
        assertEquals("0 Y", GLOBAL_SESSION.LoadLocalParameters(app, "ADMIN").get(0) + " " + GLOBAL_SESSION.TIL_Access.get(110));
    }

    @Test
    public void trucksPagedCounts() {
        ServerConnection c = GLOBAL_SESSION.connection;
        // The stub has 14 trucks. With 12 per page, page 2 holds 2 trucks and the paging fields
        // read 2 pages, page 2. With paging off, all 14 come back and TOTAL_PAGES is 0.
        assertEquals(2, c.GetTrucks("", 2, 12, true).size());
        assertEquals("2 2", c.TOTAL_PAGES + " " + c.PAGE_NUM);
        assertEquals(14, c.GetTrucks("", 2, 12, false).size());
        assertEquals(0, c.TOTAL_PAGES);
    }

    @Test
    public void failedCallSetsErrorMessageGoodCallClearsIt() throws Exception {
        ServerConnection c = GLOBAL_SESSION.connection;
        TestSupport.stopServer();
        // With the server stopped, the call returns an empty list and fills ErrorMessage instead
        // of throwing.
        assertTrue(c.GetTrucks("", 1, 12, true).isEmpty());
        assertFalse(c.ErrorMessage.isEmpty());
        TestSupport.startServer();
        TestSupport.profile();
        c.ServerURL = TestSupport.serverUrl(); // the same connection that failed
        // A successful call on the object that failed earlier must empty ErrorMessage again.
        assertEquals(12, c.GetTrucks("", 1, 12, true).size());
        assertEquals("", c.ErrorMessage);
    }

    @Test
    public void tripHeadInsertThenUpdate() {
        DeliveryTrip t = new DeliveryTrip();
        t.CO = "01"; t.BRANCH = "001"; t.SHEETNO = "1001"; t.DRIVER = "D001";
        // The first call inserts the head and the second updates it under the same key, which
        // leaves one row holding driver D002.
        assertTrue(GLOBAL_SESSION.myDB.updateDELTripSheetHead(t));
        t.DRIVER = "D002";
        assertTrue(GLOBAL_SESSION.myDB.updateDELTripSheetHead(t));
        assertEquals("D002", GLOBAL_SESSION.myDB.getDELTripSheetHead("01", "001", "1001").DRIVER);
        assertEquals(1, DatabaseUtils.queryNumEntries(GLOBAL_SESSION.myDB.getReadableDatabase(), "DELTripSheetHead"));
    }

    @Test
    public void menuCloudFollowsServer() throws Exception {
        TestSupport.signIn("ADMIN");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView logo = main.findViewById(R.id.imgLogo);
        logo.setImageDrawable(null); // only the service's broadcast may set it now
        // Starts the service with flags 0 and start id 1, which runs its first check at once.
        ServiceController<NetworkCheckService> sc = Robolectric.buildService(NetworkCheckService.class).create().startCommand(0, 1);
        try {
            // The first ping succeeds and shows the cloud; after the server stops, the next check
            // swaps in the crossed cloud.
            idleUntil(() -> shows(logo, R.drawable.cloud));
            TestSupport.stopServer();
            idleUntil(() -> shows(logo, R.drawable.cloud_cross));
        } finally {
            // Destroying the service shuts its executor down, so no pings carry on into later
            // tests.
            sc.destroy();
        }
    }

    /**
     * Compares the resource the drawable was created from; an empty view never matches.
     */
    private static boolean shows(ImageView v, int res) {
        Drawable d = v.getDrawable();
        return d != null && shadowOf(d).getCreatedFromResId() == res;
    }
}
