/*
 * Robolectric tests for the list pickers and the truck check-in and check-out screens, run against
 * the stub server with ADMIN signed in. A picker is started for a result. The helpers child, tap
 * and back then build the picker, click a row and hand the result back to the parent. The field
 * launched links each back to the intent that child read, so a picker must be answered before the
 * next one is opened. The helpers measure the list so its rows are laid out. Saved trips are
 * checked by reading the server and the local database. A last test binds adapter cards directly
 * to check that a rebound card shows the new record.
 */
package com.solrinix.gendelivery;

import static com.solrinix.gendelivery.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.view.AssistantsActivity;
import com.solrinix.gendelivery.view.DocChecklistActivity;
import com.solrinix.gendelivery.view.DriversActivity;
import com.solrinix.gendelivery.view.InTruckActivity;
import com.solrinix.gendelivery.view.NewTripActivity;
import com.solrinix.gendelivery.view.OutTruckActivity;
import com.solrinix.gendelivery.view.TripsActivity;
import com.solrinix.gendelivery.view.TrucksActivity;
import com.solrinix.gendelivery.view.widget.RecyclerTripsAdapter;
import com.solrinix.gendelivery.view.widget.RecyclerTrucksAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.FLTVEHICLES;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The list pickers and their cards, through New Trip, Out Truck (with the paged checklist) and In Truck against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * Holds the intent of the picker most recently built by child. back passes it to
     * receiveResult, so the result is matched to that request.
     */
    private Intent launched;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("ADMIN");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    @Test
    public void newTripPicksTruckDriverAssistants() throws Exception {
        NewTripActivity trip = Robolectric.buildActivity(NewTripActivity.class).setup().get();
        ((TextView) trip.findViewById(R.id.txtNotes)).setText("Test run");
        // Each choose call taps a row in the picker and returns its result before the next picker
        // opens, because launched holds only one intent.
        choose(trip, open(trip, R.id.btnTruck, TrucksActivity.class), "TRK-04");
        choose(trip, open(trip, R.id.btnDriver, DriversActivity.class), "D002");
        choose(trip, open(trip, R.id.btnAssistant1, AssistantsActivity.class), "A001");
        Activity second = open(trip, R.id.btnAssistant2, AssistantsActivity.class);
        assertEquals("Select Assistant", text(second, R.id.txtHeader));
        // The second assistant list shows 3 rows and leaves out A001, which is already chosen as
        // the first assistant.
        assertEquals(3, titles(second).size());
        assertFalse(titles(second).contains("A001"));
        choose(trip, second, "A003");
        trip.findViewById(R.id.btnDone).performClick();
        // The save finishes asynchronously, so the test waits for the screen to close.
        idleUntil(trip::isFinishing);
        assertEquals("7", shadowOf(trip).getResultIntent().getStringExtra("Status"));
        // The new trip is stored locally under sheet 1003 with every chosen value and the notes.
        DeliveryTrip local = GLOBAL_SESSION.myDB.getDELTripSheetHead("01", "001", "1003");
        assertEquals("TRK-04 D002 A001 A003 Test run", local.REGNO + " " + local.DRIVER + " "
                + local.ASSISTANT1 + " " + local.ASSISTANT2 + " " + local.COMMENTS);
    }

    @Test
    public void trucksSearchAndSecondPage() throws Exception {
        Activity trucks = Robolectric.buildActivity(TrucksActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TrucksActivity.class)).setup().get();
        // Page 1 shows 12 of the 14 trucks, and the footer reads "1/2".
        idleUntil(() -> rows(trucks) == 12);
        assertEquals("1/2", text(trucks, R.id.txtFooter));
        ViewGroup pager = trucks.findViewById(R.id.pagePager);
        assertEquals("1 2 >>", buttons(pager));
        // Child 1 of the pager is the "2" button. Page 2 then holds the last 2 trucks, and the
        // pager trades ">>" for a leading "<<".
        pager.getChildAt(1).performClick();
        idleUntil(() -> rows(trucks) == 2);
        assertEquals("2/2", text(trucks, R.id.txtFooter));
        assertEquals("<< 1 2", buttons(pager));
        TextView words = trucks.findViewById(R.id.edtWords);
        words.setText("Hino");
        // Pressing Enter in the search field runs the search. "Hino" matches 7 trucks, which fit
        // on one page.
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idleUntil(() -> rows(trucks) == 7);
        assertEquals("1/1", text(trucks, R.id.txtFooter));
    }

    @Test
    public void outTruckStartsTrip() throws Exception {
        // Adds 11 lines to sheet 1001, and each add returns "0". With the sheet's 2 existing lines
        // there are 13, so the checklist shows 12 on page 1 and 1 on page 2.
        for (int n = 1; n <= 11; n++) {
            DeliveryTripDetl line = new DeliveryTripDetl();
            line.SHEETNO = "1001";
            line.TXTP = "POSCSH";
            line.DOCNO = "CS-90" + n;
            assertEquals("0", GLOBAL_SESSION.connection.AddTripLine(line).get(0));
        }
        DeliveryTrip trip = pickTrip(1, "OUT_TRUCK", "1001");
        GLOBAL_SESSION.CurrentProfile = null;
        OutTruckActivity out = Robolectric.buildActivity(OutTruckActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OutTruckActivity.class).putExtra("TRIP", trip)).setup().get();
        idleUntil(() -> text(out, R.id.btnDocument).contains("1001"));
        out.findViewById(R.id.btnLineChecks).performClick();
        Activity checks = child(out, DocChecklistActivity.class);
        // Ticks the first row on page 1, moves to page 2 and ticks its only row, then goes back.
        // On page 2, pager child 1 is the "1" button.
        idleUntil(() -> rows(checks) == 12);
        layout(checks).getChildAt(0).findViewById(R.id.btnCheck).performClick();
        ViewGroup pager = checks.findViewById(R.id.pagePager);
        pager.getChildAt(1).performClick();
        idleUntil(() -> rows(checks) == 1);
        layout(checks).getChildAt(0).findViewById(R.id.btnCheck).performClick();
        pager.getChildAt(1).performClick();
        idleUntil(() -> rows(checks) == 12);
        // The tick on page 1 survived paging away and back, and the second row is still unticked.
        assertTrue(((CompoundButton) layout(checks).getChildAt(0).findViewById(R.id.btnCheck)).isChecked());
        assertFalse(((CompoundButton) layout(checks).getChildAt(1).findViewById(R.id.btnCheck)).isChecked());
        checks.findViewById(R.id.btnDone).performClick();
        back(out, checks);
        // The checklist result gives 2 ticked of 13 lines.
        assertEquals("2/13 Checked", text(out, R.id.btnLineChecks));
        // A KM of 0 is refused with a dialog, and the screen stays open; 1200 is then accepted.
        save(out, "0");
        assertEquals("Start KM Can Not ZERO Or Less!", TestSupport.latestDialogText());
        save(out, "1200");
        idleUntil(out::isFinishing);
        assertEquals("7", shadowOf(out).getResultIntent().getStringExtra("Status"));
        DeliveryTrip s = GLOBAL_SESSION.connection.GetDeliveryTrip("", "1001");
        // On the server, the sheet moves to status 2 with StartKM 1200, and its comments are left
        // as they were.
        assertEquals("2 1200 Morning run, driver's pick", s.STATUS + " " + s.StartKM + " " + s.COMMENTS);
        List<String> actions = actions("1001");
        // One "SEC-OUT CHECKED OUT" entry for each of the two lines that were ticked.
        assertEquals(2, Collections.frequency(actions, "SEC-OUT CHECKED OUT"));
    }

    @Test
    public void inTruckEndsTrip() throws Exception {
        // Sheet 1002 is taken from the level-2 list in IN_TRUCK mode.
        DeliveryTrip trip = pickTrip(2, "IN_TRUCK", "1002");
        GLOBAL_SESSION.CurrentProfile = null;
        InTruckActivity in = Robolectric.buildActivity(InTruckActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InTruckActivity.class).putExtra("TRIP", trip)).setup().get();
        idleUntil(() -> text(in, R.id.btnDocument).contains("1002"));
        ((TextView) in.findViewById(R.id.txtReturns)).setText("3");
        ((TextView) in.findViewById(R.id.txtPallets)).setText("5");
        save(in, "0");
        assertEquals("End KM Can Not ZERO Or Less!", TestSupport.latestDialogText());
        save(in, "1500");
        idleUntil(in::isFinishing);
        assertEquals("7", shadowOf(in).getResultIntent().getStringExtra("Status"));
        DeliveryTrip s = GLOBAL_SESSION.connection.GetDeliveryTrip("", "1002");
        // Ending the trip sets status 7 and EndKM 1500, and logs the returns, pallets and KM as
        // separate actions.
        assertEquals("7 1500", s.STATUS + " " + s.EndKM);
        List<String> actions = actions("1002");
        assertTrue(actions.toString(), actions.contains("END-RETURNS 3") && actions.contains("END-PALLETS 5")
                && actions.contains("END-KM 1500"));
    }

    @Test
    public void outAndInTruckWithNoTripSheetRefuseToSave() throws Exception {
        for (Class<? extends Activity> c : List.of(OutTruckActivity.class, InTruckActivity.class)) {
            // Opened without a TRIP extra, each screen starts TripsActivity at once. The test
            // leaves that request unanswered.
            Activity a = Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)).setup().get();
            idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
            assertEquals(TripsActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
            // Gaining and then losing focus on the KM field runs any focus-loss handling before
            // the save.
            a.findViewById(R.id.txtKM).requestFocus();
            a.findViewById(R.id.txtKM).clearFocus();
            save(a, "1200");
            // Even with a valid KM, saving is refused because no sheet was selected, and the
            // screen does not finish.
            assertEquals("No Trip Sheet Selected!", TestSupport.latestDialogText());
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void recycledCardsShowTheirOwnRecordWhenAFieldIsMissing() {
        DeliveryTrip full = new DeliveryTrip(), missing = new DeliveryTrip();
        full.SHEETNO = "1001";
        full.REGNO = "TRK-01";
        missing.SHEETNO = "1002";
        missing.COMMENTS = null;
        FLTVEHICLES truck = new FLTVEHICLES(), noMake = new FLTVEHICLES();
        truck.RegisterNo = "TRK-01";
        noMake.RegisterNo = "TRK-02";
        noMake.Make = null;
        noMake.Model = "300";
        // An array lets the click lambdas record the position they were given.
        int[] tapped = {-1, -1};
        RecyclerTripsAdapter trips = new RecyclerTripsAdapter(List.of(full, missing));
        trips.setOnClickListner((v, i) -> tapped[0] = i);
        RecyclerTrucksAdapter trucks = new RecyclerTrucksAdapter(List.of(truck, noMake));
        trucks.setOnClickListner((v, i) -> tapped[1] = i);
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
        StringBuilder titles = new StringBuilder();
        // Each adapter binds one card to record 0 and then rebinds it to record 1, whose fields
        // are null or unset. The titles "Trip: #1002" and "TRK-02 - " show that nothing from
        // record 0 is left, and the clicks report position 1.
        for (RecyclerView.Adapter<RecyclerView.ViewHolder> a : List.of(cast(trips), cast(trucks))) {
            RecyclerView.ViewHolder card = a.createViewHolder(parent, 0);
            a.bindViewHolder(card, 0);
            a.bindViewHolder(card, 1);
            card.itemView.performClick();
            titles.append(((TextView) card.itemView.findViewById(R.id.txtTitle)).getText()).append("|");
        }
        assertEquals("Trip: #1002|TRK-02 - |", titles.toString());
        assertEquals("1 1", tapped[0] + " " + tapped[1]);
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> cast(RecyclerView.Adapter<?> a) {
        return (RecyclerView.Adapter<RecyclerView.ViewHolder>) a;
    }

    /** TripsActivity at that level and method, as the menu starts it: tap the sheet, return TRIP. */
    private DeliveryTrip pickTrip(int level, String method, String sheetNo) throws Exception {
        // SELECTABLE makes the list a picker with the header "Select Trip". Tapping the sheet
        // finishes it with Status "0", the same METHOD and the chosen TRIP.
        Activity trips = Robolectric.buildActivity(TripsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                TripsActivity.class).putExtra("STATUS_LEVEL", level).putExtra("METHOD", method)
                .putExtra("SELECTABLE", true)).setup().get();
        assertEquals("Select Trip", text(trips, R.id.txtHeader));
        idleUntil(() -> rows(trips) > 0);
        tap(trips, "#" + sheetNo);
        Intent res = shadowOf(trips).getResultIntent();
        assertEquals("0 " + method, res.getStringExtra("Status") + " " + res.getStringExtra("METHOD"));
        return (DeliveryTrip) res.getSerializableExtra("TRIP");
    }

    private static void save(Activity a, String km) {
        ((TextView) a.findViewById(R.id.txtKM)).setText(km);
        a.findViewById(R.id.btnDone).performClick();
    }

    /**
     * Each log adds two entries, the action alone and the action followed by its value, so
     * assertions can match either form.
     */
    private static List<String> actions(String sheetNo) {
        List<String> out = new ArrayList<>();
        for (DeliveryTripLog l : GLOBAL_SESSION.connection.GetDeliveryTripLogs(sheetNo)) {
            out.add(l.ACTION);
            out.add(l.ACTION + " " + l.ACTIONVALUE);
        }
        return out;
    }

    /** Clicks the button, then starts the picker it launched and waits for its rows. */
    private Activity open(Activity parent, int button, Class<? extends Activity> c) throws Exception {
        parent.findViewById(button).performClick();
        Activity a = child(parent, c);
        idleUntil(() -> rows(a) > 0);
        return a;
    }

    private Activity child(Activity parent, Class<? extends Activity> c) {
        // Takes the intent the parent has already started; unlike MenuTest's next, it does not
        // wait for one to appear.
        launched = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(c.getName(), launched.getComponent().getClassName());
        return Robolectric.buildActivity(c, launched).setup().get();
    }

    /** Taps the row in the picker and hands its result back to the parent. */
    private void choose(Activity parent, Activity picker, String title) {
        tap(picker, title);
        back(parent, picker);
    }

    private void back(Activity parent, Activity a) {
        // A picker that returned a result must have finished itself after the tap.
        assertTrue(a.isFinishing());
        shadowOf(parent).receiveResult(launched, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
    }

    /**
     * Matches the first title that contains the text and clicks the child at that index. This
     * relies on layout having made every row a child, in adapter order.
     */
    private static void tap(Activity a, String title) {
        int i = 0;
        for (String t : titles(a)) {
            if (t.contains(title)) {
                layout(a).getChildAt(i).performClick();
                return;
            }
            i++;
        }
        // Fails with every visible title, so a missing row is easy to diagnose.
        throw new AssertionError(title + " not in " + titles(a));
    }

    private static int rows(Activity a) {
        RecyclerView.Adapter<?> ad = ((RecyclerView) a.findViewById(R.id.lstEvents)).getAdapter();
        return ad == null ? -1 : ad.getItemCount();
    }

    private static RecyclerView layout(Activity a) {
        RecyclerView rv = a.findViewById(R.id.lstEvents);
        // Laid out at a fixed 1080 by 20000 pixels, so every row of a page becomes a child view.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv;
    }

    private static List<String> titles(Activity a) {
        RecyclerView rv = layout(a);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        return out;
    }

    /**
     * Joins the pager's button labels with single spaces, for example "1 2 >>".
     */
    private static String buttons(ViewGroup pager) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < pager.getChildCount(); i++)
            b.append(i == 0 ? "" : " ").append(((TextView) pager.getChildAt(i)).getText());
        return b.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
