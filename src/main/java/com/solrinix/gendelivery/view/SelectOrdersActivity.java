/*
 * An Android screen that lists order headers from the shared remote connection one page at a time,
 * lets the user search them by text, and returns the tapped order to its caller. onCreate reads
 * the launch extras, makes sure the global session is set up, wires the header, empty-state,
 * footer and list views, and then loadMain_Controls starts the first load. Every load goes through
 * RefreshMethod into SearchRecords, which queries off the main thread and, back on it, rebuilds
 * the pager buttons, footer and list adapter. Pager buttons, swipe-to-refresh and the search key
 * all re-enter RefreshMethod. A network broadcast receiver updates the cloud logo only between
 * onResume and onPause.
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
import com.solrinix.gendelivery.view.widget.RecyclerDOCHeaderSelAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

public class SelectOrdersActivity  extends MyAppActivity {
    /**
     * Page size, passed to SearchOrders together with the requested page number on every load.
     */
    private final int pagemax=12;
    /**
     * Defaults to true; the "SELECTABLE" extra can set it false, which in this class only changes
     * the header from "Select Order" to "View Order".
     */
    private boolean SELECTABLE_RECORDS=true;
    /**
     * Set to this in onCreate before any helper runs; Out and the view loaders reach the activity
     * through it, so it is null until then.
     */
    private MyAppActivity curActivity = null;
    private TextInputEditText edtWords;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LOCAL_SESSION session;
    private ImageView imgLogo;
    private String PICKER="";
    private RecyclerView listDoc;
    /**
     * Current search text, seeded from the "WORD" extra and replaced when the search key is
     * pressed; every later page load, including pager taps, reuses it.
     */
    private String query="";
    private View EmptyView;
    private TextView MessageEmpty;
    private RecyclerDOCHeaderSelAdapter objAdapter;
    /**
     * Subscription of the newest search, kept so a newer search or onDestroy can dispose it.
     */
    private Disposable loading;
    private LinearLayout vwPager;
    /**
     * Page last requested through RefreshMethod; swipe-to-refresh reloads this page rather than
     * going back to page 1.
     */
    private int last_page=1;
    TextView txtFooter;

    void Out(){
        curActivity.finish();
    }

    void DB_INI()
    {
        // Each extra is optional; a missing key keeps the field's default, and with no extras at
        // all the search starts with an empty query.
        Bundle b = getIntent().getExtras();
        if (b!=null) {
            if (b.containsKey("WORD")) query = b.getString("WORD");
            if (b.containsKey("PICKER")) PICKER = b.getString("PICKER");
            if (b.containsKey("SELECTABLE")) SELECTABLE_RECORDS = b.getBoolean("SELECTABLE");
        }

        // The global session is rebuilt only when there is no profile or its primary database name
        // is null or empty; this needs session, so onCreate must create LOCAL_SESSION before
        // calling DB_INI.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }

    }

    void loadFooter_Controls(){
        txtFooter = findViewById(R.id.txtFooter);
    }
    void loadHeader_Controls(){
        TextView lblHeader = findViewById(R.id.txtHeader);
        lblHeader.setText(Html.fromHtml((SELECTABLE_RECORDS?"Select":"View").concat(" Order")));
        ImageButton btnOut = findViewById(R.id.btnPower);
        btnOut.setOnClickListener(view -> Out());
        imgLogo = findViewById(R.id.imgLogo);
        // The starting icon comes from a local connectivity check; after onResume the receiver
        // replaces it with the server reachability reported by NetworkCheckService.
        if (Utils.isNetworkConnected(curActivity)){
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        } else {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }

    }
    void loadEmpty_Controls(){
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        // The empty-state picture is loaded from the global 360 image URL each time the screen is
        // created.
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);//CARGAR LA IMAGEN
    }
    /**
     * Exactly one of the list and the empty form is visible after each call; the empty message
     * text is reset every time, whichever way it goes.
     */
    private void ShowRecords(boolean Activate){
        MessageEmpty.setText(Html.fromHtml("No Record Found!!"));
        if (Activate){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Single entry point for every load: remembers the page, shows the loading status, then
     * searches with the current query. The swipe gesture, the search key, the pager buttons and
     * the first load all come through here.
     */
    void RefreshMethod(int page){
       last_page=page;
       this.StatusView(true, "Loading Records...");
       SearchRecords(query, page);
    }

    void loadMain_Controls(){
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        vwPager = findViewById(R.id.pagePager);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner is hidden at once; progress is shown instead by the status view
            // that RefreshMethod switches on.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);

        });

        edtWords.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down of Enter, numpad Enter or Search starts a search and consumes the
            // event; any other key returns false so typing still reaches the field.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_ENTER)||
                     (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)||
                     (keyCode == KeyEvent.KEYCODE_SEARCH)
                    )
            ) {
                // requireNonNull throws if the field has no text object. A new query always
                // restarts at page 1, because its page count can differ from the old one.
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
                return true;
            }
            return false;
        });

        // The first load runs here, so this loader must run after the header, empty and footer
        // loaders: the result handler uses txtFooter, EmptyView and MessageEmpty that they assign.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {// ciclo de vida nace la actividad
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_orders);
        // Any failure during setup ends in a "Window Error" toast; the activity stays open with
        // whatever views were already wired.
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Must come before LOCAL_SESSION and DB_INI, which both receive curActivity.
            this.curActivity = this;
            session = new LOCAL_SESSION(curActivity);
            DB_INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception e){
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onBackPressed() {
        // Leaving with back sets no result, so the caller receives RESULT_CANCELED and no
        // DOCHEADER extra.
        super.onBackPressed();
        this.Out();
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Registered here and unregistered in onPause, together with starting and stopping
            // NetworkCheckService, so logo updates arrive only while the screen is in the
            // foreground. On API 33 and above the receiver is registered as exported.
            IntentFilter lfilter = new IntentFilter("network_status");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver , lfilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver , lfilter);
            }
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e){
            e.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if registration failed in onResume; that case ends in the
            // toast below instead of crashing.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing the running search keeps its result from reaching views of a destroyed
        // activity.
        if (loading != null) loading.dispose();
        super.onDestroy();
    }

    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action is compared case-insensitively; a missing "server_reachable" extra
                // counts as unreachable and shows the crossed cloud.
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean isConnected = intent.getBooleanExtra("server_reachable", false);
                    if (isConnected) {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));//la imagen online
                    } else {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));//la imagen desconectado

                    }
                }
            } catch (Exception e) {
                // Errors while swapping the icon are swallowed, so the logo keeps its previous
                // picture.
                e.fillInStackTrace();
            }

        }
    };

    /**
     * Asks the shared connection for headers matching word on the given page, with fixed code and
     * status filters, page size pagemax and the global pagination switch; the Observer then
     * redraws the whole screen from the returned list.
     */
    private void SearchRecords(final String word, final int page) {

        // SearchOrders runs on the single scheduler, one search at a time, and a new one cancels
        // the one before, so the shared connection's page counts are this search's. The result is
        // delivered on the main thread, so the views may be touched in onNext. In RxJava 3, a null
        // return from fromCallable arrives as an error in onError, not as onNext.
        Observable.fromCallable(() -> {

                    return GLOBAL_SESSION.connection.SearchOrders(
                            new String[]{"DEBQOD","DEBSOR"},
                            word,
                            new String[]{"0","1","2"},
                            "DEL",
                            page,
                            pagemax,
                            GLOBAL_SESSION.ALLOW_PAGINATION
                    );
                })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DOCHeader>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Disposing the previous subscription means the result of a superseded
                        // page or query never reaches onNext, so only the newest request redraws
                        // the screen.
                        if (loading != null) loading.dispose();
                        loading = d;
                    }

                    @Override
                    public void onNext(final List<DOCHeader> objLista) {
                        StatusView(false, "");
                        try {
                            // A positive TOTAL_PAGES means a paged result: the footer shows
                            // "PAGE_NUM/TOTAL_PAGES" and the pager is rebuilt. Zero or less clears
                            // the pager and shows the count of returned records instead.
                            if (GLOBAL_SESSION.connection.TOTAL_PAGES>0){
                                txtFooter.setText(Html.fromHtml("<b>"+GLOBAL_SESSION.connection.PAGE_NUM+"/"+GLOBAL_SESSION.connection.TOTAL_PAGES+"</b>"));
                                vwPager.removeAllViews();
                                // Every pager button shares these params: 200 pixels wide with
                                // small margins.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
                                layoutParams.setMargins(10, 5, 10, 5);
                                // Buttons are drawn only when there is more than one page and the
                                // requested page is within range; with a single page the pager
                                // stays empty while the footer still reads 1/1.
                                if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0 && (
                                        GLOBAL_SESSION.connection.TOTAL_PAGES != 1 && page <= GLOBAL_SESSION.connection.TOTAL_PAGES)) {
                                    // The exclusive end of the right-hand window, so only page+1
                                    // is ever drawn after the current page. For example, page 3 of
                                    // 5 gives "<< 2 [3] 4 >>".
                                    int pageTo = page + 2;
                                    boolean onFirstPage = true;
                                    // Past page 1, a "<<" button tagged 1 is added, then the loop
                                    // runs just once, for page-1, which is always at least 1 here.
                                    // For page 3 this gives "<<" and "2".
                                    if (page > 1) {
                                        Button pgFirst = new Button(curActivity);
                                        pgFirst.setLayoutParams(layoutParams);
                                        pgFirst.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        pgFirst.setTag(1);
                                        pgFirst.setText("<<");
                                        pgFirst.setHint("First Page");
                                        pgFirst.setOnClickListener(view -> {
                                            // The tag holds the target page as a boxed int, so a
                                            // tap reloads that page with the current query.
                                            int tnumPager = (int) view.getTag();
                                            RefreshMethod(tnumPager);
                                        });
                                        vwPager.addView(pgFirst);

                                        for (int i = page - 1; i < page; i++) {
                                            if (i > 0) {
                                                Button pgeleft = new Button(curActivity);
                                                pgeleft.setLayoutParams(layoutParams);
                                                pgeleft.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                pgeleft.setTag(i);
                                                pgeleft.setText(String.valueOf(i));
                                                pgeleft.setHint("Page " + i);
                                                pgeleft.setOnClickListener(view -> {
                                                    int tnumPager = (int) view.getTag();
                                                    RefreshMethod(tnumPager);
                                                });
                                                vwPager.addView(pgeleft);
                                            }
                                        }
                                        onFirstPage = false;
                                    }
                                    // The current page is drawn with the button_normal style and
                                    // gets no click listener, so tapping it does nothing; both
                                    // branches add the same button.
                                    if (!onFirstPage) {
                                        if (page == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button pgnormal = new Button(curActivity);
                                            pgnormal.setLayoutParams(layoutParams);
                                            pgnormal.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            pgnormal.setTag(page);
                                            pgnormal.setText(String.valueOf(page));
                                            pgnormal.setHint("Page " + page);
                                            vwPager.addView(pgnormal);
                                        } else {
                                            Button pgnormal = new Button(curActivity);
                                            pgnormal.setLayoutParams(layoutParams);
                                            pgnormal.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            pgnormal.setTag(page);
                                            pgnormal.setText(String.valueOf(page));
                                            pgnormal.setHint("Page " + page);
                                            vwPager.addView(pgnormal);
                                        }
                                    } else {
                                        Button pgnormal = new Button(curActivity);
                                        pgnormal.setLayoutParams(layoutParams);
                                        pgnormal.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        pgnormal.setTag(page);
                                        pgnormal.setText(String.valueOf(page));
                                        pgnormal.setHint("Page " + page);
                                        vwPager.addView(pgnormal);
                                    }

                                    // With pageTo at page+2, the only candidate is page+1, and it
                                    // is skipped when it passes TOTAL_PAGES; for page 5 of 5 no
                                    // right-hand button appears.
                                    for (int i = page + 1; i < pageTo; i++) {
                                        if ((i) <= GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button pgeright = new Button(curActivity);
                                            pgeright.setLayoutParams(layoutParams);
                                            pgeright.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            pgeright.setTag(i);
                                            pgeright.setText(String.valueOf(i));
                                            pgeright.setHint("Page " + i);
                                            pgeright.setOnClickListener(view -> {
                                                int tnumPager = (int) view.getTag();
                                                RefreshMethod(tnumPager);
                                            });
                                            vwPager.addView(pgeright);
                                        }
                                    }
                                    // ">>" is tagged with TOTAL_PAGES and appears only before the
                                    // last page; page 1 of 4 gives "[1] 2 >>".
                                    if (page < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        Button pgLast = new Button(curActivity);
                                        pgLast.setLayoutParams(layoutParams);
                                        pgLast.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        pgLast.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                        pgLast.setText(">>");
                                        pgLast.setHint("Last Page");
                                        pgLast.setOnClickListener(view -> {
                                            int tnumPager = (int) view.getTag();
                                            RefreshMethod(tnumPager);
                                        });
                                        vwPager.addView(pgLast);
                                    }
                                }
                            } else{
                                vwPager.removeAllViews();
                                txtFooter.setText(Html.fromHtml("Records <b>"+objLista.size()+"</b>"));
                            }

                            // A new adapter replaces the previous list on every load; the click
                            // listener captures this page's list, so position indexes only the
                            // records just returned.
                            objAdapter = new RecyclerDOCHeaderSelAdapter(objLista);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListner((view, position) -> {
                                DOCHeader objModel = objLista.get(position);
                                try {
                                    // A record is accepted only when it is non-null with a
                                    // non-empty DOCNO, and this is checked even when
                                    // SELECTABLE_RECORDS is false. A null DOCNO throws and is
                                    // reported by the catch below.
                                    if (objModel!=null && !objModel.DOCNO.isEmpty()){
                                        Intent intent = new Intent();
                                        intent.putExtra("Status", "0");
                                        // The header travels back to the caller as an extra, so
                                        // DOCHeader must be Parcelable or Serializable for
                                        // putExtra to accept it.
                                        intent.putExtra("DOCHEADER", objModel);
                                        setResult(RESULT_OK, intent);
                                        curActivity.finish();
                                    } else {
                                        StatusView(false, "");
                                        Utils.MessageDialog(curActivity, "Error", "Invalid Record!!", 1).show();
                                    }
                                } catch (Exception e){
                                    StatusView(false, "");
                                    Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1).show();
                                }
                            });


                            // Runs after the adapter is set; an empty list shows the empty form
                            // with its message.
                            ShowRecords(!objLista.isEmpty());
                            // The connection's error text is checked even when records came back,
                            // so a non-empty message is reported on top of a displayed list.
                            if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                                FatalError(GLOBAL_SESSION.connection.ErrorMessage.toString(), true);
                            }

                        } catch (Exception e) {
                            // Any failure while building the pager or list shows the empty form
                            // and is reported under the code "X-0013".
                            ShowRecords(false);
                            StatusView(false, "");
                            FatalError("X-0013", e.getMessage(), true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        StatusView(false, "");
                        FatalError(e.getMessage(), true);
                    }
                    @Override
                    public void onComplete() {
                        // Nothing to do
                    }
                });

    }



}
