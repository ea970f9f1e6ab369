/*
 * Runs the screen where a delivery trip sheet is started. The user picks a trip sheet, a driver,
 * two assistants and a document checklist in child screens, enters the starting mileage, and
 * saves. Every child screen returns through one result launcher. Its callback writes the returned
 * picks into the shared CurrentTrip and TripLines fields, then redraws the buttons through
 * RefreshMethod. onCreate must create the session and run DB_INI before loadMain_Controls.
 * loadMain_Controls starts SetupPage, which loads parameters and possibly the trip in the
 * background before the first redraw. SaveTrip sends one SQL batch through
 * GLOBAL_SESSION.connection and closes the screen with Status "7" when the server reports code
 * "0".
 */
package com.solrinix.gendelivery.view;

import static com.solrinix.genesis_core.control.Utils.QuotedStr;
import static com.solrinix.genesis_core.control.Utils.dateFormat;
import static com.solrinix.genesis_core.control.Utils.timeFormat;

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
import com.solrinix.genesis_core.model.PostFileObject;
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
 * Activity that holds the trip being started and reports back to its caller through setResult with
 * a Status extra: "x" for a plain exit, "0" for a void, and "7" after a successful save.
 */
public class OutTruckActivity extends MyAppActivity {

    //LOCAL VARIABLES
    private MyAppActivity curActivity=null;
    /**
     * Gives USERCODE, APP_ID and CURRENT_DOCNO to the queries and lookups below; created in
     * onCreate and created again each time a child screen returns.
     */
    private LOCAL_SESSION session;
    /**
     * The text and right-hand status icon of these buttons are rewritten by RefreshMethod whenever
     * the trip or checklist changes.
     */
    Button btnLineChecks,btnDriver,btnDocument,btnAssistant1,btnAssistant2;
    /**
     * Starting mileage; read into CurrentTrip.StartKM when it loses focus and read again in
     * SaveTrip.
     */
    TextInputEditText txtKM;
    /**
     * The trip being started. It is filled from the launching intent, from SetupPage's lookup, or
     * from a child screen's TRIP extra, and loadMain_Controls replaces a null value with an empty
     * DeliveryTrip.
     */
    private DeliveryTrip CurrentTrip;
    /**
     * Checklist lines returned by DocChecklistActivity; it starts empty, so a save made before the
     * checklist is opened logs only the start mileage.
     */
    private List<DeliveryTripDetl> TripLines=new ArrayList<>();

    //CHILD FORMS LAUNCHERS
    protected ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        // Runs for the result of every child screen launched here; a result other
                        // than RESULT_OK, or one without a data intent, changes nothing.
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Created again so later reads of USERCODE and CURRENT_DOCNO reflect
                            // anything the child screen changed.
                            session=new LOCAL_SESSION(curActivity);
                            if (result.getResultCode() == RESULT_OK) {
                                //--------------------------------------------------
                                Intent data = result.getData();
                                if(data!=null)
                                {
                                    Bundle extras=data.getExtras();
                                    // Both default to empty, so a result without a Status extra
                                    // matches no case in the switch below and is ignored.
                                    String MyStatus="",MyMessage="";
                                    if (extras!=null) {
                                        if (extras.containsKey("Status")) {
                                            MyStatus = extras.getString("Status");
                                        }
                                        if (extras.containsKey("Message")) {
                                            MyMessage = extras.getString("Message");
                                        }
                                        // MSG is read after Message, so when a child sends both
                                        // keys the MSG text is the one shown.
                                        if (extras.containsKey("MSG")) {
                                            MyMessage = extras.getString("MSG");
                                        }
                                    }
                                    // Status "0" applies the returned picks, "1" shows the message
                                    // as an error, "x" closes this screen and "xx" restarts at the
                                    // splash screen; lowercasing makes "X" and "XX" match too.
                                    switch (MyStatus.toLowerCase()){
                                        case "0":
                                            if(!MyMessage.isEmpty()){
                                                SuccessDialog(MyMessage);
                                            }
                                            // A TRIP extra replaces the whole CurrentTrip object,
                                            // including any driver or assistants picked earlier in
                                            // this screen.
                                            if (extras!=null && extras.containsKey("TRIP")) {
                                                CurrentTrip = (DeliveryTrip) extras.get("TRIP");
                                                RefreshMethod();
                                            }
                                            // From a vehicle pick only RegisterNo is copied, into
                                            // REGNO; the rest of the trip is kept.
                                            if (extras!=null && extras.containsKey("FLTVEHICLES")) {
                                                FLTVEHICLES temp=(FLTVEHICLES) extras.get("FLTVEHICLES");
                                                if(temp!=null){
                                                    CurrentTrip.REGNO=temp.RegisterNo;
                                                    RefreshMethod();
                                                }
                                            }
                                            if (extras!=null && extras.containsKey("FLTEMPLOYEES")) {
                                                // ROLE must be present whenever FLTEMPLOYEES is,
                                                // because a switch on a null String throws; a ROLE
                                                // other than DRIVER or ASSISTANT changes nothing.
                                                switch (extras.getString("ROLE")){
                                                    case "DRIVER":
                                                        FLTEMPLOYEES temp=(FLTEMPLOYEES) extras.get("FLTEMPLOYEES");
                                                        if(temp!=null){
                                                            CurrentTrip.DRIVER=temp.EmplNo;
                                                            RefreshMethod();
                                                        }
                                                        break;
                                                    case "ASSISTANT":
                                                        FLTEMPLOYEES temp2=(FLTEMPLOYEES) extras.get("FLTEMPLOYEES");
                                                        if(temp2!=null){
                                                            // NUMBER 1 fills ASSISTANT1 and any other value
                                                            // fills ASSISTANT2; SelectAssistants only ever sends
                                                            // 1 or 2, and the child screen is expected to echo
                                                            // it back.
                                                            if(extras.getInt("NUMBER")==1) {
                                                                CurrentTrip.ASSISTANT1 = temp2.EmplNo;
                                                                RefreshMethod();
                                                            }else{
                                                                CurrentTrip.ASSISTANT2 = temp2.EmplNo;
                                                                RefreshMethod();
                                                            }
                                                        }
                                                        break;
                                                }
                                            }
                                            // Replaces the checklist list as a whole; the "n/m
                                            // Checked" text and the log rows in SaveTrip both come
                                            // from it.
                                            if (extras!=null && extras.containsKey("TRIPLINES")) {
                                                TripLines=(List<DeliveryTripDetl>) extras.getSerializable("TRIPLINES");
                                            }
                                            // This final redraw covers results that carried only
                                            // TRIPLINES or only a message, so one result can
                                            // trigger several redraws. If the trip still has no
                                            // sheet number, RefreshMethod opens the trip picker
                                            // again.
                                            RefreshMethod();
                                            break;
                                        case "1":
                                            if(!MyMessage.isEmpty()){
                                                ErrorDialog(MyMessage);
                                            }
                                            break;
                                        // Closes this screen without setting a result of its own.
                                        case "x":
                                            curActivity.finish();
                                            break;
                                        case "xx":
                                            // DB_INI runs again first, so the global session is
                                            // set up before SplashActivity starts and this screen
                                            // closes.
                                            DB_INI();
                                            Intent intent3=new Intent(curActivity, SplashActivity.class);
                                            startActivity(intent3);
                                            curActivity.finish();
                                            break;
                                    }
                                }
                                //--------------------------------------------------
                            }}

                    });

    /**
     * Shows the closing dialog used by both the back button and the header back button. EXIT and
     * VOID both finish the activity, each with its own Status, and the close icon keeps the screen
     * open.
     */
    void Out(){
        //CLOSING METHOD DIALOG
        final BoldDialog query_dialog = new BoldDialog(curActivity, Gravity.CENTER);
        query_dialog.setContentView(R.layout.dialog_query);
        TextView title=query_dialog.findViewById(R.id.title);
        TextView message=query_dialog.findViewById(R.id.message);
        ImageButton button_close=query_dialog.findViewById(R.id.btnClose);
        // Only dismisses the dialog; the user stays on this screen with everything entered so far.
        button_close.setOnClickListener(v -> query_dialog.dismiss());
        Button button_yes=query_dialog.findViewById(R.id.btnYes);
        Button button_no=query_dialog.findViewById(R.id.btnNo);

        // EXIT returns Status "x" and leaves the saved CURRENT_DOCNO and CURRENT_ACTION untouched,
        // so the same document can be resumed later.
        button_no.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                query_dialog.dismiss();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Status", "x");
                setResult(RESULT_OK,returnIntent);
                curActivity.finish();
            }});

        // VOID clears the two saved keys and returns Status "0". No server call is made here, so
        // nothing is written to the trip tables.
        button_yes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    //CLEAR PARAMETRS
                    SharedPreferences prefs = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                    SharedPreferences.Editor edt = prefs.edit();
                    edt.putString("CURRENT_DOCNO", "");
                    edt.putString("CURRENT_ACTION", "");
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // finishing the activity right after it keeps the cleared values.
                    edt.apply();
                    //VOID TRIP SHEET
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "0");
                    setResult(RESULT_OK,returnIntent);
                    curActivity.finish();
                } catch (Exception ex) {
                    // A failure is shown as a toast, and the dialog is still dismissed below,
                    // leaving the screen open.
                    Toast.makeText(curActivity,"Button Close: "+ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                query_dialog.dismiss();
            }});

        // button_no is labelled EXIT and button_yes VOID, matching the listeners wired above.
        button_no.setText("[EXIT]");
        button_yes.setText("[VOID]");

        title.setText(Html.fromHtml("Closing"));
        message.setText(Html.fromHtml("Select Closing Method:"));
        query_dialog.show();
    }
    /**
     * Reads the TRIP extra from the launching intent and sets up GLOBAL_SESSION only when no
     * profile with a primary database name is loaded. It reads session.APP_ID and
     * session.USERCODE, so session must be assigned before the first call.
     */
    void DB_INI(){
        //PREPARING ACTIVITY
        Bundle extras = getIntent().getExtras();if (extras!=null) {
            if (extras.containsKey("TRIP")) {
                CurrentTrip = (DeliveryTrip) extras.get("TRIP");
            }
        }
        //INITIALIZING GLOBAL SESSION
        if(GLOBAL_SESSION.CurrentProfile==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()){
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }
    }
    /**
     * Sets the header title and wires the Back and Save buttons. The title is set only here, so a
     * trip picked later updates btnDocument but not the header text.
     */
    void loadHeader_Controls(){
        TextView txtHeader=findViewById(R.id.txtHeader);
        // Here CurrentTrip comes from the intent or is the empty trip made in loadMain_Controls,
        // because SetupPage's lookup has not finished yet.
        if(CurrentTrip!=null && !CurrentTrip.SHEETNO.isEmpty()){
            txtHeader.setText(Html.fromHtml("Start Trip: <b>#"+CurrentTrip.SHEETNO+"</b>"));
        }else{
            txtHeader.setText(Html.fromHtml("New Trip"));
        }

        Button btnBack=findViewById(R.id.btnBack);
        btnBack.setOnClickListener(
                v -> {
                    // Same closing dialog as the system back key.
                    Out();
                });

        Button btnDone=findViewById(R.id.btnDone);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.setText(Utils.fromHtml("Save"));
        btnDone.setOnClickListener(
                v -> {
                    // Save validates the mileage and sends the batch; it does not check that a
                    // sheet number, driver or assistants were chosen.
                    SaveTrip();
                });
    }
    /**
     * Binds the main controls, wires each selector, makes sure CurrentTrip is not null, and starts
     * SetupPage last.
     */
    void loadMain_Controls(){

        btnLineChecks=findViewById(R.id.btnLineChecks);
        btnDriver=findViewById(R.id.btnDriver);
        btnDocument=findViewById(R.id.btnDocument);
        btnAssistant1=findViewById(R.id.btnAssistant1);
        btnAssistant2=findViewById(R.id.btnAssistant2);
        txtKM=findViewById(R.id.txtKM);

        btnLineChecks.setOnClickListener(
                v -> {
                    SelectChecklist();
                });
        btnDocument.setOnClickListener(
                v -> {
                    SelectTrip();
                });
        btnDriver.setOnClickListener(
                v -> {
                    SelectDrivers();
                });
        // The seat number passed here comes back in the NUMBER extra and decides which assistant
        // field the result fills.
        btnAssistant1.setOnClickListener(
                v -> {
                    SelectAssistants(1);
                });
        btnAssistant2.setOnClickListener(
                v -> {
                    SelectAssistants(2);
                });
        // The typed mileage is copied into the trip when the field loses focus, so it is kept
        // across child screens before Save is pressed.
        txtKM.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus && CurrentTrip!=null){

                    // requireNonNull throws if the field has no Editable; String2Int turns the
                    // text into the integer StartKM.
                    CurrentTrip.StartKM=Utils.String2Int(Objects.requireNonNull(txtKM.getText()).toString());
                }
            }
        });

        // The selectors do nothing while CurrentTrip is null, so an empty trip is created here.
        // Without a sheet number, SetupPage then tries to load one from CURRENT_DOCNO.
        if(CurrentTrip==null){CurrentTrip=new DeliveryTrip();}
        // Called after the buttons are bound, because its background result calls RefreshMethod,
        // which writes to them.
        SetupPage();
    }
    /**
     * Redraws the selection buttons from CurrentTrip and TripLines. Without a sheet number only
     * the document button is reset, the other buttons keep their old text, and the trip picker
     * opens.
     */
    void RefreshMethod(){
        if(CurrentTrip==null || CurrentTrip.SHEETNO==null || CurrentTrip.SHEETNO.isEmpty() ){
            btnDocument.setText("Click To Select Trip Sheet");
            // The right-hand drawable marks each selection: the no-entry icon while it is missing,
            // and the ok icon once it is set.
            btnDocument.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_document_48px), null, curActivity.getResources().getDrawable(R.drawable.icons8_no_entry_48px),null);
            // Opening the picker from a redraw means every refresh without a sheet number sends
            // the user back to TripsActivity.
            SelectTrip();
        }else {//DOCUMENT NUMBER
            btnDocument.setText(Utils.fromHtml("TRIP: #<b>" + CurrentTrip.SHEETNO + "</b>"));
            btnDocument.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_document_48px), null, curActivity.getResources().getDrawable(R.drawable.ok_32px),null);

            if(CurrentTrip!=null && CurrentTrip.DRIVER!=null && !CurrentTrip.DRIVER.isEmpty()){
                btnDriver.setText(Utils.fromHtml("DRIVER: #<b>" + CurrentTrip.DRIVER + "</b>"));
                btnDriver.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_driver_48px), null, curActivity.getResources().getDrawable(R.drawable.ok_32px),null);
            }else{
                btnDriver.setText("Click To Select Driver");
                btnDriver.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_driver_48px), null, curActivity.getResources().getDrawable(R.drawable.icons8_no_entry_48px),null);
            }
            if(CurrentTrip!=null && CurrentTrip.ASSISTANT1!=null && !CurrentTrip.ASSISTANT1.isEmpty()){
                btnAssistant1.setText(Utils.fromHtml("Assistant #1: #<b>" + CurrentTrip.ASSISTANT1 + "</b>"));
                btnAssistant1.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_helping_skin_type_1_48px), null, curActivity.getResources().getDrawable(R.drawable.ok_32px),null);
            }else{
                btnAssistant1.setText("Click To Select Assistant #1");
                btnAssistant1.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_helping_skin_type_1_48px), null, curActivity.getResources().getDrawable(R.drawable.icons8_no_entry_48px),null);
            }
            if(CurrentTrip!=null && CurrentTrip.ASSISTANT2!=null && !CurrentTrip.ASSISTANT2.isEmpty()){
                btnAssistant2.setText(Utils.fromHtml("Assistant #2: #<b>" + CurrentTrip.ASSISTANT2 + "</b>"));
                btnAssistant2.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_helping_skin_type_1_48px), null, curActivity.getResources().getDrawable(R.drawable.ok_32px),null);
            }else{
                btnAssistant2.setText("Click To Select Assistant #2");
                btnAssistant2.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_helping_skin_type_1_48px), null, curActivity.getResources().getDrawable(R.drawable.icons8_no_entry_48px),null);
            }

            // An empty list shows the plain checklist label with the no-entry icon.
            if(TripLines.size()==0) {
                btnLineChecks.setText(Utils.fromHtml("Document Checklist"));
                btnLineChecks.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_checklist_48px), null, curActivity.getResources().getDrawable(R.drawable.icons8_no_entry_48px),null);
            }else{
                // For example, 5 lines with 3 marked Checked show "3/5 Checked". The ok icon
                // appears for any non-empty list, even when the count is 0.
                int cnt=0;
                for (DeliveryTripDetl d:
                        TripLines) {
                    if(d.Checked) cnt++;
                }
                btnLineChecks.setText(Utils.fromHtml("<b>"+cnt+"/"+TripLines.size()+"</b> Checked"));
                btnLineChecks.setCompoundDrawablesWithIntrinsicBounds(curActivity.getResources().getDrawable(R.drawable.icons8_checklist_48px), null, curActivity.getResources().getDrawable(R.drawable.ok_32px),null);
            }

        }
    }
    /**
     * Checks for a trip and a positive start mileage, then builds one SQL batch on the io thread.
     * The batch upserts the header, a START-KM log row and one SEC-OUT row per checklist line, and
     * the main thread then acts on the returned code.
     */
    void SaveTrip(){
        if(CurrentTrip==null){
            ErrorDialog("No Trip Sheet Selected!");
            return;
        }
        // Read straight from the field, so a value typed without leaving the field is still saved.
        CurrentTrip.StartKM=Utils.String2Int(Objects.requireNonNull(txtKM.getText()).toString());
        // Status "2" is set before the mileage check, so a rejected save still leaves "2" in the
        // in-memory trip.
        CurrentTrip.STATUS="2";
        // Only a positive mileage goes on; any text that String2Int turns into zero or less shows
        // the error at the end instead.
        if(CurrentTrip.StartKM>0){
            StatusView(true,"Please Wait...");
            // The callable returns a SparseArray where key 0 holds the error code and key 1 the
            // message; onNext reads both.
            Observable.fromCallable(()->{
                        SparseArray<String> result=new SparseArray<>();
                        try {

                            publishStatus("Saving...");
                            // One Date is used for every stamp in the batch, so the header and all
                            // log rows share the same formatted date and time.
                            Date now=new Date();
                            StringBuilder Query=new StringBuilder();
                            // Header upsert: if a row with this CO, BRANCH and SheetNo exists it
                            // is updated, otherwise a new one is inserted.
                            Query.append("IF EXISTS ( SELECT [DELTripSheetHead].* FROM [DELTripSheetHead] WHERE "
                                    +" [CO]="+ QuotedStr(CurrentTrip.CO)
                                    +" AND [BRANCH]="+ QuotedStr(CurrentTrip.BRANCH)
                                    +" AND [SheetNo]="+ QuotedStr(CurrentTrip.SHEETNO)+")");
                            // The UPDATE branch leaves TranDate and TranTime as stored; only the
                            // INSERT branch takes them from CurrentTrip.
                            Query.append(" UPDATE [DELTripSheetHead] SET ");
                            Query.append(" [RegNo] ="+ QuotedStr(CurrentTrip.REGNO)+", ");
                            Query.append(" [Driver] ="+ QuotedStr(CurrentTrip.DRIVER)+", ");
                            Query.append(" [Assistant1] ="+ QuotedStr(CurrentTrip.ASSISTANT1)+", ");
                            Query.append(" [Assistant2] ="+ QuotedStr(CurrentTrip.ASSISTANT2)+", ");
                            Query.append(" [StartKM] ="+ QuotedStr(CurrentTrip.StartKM)+", ");
                            Query.append(" [EndKM] ="+ QuotedStr(CurrentTrip.EndKM)+", ");
                            Query.append(" [Status] ="+ QuotedStr(CurrentTrip.STATUS)+", ");
                            Query.append(" [Comments] ="+ QuotedStr(CurrentTrip.COMMENTS)+", ");
                            // The DTO columns stamp the write with date, time, user code and
                            // device id.
                            Query.append(" [DTODATE] ="+ QuotedStr(dateFormat.format(now))+", ");
                            Query.append(" [DTOTIME] ="+ QuotedStr(timeFormat.format(now))+", ");
                            Query.append(" [DTOUSER] ="+ QuotedStr(session.USERCODE)+", ");
                            Query.append(" [DTOMACID] ="+ QuotedStr(GLOBAL_SESSION.DEVICEID)+" ");
                            Query.append(" WHERE "
                                    +" [CO]="+ QuotedStr(CurrentTrip.CO)
                                    +" AND [BRANCH]="+ QuotedStr(CurrentTrip.BRANCH)
                                    +" AND [SheetNo]="+ QuotedStr(CurrentTrip.SHEETNO)+" ");
                            Query.append(" ELSE ");
                            // The column list and the VALUES list below must keep the same order;
                            // Comments comes first in both.
                            Query.append(" INSERT INTO [DELTripSheetHead]("
                                    +"[Comments],"
                                    +"[CO], [Branch], [SheetNo], [TranDate], [TranTime], [RegNo], [Driver], [Assistant1], [Assistant2], [StartKM], [EndKM], [Status], "
                                    +"[DTODate], [DTOTime], [DTOUser], [DTOMacID]) ");
                            Query.append(" VALUES("
                                    + QuotedStr(CurrentTrip.COMMENTS)+", "
                                    + QuotedStr(CurrentTrip.CO)+", "
                                    + QuotedStr(CurrentTrip.BRANCH)+" , "
                                    + QuotedStr(CurrentTrip.SHEETNO)+",  "
                                    + QuotedStr(CurrentTrip.TRANSDATE)+",  "
                                    + QuotedStr(CurrentTrip.TRANSTIME)+",  "
                                    + QuotedStr(CurrentTrip.REGNO)+",  "
                                    + QuotedStr(CurrentTrip.DRIVER)+",  "
                                    + QuotedStr(CurrentTrip.ASSISTANT1)+", "
                                    + QuotedStr(CurrentTrip.ASSISTANT2)+",  "
                                    + QuotedStr(CurrentTrip.StartKM)+",  "
                                    + QuotedStr(CurrentTrip.EndKM)+",  "
                                    + QuotedStr(CurrentTrip.STATUS)+",  "
                                    + QuotedStr(dateFormat.format(now))+",  "
                                    + QuotedStr(timeFormat.format(now))+",  "
                                    + QuotedStr(session.USERCODE)+",  "
                                    + QuotedStr(GLOBAL_SESSION.DEVICEID)+") ;");

                            //LOG START KM
                            String RefDocNo="";
                            // The start-mileage row uses empty dispatch, type and document values,
                            // which sets it apart from the per-document rows added below.
                            String RefTxTp="";
                            String RefDispatchNo="";

                            // For StartKM 12345 this logs ActionValue "12345" with the comment
                            // "Starting Mileage Is: 12345".
                            String Action="START-KM";
                            String ActionValue=String.valueOf(CurrentTrip.StartKM);
                            String ActionComment="Starting Mileage Is: "+String.valueOf(CurrentTrip.StartKM);
                            String UserCode=session.USERCODE;
                            String TranDate=dateFormat.format(now);
                            String TranTime=timeFormat.format(now);
                            String Longitude=GLOBAL_SESSION.LONGITUDE;
                            String Latitude=GLOBAL_SESSION.LATITUDE;

                            // The log row is keyed on every listed column, including date, time,
                            // user, action and value. A save whose key values all match an
                            // existing row updates it; any difference, such as a later time,
                            // inserts a new row.
                            Query.append("IF EXISTS ( SELECT [DELTripSheetLog].* FROM [DELTripSheetLog] WHERE "
                                    +" [CO]="+ QuotedStr(CurrentTrip.CO)
                                    +" AND [BRANCH]="+ QuotedStr(CurrentTrip.BRANCH)
                                    +" AND [SheetNo]="+ QuotedStr(CurrentTrip.SHEETNO)
                                    +"  AND [DispatchNo]="+ QuotedStr(RefDispatchNo)
                                    +" AND [TxTp]="+ QuotedStr(RefTxTp)
                                    +" AND [DocNo]="+ QuotedStr(RefDocNo)
                                    +" AND [LogDate]="+ QuotedStr(TranDate)
                                    +" AND [LogTime]="+ QuotedStr(TranTime)
                                    +" AND [LogUser]="+ QuotedStr(UserCode)
                                    +" AND [Action]="+ QuotedStr(Action)
                                    +" AND [ActionValue]="+ QuotedStr(ActionValue)
                                    +")");
                            // On a match, only the comment, position and DTO stamp are rewritten.
                            Query.append(" UPDATE [DELTripSheetLog] SET ");
                            Query.append(" [Comment] ="+ QuotedStr(ActionComment)+", ");
                            Query.append(" [Latitude] ="+ QuotedStr(Latitude)+", ");
                            Query.append(" [Longitude] ="+ QuotedStr(Longitude)+", ");
                            Query.append(" [DTODATE] ="+ QuotedStr(dateFormat.format(now))+", ");
                            Query.append(" [DTOTIME] ="+ QuotedStr(timeFormat.format(now))+", ");
                            Query.append(" [DTOUSER] ="+ QuotedStr(session.USERCODE)+", ");
                            Query.append(" [DTOMACID] ="+ QuotedStr(GLOBAL_SESSION.DEVICEID)+" ");
                            Query.append(" WHERE "
                                    +" [CO]="+ QuotedStr(CurrentTrip.CO)
                                    +" AND [BRANCH]="+ QuotedStr(CurrentTrip.BRANCH)
                                    +" AND [SheetNo]="+ QuotedStr(CurrentTrip.SHEETNO)
                                    +"  AND [DispatchNo]="+ QuotedStr(RefDispatchNo)
                                    +" AND [TxTp]="+ QuotedStr(RefTxTp)
                                    +" AND [DocNo]="+ QuotedStr(RefDocNo)
                                    +" AND [LogDate]="+ QuotedStr(TranDate)
                                    +" AND [LogTime]="+ QuotedStr(TranTime)
                                    +" AND [LogUser]="+ QuotedStr(UserCode)
                                    +" AND [Action]="+ QuotedStr(Action)
                                    +" AND [ActionValue]="+ QuotedStr(ActionValue)
                            );

                            Query.append(" ELSE ");
                            Query.append(" INSERT INTO [DELTripSheetLog]("
                                    +"[CO], [Branch], [SheetNo],"
                                    +"[DispatchNo], [TxTp], [DocNo], "
                                    +" [LogDate], [LogTime], [LogUser], [Action], [ActionValue], [Comment], [Longitude], [Latitude], "
                                    +"[DTODate], [DTOTime], [DTOUser], [DTOMacID]) ");
                            // Longitude comes before Latitude here, matching the column list
                            // above.
                            Query.append(" VALUES("
                                    + QuotedStr(CurrentTrip.CO)+", "
                                    + QuotedStr(CurrentTrip.BRANCH)+" , "
                                    + QuotedStr(CurrentTrip.SHEETNO)+", "
                                    + QuotedStr(RefDispatchNo)+","
                                    + QuotedStr(RefTxTp)+",  "
                                    + QuotedStr(RefDocNo)+",  "
                                    + QuotedStr(TranDate)+",  "
                                    + QuotedStr(TranTime)+",  "
                                    + QuotedStr(UserCode)+", "
                                    + QuotedStr(Action)+",  "
                                    + QuotedStr(ActionValue)+",  "
                                    + QuotedStr(ActionComment)+", "
                                    + QuotedStr(GLOBAL_SESSION.LONGITUDE)+",  "
                                    + QuotedStr(GLOBAL_SESSION.LATITUDE)+",  "
                                    + QuotedStr(dateFormat.format(now))+",  "
                                    + QuotedStr(timeFormat.format(now))+",  "
                                    + QuotedStr(session.USERCODE)+",  "
                                    + QuotedStr(GLOBAL_SESSION.DEVICEID)+") ;");

                            //LOG CHECKLISTS
                            for (DeliveryTripDetl t:TripLines) {
                                // Each checklist line adds one SEC-OUT upsert; the statements take
                                // CO, BRANCH, SHEETNO and DISPATCHNO from the line itself rather
                                // than from CurrentTrip.
                                RefDocNo=t.DOCNO;
                                RefTxTp=t.TXTP;
                                RefDispatchNo=String.valueOf(t.DISPATCHNO);

                                Action="SEC-OUT";
                                ActionValue="CHECKED OUT";
                                ActionComment="Document Was Checked by "+session.USERCODE;
                                // An unchecked line still gets a row, with ActionValue "NOT
                                // CHECKED OUT", so every line in TripLines is recorded either way.
                                if(!t.Checked){
                                    ActionValue="NOT CHECKED OUT";
                                    ActionComment=session.USERCODE+" Did Not Check The Document";
                                }
                                UserCode=session.USERCODE;
                                // Computed from the same now, so every checklist row shares the
                                // header's timestamp.
                                TranDate=dateFormat.format(now);
                                TranTime=timeFormat.format(now);
                                Longitude=GLOBAL_SESSION.LONGITUDE;
                                Latitude=GLOBAL_SESSION.LATITUDE;

                                // Same upsert pattern as the start-mileage row, keyed on this
                                // line's document plus the shared date, time, user and action.
                                Query.append("IF EXISTS ( SELECT [DELTripSheetLog].* FROM [DELTripSheetLog] WHERE "
                                        +" [CO]="+ QuotedStr(t.CO)
                                        +" AND [BRANCH]="+ QuotedStr(t.BRANCH)
                                        +" AND [SheetNo]="+ QuotedStr(t.SHEETNO)
                                        +"  AND [DispatchNo]="+ QuotedStr(t.DISPATCHNO)
                                        +" AND [TxTp]="+ QuotedStr(t.TXTP)
                                        +" AND [DocNo]="+ QuotedStr(t.DOCNO)
                                        +" AND [LogDate]="+ QuotedStr(TranDate)
                                        +" AND [LogTime]="+ QuotedStr(TranTime)
                                        +" AND [LogUser]="+ QuotedStr(UserCode)
                                        +" AND [Action]="+ QuotedStr(Action)
                                        +" AND [ActionValue]="+ QuotedStr(ActionValue)
                                        +")");
                                Query.append(" UPDATE [DELTripSheetLog] SET ");
                                Query.append(" [Comment] ="+ QuotedStr(ActionComment)+", ");
                                Query.append(" [Latitude] ="+ QuotedStr(Latitude)+", ");
                                Query.append(" [Longitude] ="+ QuotedStr(Longitude)+", ");
                                Query.append(" [DTODATE] ="+ QuotedStr(dateFormat.format(now))+", ");
                                Query.append(" [DTOTIME] ="+ QuotedStr(timeFormat.format(now))+", ");
                                Query.append(" [DTOUSER] ="+ QuotedStr(session.USERCODE)+", ");
                                Query.append(" [DTOMACID] ="+ QuotedStr(GLOBAL_SESSION.DEVICEID)+" ");
                                Query.append(" WHERE "
                                        +" [CO]="+ QuotedStr(t.CO)
                                        +" AND [BRANCH]="+ QuotedStr(t.BRANCH)
                                        +" AND [SheetNo]="+ QuotedStr(t.SHEETNO)
                                        +"  AND [DispatchNo]="+ QuotedStr(t.DISPATCHNO)
                                        +" AND [TxTp]="+ QuotedStr(t.TXTP)
                                        +" AND [DocNo]="+ QuotedStr(t.DOCNO)
                                        +" AND [LogDate]="+ QuotedStr(TranDate)
                                        +" AND [LogTime]="+ QuotedStr(TranTime)
                                        +" AND [LogUser]="+ QuotedStr(UserCode)
                                        +" AND [Action]="+ QuotedStr(Action)
                                        +" AND [ActionValue]="+ QuotedStr(ActionValue)
                                );

                                Query.append(" ELSE ");
                                Query.append(" INSERT INTO [DELTripSheetLog]("
                                        +"[CO], [Branch], [SheetNo],"
                                        +"[DispatchNo], [TxTp], [DocNo], "
                                        +" [LogDate], [LogTime], [LogUser], [Action], [ActionValue], [Comment], [Longitude], [Latitude], "
                                        +"[DTODate], [DTOTime], [DTOUser], [DTOMacID]) ");
                                // The values follow the same column order as the start-mileage
                                // insert.
                                Query.append(" VALUES("
                                        + QuotedStr(t.CO)+", "
                                        + QuotedStr(t.BRANCH)+" , "
                                        + QuotedStr(t.SHEETNO)+", "
                                        + QuotedStr(t.DISPATCHNO)+","
                                        + QuotedStr(t.TXTP)+",  "
                                        + QuotedStr(t.DOCNO)+",  "
                                        + QuotedStr(TranDate)+",  "
                                        + QuotedStr(TranTime)+",  "
                                        + QuotedStr(UserCode)+", "
                                        + QuotedStr(Action)+",  "
                                        + QuotedStr(ActionValue)+",  "
                                        + QuotedStr(ActionComment)+", "
                                        + QuotedStr(GLOBAL_SESSION.LONGITUDE)+",  "
                                        + QuotedStr(GLOBAL_SESSION.LATITUDE)+",  "
                                        + QuotedStr(dateFormat.format(now))+",  "
                                        + QuotedStr(timeFormat.format(now))+",  "
                                        + QuotedStr(session.USERCODE)+",  "
                                        + QuotedStr(GLOBAL_SESSION.DEVICEID)+") ;");
                            }

                            // No files are attached; only the query text is sent.
                            ArrayList<PostFileObject> files = new ArrayList<>();
                            // The server call returns its own code and message map, which replaces
                            // the one created above.
                            result = GLOBAL_SESSION.connection.SaveTripFull(files,Query.toString());

                        } catch (Exception ex) {
                            // Any exception becomes code E-0006 with its message, so onNext shows
                            // it as an error dialog instead of the stream failing.
                            ex.fillInStackTrace();
                            result.put(0,"E-0006");
                            result.put(1,ex.getMessage());
                        }
                        return result;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<SparseArray<String>>() {
                        @Override
                        public void onSubscribe(Disposable d) {}
                        @Override
                        public void onNext(SparseArray<String> result) {
                            //-----------------------------------------------
                            StatusView(false,"");
                            try {
                                //---------------------------------
                                String ErrNo=  Utils.Number_Map_String(result,0);
                                String ErrMessage=  Utils.Number_Map_String(result,1);

                                // Only code "0" counts as success. Any other code, or a missing
                                // one, shows the returned message as an error and keeps the screen
                                // open.
                                if(!ErrNo.isEmpty()) {
                                    if(ErrNo.equalsIgnoreCase("0")){

                                        //CLEAR PARAMETRS
                                        SharedPreferences prefs = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                                        SharedPreferences.Editor edt = prefs.edit();
                                        // On success the saved document and action are cleared, so
                                        // this trip is not offered again when the app reopens.
                                        edt.putString("CURRENT_DOCNO", "");
                                        edt.putString("CURRENT_ACTION", "");
                                        edt.apply();

                                        Intent returnIntent = new Intent();
                                        // Status "7" tells the caller that the trip was saved, as
                                        // opposed to "0" for void and "x" for exit.
                                        returnIntent.putExtra("Status", "7");
                                        setResult(RESULT_OK,returnIntent);
                                        curActivity.finish();
                                    }else{
                                        ErrorDialog(ErrMessage);
                                    }
                                }else{
                                    ErrorDialog(ErrMessage);
                                }
                            }
                            catch (Exception ex) {
                                ErrorDialog(ex.getMessage());
                            }
                            //-----------------------------------------------

                        }
                        @Override
                        public void onError(Throwable e) {
                            // Reached only if the stream itself fails, because the callable turns
                            // its own exceptions into an error map.
                            ErrorDialog(e.getMessage());
                        }
                        @Override
                        public void onComplete() {}
                    });
        }
        else{
            // Nothing is sent; the user can correct the mileage and press Save again.
            ErrorDialog("Start KM Can Not ZERO Or Less!");
        }
    }
    //SELECTORS
    void SelectTrip(){
        // Opens the trip list limited by STATUS_LEVEL 1 and METHOD OUT_TRUCK; the chosen trip
        // comes back as a TRIP extra to the launcher callback.
        Intent intent = new Intent(curActivity, TripsActivity.class);
        intent.putExtra("STATUS_LEVEL", 1);
        intent.putExtra("METHOD", "OUT_TRUCK");
        intent.putExtra("SELECTABLE", true);
        launchActivity.launch(intent);
    }
    void SelectAssistants(int SeatNumber){
        if(CurrentTrip!=null) {
            Intent intent = new Intent(curActivity, AssistantsActivity.class);
            intent.putExtra("ROLE", "ASSISTANT");
            intent.putExtra("NUMBER", SeatNumber);
            // Passes the employee in the other seat as IGNORE, so seat 1 excludes ASSISTANT2 and
            // seat 2 excludes ASSISTANT1, keeping one person out of both seats.
            intent.putExtra("IGNORE", SeatNumber == 2? CurrentTrip.ASSISTANT1 : CurrentTrip.ASSISTANT2);
            intent.putExtra("SELECTABLE", true);
            launchActivity.launch(intent);
        }
    }
    void SelectDrivers(){
        if(CurrentTrip!=null) {
            // The driver list returns FLTEMPLOYEES with ROLE DRIVER, which the callback writes to
            // CurrentTrip.DRIVER.
            Intent intent = new Intent(curActivity, DriversActivity.class);
            intent.putExtra("ROLE", "DRIVER");
            intent.putExtra("SELECTABLE", true);
            launchActivity.launch(intent);
        }
    }
    void SelectChecklist(){
        if(CurrentTrip!=null) {
            Intent intent = new Intent(curActivity, DocChecklistActivity.class);
            // Sends the whole current trip; the checklist screen is expected to return TRIPLINES,
            // which replace the local list.
            intent.putExtra("TRIP", CurrentTrip);
            intent.putExtra("SELECTABLE", true);
            launchActivity.launch(intent);
        }
    }

    //ACTIVITY METHOD OVERRIDE
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The layout is set before the try block, so the controls exist even if a later step
        // throws.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_truck);
        try {
            Binding(SplashActivity.class);
            // Must be set before DB_INI and the control set-up, which all use curActivity for
            // context and resources.
            curActivity = this;

            //PREPARING SESSION
            session = new LOCAL_SESSION(this);

            //DB_INI
            DB_INI();

            //INITIALIZING WINDOW
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


            //INITIALIZING CONTROLS
            loadMain_Controls();
            // Runs after loadMain_Controls, so the header reads a CurrentTrip that is already
            // non-null.
            loadHeader_Controls();

        } catch (Exception e) {
            // A set-up failure is shown as a toast and the screen stays open with whatever was
            // wired before the error.
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onBackPressed() {
        // Back opens the EXIT or VOID choice instead of closing the screen at once.
        Out();
    }

    //PAGE SETUP
    private void SetupPage(){
        // Shows the progress view, then loads local parameters on the io thread. If CurrentTrip
        // has no sheet number, it also looks the trip up by session.CURRENT_DOCNO, then redraws
        // the buttons on the main thread.
        StatusView(true,"Please Wait...");
        Observable.fromCallable(()->{
                    SparseArray<String> result=new SparseArray<>();
                    try {
                        //APP VERSION
                        String Version=Utils.getMyVersion(curActivity);

                        publishStatus("Getting Parameters...");
                        //GETTING LOCAL PARAMETERS
                        result=GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);

                        //GETTING CURRENT TRIP
                        if(CurrentTrip==null || CurrentTrip.SHEETNO==null || CurrentTrip.SHEETNO.isEmpty()){
                            // A trip passed in with a sheet number is kept; only an empty or new
                            // trip is replaced by the server lookup.
                            CurrentTrip=GLOBAL_SESSION.connection.GetDeliveryTrip(Version,session.CURRENT_DOCNO);
                        }

                        //NO TRIP FOUND
                        if(CurrentTrip==null){
                            //CLEAR PARAMETR
                            SharedPreferences prefs = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                            // When no trip is found the saved keys are cleared and CurrentTrip
                            // stays null, so the redraw that follows opens the trip picker.
                            SharedPreferences.Editor edt = prefs.edit();
                            edt.putString("CURRENT_DOCNO", "");
                            edt.putString("CURRENT_ACTION", "");
                            edt.apply();
                        }
                    } catch (Exception ex) {
                        ex.fillInStackTrace();
                        result.put(0,"E-0006");
                        result.put(1,ex.getMessage());
                    }
                    return result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {}
                    @Override
                    public void onNext(SparseArray<String> result) {
                        //-----------------------------------------------
                        StatusView(false,"");
                        try {
                            //---------------------------------
                            String ErrNo=  Utils.Number_Map_String(result,0);
                            String ErrMessage=  Utils.Number_Map_String(result,1);

                            if(!ErrNo.isEmpty()) {
                                // On code "0" the buttons are redrawn; if there is still no sheet
                                // number, RefreshMethod opens the trip picker.
                                if(ErrNo.equalsIgnoreCase("0")){
                                    //REFRESHING METHOD
                                    RefreshMethod();
                                }else{
                                    ErrorDialog(ErrMessage);
                                }
                            }else{
                                ErrorDialog(ErrMessage);
                            }
                        }
                        catch (Exception ex) {
                            ErrorDialog(ex.getMessage());
                        }
                        //-----------------------------------------------

                    }
                    @Override
                    public void onError(Throwable e) {
                        // Reached only if the stream itself fails, because the callable turns its
                        // own exceptions into an error map.
                        ErrorDialog(e.getMessage());
                    }
                    @Override
                    public void onComplete() {}
                });
    }

}
