/*
 * Exercises TripSheetActivity against a server started fresh for each test, signed in as ADMIN.
 * Rows of RecyclerView lists are created and bound straight through their adapters, so the test
 * reads each row's views without any scrolling. pick() follows the path of adding a document: a
 * button starts a select screen for a result, the test builds that screen, clicks its first row
 * and hands the result back to the sheet. Dialogs are reached through
 * ShadowDialog.getLatestDialog(), so each dialog check assumes the dialog it wants was the last
 * one shown.
 */
package com.solrinix.gendelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.view.SelectInvoicesActivity;
import com.solrinix.gendelivery.view.TripSheetActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The trip sheet against the stub server: adding documents, a delivery, logs and details. */
@RunWith(RobolectricTestRunner.class)
public class TripSheetTest {
    /**
     * Robolectric's application, used both for building intents and for the shared preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); lines() and line() read their list from it, so open() must run first.
     */
    private TripSheetActivity sheet;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.signIn("ADMIN");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    private void open(Intent intent) throws Exception {
        sheet = Robolectric.buildActivity(TripSheetActivity.class, intent).setup().get();
        TextView header = sheet.findViewById(R.id.txtHeader);
        // The header is filled after loading, so the wait ends once it starts with "Trip: #".
        TestSupport.idleUntil(() -> header.getText().toString().startsWith("Trip: #"));
    }

    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter(RecyclerView list) {
        // The unchecked cast lets createViewHolder and bindViewHolder be called with a plain
        // ViewHolder.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        return a;
    }

    /** Row pos of a list, bound by its adapter. */
    private View row(RecyclerView list, int pos) {
        // Uses view type 0 for every row and a new holder each call; the returned view is never
        // attached to the list.
        RecyclerView.ViewHolder h = adapter(list).createViewHolder(list, 0);
        adapter(list).bindViewHolder(h, pos);
        return h.itemView;
    }

    private int lines() {
        RecyclerView list = sheet.findViewById(R.id.lstEvents);
        // -1 while no adapter is set, so waiting for 0 means waiting for a loaded but empty list.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private View line(String docNo) {
        RecyclerView list = sheet.findViewById(R.id.lstEvents);
        // Matches the row label "#" plus the number, so "CS-3001" finds a row showing "#CS-3001";
        // fails when no row has it.
        for (int i = 0; i < lines(); i++) {
            View r = row(list, i);
            if (((TextView) r.findViewById(R.id.lblDocNo)).getText().toString().equals("#" + docNo)) return r;
        }
        throw new AssertionError("no line " + docNo);
    }

    /** The list of the dialog shown last, once its adapter is set. */
    private RecyclerView dialogList(int id) throws Exception {
        // Waits until the latest dialog holds a RecyclerView with this id whose adapter is already
        // set.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(id) instanceof RecyclerView
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(id)).getAdapter() != null);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Picks the first record of the Select screen the button opens and hands it to the sheet. */
    private void pick(int button, int linesAfter) throws Exception {
        sheet.findViewById(button).performClick();
        ShadowActivity.IntentForResult ifr = shadowOf(sheet).getNextStartedActivityForResult();
        // The screen class comes from the started intent, so one helper serves every Add button.
        Class<? extends Activity> screen = Class.forName(ifr.intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity child = Robolectric.buildActivity(screen, ifr.intent).setup().get();
        RecyclerView list = child.findViewById(R.id.lstEvents);
        // Waits until the select screen has loaded at least one record before clicking the first.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        row(list, 0).performClick();
        // The child's result code and intent are handed back to the sheet, which then adds the
        // chosen document.
        shadowOf(sheet).receiveResult(ifr.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Waits for the sheet's count to reach linesAfter, giving 1, 2 and 3 across the three
        // picks of the first test.
        TestSupport.idleUntil(() -> lines() == linesAfter);
    }

    @Test
    public void addsADispatchNoteAnOrderAndAnInvoiceToANewTrip() throws Exception {
        DeliveryTrip trip = new DeliveryTrip();
        trip.REGNO = "TRK-03";
        trip.DRIVER = "D003";
        trip.STATUS = "1";
        // The trip is created on the server with action START; item 2 of the returned list is the
        // new sheet number.
        trip.SHEETNO = GLOBAL_SESSION.connection.SaveTripHeader(trip, "", "START", "").get(2);
        trip.CO = "01";
        trip.BRANCH = "001";
        // CO and BRANCH are set after the server call and before the head is saved locally.
        GLOBAL_SESSION.myDB.updateDELTripSheetHead(trip);
        // Marking the sheet as the current trip lets TripSheetActivity open it without a TRIP
        // extra.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                .putString("CURRENT_DOCNO", trip.SHEETNO).putString("CURRENT_ACTION", "TRIP").commit();
        open(new Intent(app, TripSheetActivity.class));
        // The header shows the sheet number the server returned, which this assertion expects to
        // be 1003.
        assertEquals("Trip: #1003", ((TextView) sheet.findViewById(R.id.txtHeader)).getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.txtTrip)).getText().toString().contains("TRK-03"));
        // Waits for the loaded, empty list, then checks that the empty view shows.
        TestSupport.idleUntil(() -> lines() == 0);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.EmptyForm).getVisibility());
        pick(R.id.btnAddDispatch, 1);
        pick(R.id.btnAddOrder, 2);
        pick(R.id.btnAddInvoice, 3);
        assertEquals(View.GONE, sheet.findViewById(R.id.EmptyForm).getVisibility());
        // The server holds the same three lines as the sheet, so each pick was saved there too.
        assertEquals(3, GLOBAL_SESSION.connection.GetDeliveryTripDetls("1003").size());
    }

    @Test
    public void recordsADeliveryAndShowsLogsAndDetails() throws Exception {
        // Trip 1001 is fetched from the server, stored locally with its lines, then passed to the
        // sheet as the TRIP extra.
        DeliveryTrip trip = GLOBAL_SESSION.connection.GetDeliveryTrip("", "1001");
        GLOBAL_SESSION.myDB.updateDELTripSheetHead(trip);
        GLOBAL_SESSION.myDB.createDeliveryTripDetl(GLOBAL_SESSION.connection.GetDeliveryTripDetls("1001"));
        open(new Intent(app, TripSheetActivity.class).putExtra("TRIP", trip));
        TestSupport.idleUntil(() -> lines() == 2);

        line("CS-3001").findViewById(R.id.btnTransition).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnSave).performClick();
        // Saving without a recipient name is refused with a dialog, and the delivery dialog stays
        // open.
        assertEquals("Recipient Name Is Required!", TestSupport.latestDialogText());
        for (int i = 0; i < 2; i++) {
            d.findViewById(R.id.btnPhoto).performClick();
            ShadowActivity.IntentForResult camera = shadowOf(sheet).getNextStartedActivityForResult();
            // Each round answers the camera request with an 8 by 8 bitmap under "data", the
            // thumbnail extra the dialog reads.
            shadowOf(sheet).receiveResult(camera.intent, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        }
        GridView photos = d.findViewById(R.id.gridImages);
        assertEquals(2, photos.getAdapter().getCount());
        // Deleting the first of two photos leaves one, the only one expected on the server later.
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.btnDelete).performClick();
        assertEquals(1, photos.getAdapter().getCount());
        ((EditText) d.findViewById(R.id.txtRecipient)).setText("Mary Shop");
        d.findViewById(R.id.btnSave).performClick();
        // The save runs in the background, so the wait ends when the dialog closes.
        TestSupport.idleUntil(() -> !d.isShowing());

        int delivered = 0;
        for (DeliveryTripImage img : GLOBAL_SESSION.connection.GetDeliveryTripImages("1001"))
            if (img.ACTION.equals("DELIVERED") && img.DOCNO.equals("CS-3001")) delivered++;
        assertEquals(1, delivered);
        View done = line("CS-3001");
        assertTrue(((TextView) done.findViewById(R.id.description)).getText().toString().contains("Delivered @"));
        // A delivered line shows "Delivered @" and hides its transition button.
        assertEquals(View.GONE, done.findViewById(R.id.btnTransition).getVisibility());

        // Logs: the delivery's log, then its one image
        done.findViewById(R.id.btnLogs).performClick();
        RecyclerView logs = dialogList(R.id.lstItems);
        View withImages = null;
        for (int i = 0; i < logs.getAdapter().getItemCount(); i++) {
            View r = row(logs, i);
            // Keeps the last log row whose images button is visible; the click below fails when no
            // row has one.
            if (r.findViewById(R.id.btnImages).getVisibility() == View.VISIBLE) withImages = r;
        }
        withImages.findViewById(R.id.btnImages).performClick();
        GridView images = ShadowDialog.getLatestDialog().findViewById(R.id.gridImages);
        // The images dialog holds the one photo saved with the delivery.
        assertEquals(1, images.getAdapter().getCount());

        // Details: a dispatch note's lines and invoices, an invoice's lines
        line("DN-5001").findViewById(R.id.btnDetails).performClick();
        // A dispatch note's details show three lines in the first list and two invoices in the
        // second.
        assertEquals(3, dialogList(R.id.lstItems).getAdapter().getItemCount());
        assertEquals(2, dialogList(R.id.lstItems2).getAdapter().getItemCount());
        Dialog dispatch = ShadowDialog.getLatestDialog();
        line("CS-3001").findViewById(R.id.btnDetails).performClick();
        // The dispatch dialog is still the latest until the new one shows, so the test waits for
        // the change before reading it.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != dispatch);
        assertTrue(dialogList(R.id.lstItems).getAdapter().getItemCount() >= 2);
    }

    @Test
    public void aSearchThatMatchesNothingShowsTheEmptyView() throws Exception {
        // A search word that matches nothing; SELECTABLE asks for a screen whose rows can be
        // picked.
        Intent intent = new Intent(app, SelectInvoicesActivity.class).putExtra("WORD", "no-such-word").putExtra("SELECTABLE", true);
        Activity select = Robolectric.buildActivity(SelectInvoicesActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> select.findViewById(R.id.EmptyForm).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, select.findViewById(R.id.lstEvents).getVisibility());
        // The empty result shows the empty view, hides the list and raises no message dialog.
        assertEquals("", TestSupport.latestDialogText());
    }
}
