/*
 * Runs the screen that creates a new delivery trip header or edits one passed in under the TRIP
 * extra, and saves it to the server and the local database. onCreate calls DB_INI first, then
 * loadMain_Controls, then loadHeader_Controls. DB_INI must come first because loadMain_Controls
 * only makes a blank DeliveryTrip when DB_INI loaded none, and the header title reads that trip.
 * The picker buttons open selection screens through launchActivity, whose callback writes the
 * chosen vehicle or employee into CurrentTrip and the fields. SaveTrip saves off the UI thread,
 * then finishes with Status 7; Back and btnBack finish with Status 0.
 */
package com.solrinix.gendelivery.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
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
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.DeliveryTripRetn;
import com.solrinix.genesis_core.model.FLTEMPLOYEES;
import com.solrinix.genesis_core.model.FLTVEHICLES;
import com.solrinix.genesis_core.model.MyAppActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * CurrentTrip is the one trip object that the fields, the pickers' callback and SaveTrip all read
 * and write, so every field change should end up in it before saving.
 */
public class NewTripActivity extends MyAppActivity {
    private MyAppActivity curActivity = null;
    private DeliveryTrip CurrentTrip;
    private LOCAL_SESSION session;
    /**
     * These four lists hold the child rows copied into the local database after a new header is
     * saved; TRIP_RETN is never filled in this class, so it is written as the empty list it starts
     * as.
     */
    private List<DeliveryTripDetl> TRIP_LINES = new ArrayList<DeliveryTripDetl>();
    private List<DeliveryTripImage> TRIP_IMG = new ArrayList<DeliveryTripImage>();
    private List<DeliveryTripLog> TRIP_LOGS = new ArrayList<DeliveryTripLog>();
    private List<DeliveryTripRetn> TRIP_RETN = new ArrayList<DeliveryTripRetn>();

    // EDIT MODE
    boolean editheader = false;

    // CONTROLS REFERENCES
    TextInputEditText txtNotes, txtTruckID, txtAssistant1, txtAssistant2, txtDriver;
    /**
     * editheader is true only when a TRIP extra was supplied, and it makes SaveTrip skip
     * re-copying child rows for an existing sheet.
     */
    ImageButton btnTruck, btnAssistant1, btnAssistant2, btnDriver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the loaders call findViewById, or every control reference
        // would be null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_trip);

        // Any exception during setup is shown as a toast and the activity stays open, so controls
        // may be left partly wired.
        try {
            Binding(SplashActivity.class);

            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            loadMain_Controls();
            loadHeader_Controls();
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(NewTripActivity.this, "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finishes with RESULT_OK and Status 0, which the caller can tell apart from the Status 7 sent
     * after a successful save.
     */
    void Out() {
        Intent ret = new Intent();
        ret.putExtra("Status", "0");
        setResult(Activity.RESULT_OK, ret);
        curActivity.finish();
    }

    @Override
    public void onBackPressed() {
        Out();
    }

    /**
     * Reads the optional trip to edit and makes sure the global profile is loaded before any
     * database or connection use.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("TRIP")) {
            CurrentTrip = (DeliveryTrip) extras.get("TRIP");  // TRIP HEADER
            editheader = true;
        }

        // Re-initialises the global session when there is no profile or its primary database name
        // is null or empty; otherwise the existing profile is reused.
        if (GLOBAL_SESSION.CurrentProfile == null || (GLOBAL_SESSION.CurrentProfile != null &&
                (GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || (GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME != null && GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty())))) {

            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);

        // CurrentTrip is already non-null here because loadMain_Controls ran first, so a new trip
        // with an empty SHEETNO shows New Trip, and an edited one shows, for example, Edit Trip:
        // #1042.
        if (CurrentTrip != null && !CurrentTrip.SHEETNO.isEmpty()) {
            txtHeader.setText(Html.fromHtml("Edit Trip: <b>#" + CurrentTrip.SHEETNO + "</b>"));
        } else {
            txtHeader.setText(Html.fromHtml("New Trip"));
        }

        Button btnBack = findViewById(R.id.btnBack);
        Button btnDone = findViewById(R.id.btnDone);

        btnDone.setVisibility(View.VISIBLE);
        btnDone.setText(Utils.fromHtml("Save"));

        btnBack.setOnClickListener((v) -> Out());

        // Save only triggers SaveTrip; nothing here stops a second tap while a save is still
        // running.
        btnDone.setOnClickListener((v) -> SaveTrip());
    }

    void loadMain_Controls() {
        btnTruck = findViewById(R.id.btnTruck);
        txtTruckID = findViewById(R.id.txtTruckID);
        btnAssistant1 = findViewById(R.id.btnAssistant1);
        txtAssistant1 = findViewById(R.id.txtAssistant1);
        btnAssistant2 = findViewById(R.id.btnAssistant2);
        txtAssistant2 = findViewById(R.id.txtAssistant2);
        btnDriver = findViewById(R.id.btnDriver);
        txtDriver = findViewById(R.id.txtDriver);
        txtNotes = findViewById(R.id.txtNotes);

        btnTruck.setOnClickListener((v) -> SelectTrucks());
        btnAssistant1.setOnClickListener((v) -> SelectAssistants(1));
        btnAssistant2.setOnClickListener((v) -> SelectAssistants(2));
        btnDriver.setOnClickListener((v) -> SelectDrivers());

        // Copies the notes into CurrentTrip when the field loses focus; CurrentTrip is assigned
        // below before any focus change can fire, and SaveTrip reads the notes again anyway.
        txtNotes.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                CurrentTrip.COMMENTS = Objects.requireNonNull(txtNotes.getText()).toString();
            }
        });

        // A blank trip is created only when DB_INI found no TRIP extra, so an edited trip keeps
        // its loaded values.
        if (CurrentTrip == null) {
            CurrentTrip = new DeliveryTrip();
        }
        RefreshMethod();
    }

    /**
     * Pushes the trip's values into the five text fields; it is the only path from CurrentTrip to
     * the screen besides the single-field updates in the picker callback.
     */
    void RefreshMethod() {
        if (CurrentTrip != null) {
            txtNotes.setText(CurrentTrip.COMMENTS);
            txtDriver.setText(CurrentTrip.DRIVER);
            txtTruckID.setText(CurrentTrip.REGNO);
            txtAssistant1.setText(CurrentTrip.ASSISTANT1);
            txtAssistant2.setText(CurrentTrip.ASSISTANT2);
        }
    }

    void SaveTrip() {
        // Fields are copied into CurrentTrip before the background work starts, so typed text that
        // was never committed by a focus change or a pick is still saved; requireNonNull throws if
        // a field returns null text.
        CurrentTrip.REGNO = Objects.requireNonNull(txtTruckID.getText()).toString();
        CurrentTrip.DRIVER = Objects.requireNonNull(txtDriver.getText()).toString();
        CurrentTrip.ASSISTANT1 = Objects.requireNonNull(txtAssistant1.getText()).toString();
        CurrentTrip.ASSISTANT2 = Objects.requireNonNull(txtAssistant2.getText()).toString();
        CurrentTrip.COMMENTS = Objects.requireNonNull(txtNotes.getText()).toString();
        CurrentTrip.STATUS = "1";

        // The wait view is hidden again in onNext, once the result reaches the main thread.
        StatusView(true, "Please Wait...");

        // The callable turns every failure into a result map instead of throwing, using key 0 for
        // status, key 1 for the message and key 2 for the sheet number.
        Observable<SparseArray<String>> observable = Observable.fromCallable(() -> {
            SparseArray<String> res = new SparseArray<String>();

            try {
                publishStatus("Saving...");
                // Sends the header to the server with an empty string, the action START and the
                // notes, and replaces res with the server's reply.
                res = GLOBAL_SESSION.connection.SaveTripHeader(CurrentTrip, "", "START", CurrentTrip.COMMENTS);

                String mySeqNo = Utils.Number_Map_String(res, 2);
                // An empty sheet number skips all local work and returns the server reply
                // unchanged, and onNext then reports it.
                if (!mySeqNo.isEmpty()) {
                    CurrentTrip.SHEETNO = mySeqNo;
                    // Company and branch are set before the deletes below because those calls key
                    // rows on company, branch and sheet number.
                    CurrentTrip.CO = GLOBAL_SESSION.ACCOUNT_COMPANY;
                    CurrentTrip.BRANCH = GLOBAL_SESSION.ACCOUNT_BRANCH;

                    // For a new trip the server's detail, image and log rows for the sheet replace
                    // any local rows under the same key, so a re-save does not duplicate them.
                    if (!editheader) {
                        TRIP_LINES = GLOBAL_SESSION.connection.GetDeliveryTripDetls(mySeqNo);
                        TRIP_IMG = GLOBAL_SESSION.connection.GetDeliveryTripImages(mySeqNo);
                        TRIP_LOGS = GLOBAL_SESSION.connection.GetDeliveryTripLogs(mySeqNo);

                        GLOBAL_SESSION.myDB.deleteDeliveryTripDetl(CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO);
                        GLOBAL_SESSION.myDB.deleteDeliveryTripImages(CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO);
                        GLOBAL_SESSION.myDB.deleteDeliveryTripLog(CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO);
                        GLOBAL_SESSION.myDB.deleteDeliveryTripReturn(CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO);

                        GLOBAL_SESSION.myDB.createDeliveryTripDetl(TRIP_LINES);
                        GLOBAL_SESSION.myDB.createDeliveryTripImages(TRIP_IMG);
                        GLOBAL_SESSION.myDB.createDeliveryTripLog(TRIP_LOGS);
                        GLOBAL_SESSION.myDB.createDeliveryTripReturn(TRIP_RETN);
                    }

                    // Both new and edited headers are marked as needing upload before the local
                    // header row is updated.
                    CurrentTrip.NEEDS_UPLOAD = "Y";
                    if (!GLOBAL_SESSION.myDB.updateDELTripSheetHead(CurrentTrip)) {
                        // Only keys 0 and 1 are overwritten, so key 2 still holds the sheet
                        // number; onNext then sees status E-1, which is not 0, and shows the
                        // message.
                        res.put(0, "E-1");
                        res.put(1, "Failed To Save Delivery Header");
                    }
                }

            } catch (Exception ex) {
                ex.fillInStackTrace();
                // A failure at any step, including after the server save, becomes status E-0006
                // with the exception message.
                res.put(0, "E-0006");
                res.put(1, ex.getMessage());
            }
            return res;
        });

        Observer<SparseArray<String>> observer = new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull SparseArray<String> result) {
                // Runs on the main thread, so it can hide the wait view, show dialogs and finish
                // the activity directly.
                StatusView(false, "");
                try {
                    String Status = Utils.Number_Map_String(result, 0);
                    String ResponseMessage = Utils.Number_Map_String(result, 1);
                    String mySeqNo = Utils.Number_Map_String(result, 2);

                    if (!Status.isEmpty()) { // STATUS
                        // Success needs both status 0 and a sheet number; status 0 without one
                        // shows its own error.
                        if (Status.equalsIgnoreCase("0")) {
                            if (!mySeqNo.isEmpty()) { // SHEET NO
                                // The sheet number and action are kept in preferences named after
                                // the app name, so they remain after this activity finishes.
                                SharedPreferences pref = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                                SharedPreferences.Editor edit = pref.edit();

                                edit.putString("CURRENT_DOCNO", mySeqNo);
                                edit.putString("CURRENT_ACTION", "TRIP");
                                edit.apply();

                                Intent ret = new Intent();
                                // Status 7 lets the caller tell a saved trip from a plain Back,
                                // which returns Status 0.
                                ret.putExtra("Status", "7");
                                setResult(Activity.RESULT_OK, ret);
                                curActivity.finish();
                            } else {
                                ErrorDialog("Failed To Get Sheet Number");
                            }
                        } else {
                            ErrorDialog(ResponseMessage);
                        }
                    } else ErrorDialog(ResponseMessage);


                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        };

        // The callable runs on an IO thread, keeping network and database calls off the UI thread,
        // and the observer runs on the main thread.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    // ASSIGN
    void SelectTrucks() {
        // SELECTABLE asks the trucks screen to return a pick; the vehicle comes back under
        // FLTVEHICLES in launchActivity.
        Intent intent = new Intent(curActivity, TrucksActivity.class);
        intent.putExtra("SELECTABLE", true);
        launchActivity.launch(intent);
    }

    void SelectAssistants(int number) {
        if (CurrentTrip != null) {
            Intent intent = new Intent(curActivity, AssistantsActivity.class);
            intent.putExtra("NUMBER", number);
            // Sends the other slot's current assistant as IGNORE: picking slot 2 passes
            // ASSISTANT1, and picking slot 1 passes ASSISTANT2.
            intent.putExtra("IGNORE", number == 2 ? CurrentTrip.ASSISTANT1 : CurrentTrip.ASSISTANT2);
            intent.putExtra("SELECTABLE", true);
            launchActivity.launch(intent);
        }
    }

    /**
     * The driver comes back under FLTEMPLOYEES with ROLE DRIVER and is handled in launchActivity.
     */
    void SelectDrivers() {
        if (CurrentTrip != null) {
            Intent intent = new Intent(curActivity, DriversActivity.class);
            intent.putExtra("SELECTABLE", true);
            launchActivity.launch(intent);
        }
    }

    // ACTIVITY RESULT
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The session is rebuilt on every returned result before any status is
                    // handled.
                    session = new LOCAL_SESSION(curActivity);

                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Bundle extras = data.getExtras();

                            String _status = "", _msg = "";
                            if (extras != null) {
                                // When both keys are present, MSG wins over Message; missing keys
                                // leave empty strings, so the switch never sees null.
                                _status = extras.containsKey("Status") ? extras.getString("Status") : "";
                                _msg = extras.containsKey("Message") ? extras.getString("Message") : "";
                                _msg = extras.containsKey("MSG") ? extras.getString("MSG") : _msg;
                            }

                            // SWITCH
                            switch (_status.toLowerCase()) {
                                case "0": // SUCCESSFUL RETURN
                                    if (!_msg.isEmpty())
                                        SuccessDialog(_msg);

                                    // The vehicle and employee blocks are independent, so one
                                    // result could set both a truck and a person.
                                    if (extras != null && extras.containsKey("FLTVEHICLES")) {
                                        FLTVEHICLES obj = (FLTVEHICLES) extras.get("FLTVEHICLES");
                                        if (obj != null) {
                                            CurrentTrip.REGNO = obj.RegisterNo;
                                            txtTruckID.setText(CurrentTrip.REGNO);
                                        }
                                    }
                                    if (extras != null && extras.containsKey("FLTEMPLOYEES")) {
                                        String role = extras.getString("ROLE"); // DRIVER / ASSISTANT
                                        // Only DRIVER and ASSISTANT are handled; any other role
                                        // leaves the trip unchanged.
                                        switch (role) {
                                            case "DRIVER": {
                                                FLTEMPLOYEES obj = (FLTEMPLOYEES) extras.get("FLTEMPLOYEES");
                                                if (obj != null) {
                                                    CurrentTrip.DRIVER = obj.EmplNo;
                                                    txtDriver.setText(CurrentTrip.DRIVER);
                                                }
                                            }
                                            break;
                                            case "ASSISTANT": {
                                                FLTEMPLOYEES obj = (FLTEMPLOYEES) extras.get("FLTEMPLOYEES");
                                                if (obj != null) {
                                                    // getInt gives 0 when NUMBER is missing, so any
                                                    // value other than 1 fills slot 2.
                                                    int no = extras.getInt("NUMBER");
                                                    if (no == 1) {
                                                        CurrentTrip.ASSISTANT1 = obj.EmplNo;
                                                        txtAssistant1.setText(CurrentTrip.ASSISTANT1);
                                                    } else {
                                                        CurrentTrip.ASSISTANT2 = obj.EmplNo;
                                                        txtAssistant2.setText(CurrentTrip.ASSISTANT2);
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }

                                    // Text typed into the fields is kept in CurrentTrip first, so
                                    // re-syncing every field from it after a pick loses none of it.
                                    CurrentTrip.REGNO = Objects.requireNonNull(txtTruckID.getText()).toString();
                                    CurrentTrip.DRIVER = Objects.requireNonNull(txtDriver.getText()).toString();
                                    CurrentTrip.ASSISTANT1 = Objects.requireNonNull(txtAssistant1.getText()).toString();
                                    CurrentTrip.ASSISTANT2 = Objects.requireNonNull(txtAssistant2.getText()).toString();
                                    CurrentTrip.COMMENTS = Objects.requireNonNull(txtNotes.getText()).toString();
                                    RefreshMethod();
                                    break;
                                // Status 1 only shows the message, and nothing is shown when it is
                                // empty.
                                case "1": // ERROR RETURN
                                    if (!_msg.isEmpty())
                                        ErrorDialog(_msg);
                                    break;
                                // Reloads the session and profile, then restarts from the splash
                                // screen and closes this one.
                                case "xx":
                                    DB_INI();

                                    Intent intent = new Intent(curActivity, SplashActivity.class);
                                    startActivity(intent);
                                    curActivity.finish();
                                    break;
                                // Closes without setting a result, so the caller gets none of the
                                // Status values used above.
                                case "x":
                                    curActivity.finish();
                                    break;
                            }
                        }
                    }
                }
            });
}
