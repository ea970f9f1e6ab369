/*
 * Shows and edits one delivery trip sheet. DB_INI takes the trip from the TRIP extra or from the
 * saved document number. SetupPage then loads the header (local table first, else the server) and
 * the local lines through Run, which shows a status, runs a job on io and runs a main-thread step
 * only when the job answers "0". Adding a document or saving a delivery posts to the server and,
 * on success, RefreshLocal replaces the sheet's local lines, logs and images before the list is
 * redrawn. Child screens answer through one launcher, whose Status picks the action. CurrentTrip,
 * TripLines and the detail lists are written by io jobs and read on the main thread once the job
 * answers.
 */
package com.solrinix.gendelivery.view;

import static com.solrinix.genesis_core.control.Utils.dateFormat;
import static com.solrinix.genesis_core.control.Utils.timeFormat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.gendelivery.R;
import com.solrinix.gendelivery.SplashActivity;
import com.solrinix.gendelivery.view.widget.GridImageAdapter;
import com.solrinix.gendelivery.view.widget.GridTripImageAdapter;
import com.solrinix.gendelivery.view.widget.RecyclerDOCDetailsAdapter;
import com.solrinix.gendelivery.view.widget.RecyclerDispatchDetAdapter;
import com.solrinix.gendelivery.view.widget.RecyclerDispatchInvSelAdapter;
import com.solrinix.gendelivery.view.widget.RecyclerTripItemsAdapter;
import com.solrinix.gendelivery.view.widget.RecyclerTripLogsAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBDISPDET;
import com.solrinix.genesis_core.model.DEBDISPHDR;
import com.solrinix.genesis_core.model.DEBDISPINV;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.PostFileObject;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * The trip sheet: the trip's header and its lines from the local copy. Documents are added as
 * lines on the server, each line shows its logs (with images) and its document lines, and a
 * delivery is recorded with recipient, comment and photos; after every change the local copy is
 * refreshed from the server.
 */
public class TripSheetActivity extends MyAppActivity {

    //LOCAL VARIABLES
    private MyAppActivity curActivity = null;
    /**
     * Recreated in the launcher callback for every child result.
     */
    private LOCAL_SESSION session;
    /**
     * Null until the TRIP extra or the SetupPage job fills it; ShowHeader and EditTrip depend on
     * it.
     */
    private DeliveryTrip CurrentTrip;
    /**
     * The key for every local query and server call on this screen.
     */
    private String SheetNo = "";
    /**
     * Replaced by SetupPage and RefreshLocal, never edited in place. Each ShowLines builds a new
     * adapter over the current list, so a redraw must follow every replacement.
     */
    private List<DeliveryTripDetl> TripLines = new ArrayList<>();
    private List<DOCDetails> DocLines = new ArrayList<>();
    /**
     * Filled by ShowDetails only for lines that carry a dispatch number.
     */
    private List<DEBDISPDET> DispatchLines = new ArrayList<>();
    private List<DEBDISPINV> DispatchInvoices = new ArrayList<>();
    /**
     * The photos of the open delivery dialog, shared with the camera callback. Cleared when a
     * delivery dialog opens and after a save.
     */
    private final List<Bitmap> Photos = new ArrayList<>();
    /**
     * Set by ShowTransition and null before the first delivery dialog, hence the null check in the
     * camera callback.
     */
    private GridImageAdapter photoAdapter;
    private RecyclerView listDoc;
    private View EmptyView;
    private TextView MessageEmpty, txtHeader, txtTrip;

    //CHILD FORMS LAUNCHERS
    protected ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                session = new LOCAL_SESSION(curActivity);
                // A cancelled result, or one without data, does nothing.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                Bundle extras = result.getData().getExtras();
                String MyStatus = "", MyMessage = "";
                if (extras != null) {
                    if (extras.containsKey("Status")) MyStatus = extras.getString("Status");
                    if (extras.containsKey("Message")) MyMessage = extras.getString("Message");
                    // When both keys are present, MSG wins over Message.
                    if (extras.containsKey("MSG")) MyMessage = extras.getString("MSG");
                }
                // The status is compared in lower case, and any code other than 0, 1 and 7 is
                // ignored.
                switch (Objects.requireNonNull(MyStatus).toLowerCase()) {
                    case "0":
                        if (!Objects.requireNonNull(MyMessage).isEmpty()) SuccessDialog(MyMessage);
                        // The instanceof checks also rule out a missing extra. A result that
                        // carries both a dispatch and a document adds two lines.
                        if (extras != null && extras.get("DEBDISPHDR") instanceof DEBDISPHDR) {
                            AddDispatch((DEBDISPHDR) extras.get("DEBDISPHDR"));
                        }
                        if (extras != null && extras.get("DOCHEADER") instanceof DOCHeader) {
                            AddDocument((DOCHeader) extras.get("DOCHEADER"));
                        }
                        break;
                    case "1":
                        if (!Objects.requireNonNull(MyMessage).isEmpty()) ErrorDialog(MyMessage);
                        break;
                    // Reloads only the header; the lines stay as they are.
                    case "7":
                        ReloadHeader();
                        break;
                }
            });

    protected ActivityResultLauncher<Void> launchCamera =
            registerForActivityResult(new ActivityResultContracts.TakePicturePreview(), bmp -> {
                // A cancelled capture gives null and adds nothing.
                if (bmp != null) {
                    Photos.add(bmp);
                    if (photoAdapter != null) photoAdapter.notifyDataSetChanged();
                }
            });

    //ACTIVITY METHOD OVERRIDE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_sheet);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        Out();
    }

    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("TRIP")) {
            CurrentTrip = (DeliveryTrip) extras.get("TRIP");
        }
        // Without TRIP the sheet is resumed from the saved document number.
        SheetNo = CurrentTrip != null ? CurrentTrip.SHEETNO : session.CURRENT_DOCNO;
        // The same guard as in the pickers: the session is reloaded only when the profile has no
        // database name.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    void loadHeader_Controls() {
        txtHeader = findViewById(R.id.txtHeader);
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> Out());
        Button btnDone = findViewById(R.id.btnDone);
        // The shared header's done button is relabelled "Edit" and opens the trip editor.
        btnDone.setVisibility(View.VISIBLE);
        btnDone.setText(Utils.fromHtml("Edit"));
        btnDone.setOnClickListener(v -> EditTrip());
    }

    void loadMain_Controls() {
        txtTrip = findViewById(R.id.txtTrip);
        listDoc = findViewById(R.id.lstEvents);
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        // All three pickers go through Select, so their answers arrive at launchActivity.
        findViewById(R.id.btnAddDispatch).setOnClickListener(v -> Select(SelectDispatchNotesActivity.class));
        findViewById(R.id.btnAddOrder).setOnClickListener(v -> Select(SelectOrdersActivity.class));
        findViewById(R.id.btnAddInvoice).setOnClickListener(v -> Select(SelectInvoicesActivity.class));
        // SetupPage runs last because it needs txtTrip, the list and the empty view bound.
        SetupPage();
    }

    void Out() {
        //CLOSING METHOD DIALOG
        final BoldDialog query_dialog = new BoldDialog(curActivity, Gravity.CENTER);
        query_dialog.setContentView(R.layout.dialog_query);
        TextView title = query_dialog.findViewById(R.id.title);
        TextView message = query_dialog.findViewById(R.id.message);
        ImageButton button_close = query_dialog.findViewById(R.id.btnClose);
        button_close.setOnClickListener(v -> query_dialog.dismiss());
        Button button_yes = query_dialog.findViewById(R.id.btnYes);
        Button button_no = query_dialog.findViewById(R.id.btnNo);

        button_no.setOnClickListener(v -> {
            // [EXIT] returns Status "x" and leaves the stored CURRENT_DOCNO and CURRENT_ACTION
            // untouched.
            query_dialog.dismiss();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("Status", "x");
            setResult(RESULT_OK, returnIntent);
            curActivity.finish();
        });

        button_yes.setOnClickListener(v -> {
            try {
                //CLEAR PARAMETRS
                SharedPreferences prefs = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                SharedPreferences.Editor edt = prefs.edit();
                edt.putString("CURRENT_DOCNO", "");
                edt.putString("CURRENT_ACTION", "");
                edt.apply();
                //VOID TRIP SHEET
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Status", "0");
                setResult(RESULT_OK, returnIntent);
                curActivity.finish();
            } catch (Exception ex) {
                Toast.makeText(curActivity, "Button Close: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            query_dialog.dismiss();
        });

        button_no.setText("[EXIT]");
        button_yes.setText("[VOID]");
        title.setText(Html.fromHtml("Closing"));
        message.setText(Html.fromHtml("Select Closing Method:"));
        query_dialog.show();
    }

    //BACKGROUND WORK: job on io, then done on the main thread when it answers code "0"
    private void Run(String status, Callable<SparseArray<String>> job, Runnable done) {
        // The status is shown before the job starts, and every path in the observer hides it
        // again.
        StatusView(true, status);
        Observable.fromCallable(() -> {
                    try {
                        // A job exception becomes code "E-0006" with its message, so it is
                        // reported like a server refusal and never reaches onError.
                        return job.call();
                    } catch (Exception ex) {
                        ex.fillInStackTrace();
                        return Result("E-0006", String.valueOf(ex.getMessage()));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {}
                    @Override
                    public void onNext(SparseArray<String> result) {
                        StatusView(false, "");
                        try {
                            // Any code other than "0" shows key 1 in an error dialog. An exception
                            // thrown by done is caught and shown as well.
                            if (Utils.Number_Map_String(result, 0).equalsIgnoreCase("0")) done.run();
                            else ErrorDialog(Utils.Number_Map_String(result, 1));
                        } catch (Exception ex) {
                            ErrorDialog(ex.getMessage());
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        StatusView(false, "");
                        ErrorDialog(e.getMessage());
                    }
                    @Override
                    public void onComplete() {}
                });
    }

    /**
     * The same shape the server calls return: key 0 holds the code and key 1 the message.
     */
    private static SparseArray<String> Result(String code, String msg) {
        SparseArray<String> res = new SparseArray<>();
        res.put(0, code);
        res.put(1, msg);
        return res;
    }

    private String CO() {
        // Read on every call, so all local queries and new lines use the company and branch of the
        // current session.
        return GLOBAL_SESSION.ACCOUNT_COMPANY;
    }

    private String BRANCH() {
        return GLOBAL_SESSION.ACCOUNT_BRANCH;
    }

    //PAGE SETUP
    private void SetupPage() {
        Run("Please Wait...", () -> {
            // The header is loaded only when the TRIP extra did not supply it. If neither the
            // local table nor the server has it, the job answers "E-0404", for example "Trip #1234
            // Not Found", and nothing is drawn.
            if (CurrentTrip == null) CurrentTrip = LoadHeader();
            if (CurrentTrip == null) return Result("E-0404", "Trip #" + SheetNo + " Not Found");
            // Lines come only from the local copy; only RefreshLocal fills it from the server.
            TripLines = GLOBAL_SESSION.myDB.getDeliveryTripDetls(CO(), BRANCH(), SheetNo);
            return Result("0", "Ready");
        }, () -> {
            ShowHeader();
            ShowLines();
        });
    }

    /** The head from the local copy, else from the server (io thread). */
    private DeliveryTrip LoadHeader() {
        // The local table is tried first, and the server is asked, with the app version, only when
        // it has no row.
        DeliveryTrip trip = GLOBAL_SESSION.myDB.getDELTripSheetHead(CO(), BRANCH(), SheetNo);
        if (trip == null) trip = GLOBAL_SESSION.connection.GetDeliveryTrip(Utils.getMyVersion(curActivity), SheetNo);
        return trip;
    }

    private void ReloadHeader() {
        Run("Loading Trip...", () -> {
            DeliveryTrip trip = LoadHeader();
            if (trip == null) return Result("E-0404", "Trip #" + SheetNo + " Not Found");
            // CurrentTrip is replaced only on success; on a failure the old header stays on
            // screen.
            CurrentTrip = trip;
            return Result("0", "Ready");
        }, this::ShowHeader);
    }

    private void ShowHeader() {
        txtHeader.setText(Html.fromHtml("Trip: <b>#" + SheetNo + "</b>"));
        // Joins the assistants: "Ann, Bo" when both are set, "Bo" when ASSISTANT1 is empty, and
        // "Ann" when ASSISTANT2 is empty.
        String assistants = CurrentTrip.ASSISTANT1;
        if (!CurrentTrip.ASSISTANT2.isEmpty()) assistants += (assistants.isEmpty() ? "" : ", ") + CurrentTrip.ASSISTANT2;
        String txt = "Truck: <b>" + CurrentTrip.REGNO + "</b><br/>Driver: <b>" + CurrentTrip.DRIVER
                + "</b><br/>Assistants: <b>" + assistants + "</b>";
        // Notes appear only when the comments are not empty.
        if (!CurrentTrip.COMMENTS.isEmpty()) txt += "<br/>Notes: " + CurrentTrip.COMMENTS;
        txtTrip.setText(Html.fromHtml(txt));
    }

    private void ShowLines() {
        RecyclerTripItemsAdapter adapter = new RecyclerTripItemsAdapter(TripLines);
        adapter.setOnManipulationListener(new RecyclerTripItemsAdapter.ManipulationListener() {
            @Override
            public void onItemComplete(View view, int position) {}
            @Override
            public void onItemView(View view, int position) { ShowLogs(TripLines.get(position)); }
            @Override
            public void onItemTransition(View view, int position) { ShowTransition(TripLines.get(position)); }
            @Override
            public void onItemLines(View view, int position) { ShowDetails(TripLines.get(position)); }
        });
        listDoc.setAdapter(adapter);
        MessageEmpty.setText(Html.fromHtml("No Documents On This Trip!!"));
        // Exactly one of the list and the empty view is shown.
        listDoc.setVisibility(TripLines.isEmpty() ? View.GONE : View.VISIBLE);
        EmptyView.setVisibility(TripLines.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the local lines, logs and images of the sheet with the server's, as
     * MainActivity.StartTrip does, keeping the lines' statuses (io thread).
     */
    private SparseArray<String> RefreshLocal() {
        // publishStatus changes the progress text from the io thread.
        publishStatus("Getting Trip Details...");
        List<DeliveryTripDetl> details = GLOBAL_SESSION.connection.GetDeliveryTripDetls(SheetNo);
        // Each fetch is checked through the connection's ErrorMessage. The first failure returns
        // "E-0006" before anything local is deleted, so a failed refresh keeps the old local copy.
        if (!GLOBAL_SESSION.connection.ErrorMessage.isEmpty()) return Result("E-0006", GLOBAL_SESSION.connection.ErrorMessage);
        publishStatus("Getting Trip Logs...");
        List<DeliveryTripLog> logs = GLOBAL_SESSION.connection.GetDeliveryTripLogs(SheetNo);
        if (!GLOBAL_SESSION.connection.ErrorMessage.isEmpty()) return Result("E-0006", GLOBAL_SESSION.connection.ErrorMessage);
        publishStatus("Getting Trip Files...");
        List<DeliveryTripImage> images = GLOBAL_SESSION.connection.GetDeliveryTripImages(SheetNo);
        if (!GLOBAL_SESSION.connection.ErrorMessage.isEmpty()) return Result("E-0006", GLOBAL_SESSION.connection.ErrorMessage);
        publishStatus("Download Images...");
        // Images are downloaded one by one at a height of 300. A failed download is skipped and
        // leaves that image's data as it came from the server.
        for (DeliveryTripImage IMG : images) {
            try {
                String requestURL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/TRIP/" + IMG.recID + "?h=" + 300;
                IMG.ImageData = Utils.getImageBytes(requestURL + "&client=" + GLOBAL_SESSION.SERVER_CODE + "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH);
            } catch (Exception err) {
                err.fillInStackTrace();
            }
        }
        // All three tables are cleared for this sheet before inserting, so rows removed on the
        // server also vanish locally.
        GLOBAL_SESSION.myDB.deleteDeliveryTripDetl(CO(), BRANCH(), SheetNo);
        GLOBAL_SESSION.myDB.deleteDeliveryTripLog(CO(), BRANCH(), SheetNo);
        GLOBAL_SESSION.myDB.deleteDeliveryTripImages(CO(), BRANCH(), SheetNo);
        GLOBAL_SESSION.myDB.createDeliveryTripDetl(details);
        GLOBAL_SESSION.myDB.createDeliveryTripLog(logs);
        GLOBAL_SESSION.myDB.createDeliveryTripImages(images);
        // Rereading from the local tables makes TripLines match the stored rows before ShowLines
        // runs.
        TripLines = GLOBAL_SESSION.myDB.getDeliveryTripDetls(CO(), BRANCH(), SheetNo);
        return Result("0", "Ready");
    }

    //ADD DOCUMENTS
    void Select(Class<?> picker) {
        Intent intent = new Intent(curActivity, picker);
        intent.putExtra("SELECTABLE", true);
        launchActivity.launch(intent);
    }

    /**
     * Fills the keys from the current account and sheet; the caller adds the address and any
     * dispatch number.
     */
    private DeliveryTripDetl NewLine(String txtp, String docNo, String account, String name) {
        DeliveryTripDetl line = new DeliveryTripDetl();
        line.CO = CO();
        line.BRANCH = BRANCH();
        line.SHEETNO = SheetNo;
        line.TXTP = txtp;
        line.DOCNO = docNo;
        line.ACCOUNT = account;
        line.NAME = name;
        return line;
    }

    void AddDispatch(DEBDISPHDR doc) {
        DeliveryTripDetl line = NewLine(doc.TXTP, doc.DOCNO, doc.ACCOUNT, doc.NAME);
        // Only dispatch lines get a dispatch number, and ShowDetails tests DISPATCHNO > 0 to
        // choose dispatch lines over document lines.
        line.DISPATCHNO = doc.DISPATCHNO;
        line.ADDRESS1 = doc.ADDRESS1;
        line.ADDRESS2 = doc.ADDRESS2;
        line.ADDRESS3 = doc.ADDRESS3;
        line.ADDRESS4 = doc.ADDRESS4;
        line.POSTCODE = doc.POSTCODE;
        AddLine(line);
    }

    void AddDocument(DOCHeader doc) {
        // AddDocument leaves DISPATCHNO unset on the line.
        DeliveryTripDetl line = NewLine(doc.TXTP, doc.DOCNO, doc.ACCOUNT, doc.NAME);
        line.ADDRESS1 = doc.ADDRESS1;
        line.ADDRESS2 = doc.ADDRESS2;
        line.ADDRESS3 = doc.ADDRESS3;
        line.ADDRESS4 = doc.ADDRESS4;
        line.POSTCODE = doc.POSTCODE;
        AddLine(line);
    }

    private void AddLine(DeliveryTripDetl line) {
        Run("Adding Document...", () -> {
            // The server add comes first. Only on "0" is the local copy refreshed; otherwise the
            // server's answer goes to Run unchanged. A failed refresh also skips the redraw.
            SparseArray<String> res = GLOBAL_SESSION.connection.AddTripLine(line);
            return Utils.Number_Map_String(res, 0).equals("0") ? RefreshLocal() : res;
        }, this::ShowLines);
    }

    //EDIT HEADER
    void EditTrip() {
        // Does nothing until the header has loaded.
        if (CurrentTrip == null) return;
        Intent intent = new Intent(curActivity, NewTripActivity.class);
        // The editor's answer returns through launchActivity, where "7" reloads the header.
        intent.putExtra("TRIP", CurrentTrip);
        launchActivity.launch(intent);
    }

    //DIALOGS
    private BoldDialog ListDialog(String title) {
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_list);
        ((TextView) dialog.findViewById(R.id.title)).setText(Html.fromHtml(title));
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        return dialog;
    }

    private void ShowList(BoldDialog dialog, int id, RecyclerView.Adapter<?> adapter) {
        RecyclerView list = dialog.findViewById(id);
        // The list is made visible here; lists that are not passed in stay as the layout set them.
        list.setVisibility(View.VISIBLE);
        list.setLayoutManager(new LinearLayoutManager(curActivity));
        list.setAdapter(adapter);
    }

    private void ShowDialog(BoldDialog dialog) {
        dialog.show();
        if (dialog.getWindow() != null) {
            // The width is set after show, so the dialog spans the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    void ShowLogs(DeliveryTripDetl line) {
        // Read from the local copy for this line's TXTP and DOCNO; no server call is made.
        List<DeliveryTripLog> logs = GLOBAL_SESSION.myDB.getDeliveryTripLogs(CO(), BRANCH(), SheetNo, line.TXTP, line.DOCNO);
        BoldDialog dialog = ListDialog("Logs: <b>#" + line.DOCNO + "</b>");
        RecyclerTripLogsAdapter adapter = new RecyclerTripLogsAdapter(logs);
        adapter.setOnManipulationListener((view, position) -> ShowImages(logs.get(position)));
        ShowList(dialog, R.id.lstItems, adapter);
        ShowDialog(dialog);
    }

    void ShowImages(DeliveryTripLog log) {
        // Images are also matched on log date, time and action, so each log shows only its own
        // photos.
        List<DeliveryTripImage> images = GLOBAL_SESSION.myDB.getDeliveryTripImages(CO(), BRANCH(), SheetNo, log.TXTP, log.DOCNO, log.LOGDATE, log.LOGTIME, log.ACTION);
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_grid);
        ((TextView) dialog.findViewById(R.id.title)).setText(Html.fromHtml("Images: <b>" + log.ACTION + "</b>"));
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        ((GridView) dialog.findViewById(R.id.gridImages)).setAdapter(new GridTripImageAdapter(curActivity, images));
        ShowDialog(dialog);
    }

    void ShowDetails(DeliveryTripDetl line) {
        Run("Getting Document Lines...", () -> {
            // A dispatch line fetches its details and then its invoices; the invoices are asked
            // for only when the details gave no error.
            if (line.DISPATCHNO > 0) {
                DispatchLines = GLOBAL_SESSION.connection.GetDispatchDetails(line.DISPATCHNO);
                if (GLOBAL_SESSION.connection.ErrorMessage.isEmpty())
                    DispatchInvoices = GLOBAL_SESSION.connection.GetDispatchInvoices(line.DISPATCHNO);
            } else {
                DocLines = GLOBAL_SESSION.connection.GetDocDetails(line.TXTP, line.DOCNO);
            }
            // Read after the last call, so it reports a failure from either fetch.
            String err = GLOBAL_SESSION.connection.ErrorMessage;
            return err.isEmpty() ? Result("0", "Ready") : Result("E-0006", err);
        }, () -> {
            BoldDialog dialog = ListDialog("Details: <b>#" + line.DOCNO + "</b>");
            if (line.DISPATCHNO > 0) {
                RecyclerDispatchDetAdapter lines = new RecyclerDispatchDetAdapter(DispatchLines);
                // Empty listeners: the rows in this dialog are only for viewing.
                lines.setOnClickListner((v, p) -> {});
                RecyclerDispatchInvSelAdapter invoices = new RecyclerDispatchInvSelAdapter(DispatchInvoices);
                invoices.setOnClickListner((v, p) -> {});
                ShowList(dialog, R.id.lstItems, lines);
                ShowList(dialog, R.id.lstItems2, invoices);
                // The second title is shown only when the invoice list is used.
                dialog.findViewById(R.id.title2).setVisibility(View.VISIBLE);
            } else {
                RecyclerDOCDetailsAdapter lines = new RecyclerDOCDetailsAdapter(DocLines);
                lines.setOnClickListner((v, p) -> {});
                ShowList(dialog, R.id.lstItems, lines);
            }
            ShowDialog(dialog);
        });
    }

    //DELIVERY
    void ShowTransition(DeliveryTripDetl line) {
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_transition);
        ((TextView) dialog.findViewById(R.id.title)).setText(Html.fromHtml("Deliver: <b>#" + line.DOCNO + "</b>"));
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        EditText txtRecipient = dialog.findViewById(R.id.txtRecipient);
        EditText txtComment = dialog.findViewById(R.id.txtComment);
        // Cleared on each open, so photos taken for another line do not carry over.
        Photos.clear();
        photoAdapter = new GridImageAdapter(curActivity, Photos);
        photoAdapter.setOnManipulationListener((v, position) -> {
            // Tapping a photo removes it from the delivery.
            Photos.remove(position);
            photoAdapter.notifyDataSetChanged();
        });
        ((GridView) dialog.findViewById(R.id.gridImages)).setAdapter(photoAdapter);
        // The preview contract returns a bitmap to launchCamera, which adds it to Photos.
        dialog.findViewById(R.id.btnPhoto).setOnClickListener(v -> launchCamera.launch(null));
        dialog.findViewById(R.id.btnSave).setOnClickListener(v -> SaveDelivery(dialog, line,
                txtRecipient.getText().toString().trim(), txtComment.getText().toString().trim()));
        ShowDialog(dialog);
    }

    void SaveDelivery(BoldDialog dialog, DeliveryTripDetl line, String recipient, String comment) {
        // Only the recipient is required; the comment may be empty and the delivery may have no
        // photos.
        if (recipient.isEmpty()) {
            ErrorDialog("Recipient Name Is Required!");
            return;
        }
        // Copied on the main thread, so adding or removing a photo during the save does not change
        // what the io job sends.
        final List<Bitmap> photos = new ArrayList<>(Photos);
        Run("Saving Delivery...", () -> {
            // One timestamp is shared by every photo of this delivery.
            Date now = new Date();
            ArrayList<PostFileObject> files = new ArrayList<>();
            for (Bitmap bmp : photos) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                PostFileObject file = new PostFileObject();
                file.CO = line.CO;
                file.BRANCH = line.BRANCH;
                file.SHEETNO = line.SHEETNO;
                file.TXTP = line.TXTP;
                file.DOCNO = line.DOCNO;
                file.DISPATCHNO = line.DISPATCHNO;
                file.ACTION = "DELIVERED";
                file.LOGDATE = dateFormat.format(now);
                file.LOGTIME = timeFormat.format(now);
                file.FileType = ".png";
                // Names follow the order taken: IMG_1.png, IMG_2.png and so on.
                file.FileName = "IMG_" + (files.size() + 1) + ".png";
                file.FileData = out.toByteArray();
                files.add(file);
            }
            // The server saves first. Only on "0" is the local copy refreshed; otherwise the
            // server's answer is shown.
            SparseArray<String> res = GLOBAL_SESSION.connection.SaveDelivery(line, recipient, comment, files);
            return Utils.Number_Map_String(res, 0).equals("0") ? RefreshLocal() : res;
        }, () -> {
            // The dialog closes only on success. On failure it stays open with its inputs and
            // photos for another try.
            dialog.dismiss();
            Photos.clear();
            ShowLines();
        });
    }
}
