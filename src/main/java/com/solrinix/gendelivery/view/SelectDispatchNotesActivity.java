/*
 * Shows a searchable list of dispatch note headers, fetched a page of 12 at a time through the
 * shared GLOBAL_SESSION connection. When a row with a non-empty DOCNO is tapped, the activity
 * returns it as the result and closes. onCreate must run its steps in order: set curActivity,
 * build the LOCAL_SESSION, read the extras and prepare the global profile, bind the views, then
 * start the first fetch. The search box, swipe refresh and pager buttons all go through
 * RefreshMethod. RefreshMethod records the page and calls SearchRecords, whose result rebuilds the
 * footer, the pager and the list adapter. While the activity is resumed, a broadcast receiver
 * switches the header logo between the connected and disconnected icons.
 */
package com.solrinix.gendelivery.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendelivery.R;
import com.solrinix.gendelivery.SplashActivity;
import com.solrinix.gendelivery.view.widget.RecyclerDispatchSelAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBDISPHDR;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

public class SelectDispatchNotesActivity extends MyAppActivity {

    TextView txtFooter;
    private RecyclerView listDoc;
    /**
     * Page size passed to every fetch, so each page holds at most 12 dispatch notes.
     */
    private final int pagemax = 12;
    /**
     * Only chooses the header wording, "Select" or "View". Rows are returned on tap either way.
     */
    private boolean SELECTABLE_RECORDS = true;
    private SwipeRefreshLayout swipeRefreshLayout;
    private  View EmptyView;
    private  TextInputEditText edtWords;
    private TextView MessageEmpty;
    private ImageView imgLogo;
    private MyAppActivity curActivity = null;
    /**
     * query holds the current search text, so a swipe refresh or a pager button repeats the last
     * search rather than reading the box again.
     */
    private String PICKER = "",query = "";
    private LinearLayout vwPager;
    /**
     * The page most recently requested, kept so that a swipe refresh reloads the same page instead
     * of going back to page 1.
     */
    private int last_page = 1 ;
    private  LOCAL_SESSION session ;
    private RecyclerDispatchSelAdapter objAdapter;
    /**
     * The subscription of the fetch in progress, kept so that a newer fetch or onDestroy can
     * cancel it.
     */
    private Disposable loading;

    /**
     * Closes the activity without setting a result.
     */
    void Out() {
        curActivity.finish();
    }

    /**
     * Reads the optional extras WORD, PICKER and SELECTABLE. If an extra is absent, its field
     * keeps its default. It then loads the global profile when there is none or it has no primary
     * database name. It needs session and curActivity to be set first.
     */
    void DB_INI() {
        Intent myIntent = getIntent();
        Bundle ExtraParams = myIntent.getExtras();
        if (ExtraParams != null) {
            if (ExtraParams.containsKey("WORD")) {
                query = ExtraParams.getString("WORD");
            }
            if (ExtraParams.containsKey("PICKER")) {
                PICKER = ExtraParams.getString("PICKER");
            }
            if(ExtraParams.containsKey("SELECTABLE"))
            {
                SELECTABLE_RECORDS = ExtraParams.getBoolean("SELECTABLE");
            }
        }



        // Both branches run the same two steps. An existing profile that has a primary database
        // name is left as it is.
        if(GLOBAL_SESSION.CurrentProfile==null)
        {
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }
        else if (GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null||GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty())
        {
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }


    }
    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        // With SELECTABLE left true the header reads "Select Dispatch Note"; with it false it
        // reads "View Dispatch Note".
        String _title = (SELECTABLE_RECORDS ?"Select":"View")+" Dispatch Note";
        txtHeader.setText(Html.fromHtml(_title));

        ImageButton imageButton_Exit = findViewById(R.id.btnPower);
        imageButton_Exit.setOnClickListener(view -> Out());
        imgLogo = findViewById(R.id.imgLogo);
        // Sets the first icon from the local connection check. After that, network_status
        // broadcasts replace it.
        if(Utils.isNetworkConnected(curActivity))
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        else
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
    }
    void loadEmpty_Controls()
    {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360,imgEmpty);
    }
    /**
     * Switches between the list and the empty form. The message text is set on every call, so the
     * empty form always reads "No Record Found!!".
     */
    private void ShowRecords(boolean hasRecords)
    {
        MessageEmpty.setText(Html.fromHtml("No Record Found!!"));
        if(hasRecords)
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
     * The single entry point for loading a page. It stores the page in last_page, shows the
     * loading status, then fetches with the current query.
     */
    void RefreshMethod(int page_num)
    {
        last_page = page_num;
        StatusView(true, "Loading Records...");
        SearchRecords(query,page_num);
    }
    void loadMain_Controls() {
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        vwPager = findViewById(R.id.pagePager);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The swipe spinner is stopped at once, because StatusView shows the progress for the
        // reload.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        // Enter, numpad Enter or Search on key-down submit the trimmed text and restart at
        // page 1. Other keys pass through.
        edtWords.setOnKeyListener((view, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)||(keyCode == KeyEvent.KEYCODE_SEARCH))) {
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
                return true;
            }
            return false;
        });

        // Fills the box with the WORD extra and loads page 1 for it, so the first list already
        // reflects the passed search.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dispatch_notes);
        // curActivity is set before DB_INI and the loaders because they all use it. Any failure
        // during setup is shown as a toast and the activity stays open.
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity=this;

            session = new LOCAL_SESSION(SelectDispatchNotesActivity.this);
            DB_INI();           // INITIALIZE PROFILE VALUES
            loadHeader_Controls();
            loadEmpty_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity after the default back handling, again without setting a result.
        super.onBackPressed();
        Out();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The receiver and the network check service start together here and stop together in
            // onPause, so the logo only updates while the activity is in the foreground.
            IntentFilter filter = new IntentFilter("network_status");
            // On Android 13 and later, registering a receiver needs an explicit export flag.
            // EXPORTED lets it receive the network_status broadcast sent by the service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(networkStatusReceiver, filter);
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if the receiver is not registered. The catch turns that
            // into a toast instead of a crash.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a fetch still running, so its result is never delivered to views of a destroyed
        // activity.
        if (loading != null) loading.dispose();
        super.onDestroy();
    }

    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    // A missing server_reachable extra counts as false and shows the disconnected
                    // icon.
                    boolean isServerUp = intent.getBooleanExtra("server_reachable", false);
                    if (isServerUp)
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                    else
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }
    };

    private void SearchRecords(String word, int page_num) {
        // The fetch runs on the single scheduler with pagemax (12) rows per page: one fetch at a
        // time, and a new one cancels the one before, so the shared connection's page counts are
        // this fetch's. Results are delivered on the main thread, where the views are touched.
        Observable<List<DEBDISPHDR>> myobservable = Observable.fromCallable(() -> GLOBAL_SESSION.connection.GetDebDispHdr_All(Utils.getMyVersion(curActivity),word,new String[]{"0", "1","2"},page_num,pagemax,GLOBAL_SESSION.ALLOW_PAGINATION));
        // Also passes the fixed status list {"0","1","2"}, the app version and
        // GLOBAL_SESSION.ALLOW_PAGINATION to the connection.
        myobservable.subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<DEBDISPHDR>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                // Disposing the previous subscription means a late result from an older page
                // cannot overwrite the page just requested.
                if (loading != null) loading.dispose();
                loading = d;
            }
            @Override
            public void onNext(List<DEBDISPHDR> list) {
                StatusView(false,"");
                try {
                    // When TOTAL_PAGES is positive, the footer shows "PAGE_NUM/TOTAL_PAGES". Pager
                    // buttons are only built for two or more pages, so with one page the pager
                    // stays empty. Otherwise the footer shows the row count instead.
                    if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                        txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM  + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                        vwPager.removeAllViews();
                        boolean isFirstPage = true;
                        // Every pager button shares these 200-pixel-wide layout params with small
                        // margins.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(10, 5, 10, 5);
                        if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && GLOBAL_SESSION.connection.TOTAL_PAGES != 1) {
                            // If the requested page is beyond TOTAL_PAGES, the pager is left
                            // empty. The footer still shows the counts.
                            if (page_num <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                //Ensure that the first page will always visible!
                                if (page_num > 1) {
                                    isFirstPage = false;
                                    final Button btnFirstPage = new Button(curActivity);
                                    btnFirstPage.setLayoutParams(params);
                                    btnFirstPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                    btnFirstPage.setTag(1);
                                    btnFirstPage.setText("<<");
                                    btnFirstPage.setHint("First Page");
                                    btnFirstPage.setOnClickListener(view ->
                                    {
                                        int nPageNum = (Integer) view.getTag();
                                        RefreshMethod(nPageNum);
                                    });
                                    vwPager.addView(btnFirstPage);
                                    // The loop runs once, for page_num - 1. For page 3 it adds a
                                    // button tagged 2. The ctr > 0 check keeps page 0 out.
                                    for (int ctr = page_num - 1; ctr < (page_num); ctr++) {
                                        if (ctr > 0) {
                                            final Button btnPage = new Button(curActivity);
                                            btnPage.setLayoutParams(params);
                                            btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btnPage.setTag(ctr);
                                            btnPage.setText(String.valueOf(ctr));
                                            btnPage.setHint("Page " + ctr);
                                            btnPage.setOnClickListener(view ->
                                            {
                                                int nPageNum = (Integer) view.getTag();
                                                RefreshMethod(nPageNum);
                                            });
                                            vwPager.addView(btnPage);
                                        }
                                    }
                                }
                                // The current page gets the button_normal background and no click
                                // listener, so it shows where the user is but does nothing when
                                // tapped.
                                if (isFirstPage) {
                                    final Button btnPage = new Button(curActivity);
                                    btnPage.setLayoutParams(params);
                                    btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                    btnPage.setTag(page_num);
                                    btnPage.setText(String.valueOf(page_num));
                                    btnPage.setHint("Page " + page_num);
                                    vwPager.addView(btnPage);
                                } else if (page_num == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                    final Button btnPage = new Button(curActivity);
                                    btnPage.setLayoutParams(params);
                                    btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                    btnPage.setTag(page_num);
                                    btnPage.setText(String.valueOf(page_num));
                                    btnPage.setHint("Page " + page_num);
                                    vwPager.addView(btnPage);
                                } else {
                                    final Button btnPage = new Button(curActivity);
                                    btnPage.setLayoutParams(params);
                                    btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                    btnPage.setTag(page_num);
                                    btnPage.setText(String.valueOf(page_num));
                                    btnPage.setHint("Page " + page_num);
                                    vwPager.addView(btnPage);
                                }
                                // The loop runs once, for page_num + 1, and only while that page
                                // exists. Example with page 3 of 5: the pager reads <<, 2, 3, 4,
                                // >>. With page 1 of 5 it reads 1, 2, >>. With page 5 of 5 it
                                // reads <<, 4, 5.
                                for (int ctr = page_num + 1; ctr < (page_num + 2); ctr++) {
                                    if (ctr <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        final Button btnPage = new Button(curActivity);
                                        btnPage.setLayoutParams(params);
                                        btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        btnPage.setTag(ctr);
                                        btnPage.setText(String.valueOf(ctr));
                                        btnPage.setHint("Page " + ctr);
                                        btnPage.setOnClickListener(view ->
                                        {
                                            int nPageNum = (Integer) view.getTag();
                                            RefreshMethod(nPageNum);
                                        });
                                        vwPager.addView(btnPage);
                                    }
                                }
                                // The ">>" button is tagged with TOTAL_PAGES, so tapping it loads
                                // the last page. On the last page itself it is left out.
                                if (page_num < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                    final Button btnLastPage = new Button(curActivity);
                                    btnLastPage.setLayoutParams(params);
                                    btnLastPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                    btnLastPage.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                    btnLastPage.setText(">>");
                                    btnLastPage.setHint("Last Page");
                                    btnLastPage.setOnClickListener(view ->
                                    {
                                        int nPageNum = (Integer) view.getTag();
                                        RefreshMethod(nPageNum);
                                    });
                                    vwPager.addView(btnLastPage);
                                }
                            }
                        }
                    } else {
                        vwPager.removeAllViews();
                        txtFooter.setText(Html.fromHtml("Records <b>" + list.size() + "</b>"));
                    }
                    // A new adapter is built for each fetch. The click handler below indexes this
                    // fetch's list by the tapped position.
                    objAdapter = new RecyclerDispatchSelAdapter(list);
                    listDoc.setAdapter(objAdapter);

                    objAdapter.setOnClickListner((view,position) -> {
                        DEBDISPHDR debdisphdr =list.get(position);
                        try {
                            // Returns the record with Status "0" and RESULT_OK, then closes. A
                            // null record or an empty DOCNO shows an error dialog and the list
                            // stays open.
                            if (debdisphdr != null && !debdisphdr.DOCNO.isEmpty()) {
                                Intent output = new Intent();
                                output.putExtra("Status", "0");
                                output.putExtra("DEBDISPHDR", debdisphdr);
                                setResult(RESULT_OK, output);
                                curActivity.finish();
                            } else {
                                StatusView(false,"");
                                Utils.MessageDialog(curActivity, "Error", "Invalid Record!!", 1).show();
                            }
                        }
                        catch (Exception e)
                        {
                            StatusView(false,"");
                            Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1).show();
                        }
                    });

                    ShowRecords(!list.isEmpty());
                    // Runs after the list is shown. A non-empty error text left on the connection
                    // is reported with FatalError even if rows were returned.
                    if(!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty())
                        FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(),true);
                }
                catch(Exception ex)
                {
                    ShowRecords(false);
                    StatusView(false,"");
                    // Any failure while building the footer, pager or list hides the list and
                    // reports it under code X-0013.
                    FatalError("X-0013",ex.getMessage(),true);
                }
            }
            @Override
            public void onError(@NonNull Throwable e) {
                StatusView(false,"");
                FatalError(e.getMessage(),true);
            }
            // Nothing is needed here: fromCallable emits a single list, which onNext has already
            // handled.
            @Override
            public void onComplete() {
            }
        });
    }
}
