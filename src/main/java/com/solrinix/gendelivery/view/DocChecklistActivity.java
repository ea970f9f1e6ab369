/*
 * Shows the lines of one delivery trip, passed in the TRIP extra, as a checklist the user ticks
 * page by page, and returns the ticked lines to the caller. onCreate reads the trip, sets up the
 * global session when needed and wires the header, footer, empty view and list. It then asks
 * RefreshMethod for page 1. Each page is fetched off the main thread from the shared
 * GLOBAL_SESSION.connection, merged into TripLines so ticks made on earlier pages survive, and
 * shown through RecyclerTripItemsCheckerAdapter, and the row of page buttons is rebuilt so each
 * button calls RefreshMethod again. Done hands TripLines back under TRIPLINES, while Back and the
 * back key close with only a status.
 */
package com.solrinix.gendelivery.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrinix.gendelivery.R;
import com.solrinix.gendelivery.SplashActivity;
import com.solrinix.gendelivery.view.widget.RecyclerTripItemsCheckerAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.MyAppActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocChecklistActivity extends MyAppActivity {
    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;

    /**
     * Shows the ticked and loaded line counts that DisplayTotals writes, as ticked/total.
     */
    private TextView txtTotal;
    private RecyclerView listDoc;
    private LinearLayout vwPager;
    TextView txtFooter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private View EmptyView;
    private TextView MessageEmpty;

    /**
     * The trip whose lines are listed. It stays null when the TRIP extra is missing, and
     * RefreshMethod then closes the screen at once.
     */
    private DeliveryTrip CurrentTrip;

    /**
     * Page size passed as pagemax to every GetDeliveryTripDetls call.
     */
    int pagemax = 12;
    /**
     * Page most recently requested, kept so that a swipe refresh reloads that page rather than
     * page 1.
     */
    private int last_page = 1;

    /**
     * Lines from every page fetched so far, in first-seen order. The adapter ticks these same
     * objects, so their Checked flags are what SaveTrip returns.
     */
    private List<DeliveryTripDetl> TripLines = new ArrayList<>();
    /**
     * Subscription of the load in flight. It is disposed when a new load subscribes or the
     * activity is destroyed.
     */
    private Disposable loading;

    /**
     * Closes without a TRIPLINES extra, so ticks made here are not handed back, yet the result is
     * still RESULT_OK with Status "0", just as from Done.
     */
    void Out() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "0");
        setResult(Activity.RESULT_OK,returnIntent);
        curActivity.finish();
    }

    /**
     * Must run after session is created and before the header and list are loaded, because both
     * read CurrentTrip and the fetch relies on GLOBAL_SESSION.
     */
    void DB_INI(){
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey("TRIP")) {
                // A missing TRIP key leaves CurrentTrip null.
                CurrentTrip = (DeliveryTrip)extra.get("TRIP");
            }
        }

        // Global setup is redone only when there is no profile or its primary database name is
        // null or empty; it reads APP_ID and USERCODE from the local session.
        if (GLOBAL_SESSION.CurrentProfile == null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null ||
                GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()){

            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }
    }
    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);

        if(CurrentTrip != null)
        {
            // SHEETNO passes through Html.fromHtml, so any markup in it is rendered rather than
            // shown as text.
            txtHeader.setText(Html.fromHtml("Trip Lines: #" + CurrentTrip.SHEETNO));
        }

        Button btnDone = findViewById(R.id.btnDone);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.setText(Utils.fromHtml("Done"));

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> Out());
        // Done returns the ticks and Back discards them.
        btnDone.setOnClickListener(v -> SaveTrip());
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);

        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils. DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Switches between the list and the empty view for the page just shown; true shows the list.
     * The empty message is set again on every call, so it shows the same text each time.
     */
    private void ShowRecords(boolean action)
    {
        MessageEmpty.setText(Html.fromHtml("No Record Found!!"));
        if(action)
        {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }
        else
        {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs last in onCreate because the load it starts writes to txtFooter, EmptyView and
     * MessageEmpty, which the earlier steps must already have found.
     */
    void loadMain_Controls() {
        txtTotal = findViewById(R.id.txtTotal);

        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);

        //region RECYCLER
        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());

        // The pull spinner is dismissed at once because RefreshMethod shows its own loading
        // status.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Reload the last displayed page
            swipeRefreshLayout.setRefreshing(false);

            RefreshMethod(last_page);
        });
        //endregion

        //REFRESHER
        RefreshMethod(1);
    }

    /**
     * TripLines holds every line loaded so far, from all pages, with its tick.
     */
    void SaveTrip()
    {
        // The cast works because TripLines is the ArrayList it was created as, and ArrayList is
        // Serializable. Lines on pages never opened are not in the list, so the caller gets them
        // absent rather than unticked.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "0");
        returnIntent.putExtra("TRIPLINES", (Serializable) TripLines);
        setResult(Activity.RESULT_OK,returnIntent);
        curActivity.finish();
    }

    /**
     * Counts ticks over all loaded pages, not only the page shown. For example, with 3 of 24
     * loaded lines ticked the label reads "3/24".
     */
    void DisplayTotals()
    {
        int intTotal = 0;

        for(DeliveryTripDetl det:  TripLines)
        {
            if(det.Checked){intTotal+=1;}
        }

        txtTotal.setText(String.valueOf(intTotal) + "/" + String.valueOf(TripLines.size()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_checklist);

        // The setup order matters: session before DB_INI, DB_INI before the header, and the empty
        // and footer views before loadMain_Controls starts the first load. An exception skips the
        // remaining steps and only shows a toast, and the activity stays open.
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(this);

            DB_INI();

            //SUB
            loadEmpty_Controls();

            //HEADER
            loadHeader_Controls();

            //FOOTER
            loadFooter_Controls();

            //MAIN
            loadMain_Controls();
        }
        catch (Exception e){
           e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStatus_Controls();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a pending load from calling back into the views of a finished activity.
        if (loading != null) loading.dispose();
        super.onDestroy();
    }

    //region ACTIVITY RESULT
    protected ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        // Created in a field initializer, so the launcher is registered before the
                        // activity starts, as registerForActivityResult requires. Only a RESULT_OK
                        // result that carries data is read.
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            final String sucmsg = "0";
                            final String errmsg = "1";
                            final String vwmsg = "x";
                            String MSG_STATUS = "";
                            String MESSAGE = "";

                            session = new LOCAL_SESSION(curActivity);

                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // There are no request codes
                                Intent data = result.getData();
                                if(data != null) {
                                    Bundle extra = data.getExtras();
                                    if(extra != null) {
                                        if(extra.containsKey("Status")) {
                                            MSG_STATUS = extra.getString("Status");
                                        }
                                        if(extra.containsKey("Message")) {
                                            MESSAGE = extra.getString("Message");
                                        }
                                        // MSG is read after Message, so when both are present MSG
                                        // wins.
                                        if(extra.containsKey("MSG")) {
                                            MESSAGE = extra.getString("MSG");
                                        }
                                    }

                                    // Status "0" shows a success dialog and "1" an error dialog,
                                    // each only when the message is non-empty. "x" or "X" closes
                                    // this screen too. Any other value, including no Status, is
                                    // ignored.
                                    switch (MSG_STATUS.toLowerCase())
                                    {
                                        case sucmsg:
                                            if(!MESSAGE.isEmpty()){
                                                SuccessDialog(MESSAGE);
                                            }

                                            break;
                                        case errmsg:
                                            if(!MESSAGE.isEmpty()){
                                                ErrorDialog(MESSAGE);
                                            }
                                            break;
                                        case vwmsg:
                                            curActivity.finish();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    });
    //endregion

    @Override
    public void onBackPressed() {
        // The system back key discards ticks the same way the Back button does.
        Out();
    }

    //Refresh Method
    private void RefreshMethod(int intPage)
    {
        //UPDATE LAST PAGE
        last_page = intPage;

        // With no trip there is nothing to load, so the else branch closes the screen. This also
        // happens during onCreate when TRIP is missing.
        if(CurrentTrip != null)
        {
            StatusView(true, "Loading Records...");

            // The page this call asked for; onNext builds the pager around it rather than around
            // last_page, which a later call may already have changed.
            final int page = intPage;

            // fromCallable runs the fetch only on subscription, so it runs on the subscribeOn
            // thread. A thrown exception reaches onError instead of onNext.
            Observable<List<DeliveryTripDetl>> observable = Observable.fromCallable(() -> {
                // Background work here
                List<DeliveryTripDetl> list = new ArrayList<>();
                try {
                    // An exception is passed on to onError, which shows it.
                    list = GLOBAL_SESSION.connection.GetDeliveryTripDetls(GLOBAL_SESSION.APP_VERSION, CurrentTrip.SHEETNO, "", page, pagemax,true, new String[0]);
                } catch (Exception e) {
                    e.fillInStackTrace();
                    throw e;
                }
                return list;
            });

            //region RX
            // One load at a time: a new load cancels the one before, and they run in turn on one
            // thread, so the shared connection's page counts are this load's.
            observable.subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<DeliveryTripDetl>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            if (loading != null) loading.dispose();
                            loading = d;
                        }

                        // Runs on the main thread with one page of lines.
                        @Override
                        public void onNext(List<DeliveryTripDetl> list) {
                            //Stop Updating
                            StatusView(false, "");

                            try {
                                // FILL LIST: a line loaded before keeps its tick, a new one is added
                                for (int i = 0; i < list.size(); i++) {
                                    // A fetched line matches a stored one when TXTP, DOCNO and
                                    // DISPATCHNO agree. The page entry is then replaced by the
                                    // stored object, so the adapter edits the instance held in
                                    // TripLines. If several stored lines match, the last match
                                    // wins.
                                    for (DeliveryTripDetl t : TripLines)
                                        if (t.TXTP.equals(list.get(i).TXTP) && t.DOCNO.equals(list.get(i).DOCNO) && t.DISPATCHNO == list.get(i).DISPATCHNO)
                                            list.set(i, t);
                                    // After a replacement, contains finds the stored object
                                    // because equals is reflexive, so it is not added twice, while
                                    // unmatched lines are appended. For example, going back to
                                    // page 1 after page 2 adds nothing and keeps page 1's ticks.
                                    if (!TripLines.contains(list.get(i))) TripLines.add(list.get(i));
                                }

                                //PAGINATION
                                int intColor = R.drawable.button_normal;

                                // PAGE_NUM, TOTAL_PAGES and ErrorMessage are read from the shared
                                // connection after the call; loads run one at a time, so they are
                                // this query's.
                                if(GLOBAL_SESSION.connection.TOTAL_PAGES > 0)
                                {
                                    // For example, this shows "2/5" in bold when the connection
                                    // reports page 2 of 5.
                                    txtFooter.setText(Html.fromHtml("<b>" + String.valueOf(GLOBAL_SESSION.connection.PAGE_NUM) + "/" + String.valueOf(GLOBAL_SESSION.connection.TOTAL_PAGES) + "</b>"));

                                    // The whole row is rebuilt on every load, so buttons and tags
                                    // from the previous page do not linger.
                                    vwPager.removeAllViews();

                                    Button tbn = null;
                                    // Each page button is 200 px wide, with 10 px side margins and
                                    // 5 px top and bottom margins.
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    layoutParams.setMargins(10, 5, 10, 5);

                                    // No buttons are drawn when there is a single page or when the
                                    // requested page is past the last one, but the footer text is
                                    // still set.
                                    if(GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1 && page <= GLOBAL_SESSION.connection.TOTAL_PAGES)
                                    {
                                        boolean blnSingle = true;
                                        // intTo limits the forward loop, so at most one following
                                        // page gets its own button.
                                        int intTo = page + 2;

                                        //PREVIOUS
                                        if(page > 1)
                                        {
                                            // Before the current page come a "<<" button tagged 1
                                            // and then one button for page - 1.
                                            tbn = new Button(curActivity);
                                            tbn.setLayoutParams(layoutParams);
                                            tbn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            tbn.setTag(1);
                                            tbn.setText("<<");
                                            tbn.setHint("First Page");
                                            tbn.setOnClickListener(v -> {
                                                int intPage = (int) v.getTag();

                                                RefreshMethod(intPage);
                                            });
                                            vwPager.addView(tbn);

                                            // The loop runs once, for page - 1, which is at least
                                            // 1 here because page > 1, so the i > 0 check passes.
                                            for(int i = page - 1 ; i < page; i++)
                                            {
                                                if(i > 0)
                                                {
                                                    tbn = new Button(curActivity);
                                                    tbn.setLayoutParams(layoutParams);
                                                    tbn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    tbn.setTag(i);
                                                    tbn.setText(String.valueOf(i));
                                                    tbn.setHint("Page " + String.valueOf(i));
                                                    tbn.setOnClickListener(v -> {
                                                        int intPage = (int) v.getTag();

                                                        RefreshMethod(intPage);
                                                    });
                                                    vwPager.addView(tbn);
                                                }
                                            }

                                            blnSingle = false;
                                        }

                                        //SINGLE
                                        if (blnSingle) {
                                            // In every branch the current page gets the intColor
                                            // background and no click listener, so tapping it does
                                            // nothing.
                                            tbn = new Button(curActivity);
                                            tbn.setLayoutParams(layoutParams);
                                            tbn.setBackground(curActivity.getResources().getDrawable(intColor));
                                            tbn.setTag(page);
                                            tbn.setText(String.valueOf(page));
                                            tbn.setHint("Page " + String.valueOf(page));
                                            vwPager.addView(tbn);
                                        }
                                        else {
                                            if(page == GLOBAL_SESSION.connection.TOTAL_PAGES){
                                                tbn = new Button(curActivity);
                                                tbn.setLayoutParams(layoutParams);
                                                tbn.setBackground(curActivity.getResources().getDrawable(intColor));
                                                tbn.setTag(page);
                                                tbn.setText(String.valueOf(page));
                                                tbn.setHint("Page " + String.valueOf(page));
                                                vwPager.addView(tbn);
                                            }
                                            else {
                                                tbn = new Button(curActivity);
                                                tbn.setLayoutParams(layoutParams);
                                                tbn.setBackground(curActivity.getResources().getDrawable(intColor));
                                                tbn.setTag(page);
                                                tbn.setText(String.valueOf(page));
                                                tbn.setHint("Page " + String.valueOf(page));
                                                vwPager.addView(tbn);
                                            }
                                        }

                                        //NEXT
                                        for(int i = page + 1 ; i < intTo; i++)
                                        {
                                            // Only page + 1 is tried, and only when it exists. For
                                            // example, page 3 of 7 gives "<< 2 3 4 >>", page 1 of
                                            // 7 gives "1 2 >>", and page 7 of 7 gives "<< 6 7".
                                            if(i <= GLOBAL_SESSION.connection.TOTAL_PAGES)
                                            {
                                                tbn = new Button(curActivity);
                                                tbn.setLayoutParams(layoutParams);
                                                tbn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                tbn.setTag(i);
                                                tbn.setText(String.valueOf(i));
                                                tbn.setHint("Page " + String.valueOf(i));
                                                tbn.setOnClickListener(v -> {
                                                    int intPage = (int) v.getTag();

                                                    RefreshMethod(intPage);
                                                });
                                                vwPager.addView(tbn);
                                            }
                                        }

                                        // ">>" jumps to the last page, whose number is stored as
                                        // the button's tag.
                                        if(page < GLOBAL_SESSION.connection.TOTAL_PAGES)
                                        {
                                            tbn = new Button(curActivity);
                                            tbn.setLayoutParams(layoutParams);
                                            tbn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            tbn.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            tbn.setText(">>");
                                            tbn.setHint("Last Page");
                                            tbn.setOnClickListener(v -> {
                                                int intPage = (int) v.getTag();

                                                RefreshMethod(intPage);
                                            });
                                            vwPager.addView(tbn);
                                        }
                                    }
                                }
                                else
                                {
                                    // Without a page count the row is cleared and the footer shows
                                    // how many lines this load returned, for example "Records 12".
                                    vwPager.removeAllViews();
                                    txtFooter.setText(Html.fromHtml("Records <b>" + String.valueOf(list.size()) + "</b>"));
                                }

                                //DISPLAYER
                                RecyclerTripItemsCheckerAdapter recyclerAdapter = new RecyclerTripItemsCheckerAdapter(list);

                                // A new adapter over this page's list replaces the old one on each
                                // load. Because the list now holds the TripLines objects, the
                                // adapter receives them with their current Checked values.
                                listDoc.setAdapter(recyclerAdapter);

                                //region LISTENER
                                recyclerAdapter.setOnManipulationListener((buttonView, isChecked, position) -> {

                                    //RECORD AT POSITION
                                    DeliveryTripDetl CurrentRecord = list.get(position);

                                    try {
                                        // position indexes this page's list, and the tick is
                                        // written to the shared object, so TripLines reflects it
                                        // at once. An out-of-range position is caught below and
                                        // shown as an error.
                                        if (CurrentRecord != null) {
                                            CurrentRecord.Checked = isChecked;
                                        } else {
                                            StatusView(false, "");
                                            ErrorDialog("Invalid Record!!");
                                        }
                                    } catch (Exception e) {
                                        StatusView(false, "");
                                        ErrorDialog(e.getMessage());
                                    }

                                    // Totals are refreshed after every tick, even when the record
                                    // was invalid.
                                    DisplayTotals();
                                });
                                //endregion

                                DisplayTotals();

                                // The empty view depends only on this page, so a page with no
                                // lines shows it even when earlier pages loaded some.
                                ShowRecords(!list.isEmpty());

                                //VALIDATE CONNECTION MESSAGES
                                if(!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                                {
                                    // The connection can report an error message along with a
                                    // page, so the rows are shown first and the message follows in
                                    // a dialog.
                                    ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                                }
                            }
                            catch (Exception e){
                                // A failure while merging or drawing, such as a null TXTP, hides
                                // the list even though TripLines may already hold part of this
                                // page.
                                ShowRecords(false);

                                StatusView(false, "");
                                ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // After a failed fetch, the list, pager and totals keep whatever the
                            // previous load showed.
                            StatusView(false, "");
                            ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {}
                    });
            //endregion
        }
        else
        {
            // With no trip to load, the screen closes at once with the same result as Back.
            Out();
        }
    }
}
