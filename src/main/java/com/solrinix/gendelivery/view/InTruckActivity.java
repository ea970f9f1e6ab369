/*
 * Lets a user close a delivery trip sheet: pick a trip through TripsActivity, enter returns,
 * pallets and ending kilometres, then save. onCreate builds the session and binds the controls,
 * and loadMain_Controls ends in SetupPage, which loads parameters and possibly a trip on an io
 * thread before RefreshMethod either shows the chosen sheet or opens the picker. Picker results
 * come back through launchActivity, which copies trip, vehicle, crew and line extras into the
 * shared CurrentTrip and redraws. SaveTrip builds one SQL batch that upserts the trip header and
 * three log rows, sends it through GLOBAL_SESSION.connection, and on code "0" clears the stored
 * document keys and finishes with Status "7".
 */
package com.solrinix.gendelivery.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendelivery.R;
import com.solrinix.gendelivery.SplashActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.FLTEMPLOYEES;
import com.solrinix.genesis_core.model.FLTVEHICLES;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * StatusView, publishStatus, SuccessDialog, ErrorDialog and Binding are not declared in this
 * class, so these unqualified calls resolve to MyAppActivity or one of its parents.
 */
public class InTruckActivity extends MyAppActivity {
    /**
     * Null until onCreate assigns this; every listener, dialog and background callback in the
     * class uses it as the Context and to call finish, so none of them may run before onCreate
     * sets it.
     */
    private MyAppActivity curActivity=null;
    /**
     * Read for APP_ID in DB_INI, CURRENT_DOCNO in SetupPage and USERCODE for the audit and log
     * columns; it is built in onCreate and rebuilt on every picker result.
     */
    private LOCAL_SESSION session;
    /**
     * The trip sheet being closed. It can come from the launching intent's TRIP extra (DB_INI),
     * from the server by CURRENT_DOCNO (SetupPage) or from a picker result, and the three input
     * fields and SaveTrip write into it.
     */
    private DeliveryTrip CurrentTrip;
    /**
     * Shows the selected sheet number or a prompt; tapping it opens the trip picker.
     */
    Button btnDocument;
    /**
     * Returns, pallets and kilometre inputs; their text is parsed into CurrentTrip when each loses
     * focus and parsed again at save time.
     */
    TextInputEditText txtReturns;

    TextInputEditText txtPallets;

    TextInputEditText txtKM;

    TextInputEditText txtNotes;
    /**
     * Starts as an empty list and is replaced whenever a successful picker result carries a
     * TRIPLINES extra.
     */
    private List<DeliveryTripDetl> TripLines=new ArrayList<>();
    /**
     * Registered while the field initialises, which the AndroidX result API needs to happen before
     * the activity reaches STARTED; SelectTrip launches through it and every picker result lands
     * in the callback below.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Here, no request code

                    session= new LOCAL_SESSION(curActivity);
                    // Only RESULT_OK with a non-null Intent is handled; a cancelled or empty
                    // result changes nothing and does not reopen the picker.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {

                            FLTEMPLOYEES emp;
                            FLTVEHICLES vehicl;

                            // Defaults to an empty string, so a result without extras or without a
                            // Status key falls to the default branch and does nothing.
                            String Status = "";

                            String MSG = "";
                            Bundle bundle = data.getExtras();
                            if (bundle != null) {
                                if (bundle.containsKey("Status")) {
                                    Status = bundle.getString("Status");
                                } else {
                                    Status = "";
                                }
                                // When both Message and MSG are present, MSG wins because it is
                                // read second.
                                if (bundle.containsKey("Message")) {
                                    MSG = bundle.getString("Message");
                                }
                                if (bundle.containsKey("MSG")) {
                                    MSG = bundle.getString("MSG");
                                }
                            }

                            // Lower-casing lets "X" and "XX" match the same branches as "x" and
                            // "xx"; for example Status "XX" becomes "xx" and restarts at the
                            // splash screen.
                            switch (Status.toLowerCase()) {
                                // Success branch: an optional success message, then the trip,
                                // vehicle, employee and line extras are merged in that order, with
                                // RefreshMethod called after each change and once more at the end.
                                case "0":

                                    if(!MSG.isEmpty()) {
                                        SuccessDialog(MSG);
                                    }
                                    // A TRIP extra replaces CurrentTrip as a whole; because it is
                                    // checked first, vehicle or employee extras in the same bundle
                                    // are applied to the new trip, not the old one.
                                    if(bundle!=null&&bundle.containsKey("TRIP"))
                                    {
                                        CurrentTrip=(DeliveryTrip)bundle.get("TRIP");
                                        RefreshMethod();
                                    }
                                    // A chosen vehicle only sets REGNO from its RegisterNo; the
                                    // rest of the trip is kept.
                                    if(bundle!=null&&bundle.containsKey("FLTVEHICLES"))
                                    {
                                        vehicl = (FLTVEHICLES)bundle.get("FLTVEHICLES");
                                        if(vehicl!=null) {
                                            CurrentTrip.REGNO=vehicl.RegisterNo;
                                            RefreshMethod();
                                        }
                                    }
                                    if(bundle!=null&&bundle.containsKey("FLTEMPLOYEES"))
                                    {
                                        // ROLE picks the field: DRIVER sets DRIVER, ASSISTANT sets
                                        // ASSISTANT1 when NUMBER is 1 and ASSISTANT2 otherwise;
                                        // any other role leaves the trip unchanged.
                                        switch(bundle.getString("ROLE")){
                                            case "DRIVER":
                                                emp = (FLTEMPLOYEES)bundle.get("FLTEMPLOYEES");
                                                if(emp!=null) {
                                                    CurrentTrip.DRIVER=emp.EmplNo;
                                                    RefreshMethod();
                                                }
                                                break;

                                            case "ASSISTANT":
                                                emp = (FLTEMPLOYEES)bundle.get("FLTEMPLOYEES");
                                                if(emp!=null) {
                                                    // Bundle.getInt returns 0 when the key is absent, so
                                                    // an ASSISTANT result without NUMBER fills
                                                    // ASSISTANT2; NUMBER 2 does the same.
                                                    if(bundle.getInt("NUMBER")==1) {
                                                        CurrentTrip.ASSISTANT1 = emp.EmplNo;
                                                        RefreshMethod();
                                                    }
                                                    else
                                                    {
                                                        CurrentTrip.ASSISTANT2 = emp.EmplNo;
                                                        RefreshMethod();
                                                    }
                                                }
                                                break;
                                        }

                                    }

                                    if(bundle!=null&&bundle.containsKey("TRIPLINES"))
                                    {
                                        // Unchecked cast of the serialized extra; it replaces the
                                        // whole list rather than adding to it.
                                        TripLines = (List<DeliveryTripDetl>) bundle.getSerializable("TRIPLINES");
                                    }
                                    // Redraws even when none of the extras above matched, and
                                    // RefreshMethod reopens the picker if the trip still has no
                                    // sheet number.
                                    RefreshMethod();

                                    break;
                                // Error branch: a dialog is shown only when a message came back;
                                // an empty message leaves the screen silent.
                                case "1":
                                    if (!MSG.isEmpty())
                                        ErrorDialog(MSG);
                                    break;
                                // Closes this screen without setting a result of its own.
                                case "x":
                                    curActivity.finish();
                                    break;
                                // Re-reads the launching intent's TRIP extra and reinitialises
                                // GLOBAL_SESSION if its profile has no database name, then starts
                                // SplashActivity and closes this screen.
                                case "xx":
                                    DB_INI();
                                    Intent intent = new Intent(curActivity, SplashActivity.class);
                                    startActivity(intent);
                                    curActivity.finish();
                                    break;

                                default:
                                    break;
                            }
                        }

                    }
                }
            });

    /**
     * Closing dialog used by the Back header button and the system back key. The close icon only
     * dismisses it and stays on this screen; EXIT returns Status "x"; VOID clears the stored
     * document keys and returns Status "0". Both choices set RESULT_OK before finishing.
     */
    void Out() {

        final BoldDialog  dialog = new BoldDialog(curActivity, Gravity.CENTER);

        dialog.setContentView(R.layout.dialog_query);
        final TextView title = dialog
                .findViewById(R.id.title);
        final TextView message = dialog
                .findViewById(R.id.message);
        final ImageButton btnClose = dialog
                .findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {
            dialog.dismiss();

        });

        final Button  btnYes = dialog
                .findViewById(R.id.btnYes);
        final Button  btnNo = dialog
                .findViewById(R.id.btnNo);

         // This is the EXIT choice: it returns Status "x" and leaves the stored CURRENT_DOCNO and
         // CURRENT_ACTION untouched.
         btnNo.setOnClickListener(v -> {
             dialog.dismiss();
             Intent intent = new Intent();
             intent.putExtra("Status", "x");
             setResult(Activity.RESULT_OK, intent);
             curActivity.finish();
         });
        // This is the VOID choice; it clears the same two preference keys that a successful save
        // and a missing trip in SetupPage clear.
        btnYes.setOnClickListener(v -> {
            try {
                // The preferences file is named after the app_name string resource, and that same
                // name is used in each place these keys are cleared.
                SharedPreferences share = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                SharedPreferences.Editor editor = share.edit();
                editor.putString("CURRENT_DOCNO", "");
                editor.putString("CURRENT_ACTION", "");
                editor.apply();

                Intent intent = new Intent();
                intent.putExtra("Status", "0");
                setResult(Activity.RESULT_OK, intent);
                curActivity.finish();
            } catch (Exception e) {
                // A failure only shows a toast; the dialog is still dismissed below and the screen
                // stays open.
                Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // finish does not stop the rest of the lambda, so dismiss still runs after the
            // activity has been asked to close.
            dialog.dismiss();

        });
        // The labels are set after the listeners: btnNo carries EXIT and btnYes carries VOID, so
        // the ids do not match what the user reads.
        btnNo.setText("[EXIT]");
        btnYes.setText("[VOID]");
        title.setText(Html.fromHtml("Closing"));
        message.setText(Html.fromHtml("Select Closing Method:"));

        dialog.show();
    }
    /**
     * Copies a TRIP extra from the launching intent into CurrentTrip and initialises
     * GLOBAL_SESSION only when there is no profile or its primary database name is null or empty.
     * It reads session.APP_ID and session.USERCODE, so session must already be set; onCreate sets
     * it just before the call, and the "xx" result path rebuilds it first.
     */
    void DB_INI(){
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null&&bundle.containsKey("TRIP"))
        {
            CurrentTrip=(DeliveryTrip)bundle.get("TRIP");
        }
        // The checks run left to right, so CurrentProfile is tested for null before its
        // Primary_DB_NAME is touched.
        if (GLOBAL_SESSION.CurrentProfile == null ||GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }
    /**
     * Sets the header title and wires Save and Back. It runs after loadMain_Controls has started
     * the asynchronous SetupPage, so the title reflects the trip known at that moment; a trip
     * fetched later by SetupPage updates btnDocument but not this header.
     */
    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        if(CurrentTrip!=null&&!CurrentTrip.SHEETNO.isEmpty())
        {
            // For example a SHEETNO of "1024" shows "End Trip: #1024" with the number in bold.
            txtHeader.setText( Html.fromHtml("End Trip: <b>#"+ CurrentTrip.SHEETNO+"</b>"));
        }

        final Button btnDone = findViewById(R.id.btnDone);
        final Button btnBack = findViewById(R.id.btnBack);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.setText(  Utils.fromHtml("Save"));

        // Back goes through the same closing dialog as the system back key.
        btnBack.setOnClickListener(v ->   {
            Out();
        });
        // Save validates and sends the trip; SaveTrip itself reads the field texts again, so a
        // field that still has focus is not lost.
        btnDone.setOnClickListener(v ->  {

         SaveTrip();
        });
    }
    /**
     * Binds the trip button and the three inputs, then ensures CurrentTrip is not null before
     * calling SetupPage. The fields must be bound before SetupPage, because its result handler
     * calls RefreshMethod, which writes to btnDocument.
     */
    void loadMain_Controls() {
        btnDocument = findViewById( R.id.btnDocument);
        txtReturns = findViewById( R.id.txtReturns);
        txtPallets = findViewById( R.id.txtPallets);
        txtKM = findViewById( R.id.txtKM);

        btnDocument.setOnClickListener(v -> {
            SelectTrip();
        });
        // Each focus-loss listener parses the field text into its trip field only while a trip
        // exists; the same parsing is repeated in SaveTrip.
        txtReturns.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus && CurrentTrip!=null)
            {
                CurrentTrip.ReturnTotal=Utils.String2Int(Objects.requireNonNull(txtReturns.getText()).toString());
            }
        });
        txtPallets.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus && CurrentTrip!=null)
            {
                CurrentTrip.Pallets=Utils.String2Int(Objects.requireNonNull(txtPallets.getText()).toString());
            }
        });
        txtKM.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus && CurrentTrip!=null)
            {
                CurrentTrip.EndKM=Utils.String2Int(Objects.requireNonNull(txtKM.getText()).toString());
            }
        });
        // A new empty DeliveryTrip has no sheet number, which makes SetupPage fetch the trip
        // stored under CURRENT_DOCNO.
        if(CurrentTrip==null)
        {
            CurrentTrip=new DeliveryTrip();
        }
        SetupPage();

    }
    /**
     * With a non-empty sheet number it shows "TRIP: #" plus the bold number and an ok icon at the
     * right; otherwise it shows the prompt, a no-entry icon and opens the picker at once. For
     * example SHEETNO "1024" gives "TRIP: #<b>1024</b>"; a null or empty SHEETNO launches
     * TripsActivity.
     */
    void RefreshMethod() {
        if (CurrentTrip != null && CurrentTrip.SHEETNO != null && !CurrentTrip.SHEETNO.isEmpty()) {
            btnDocument.setText(Utils.fromHtml("TRIP: #<b>" + CurrentTrip.SHEETNO+"</b>"));
            btnDocument.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_document_48px),null,curActivity.getResources().getDrawable(R.drawable.ok_32px), null);
        } else {
            btnDocument.setText("Click To Select Trip Sheet");
            btnDocument.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_document_48px),null,curActivity.getResources().getDrawable(R.drawable.icons8_no_entry_48px), null);
            SelectTrip();
        }

    }

    /**
     * Copies the three inputs into CurrentTrip, sets STATUS to "7" and, when EndKM is above zero,
     * builds and sends the save batch on an io thread and handles the reply on the main thread.
     * Otherwise it only shows an error dialog.
     */
    @SuppressLint("CheckResult")
    void SaveTrip() {
        // CurrentTrip can be null here when SetupPage found no trip on the server.
        if(CurrentTrip==null) {
            ErrorDialog("No Trip Sheet Selected!");
            return;
        }
        CurrentTrip.ReturnTotal=Utils.String2Int(Objects.requireNonNull(txtReturns.getText()).toString());
        CurrentTrip.Pallets=Utils.String2Int(Objects.requireNonNull(txtPallets.getText()).toString());
        CurrentTrip.EndKM=Utils.String2Int(Objects.requireNonNull(txtKM.getText()).toString());
        // STATUS and the parsed values are written before the kilometre check, so a rejected save
        // still leaves them on CurrentTrip.
        CurrentTrip.STATUS=  "7";
        // An ending reading of 0 or a negative number goes straight to the error dialog and
        // nothing is sent; for example 45210 passes.
        if (CurrentTrip.EndKM>0) {
            // Dialog WAIT
            StatusView(true, "Please Wait...");

            // Save record to SQL Server
            Observable.fromCallable(() -> {
                // The reply map: key 0 holds the result code and key 1 the message. It is replaced
                // by SaveTripFull's answer, or filled here when an exception is caught.
                SparseArray<String> sparseArray = new SparseArray<>();
                try {

                    publishStatus("Saving...");
                    // One Date serves every timestamp, so the header and all three log rows share
                    // the same date and time text, and each log row's check, update WHERE and
                    // insert values carry matching LogDate and LogTime.
                    Date now = new Date();


                    String _WHERE = "";
                    // Header upsert: IF EXISTS on CO, BRANCH and SheetNo, then UPDATE, else
                    // INSERT. The closing parenthesis added to the WHERE text ends the EXISTS
                    // subquery.
                    String sql_Head_check = "IF EXISTS ( SELECT [DELTripSheetHead].* FROM [DELTripSheetHead]";
                    _WHERE = "";
                    _WHERE += " WHERE  [CO]=" + Utils.QuotedStr(CurrentTrip.CO);
                    _WHERE += " AND [BRANCH]=" + Utils.QuotedStr(CurrentTrip.BRANCH);
                    _WHERE += " AND [SheetNo]=" + Utils.QuotedStr(CurrentTrip.SHEETNO)+")";
                    sql_Head_check += _WHERE;
                    // UPDATE

                    String sql_Head_UPDATE = "";
                    // The update rewrites vehicle, crew, kilometres, status, comments and the DTO
                    // audit columns; TranDate and TranTime are set only by the insert branch.
                    String sql_Head_UPDATE_SET = "";

                    sql_Head_UPDATE = " UPDATE [DELTripSheetHead] SET ";
                    sql_Head_UPDATE_SET += " [RegNo] =" + Utils.QuotedStr(CurrentTrip.REGNO) + ", ";
                    sql_Head_UPDATE_SET += " [Driver] =" + Utils.QuotedStr(CurrentTrip.DRIVER) + ", ";
                    sql_Head_UPDATE_SET += " [Assistant1] =" + Utils.QuotedStr(CurrentTrip.ASSISTANT1) + ", ";
                    sql_Head_UPDATE_SET += " [Assistant2] =" + Utils.QuotedStr(CurrentTrip.ASSISTANT2) + ", ";

                    sql_Head_UPDATE_SET += " [StartKM] =" + Utils.QuotedStr(CurrentTrip.StartKM) + ", ";
                    sql_Head_UPDATE_SET += " [EndKM] =" + Utils.QuotedStr(CurrentTrip.EndKM) + ", ";

                    sql_Head_UPDATE_SET += " [Status] =" + Utils.QuotedStr(CurrentTrip.STATUS) + ", ";
                    sql_Head_UPDATE_SET += " [Comments] =" + Utils.QuotedStr(CurrentTrip.COMMENTS) + ", ";

                    // The four DTO columns stamp the save date and time from Utils' formats, the
                    // user code and GLOBAL_SESSION.DEVICEID; the same four are written to each log
                    // row.
                    sql_Head_UPDATE_SET += " [DTODATE] =" + Utils.QuotedStr(Utils.dateFormat.format(now)) + ", ";
                    sql_Head_UPDATE_SET += " [DTOTIME] =" + Utils.QuotedStr(Utils.timeFormat.format(now)) + ", ";
                    sql_Head_UPDATE_SET += " [DTOUSER] =" + Utils.QuotedStr(session.USERCODE) + ", ";
                    sql_Head_UPDATE_SET += " [DTOMACID] =" + Utils.QuotedStr(GLOBAL_SESSION.DEVICEID) + " ";

                    String sql_Head_UPDATE_WHERE = "";
                    sql_Head_UPDATE_WHERE += " WHERE  [CO]=" + Utils.QuotedStr(CurrentTrip.CO);
                    sql_Head_UPDATE_WHERE += " AND [BRANCH]=" + Utils.QuotedStr(CurrentTrip.BRANCH);
                    sql_Head_UPDATE_WHERE += " AND [SheetNo]=" + Utils.QuotedStr(CurrentTrip.SHEETNO)+" ";
                    ////////// INSERT
                    //region INSERT
                    String sql_Head_INSERT = "";
                    // The values follow the column list one for one, starting with COMMENTS and
                    // then CO, Branch and SheetNo; adding a column means adding a value at the
                    // same position.
                    String _INSERT_Values = "";

                    sql_Head_INSERT = " INSERT INTO [DELTripSheetHead]([Comments],[CO], [Branch], [SheetNo], [TranDate], [TranTime], [RegNo], [Driver], [Assistant1], [Assistant2], [StartKM], [EndKM], [Status], [DTODate], [DTOTime], [DTOUser], [DTOMacID]) ";
                    _INSERT_Values = " VALUES(" + Utils.QuotedStr(CurrentTrip.COMMENTS) + ", ";
                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.CO) + ", ";
                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.BRANCH) + " , ";
                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.SHEETNO) + ",  ";
                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.TRANSDATE) + ",  ";
                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.TRANSTIME) + ",  ";
                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.REGNO) + ",  ";
                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.DRIVER) + ",  ";

                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.ASSISTANT1) + ", ";
                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.ASSISTANT2) + ",  ";

                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.StartKM) + ",  ";
                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.EndKM) + ",  ";

                    _INSERT_Values += Utils.QuotedStr(CurrentTrip.STATUS) + ",  ";

                    _INSERT_Values += Utils.QuotedStr(Utils.dateFormat.format(now)) + ",  ";
                    _INSERT_Values += Utils.QuotedStr(Utils.timeFormat.format(now)) + ",  ";
                    _INSERT_Values += Utils.QuotedStr(session.USERCODE) + ",  ";
                    _INSERT_Values += Utils.QuotedStr(GLOBAL_SESSION.DEVICEID) + ") ;";
                    //endregion
                    ////////////////////////////
                    ////////LOG RETURNS -- UPDATE///////////
                    String _LOG_RETURNS_Action_Value=String.valueOf(CurrentTrip.ReturnTotal);
                    // Returns log row. Its identity is CO, BRANCH and SheetNo, empty DispatchNo,
                    // TxTp and DocNo, LogDate, LogTime, LogUser, action END-RETURNS and the value.
                    // A row is updated only when one with all of these already exists, so a save
                    // whose time text differs adds a new row.
                    String _LOG_RETURNS_Action_Comment="Returns: "+String.valueOf(CurrentTrip.ReturnTotal);
                    String _LOG_RETURNS_LogUser = session.USERCODE;
                    String _LOG_RETURNS_LogDate = Utils.dateFormat.format(now);
                    String _LOG_RETURNS_LogTime = Utils.timeFormat.format(now);

                    // The EXISTS check uses the same conditions as the update WHERE below, plus
                    // the closing parenthesis.
                    String sql_Log_Returns_check = "IF EXISTS ( SELECT [DELTripSheetLog].* FROM [DELTripSheetLog]";
                    _WHERE = "";
                    _WHERE += " WHERE  [CO]=" + Utils.QuotedStr(CurrentTrip.CO);
                    _WHERE += " AND [BRANCH]=" + Utils.QuotedStr(CurrentTrip.BRANCH);
                    _WHERE += " AND [SheetNo]=" + Utils.QuotedStr(CurrentTrip.SHEETNO);
                    _WHERE += "  AND [DispatchNo]=" + Utils.QuotedStr("");
                    _WHERE += " AND [TxTp]=" + Utils.QuotedStr("");
                    _WHERE += " AND [DocNo]=" + Utils.QuotedStr("");
                    _WHERE += " AND [LogDate]=" + Utils.QuotedStr(_LOG_RETURNS_LogDate);
                    _WHERE += " AND [LogTime]=" + Utils.QuotedStr(_LOG_RETURNS_LogTime);
                    _WHERE += " AND [LogUser]=" + Utils.QuotedStr(_LOG_RETURNS_LogUser);
                    _WHERE += " AND [Action]=" + Utils.QuotedStr("END-RETURNS");
                    _WHERE += " AND [ActionValue]=" + Utils.QuotedStr(_LOG_RETURNS_Action_Value);
                    _WHERE += ")";
                    sql_Log_Returns_check += _WHERE;

                    // UPDATE

                    String _LOG_RETURNS_sql_UPDATE = " UPDATE [DELTripSheetLog] SET ";
                    // Only the comment, coordinates and audit columns are refreshed; the identity
                    // columns stay as they are.
                    String _LOG_RETURNS_sql_UPDATE_SET = "";
                    String _LOG_RETURNS_sql_WHERE = "";
                    _LOG_RETURNS_sql_UPDATE_SET += " [Comment] =" + Utils.QuotedStr(_LOG_RETURNS_Action_Comment) + ", ";
                    _LOG_RETURNS_sql_UPDATE_SET += " [Latitude] =" + Utils.QuotedStr(GLOBAL_SESSION.LATITUDE) + ", ";
                    _LOG_RETURNS_sql_UPDATE_SET += " [Longitude] =" + Utils.QuotedStr(GLOBAL_SESSION.LONGITUDE) + ", ";

                    _LOG_RETURNS_sql_UPDATE_SET += " [DTODATE] =" + Utils.QuotedStr(Utils.dateFormat.format(now)) + ", ";
                    _LOG_RETURNS_sql_UPDATE_SET += " [DTOTIME] =" + Utils.QuotedStr(Utils.timeFormat.format(now)) + ", ";
                    _LOG_RETURNS_sql_UPDATE_SET += " [DTOUSER] =" + Utils.QuotedStr(session.USERCODE) + ", ";
                    _LOG_RETURNS_sql_UPDATE_SET += " [DTOMACID] =" + Utils.QuotedStr(GLOBAL_SESSION.DEVICEID) + " ";


                    _LOG_RETURNS_sql_WHERE = "";
                    _LOG_RETURNS_sql_WHERE += " WHERE  [CO]=" + Utils.QuotedStr(CurrentTrip.CO);
                    _LOG_RETURNS_sql_WHERE += " AND [BRANCH]=" + Utils.QuotedStr(CurrentTrip.BRANCH);
                    _LOG_RETURNS_sql_WHERE += " AND [SheetNo]=" + Utils.QuotedStr(CurrentTrip.SHEETNO);
                    _LOG_RETURNS_sql_WHERE += "  AND [DispatchNo]=" + Utils.QuotedStr("");
                    _LOG_RETURNS_sql_WHERE += " AND [TxTp]=" + Utils.QuotedStr("");
                    _LOG_RETURNS_sql_WHERE += " AND [DocNo]=" + Utils.QuotedStr("");
                    _LOG_RETURNS_sql_WHERE += " AND [LogDate]=" + Utils.QuotedStr(_LOG_RETURNS_LogDate);
                    _LOG_RETURNS_sql_WHERE += " AND [LogTime]=" + Utils.QuotedStr(_LOG_RETURNS_LogTime);
                    _LOG_RETURNS_sql_WHERE += " AND [LogUser]=" + Utils.QuotedStr(_LOG_RETURNS_LogUser);
                    _LOG_RETURNS_sql_WHERE += " AND [Action]=" + Utils.QuotedStr("END-RETURNS");
                    _LOG_RETURNS_sql_WHERE += " AND [ActionValue]=" + Utils.QuotedStr(_LOG_RETURNS_Action_Value);

                    ////////////INSERT
                    String _LOG_RETURNS_sql_INSERT = " INSERT INTO [DELTripSheetLog]([CO], [Branch], [SheetNo],[DispatchNo], [TxTp], [DocNo],  [LogDate], [LogTime], [LogUser], [Action], [ActionValue], [Comment], [Longitude], [Latitude], [DTODate], [DTOTime], [DTOUser], [DTOMacID]) ";
                    // Longitude comes before Latitude in this column list, and the values below
                    // keep that order.
                    String _LOG_RETURNS_sql_INSERT_VALUES = " VALUES(" + Utils.QuotedStr(CurrentTrip.CO) + ", ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(CurrentTrip.BRANCH) + " , ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr( CurrentTrip.SHEETNO) + ", ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr("") + ",";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr("") + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr("") + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_RETURNS_LogDate) + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_RETURNS_LogTime) + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_RETURNS_LogUser) + ", ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr("END-RETURNS") + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_RETURNS_Action_Value) + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_RETURNS_Action_Comment) + ", ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(GLOBAL_SESSION.LONGITUDE) + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(GLOBAL_SESSION.LATITUDE) + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(Utils.dateFormat.format(now)) + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(Utils.timeFormat.format(now)) + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(session.USERCODE) + ",  ";
                    _LOG_RETURNS_sql_INSERT_VALUES += Utils.QuotedStr(GLOBAL_SESSION.DEVICEID) + ") ;";


                    ////////LOG PALLETS -- UPDATE///////////
                    String _LOG_PALLETS_Action_Value=String.valueOf(CurrentTrip.Pallets);
                    // Pallets log row: the same pattern as returns, with action END-PALLETS and a
                    // comment such as "End Pallets: 12" for 12 pallets.
                    String _LOG_PALLETS_Action_Comment="End Pallets: "+String.valueOf(CurrentTrip.Pallets);
                    String _LOG_PALLETS_LogUser = session.USERCODE;
                    String _LOG_PALLETS_LogDate = Utils.dateFormat.format(now);
                    String _LOG_PALLETS_LogTime = Utils.timeFormat.format(now);

                    String sql_Log_PALLETS_check = "IF EXISTS ( SELECT [DELTripSheetLog].* FROM [DELTripSheetLog]";
                    _WHERE = "";
                    _WHERE += " WHERE  [CO]=" + Utils.QuotedStr(CurrentTrip.CO);
                    _WHERE += " AND [BRANCH]=" + Utils.QuotedStr(CurrentTrip.BRANCH);
                    _WHERE += " AND [SheetNo]=" + Utils.QuotedStr(CurrentTrip.SHEETNO);
                    _WHERE += "  AND [DispatchNo]=" + Utils.QuotedStr("");
                    _WHERE += " AND [TxTp]=" + Utils.QuotedStr("");
                    _WHERE += " AND [DocNo]=" + Utils.QuotedStr("");
                    _WHERE += " AND [LogDate]=" + Utils.QuotedStr(_LOG_PALLETS_LogDate);
                    _WHERE += " AND [LogTime]=" + Utils.QuotedStr(_LOG_PALLETS_LogTime);
                    _WHERE += " AND [LogUser]=" + Utils.QuotedStr(_LOG_PALLETS_LogUser);
                    _WHERE += " AND [Action]=" + Utils.QuotedStr("END-PALLETS");
                    _WHERE += " AND [ActionValue]=" + Utils.QuotedStr(_LOG_PALLETS_Action_Value);
                    _WHERE += ")";
                    sql_Log_PALLETS_check += _WHERE;

                    // UPDATE

                    String _LOG_PALLETS_sql_UPDATE = " UPDATE [DELTripSheetLog] SET ";
                    // Refreshes the comment, coordinates and audit columns of a matching
                    // END-PALLETS row.
                    String _LOG_PALLETS_sql_UPDATE_SET = "";
                    String _LOG_PALLETS_sql_WHERE = "";
                    _LOG_PALLETS_sql_UPDATE_SET += " [Comment] =" + Utils.QuotedStr(_LOG_PALLETS_Action_Comment) + ", ";
                    _LOG_PALLETS_sql_UPDATE_SET += " [Latitude] =" + Utils.QuotedStr(GLOBAL_SESSION.LATITUDE) + ", ";
                    _LOG_PALLETS_sql_UPDATE_SET += " [Longitude] =" + Utils.QuotedStr(GLOBAL_SESSION.LONGITUDE) + ", ";

                    _LOG_PALLETS_sql_UPDATE_SET += " [DTODATE] =" + Utils.QuotedStr(Utils.dateFormat.format(now)) + ", ";
                    _LOG_PALLETS_sql_UPDATE_SET += " [DTOTIME] =" + Utils.QuotedStr(Utils.timeFormat.format(now)) + ", ";
                    _LOG_PALLETS_sql_UPDATE_SET += " [DTOUSER] =" + Utils.QuotedStr(session.USERCODE) + ", ";
                    _LOG_PALLETS_sql_UPDATE_SET += " [DTOMACID] =" + Utils.QuotedStr(GLOBAL_SESSION.DEVICEID) + " ";


                    _LOG_PALLETS_sql_WHERE = "";
                    _LOG_PALLETS_sql_WHERE += " WHERE  [CO]=" + Utils.QuotedStr(CurrentTrip.CO);
                    _LOG_PALLETS_sql_WHERE += " AND [BRANCH]=" + Utils.QuotedStr(CurrentTrip.BRANCH);
                    _LOG_PALLETS_sql_WHERE += " AND [SheetNo]=" + Utils.QuotedStr(CurrentTrip.SHEETNO);
                    _LOG_PALLETS_sql_WHERE += "  AND [DispatchNo]=" + Utils.QuotedStr("");
                    _LOG_PALLETS_sql_WHERE += " AND [TxTp]=" + Utils.QuotedStr("");
                    _LOG_PALLETS_sql_WHERE += " AND [DocNo]=" + Utils.QuotedStr("");
                    _LOG_PALLETS_sql_WHERE += " AND [LogDate]=" + Utils.QuotedStr(_LOG_PALLETS_LogDate);
                    _LOG_PALLETS_sql_WHERE += " AND [LogTime]=" + Utils.QuotedStr(_LOG_PALLETS_LogTime);
                    _LOG_PALLETS_sql_WHERE += " AND [LogUser]=" + Utils.QuotedStr(_LOG_PALLETS_LogUser);
                    _LOG_PALLETS_sql_WHERE += " AND [Action]=" + Utils.QuotedStr("END-PALLETS");
                    _LOG_PALLETS_sql_WHERE += " AND [ActionValue]=" + Utils.QuotedStr(_LOG_PALLETS_Action_Value);

                    ////////////INSERT
                    String _LOG_PALLETS_sql_INSERT = " INSERT INTO [DELTripSheetLog]([CO], [Branch], [SheetNo],[DispatchNo], [TxTp], [DocNo],  [LogDate], [LogTime], [LogUser], [Action], [ActionValue], [Comment], [Longitude], [Latitude], [DTODate], [DTOTime], [DTOUser], [DTOMacID]) ";
                    // The values keep the column order of the insert, with Longitude before
                    // Latitude.
                    String _LOG_PALLETS_sql_INSERT_VALUES = " VALUES(" + Utils.QuotedStr(CurrentTrip.CO) + ", ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(CurrentTrip.BRANCH) + " , ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr( CurrentTrip.SHEETNO) + ", ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr("") + ",";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr("") + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr("") + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_PALLETS_LogDate) + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_PALLETS_LogTime) + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_PALLETS_LogUser) + ", ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr("END-PALLETS") + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_PALLETS_Action_Value) + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_PALLETS_Action_Comment) + ", ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(GLOBAL_SESSION.LONGITUDE) + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(GLOBAL_SESSION.LATITUDE) + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(Utils.dateFormat.format(now)) + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(Utils.timeFormat.format(now)) + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(session.USERCODE) + ",  ";
                    _LOG_PALLETS_sql_INSERT_VALUES += Utils.QuotedStr(GLOBAL_SESSION.DEVICEID) + ") ;";

                    ////////LOG KM -- UPDATE///////////
                    String _LOG_KM_Action_Value=String.valueOf(CurrentTrip.EndKM);
                    // Kilometre log row, with action END-KM; for example EndKM 45210 gives
                    // ActionValue "45210" and the comment "Ending Mileage Is: 45210".
                    String _LOG_KM_Action_Comment="Ending Mileage Is: "+String.valueOf(CurrentTrip.EndKM);
                    String _LOG_KM_LogUser = session.USERCODE;
                    String _LOG_KM_LogDate = Utils.dateFormat.format(now);
                    String _LOG_KM_LogTime = Utils.timeFormat.format(now);

                    String sql_Log_KM_check = "IF EXISTS ( SELECT [DELTripSheetLog].* FROM [DELTripSheetLog]";
                    _WHERE = "";
                    _WHERE += " WHERE  [CO]=" + Utils.QuotedStr(CurrentTrip.CO);
                    _WHERE += " AND [BRANCH]=" + Utils.QuotedStr(CurrentTrip.BRANCH);
                    _WHERE += " AND [SheetNo]=" + Utils.QuotedStr(CurrentTrip.SHEETNO);
                    _WHERE += "  AND [DispatchNo]=" + Utils.QuotedStr("");
                    _WHERE += " AND [TxTp]=" + Utils.QuotedStr("");
                    _WHERE += " AND [DocNo]=" + Utils.QuotedStr("");
                    _WHERE += " AND [LogDate]=" + Utils.QuotedStr(_LOG_KM_LogDate);
                    _WHERE += " AND [LogTime]=" + Utils.QuotedStr(_LOG_KM_LogTime);
                    _WHERE += " AND [LogUser]=" + Utils.QuotedStr(_LOG_KM_LogUser);
                    _WHERE += " AND [Action]=" + Utils.QuotedStr("END-KM");
                    _WHERE += " AND [ActionValue]=" + Utils.QuotedStr(_LOG_KM_Action_Value);
                    _WHERE += ")";
                    sql_Log_KM_check += _WHERE;

                    // UPDATE

                    String _LOG_KM_sql_UPDATE = " UPDATE [DELTripSheetLog] SET ";
                    // Refreshes the comment, coordinates and audit columns of a matching END-KM
                    // row.
                    String _LOG_KM_sql_UPDATE_SET = "";
                    String _LOG_KM_sql_WHERE = "";
                    _LOG_KM_sql_UPDATE_SET += " [Comment] =" + Utils.QuotedStr(_LOG_KM_Action_Comment) + ", ";
                    _LOG_KM_sql_UPDATE_SET += " [Latitude] =" + Utils.QuotedStr(GLOBAL_SESSION.LATITUDE) + ", ";
                    _LOG_KM_sql_UPDATE_SET += " [Longitude] =" + Utils.QuotedStr(GLOBAL_SESSION.LONGITUDE) + ", ";

                    _LOG_KM_sql_UPDATE_SET += " [DTODATE] =" + Utils.QuotedStr(Utils.dateFormat.format(now)) + ", ";
                    _LOG_KM_sql_UPDATE_SET += " [DTOTIME] =" + Utils.QuotedStr(Utils.timeFormat.format(now)) + ", ";
                    _LOG_KM_sql_UPDATE_SET += " [DTOUSER] =" + Utils.QuotedStr(session.USERCODE) + ", ";
                    _LOG_KM_sql_UPDATE_SET += " [DTOMACID] =" + Utils.QuotedStr(GLOBAL_SESSION.DEVICEID) + " ";


                    _LOG_KM_sql_WHERE = "";
                    _LOG_KM_sql_WHERE += " WHERE  [CO]=" + Utils.QuotedStr(CurrentTrip.CO);
                    _LOG_KM_sql_WHERE += " AND [BRANCH]=" + Utils.QuotedStr(CurrentTrip.BRANCH);
                    _LOG_KM_sql_WHERE += " AND [SheetNo]=" + Utils.QuotedStr(CurrentTrip.SHEETNO);
                    _LOG_KM_sql_WHERE += "  AND [DispatchNo]=" + Utils.QuotedStr("");
                    _LOG_KM_sql_WHERE += " AND [TxTp]=" + Utils.QuotedStr("");
                    _LOG_KM_sql_WHERE += " AND [DocNo]=" + Utils.QuotedStr("");
                    _LOG_KM_sql_WHERE += " AND [LogDate]=" + Utils.QuotedStr(_LOG_KM_LogDate);
                    _LOG_KM_sql_WHERE += " AND [LogTime]=" + Utils.QuotedStr(_LOG_KM_LogTime);
                    _LOG_KM_sql_WHERE += " AND [LogUser]=" + Utils.QuotedStr(_LOG_KM_LogUser);
                    _LOG_KM_sql_WHERE += " AND [Action]=" + Utils.QuotedStr("END-KM");
                    _LOG_KM_sql_WHERE += " AND [ActionValue]=" + Utils.QuotedStr(_LOG_KM_Action_Value);

                    ////////////INSERT
                    String _LOG_KM_sql_INSERT = " INSERT INTO [DELTripSheetLog]([CO], [Branch], [SheetNo],[DispatchNo], [TxTp], [DocNo],  [LogDate], [LogTime], [LogUser], [Action], [ActionValue], [Comment], [Longitude], [Latitude], [DTODate], [DTOTime], [DTOUser], [DTOMacID]) ";
                    // The values keep the column order of the insert, with Longitude before
                    // Latitude.
                    String _LOG_KM_sql_INSERT_VALUES = " VALUES(" + Utils.QuotedStr(CurrentTrip.CO) + ", ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(CurrentTrip.BRANCH) + " , ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr( CurrentTrip.SHEETNO) + ", ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr("") + ",";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr("") + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr("") + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_KM_LogDate) + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_KM_LogTime) + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_KM_LogUser) + ", ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr("END-KM") + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_KM_Action_Value) + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(_LOG_KM_Action_Comment) + ", ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(GLOBAL_SESSION.LONGITUDE) + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(GLOBAL_SESSION.LATITUDE) + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(Utils.dateFormat.format(now)) + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(Utils.timeFormat.format(now)) + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(session.USERCODE) + ",  ";
                    _LOG_KM_sql_INSERT_VALUES += Utils.QuotedStr(GLOBAL_SESSION.DEVICEID) + ") ;";

                    ////// END OF SQL
                    List<String> _TripLine_sql = new ArrayList<String>();

                    // The batch holds four IF EXISTS … UPDATE … ELSE INSERT blocks in order:
                    // header, returns, pallets, kilometres. _TripLine_sql is passed empty, so
                    // SaveTripFull gets only this batch from this screen.
                    String sql_SaveTrip=  sql_Head_check +
                            sql_Head_UPDATE + sql_Head_UPDATE_SET + sql_Head_UPDATE_WHERE +
                            " ELSE " +
                            sql_Head_INSERT + _INSERT_Values +
                            sql_Log_Returns_check +
                            _LOG_RETURNS_sql_UPDATE + _LOG_RETURNS_sql_UPDATE_SET + _LOG_RETURNS_sql_WHERE +
                            " ELSE " +_LOG_RETURNS_sql_INSERT + _LOG_RETURNS_sql_INSERT_VALUES +
                            sql_Log_PALLETS_check +
                            _LOG_PALLETS_sql_UPDATE + _LOG_PALLETS_sql_UPDATE_SET + _LOG_PALLETS_sql_WHERE +
                            " ELSE " +_LOG_PALLETS_sql_INSERT + _LOG_PALLETS_sql_INSERT_VALUES +
                            sql_Log_KM_check +
                            _LOG_KM_sql_UPDATE + _LOG_KM_sql_UPDATE_SET + _LOG_KM_sql_WHERE +
                            " ELSE " +_LOG_KM_sql_INSERT + _LOG_KM_sql_INSERT_VALUES;

                    // The map returned here decides onNext: code "0" means success and key 1
                    // carries the message shown otherwise.
                    sparseArray = GLOBAL_SESSION.connection.SaveTripFull(_TripLine_sql,sql_SaveTrip);

                } catch (Exception ex) {
                    ex.fillInStackTrace();
                    // A caught exception becomes code E-0006 with its message, which onNext shows
                    // as an error dialog.
                    sparseArray.put(0, "E-0006");
                    sparseArray.put(1, ex.getMessage());
                }
                return sparseArray;


            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                // The work is subscribed on Schedulers.io and observed on the Android main thread,
                // so the SQL build and server call stay off the UI thread while the dialogs and
                // finish run on it.
                @Override
                public void onSubscribe(@NonNull Disposable d) {

                }

                @Override
                public void onNext(@NonNull SparseArray<String> stringSparseArray) {
                    // The wait view opened before the save is hidden first on every path through
                    // onNext.
                    StatusView(false, "");
                    // dismiss the loading window
                    try {

                        String ErrCode = Utils.Number_Map_String(stringSparseArray, 0);
                        String ErrMSG = Utils.Number_Map_String(stringSparseArray, 1);
                        // A missing code is treated as a failure and its message, possibly empty,
                        // is shown.
                        if (!ErrCode.isEmpty()) {
                            // On success the stored document keys are cleared and the caller gets
                            // RESULT_OK with Status "7" before this screen closes.
                            if (ErrCode.equalsIgnoreCase("0")) {

                                SharedPreferences share = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                                SharedPreferences.Editor editor = share.edit();
                                editor.putString("CURRENT_DOCNO", "");
                                editor.putString("CURRENT_ACTION", "");
                                editor.apply();
                                Intent intent = new Intent();
                                intent.putExtra("Status", "7");
                                setResult(Activity.RESULT_OK, intent);
                                curActivity.finish();

                            }
                            else
                            {
                                ErrorDialog(ErrMSG);
                            }
                        }
                        else
                        {
                            ErrorDialog(ErrMSG);
                        }

                    } catch (Exception e) {
                        ErrorDialog(e.getMessage());
                    }

                }

                // Exceptions thrown inside the callable are caught there and arrive through
                // onNext, so this sees only other throwables.
                @Override
                public void onError(@NonNull Throwable e) {


                    //  something went wrong :(
                    ErrorDialog(e.getMessage());

                }

                @Override
                public void onComplete() {

                }


            });




        }
        else
        {
            // Shown for an ending kilometre reading of zero or below; the trip stays on screen for
            // correction.
            ErrorDialog("End KM Can Not ZERO Or Less!");
        }


    }
    /**
     * Opens TripsActivity with STATUS_LEVEL 2, METHOD IN_TRUCK and SELECTABLE true; its answer
     * returns through the launchActivity callback.
     */
    void SelectTrip()
    {
        Intent intent = new Intent(curActivity, TripsActivity.class);
        intent.putExtra("STATUS_LEVEL", 2);
        intent.putExtra("METHOD", "IN_TRUCK");
        intent.putExtra("SELECTABLE", true);
        launchActivity.launch(intent);
    }
    /**
     * Order matters: the layout is set before any lookup, curActivity and session before DB_INI
     * (which reads session), and DB_INI before the controls, so a TRIP extra is in CurrentTrip
     * when loadMain_Controls checks for null. Any exception shows a toast and leaves the screen
     * open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_truck);
        try {
            Binding(SplashActivity.class);
            curActivity = this;
            session= new LOCAL_SESSION(this);
            DB_INI();
            // Fullscreen is requested on the window after DB_INI and before the controls are
            // bound.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            loadMain_Controls();
            loadHeader_Controls();
        }
        catch (Exception e)
        {
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: "+e.getMessage(), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Sends the system back key through the closing dialog instead of finishing directly.
     */
    @Override
    public void onBackPressed() {
        Out();
    }
    //region SETUP
    @SuppressLint("CheckResult")
    private void SetupPage() {

        // Dialog WAIT
        StatusView(true, "Please Wait...");

        // Load parameters and the current trip
        Observable.fromCallable(() -> {

            // SetupPage loads local parameters on an io thread, fetches the trip by
            // session.CURRENT_DOCNO when the current one has no sheet number, and clears the
            // stored document keys when none is found. On the main thread, code "0" triggers
            // RefreshMethod and any other code an error dialog.
            SparseArray<String> sparseArray = new SparseArray<>();

            try {
                // The app version is passed with the document number when the trip is fetched.
                String AppVer = Utils.getMyVersion(curActivity);
                publishStatus("Getting Parameters...");
                // The result of loading the parameters becomes the reply map, so its key 0 code
                // decides whether RefreshMethod runs.
                sparseArray = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);

                // For example a trip from the TRIP extra with SHEETNO "1024" is kept, while the
                // empty DeliveryTrip made by loadMain_Controls causes a fetch.
                if(CurrentTrip ==null ||CurrentTrip.SHEETNO ==null ||CurrentTrip.SHEETNO.isEmpty())
                {
                    // CurrentTrip is written on the io thread here and read on the main thread in
                    // onNext and later handlers.
                    CurrentTrip =
                            GLOBAL_SESSION.connection.GetDeliveryTrip(AppVer, session.CURRENT_DOCNO);
                }

                // No trip found: the same two keys cleared by Out and SaveTrip are cleared here as
                // well.
                if (CurrentTrip == null) {
                    SharedPreferences share = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                    SharedPreferences.Editor editor = share.edit();

                    editor.putString("CURRENT_DOCNO", "");

                    editor.putString("CURRENT_ACTION", "");

                    editor.apply();
                }
            } catch (Exception ex) {
                ex.fillInStackTrace();
                // A caught exception becomes code E-0006 with its message and is shown through
                // onNext.
                sparseArray.put(0, "E-0006");
                sparseArray.put(1, ex.getMessage());
            }
            return sparseArray;

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull SparseArray<String> stringSparseArray) {
                // The wait view opened before the load is hidden first on every path through
                // onNext.
                StatusView(false, "");
                // dismiss the loading window
                try {

                    String ErrCode = Utils.Number_Map_String(stringSparseArray, 0);
                    String ErrMSG = Utils.Number_Map_String(stringSparseArray, 1);
                    if (!ErrCode.isEmpty()) {
                        if (ErrCode.equalsIgnoreCase("0")) {

                            // With a null or unnumbered trip, RefreshMethod shows the prompt and
                            // opens the picker straight away.
                            RefreshMethod(); // Fill data if any

                        }
                        else
                        {
                            ErrorDialog(ErrMSG);
                        }
                    }
                    else
                    {
                        // A missing code is treated as a failure and its message is shown.
                        ErrorDialog(ErrMSG);
                    }

                } catch (Exception e) {
                    ErrorDialog(e.getMessage());
                }

            }

            // Exceptions inside the callable are caught there, so this sees only other throwables
            // and shows their message.
            @Override
            public void onError(@NonNull Throwable e) {


                //  something went wrong :(
                ErrorDialog(e.getMessage());

            }

            @Override
            public void onComplete() {

            }


        });

    }
    //endregion
}
