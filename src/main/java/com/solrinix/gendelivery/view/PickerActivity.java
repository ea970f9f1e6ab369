/*
 * Hosts a searchable, paged list that returns one record to its caller; subclasses supply the
 * noun, the loader, the adapter, the key check and the result fill. onCreate reads WORD,
 * SELECTABLE and the subclass extras, reloads the shared session when no database name is set,
 * binds the header and the list, and loads page 1. Each load runs on the single scheduler and
 * reads the page counts and ErrorMessage off GLOBAL_SESSION.connection in the same callable. show
 * then rebuilds the pager, footer, adapter and empty view on the main thread. While the screen is
 * resumed, a "network_status" receiver sets the cloud icon and NetworkCheckService runs.
 */
package com.solrinix.gendelivery.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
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
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.ServerConnection;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

/**
 * A list screen that picks one record, as SelectDispatchNotesActivity does: header (power button,
 * title, cloud icon), search word (Enter), swipe refresh, pages of PAGE_MAX rows when
 * GLOBAL_SESSION.ALLOW_PAGINATION, pager buttons, footer, empty view. A tap returns RESULT_OK with
 * Status "0" and the record (see fill); the power button and back finish without a result.
 */
public abstract class PickerActivity<T> extends MyAppActivity {
    /**
     * Subclasses pass this as the page size, as DriversActivity does.
     */
    protected static final int PAGE_MAX = 12;
    protected MyAppActivity curActivity;
    protected LOCAL_SESSION session;
    /**
     * From the SELECTABLE extra, default true. In this class it only chooses "Select" or "View" in
     * the title; taps still return a record.
     */
    private boolean selectable = true;
    /**
     * The search word, set from the WORD extra and on each search, and kept between page changes
     * and refreshes.
     */
    private String query = "";
    /**
     * The page last requested, so a swipe refresh reloads that page rather than page 1.
     */
    private int last_page = 1;
    private RecyclerView listDoc;
    private View EmptyView;
    private TextView MessageEmpty, txtFooter;
    private LinearLayout vwPager;
    private ImageView imgLogo;
    /**
     * The running load, disposed before a new one starts and in onDestroy, so a late answer does
     * not reach the views after a newer load or after the screen is gone.
     */
    private Disposable loading;

    /** The record's name in the header: "Select " + noun(), or "View " + noun(). */
    protected abstract String noun();

    /** One page of records from the server; runs on a worker thread. */
    protected abstract List<T> load(String word, int page);

    /** An adapter over the list whose taps call pick(list.get(position)). */
    protected abstract RecyclerView.Adapter<?> adapter(List<T> list);

    /** The record's key; a record with an empty key is refused. */
    protected abstract String key(T item);

    /** Puts the record, and what goes with it, into the result. */
    protected abstract void fill(Intent out, T item);

    /** Reads the screen's own extras (called before the first load). */
    protected void readExtras(Bundle extras) {
    }

    /** What a load brings back, read off the shared connection on the worker thread. */
    private static final class Page<T> {
        /**
         * Filled in the same callable as the load, so the counts and error belong to that call
         * rather than to a later one on the shared connection.
         */
        List<T> list;
        int total, num;
        String error;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        // Any failure while setting up shows a toast and leaves the screen open.
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            query = extras.getString("WORD", "");
            selectable = extras.getBoolean("SELECTABLE", true);
            // readExtras runs only when extras exist; otherwise subclass fields keep their
            // defaults, such as NUMBER 0 in DriversActivity.
            readExtras(extras);
        }
        // The session is reloaded only when there is no profile or it has no database name.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null
                || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(this, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(this, session.USERCODE);
        }
    }

    void Out() {
        finish();
    }

    @Override
    public void onBackPressed() {
        Out();
    }

    void loadHeader_Controls() {
        ((TextView) findViewById(R.id.txtHeader)).setText((selectable ? "Select " : "View ") + noun());
        findViewById(R.id.btnPower).setOnClickListener(v -> Out());
        imgLogo = findViewById(R.id.imgLogo);
        // The icon starts from a local connectivity check until the first broadcast arrives.
        showCloud(Utils.isNetworkConnected(this));
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        // The image shown in the empty view.
        Utils.DisplayImage(this, GLOBAL_SESSION.Full_IMAGE_URL_360, findViewById(R.id.imgEmpty));
        txtFooter = findViewById(R.id.txtFooter);
    }

    private void showCloud(boolean up) {
        imgLogo.setImageResource(up ? R.drawable.cloud : R.drawable.cloud_cross);
    }

    void loadMain_Controls() {
        TextInputEditText edtWords = findViewById(R.id.edtWords);
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        SwipeRefreshLayout swipe = findViewById(R.id.swiperefresh);
        swipe.setOnRefreshListener(() -> {
            // The swipe spinner is stopped at once, because StatusView shows progress for the
            // load.
            swipe.setRefreshing(false);
            RefreshMethod(last_page);
        });
        // Enter (or numpad Enter, or key 84 = SEARCH) on key-down, or the keyboard's search
        // action, submits the trimmed word and restarts at page 1.
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {
                search(edtWords);
                return true;
            }
            return false;
        });
        // Any editor action submits, whatever its action id.
        edtWords.setOnEditorActionListener((v, actionId, event) -> {
            search(edtWords);
            return true;
        });
        // Shows the WORD extra in the box; query already holds it for the first load.
        edtWords.setText(query);
        RefreshMethod(1);
        edtWords.requestFocus();
    }

    private void search(TextInputEditText edtWords) {
        // A null text is treated as an empty word.
        query = edtWords.getText() == null ? "" : edtWords.getText().toString().trim();
        RefreshMethod(1);
    }

    void RefreshMethod(int page) {
        // Recorded before the load ends, so a refresh after a failed load retries the same page.
        last_page = page;
        StatusView(true, "Loading Records...");
        // Captured so that a search started during this load does not change the word this load
        // uses.
        String word = query;
        // One load at a time on one thread; a new load cancels the one before.
        if (loading != null) loading.dispose();
        loading = Observable.fromCallable(() -> {
                    Page<T> p = new Page<>();
                    p.list = load(word, page);
                    ServerConnection c = GLOBAL_SESSION.connection;
                    p.total = c.TOTAL_PAGES;
                    p.num = c.PAGE_NUM;
                    p.error = c.ErrorMessage == null ? "" : c.ErrorMessage;
                    return p;
                })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(p -> show(p, page), e -> {
                    StatusView(false, "");
                    // An exception thrown by load arrives here and is reported through FatalError.
                    FatalError(e.getMessage(), true);
                });
    }

    private void show(Page<T> p, int page) {
        StatusView(false, "");
        try {
            // Old buttons are cleared on every load, so one page never shows another's pager.
            vwPager.removeAllViews();
            // A positive total means the server paged, and the footer reads for example "2/5".
            // Otherwise it counts rows, for example "Records 7".
            if (p.total > 0) {
                txtFooter.setText(Utils.fromHtml("<b>" + p.num + "/" + p.total + "</b>"));
                // With 5 pages on page 3: "<<"(1) 2 [3] 4 ">>"(5); the current page is not a link.
                if (p.total > 1 && page <= p.total) {
                    if (page > 1) {
                        pageButton("<<", "First Page", 1, false);
                        pageButton(String.valueOf(page - 1), "Page " + (page - 1), page - 1, false);
                    }
                    pageButton(String.valueOf(page), "Page " + page, page, true);
                    if (page < p.total) {
                        pageButton(String.valueOf(page + 1), "Page " + (page + 1), page + 1, false);
                        pageButton(">>", "Last Page", p.total, false);
                    }
                }
            } else {
                txtFooter.setText(Utils.fromHtml("Records <b>" + p.list.size() + "</b>"));
            }
            // A new adapter is built for each page, so the taps index that page's list.
            listDoc.setAdapter(adapter(p.list));
            ShowRecords(!p.list.isEmpty());
            // The records are drawn even when the connection reported an error, and the error is
            // shown afterwards.
            if (!p.error.isEmpty())
                FatalError(p.error, true);
        } catch (Exception ex) {
            ShowRecords(false);
            // Any exception while drawing hides the list and reports code X-0013 with the
            // exception message.
            FatalError("X-0013", ex.getMessage(), true);
        }
    }

    private void pageButton(String text, String hint, int target, boolean current) {
        Button b = new Button(this);
        // Fixed width of 200 pixels, with margins of 10 on the sides and 5 above and below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 5, 10, 5);
        b.setLayoutParams(params);
        b.setBackgroundResource(current ? R.drawable.button_normal : R.drawable.button_white);
        // The target page is kept in the tag, so one listener shape serves every button.
        b.setTag(target);
        b.setText(text);
        b.setHint(hint);
        // The current page's button has no listener, so tapping it does nothing.
        if (!current)
            b.setOnClickListener(v -> RefreshMethod((Integer) v.getTag()));
        vwPager.addView(b);
    }

    /** Exactly one of the list and the empty view is visible. */
    private void ShowRecords(boolean hasRecords) {
        MessageEmpty.setText("No Record Found!!");
        listDoc.setVisibility(hasRecords ? View.VISIBLE : View.GONE);
        EmptyView.setVisibility(hasRecords ? View.GONE : View.VISIBLE);
    }

    /** Returns the tapped record; a record without its key is refused. */
    protected void pick(T item) {
        try {
            // A null record or an empty key shows "Invalid Record!!" and the screen stays open. An
            // exception from key or fill is shown as a dialog instead.
            if (item != null && !key(item).isEmpty()) {
                Intent out = new Intent();
                // Status is set before fill, so fill adds to it and can override it.
                out.putExtra("Status", "0");
                fill(out, item);
                setResult(RESULT_OK, out);
                finish();
            } else {
                ErrorDialog("Invalid Record!!");
            }
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter("network_status");
            // From TIRAMISU on, the receiver is registered with the exported flag; older versions
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(networkStatusReceiver, filter);
            // The service runs only while the screen is resumed and is stopped in onPause,
            // matching the receiver's lifetime.
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            Toast.makeText(this, "[onResume]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // This matches the registration in onResume. A failure here shows a toast instead of
            // stopping the pause.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception e) {
            Toast.makeText(this, "[onPause]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending load, so its answer cannot touch views after the screen is destroyed.
        if (loading != null) loading.dispose();
        super.onDestroy();
    }

    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check covers a broadcast that arrives before the header is bound. A missing
            // server_reachable extra counts as false and shows the crossed cloud.
            if (imgLogo != null && "network_status".equalsIgnoreCase(intent.getAction()))
                showCloud(intent.getBooleanExtra("server_reachable", false));
        }
    };
}
