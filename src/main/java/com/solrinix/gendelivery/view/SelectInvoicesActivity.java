/*
 * Shows a searchable, paged list of invoice headers and, when a row is tapped, returns that
 * DOCHeader to the caller as the activity result. onCreate reads the launch extras and, if needed,
 * sets up the global session, then wires the header, empty-state, footer and main controls; the
 * last of these starts the first search for page 1. Each search goes through RefreshMethod into
 * SearchRecords, which queries GLOBAL_SESSION.connection off the main thread, then rebuilds the
 * pager buttons, footer and list adapter on the main thread from the result and the connection's
 * page counters. While the screen is resumed, a broadcast receiver and NetworkCheckService keep
 * the cloud icon in step with server reachability.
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

public class SelectInvoicesActivity extends MyAppActivity {


    private      LOCAL_SESSION session;


    TextView txtFooter;
    private ImageView imgLogo;
    private final int pagemax = 12;

    private View EmptyView;
    private TextView MessageEmpty;

    private boolean SELECTABLE_RECORDS = true;
    /**
     * Set to this in onCreate before any helper runs; the helpers, listeners and the receiver use
     * it as their Context and to finish the screen.
     */
    private MyAppActivity curActivity = null;

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout vwPager;
    /**
     * Filled from the PICKER extra in DB_INI and otherwise left as an empty string.
     */
    private String PICKER = "";
    /**
     * Search text sent to SearchInvoices; it starts from the WORD extra and is replaced, trimmed,
     * each time the user submits the filter field.
     */
    private String query = "";
    private TextInputEditText edtWords;
    private RecyclerView listDoc;
    private RecyclerDOCHeaderSelAdapter objAdapter;
    /**
     * Subscription of the search in flight, kept so that a newer search or onDestroy can dispose
     * it.
     */
    private Disposable loading;
    /**
     * Page most recently requested, starting at 1; swipe-to-refresh reloads this page rather than
     * going back to page 1.
     */
    private int last_page = 1;

    void Out(){
        // Finishes without calling setResult, so a caller that started this screen for a result
        // receives RESULT_CANCELED.
        curActivity.finish();
    }

    /**
     * Must run before the header and empty-state controls are loaded, because the title depends on
     * SELECTABLE_RECORDS and the empty image URL comes from GLOBAL_SESSION. Extras that are absent
     * leave the defaults: an empty query, an empty PICKER and selectable mode.
     */
    void DB_INI(){
        Bundle extras = this.getIntent().getExtras();
        if(extras!=null){
            if(extras.containsKey("WORD")) {
                query = extras.getString("WORD");
            }
            if(extras.containsKey("PICKER")){
                PICKER = extras.getString("PICKER");
            }
            if(extras.containsKey("SELECTABLE")){
                SELECTABLE_RECORDS = extras.getBoolean("SELECTABLE");
            }
        }
        // The global session is rebuilt from the local session's APP_ID and USERCODE only when
        // there is no current profile or its primary database name is null or empty. This covers a
        // start where the process state was lost, so the search below still has a connection to
        // use.
        if ( GLOBAL_SESSION.CurrentProfile==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty() ){
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }

    }
    void loadFooter_Controls(){
        txtFooter = findViewById(R.id.txtFooter);

    }

    void loadHeader_Controls(){
        TextView txt = findViewById(R.id.txtHeader);
        // The title reads "Select Invoice" when SELECTABLE_RECORDS is true and "View Invoice"
        // otherwise. Tapping a row returns a result in both modes.
        String cTitle = (this.SELECTABLE_RECORDS ? "Select" : "View" ).concat(" Invoice");
        txt.setText(Html.fromHtml(cTitle ));
        // button
        ImageButton btn = findViewById(R.id.btnPower);
        btn.setOnClickListener(view -> Out());

        imgLogo = findViewById(R.id.imgLogo);
        // Sets only the first icon from the device's connectivity. Later changes come from
        // networkStatusReceiver while the activity is resumed.
        if (Utils.isNetworkConnected(curActivity)){
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable( R.drawable.cloud ));
        }else{
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable( R.drawable.cloud_cross ));
        }

    }

    void loadEmpty_Controls(){
        EmptyView = this.findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView image = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360,image);

    }

    /**
     * Swaps the list and the empty-state view so that exactly one of the two is visible. The empty
     * message is reset each time it is called.
     */
    private void ShowRecords(boolean bShow) {
        MessageEmpty.setText(Html.fromHtml("No Record Found!!") );
        if(bShow){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Every page load goes through here: the swipe refresh, the filter field, the pager buttons
     * and the first load in loadMain_Controls. last_page is stored before the search, so a later
     * swipe reloads whatever page was asked for last.
     */
    void RefreshMethod(int page_num){
        last_page = page_num;
        StatusView(true,"Loading Records...");
        SearchRecords(query,page_num);
    }
    void loadMain_Controls(){
        edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        vwPager = findViewById(R.id.pagePager);

        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());

        // The spinner is stopped at once, and the activity's own StatusView shows loading instead.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        // by Filter
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            // Returning true consumes the key, so each press runs one search.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                // The text is trimmed before searching, so a query of only spaces becomes an empty
                // search.
                query = Objects.requireNonNull(edtWords.getText()).toString().trim();
                RefreshMethod(1);
                return true;
            }
            return false;
        });

        // Puts the text from the WORD extra into the filter field, then loads page 1 with that
        // query.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    /**
     * The calls run in order: session before DB_INI, which reads session.APP_ID; the empty-state
     * and footer views before loadMain_Controls starts the first search, whose result writes to
     * them. Any exception during setup is shown as a "Window Error" toast instead of crashing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_select_invoices );
        try{
            this.Binding(SplashActivity.class);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(this);
            // DB_INI
            this.DB_INI();
            // HEADER CONTROLS
            loadHeader_Controls();
            loadEmpty_Controls();
            loadFooter_Controls();
            // MAIN CONTROLS
            loadMain_Controls();
        }catch (Exception e){
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage() , Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Out();
    }
    /**
     * Registration here is paired with unregisterReceiver and stopService in onPause, so status
     * broadcasts and the network service run only while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Register the receiver
            IntentFilter filter = new IntentFilter("network_status");
            // RECEIVER_EXPORTED exists only from API 33 (TIRAMISU), so older devices use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)this.registerReceiver(networkStatusReceiver, filter,Context.RECEIVER_EXPORTED);
            else this.registerReceiver(networkStatusReceiver, filter);
            // START NETWORK SERVICE
            this.startService(new Intent(this, NetworkCheckService.class));
        }catch (Exception e){
            e.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + e.getMessage() , Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // UNREGISTER
            this.unregisterReceiver(networkStatusReceiver);
            // STOP NETWORK SERVICE
            this.stopService(new Intent(this, NetworkCheckService.class));
        }catch (Exception e){
            e.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + e.getMessage() , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Disposing the subscription stops a late search result from touching views after the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (loading != null) loading.dispose();
        super.onDestroy();
    }

    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status") ) {
                    // A missing server_reachable extra counts as unreachable and shows the crossed
                    // cloud.
                    boolean isCloudConnected = intent.getBooleanExtra("server_reachable", false);
                    if (isCloudConnected) {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable( R.drawable.cloud ));
                    }else{
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable( R.drawable.cloud_cross ));
                    }
                }
            }catch (Exception e){e.fillInStackTrace();}
        }
    };


    /**
     * The sales-type codes, status codes "0", "1" and "2" and document type "DEL" are fixed and
     * passed to SearchInvoices as they are; only the words and the page number change from call to
     * call.
     */
    private void SearchRecords(String words,int PAGE_NUMBER) {
        String[] txtps = new String[] {"POSCSH","POSASL"};
        String DOC_TYPE = "DEL";
        String[] DOCSTAT = new String[] {"0","1","2"};

        // The query runs on the single scheduler's thread, one at a time, and a new one cancels the
        // one before, so the shared connection's page counts are this query's. The result is
        // delivered on the main thread, where all view updates below must happen. pagemax (12)
        // sets the page size.
        Observable.fromCallable(() -> GLOBAL_SESSION.connection.SearchInvoices(txtps,words,DOCSTAT,DOC_TYPE,PAGE_NUMBER,pagemax,GLOBAL_SESSION.ALLOW_PAGINATION))
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<DOCHeader>>() {

                    @Override
                    public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {
                        if (loading != null) loading.dispose();
                        loading = d;
                    }

                    @Override
                    public void onNext(@io.reactivex.rxjava3.annotations.NonNull List<DOCHeader> list) {
                        // ACTION ON SUCCESS
                        StatusView(false,"");
                        try{
                            // PAGING
                            if(GLOBAL_SESSION.connection.TOTAL_PAGES>0){
                                // The footer shows the current page and the total page count in
                                // bold, for example "3/7".
                                txtFooter.setText(Html.fromHtml("<b>"+  GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES +"</b>"));
                                vwPager.removeAllViews();
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.setMargins(10, 5, 10, 5);

                                // Pager buttons are built only when there is more than one page
                                // and the requested page is within range. With exactly one page,
                                // the footer shows "1/1" and the pager stays empty.
                                if( GLOBAL_SESSION.connection.TOTAL_PAGES>0 &&  GLOBAL_SESSION.connection.TOTAL_PAGES!=1 &&  PAGE_NUMBER <=  GLOBAL_SESSION.connection.TOTAL_PAGES ){
                                    // pageTo is the exclusive upper bound of the "next pages" loop.
                                    // PAGE_NUMBER+2 yields exactly one following page, e.g. page 5
                                    // adds only page 6.
                                    int pageTo =PAGE_NUMBER+2;
                                    // onFirstPage stays true only on page 1, when no "<<" or
                                    // previous-page button was added.
                                    boolean onFirstPage = true;
                                    // ADD grp 1
                                    if( PAGE_NUMBER>1) {
                                        Button btnFirst = new Button(curActivity);
                                        btnFirst.setLayoutParams(params);
                                        btnFirst.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        btnFirst.setTag(1);
                                        btnFirst.setText("<<");
                                        btnFirst.setHint("First Page");
                                        btnFirst.setOnClickListener(view -> {
                                            int pg = (int) view.getTag();
                                            RefreshMethod(pg);
                                        });
                                        vwPager.addView(btnFirst);
                                        // The loop runs once, for i = PAGE_NUMBER-1. That number
                                        // is at least 1 here because PAGE_NUMBER > 1, so page 5
                                        // adds a single button for page 4.
                                        for (int i = PAGE_NUMBER-1; i < PAGE_NUMBER; i++) {
                                            if(i<=0)continue;
                                            Button btnPage = new Button(curActivity);
                                            btnPage.setLayoutParams(params);
                                            btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btnPage.setTag(i);
                                            btnPage.setText(String.valueOf(i));
                                            btnPage.setHint("Page "+i);

                                            btnPage.setOnClickListener(view -> {
                                                int pg = (int)view.getTag();
                                                RefreshMethod(pg);
                                            });
                                            vwPager.addView(btnPage);
                                        }
                                        onFirstPage = false;
                                    }
                                    // ADD MIDDLE
                                    if(onFirstPage) {
                                        Button btn = new Button(curActivity);
                                        btn.setLayoutParams(params);
                                        btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                        btn.setTag(PAGE_NUMBER);
                                        btn.setText(String.valueOf(PAGE_NUMBER));
                                        btn.setHint("Page "+PAGE_NUMBER);
                                        vwPager.addView(btn);
                                    }else {
                                        if(PAGE_NUMBER==GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btn = new Button(curActivity);
                                            btn.setLayoutParams(params);
                                            btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btn.setTag(PAGE_NUMBER);
                                            btn.setText(String.valueOf(PAGE_NUMBER));
                                            btn.setHint("Page " + PAGE_NUMBER);
                                            vwPager.addView(btn);
                                        }else {
                                            Button btn = new Button(curActivity);
                                            btn.setLayoutParams(params);
                                            btn.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btn.setTag(PAGE_NUMBER);
                                            btn.setText(String.valueOf(PAGE_NUMBER));
                                            btn.setHint("Page " + PAGE_NUMBER);
                                            vwPager.addView(btn);
                                        }
                                    }

                                    // ADD grp 2
                                    for (int i = PAGE_NUMBER +1; i < pageTo; i++) {
                                        // On the last page the single candidate, PAGE_NUMBER+1, is
                                        // past TOTAL_PAGES and is skipped.
                                        if(i>GLOBAL_SESSION.connection.TOTAL_PAGES)continue;
                                        Button btnPage = new Button(curActivity);
                                        btnPage.setLayoutParams(params);
                                        btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        btnPage.setTag(i);
                                        btnPage.setText(String.valueOf(i));
                                        btnPage.setHint("Page "+i);
                                        btnPage.setOnClickListener(view -> {
                                            int pg = (int)view.getTag();
                                            RefreshMethod(pg);
                                        });
                                        vwPager.addView(btnPage);
                                    }
                                    // The ">>" button's tag is TOTAL_PAGES, so it jumps straight
                                    // to the last page. It is left out when the user is already
                                    // there.
                                    if(PAGE_NUMBER< GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                        Button btnLast = new Button(curActivity);
                                        btnLast.setLayoutParams(params);
                                        btnLast.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                        btnLast.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                        btnLast.setText(">>");
                                        btnLast.setHint("Last Page");
                                        btnLast.setOnClickListener(view -> {
                                            int pg = (int) view.getTag();
                                            RefreshMethod(pg);
                                        });
                                        vwPager.addView(btnLast);
                                    }
                                }
                            }else{
                                vwPager.removeAllViews();
                                txtFooter.setText(Html.fromHtml("Records <b>" + list.size() + "</b>"));
                            }
                            // A new adapter replaces the old one on every load, so the list shows
                            // only the page just fetched.
                            objAdapter = new RecyclerDOCHeaderSelAdapter(list);
                            listDoc.setAdapter(objAdapter);
                            objAdapter.setOnClickListner((view, position) -> {
                                // position indexes the list captured by this load, which is the
                                // same list the adapter displays.
                                DOCHeader objhd = list.get(position);
                                try {
                                    // A null record or one with an empty DOCNO is refused with a
                                    // dialog and the screen stays open.
                                    if (objhd == null || objhd.DOCNO.isEmpty() ) {
                                        StatusView(false,"");
                                        Utils.MessageDialog(curActivity, "Error", "Invalid Record!!", 1).show();
                                    } else {
                                        // OK Return
                                        Intent intent = new Intent();
                                        // The caller receives Status "0" and the chosen header
                                        // under DOCHEADER, and this screen closes with RESULT_OK.
                                        intent.putExtra("Status", "0");
                                        intent.putExtra("DOCHEADER", objhd );
                                        setResult(RESULT_OK, intent);
                                        curActivity.finish();
                                    }
                                } catch (Exception e) {
                                    StatusView(false,"");
                                    Utils.MessageDialog(curActivity, "Error", e.getMessage(), 1).show();
                                }
                            });
                            // The list is shown before the connection's error is checked, so rows
                            // that were returned stay visible while the error is reported.
                            ShowRecords( !list.isEmpty() );
                            // FATAL_ERROR
                            if(!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()){
                                FatalError( GLOBAL_SESSION.connection.ErrorMessage.toString() , true);
                            }
                        }catch(Exception e){
                            // An exception while building the pager or the list hides the rows and
                            // reports it under code "X-0013".
                            ShowRecords(false);
                            StatusView(false,"");
                            FatalError("X-0013",e.getMessage(), true);
                        }
                    }
                    @Override
                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable throwable) {
                        StatusView(false,"");
                        // A failure inside SearchInvoices ends up here, on the main thread because
                        // of observeOn, and the loading status is cleared before it is reported.
                        FatalError( throwable.getMessage(),true);
                    }
                    @Override
                    public void onComplete() {
                    }
                });

    }


}
