/*
 * Runs the delivery app's main menu. onCreate builds the header, footer and menu buttons, then
 * SetupPage loads local parameters on a background thread and hands off to RefreshWindow.
 * RefreshWindow shows or hides buttons by access flags and can reopen a trip already in progress.
 * Every child screen is started through launchActivity, whose callback reads the returned Status
 * and Message extras and then restarts the splash screen, shows a dialog, opens a truck screen or
 * calls StartTrip. StartTrip copies a trip's server data into the local database. Between onResume
 * and onPause a receiver swaps the cloud icon as network_status broadcasts arrive.
 */
package com.solrinix.gendelivery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.solrinix.gendelivery.view.InTruckActivity;
import com.solrinix.gendelivery.view.NewTripActivity;
import com.solrinix.gendelivery.view.OutTruckActivity;
import com.solrinix.gendelivery.view.TripSheetActivity;
import com.solrinix.gendelivery.view.TripsActivity;
import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.ActionListenerCallback;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.DeviceUpdateService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public class MainActivity extends MyAppActivity {

    /**
     * Set to this activity in onCreate and used as the Context in lambdas and callbacks; it stays
     * null until onCreate runs.
     */
    private MyAppActivity curActivity = null;
    private ImageView imgLogo;
    private TextView txtTitle;
    private ImageView picMain;
    private Button btnNewTrip, btnSelectTrip, btnInTruck, btnOutTruck;

    /**
     * Rebuilt in onResume when no profile is loaded and again at the start of every activity
     * result, so later reads go through a fresh instance.
     */
    private LOCAL_SESSION session;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls made by the three load methods below.
        setContentView(R.layout.activity_main);


        try {
            Binding(SplashActivity.class);
            // Hides the status bar so the menu fills the screen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);


            curActivity = this;
            session = new LOCAL_SESSION(curActivity);
            // Has to run before loadHeader_Controls, which reads
            // GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME and would throw if no profile were
            // loaded.
            DB_INI();


            //---------------------
            loadHeader_Controls();
            loadFooter_Controls();
            // Runs last because it ends by calling SetupPage, whose asynchronous result writes to
            // picMain, txtTitle and the buttons that this method assigns first.
            loadMain_Controls();


        } catch (Exception ex) {
            // A failure here skips the remaining setup steps and is reported as a long toast
            // instead of crashing the activity.
            ex.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Reacts only to the network_status action (case-insensitive). It reads the server_reachable
     * extra, which defaults to false, so a broadcast without that extra shows the crossed-cloud
     * icon.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Guards against a null intent or action before comparing strings.
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean isOnline = intent.getBooleanExtra("server_reachable", false);
                    if (isOnline) {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                    } else {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                    }
                }
            } catch (Exception e) {
                // Errors while swapping the icon are swallowed so that a bad broadcast leaves the
                // current icon in place.
                e.fillInStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Reinitialises the session and database only when GLOBAL_SESSION holds no current
            // profile; otherwise the objects built in onCreate are kept.
            if (GLOBAL_SESSION.CurrentProfile == null) {
                curActivity = this;
                session = new LOCAL_SESSION(curActivity);
                DB_INI();
            }


            // Uses the same action string that onReceive checks.
            IntentFilter filter = new IntentFilter("network_status");

            // From Android 13 (TIRAMISU), registering a receiver for non-system broadcasts needs
            // an explicit export flag, so that overload is used there and the older one below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter, RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }

            // Started on every resume and stopped in onPause, so it runs only while the menu is in
            // the foreground.
            startService(new Intent(this, NetworkCheckService.class));


        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the registration in onResume. If that registration failed,
            // unregisterReceiver throws IllegalArgumentException, which lands in the catch below
            // as a toast.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));

        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; it opens the same closing dialog as the power button.
        Out();
    }

    @Override
    protected void onDestroy() {
        try {
            // Stopping a service that is not running has no effect, so this call is harmless when
            // DeviceUpdateService was never started.
            stopService(new Intent(this, DeviceUpdateService.class));
        } catch (Exception e) {
            e.fillInStackTrace();
        }
        super.onDestroy();
    }


    //region ----- DB & SESSION  MANAGEMENT ----
    void DB_INI() {
        // Triggers initialisation when there is no profile, or when the profile's primary database
        // name is null or empty. It reads session.APP_ID, so callers must build session first, as
        // onCreate and onResume do.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
        }

    }
    //endregion

    //region ----- MAIN METHODS  ----
    void loadHeader_Controls() {
        final TextView txtHeader = findViewById(R.id.txtHeader);
        // Shows the app name in bold followed by "//" and the primary database name, e.g.
        // "<b>App</b> //MAINDB".
        txtHeader.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_name) + "</b> //" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME));


        final ImageButton btnClose = findViewById(R.id.btnPower);
        // The power button and the back key both lead to Out.
        btnClose.setOnClickListener(view -> Out());


        // Tapping the header reruns SetupPage, which reloads the parameters and then refreshes the
        // window.
        txtHeader.setOnClickListener(view -> {
            SetupPage();
        });

        imgLogo = findViewById(R.id.imgLogo);

        // Sets the starting icon from the device's connection state; the receiver replaces it once
        // network_status broadcasts arrive.
        if (Utils.isNetworkConnected(curActivity)) {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        } else {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }

    void Out() {
        // Builds a two-choice closing dialog. "[Close]" (the No button) finishes only this
        // activity; "[Logout]" (the Yes button) signs out and returns to the splash screen.
        final BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        TextView txtTitle = dialog.findViewById(R.id.title);
        TextView txtMsg = dialog.findViewById(R.id.message);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        // The X button only dismisses the dialog and takes no action.
        btnClose.setOnClickListener(arg0 -> dialog.dismiss());

        Button btnOK = dialog.findViewById(R.id.btnYes);
        Button btnCANCEL = dialog.findViewById(R.id.btnNo);

        btnCANCEL.setOnClickListener(v -> {
            dialog.dismiss();
            curActivity.finish();
        });

        btnOK.setOnClickListener(v -> {
            try {
                // Both callbacks do the same thing, relaunching SplashActivity with the current
                // module and app id and finishing here, so a failed sign-out still leaves this
                // screen.
                GLOBAL_SESSION.SignOut(curActivity, GLOBAL_SESSION.CURRENT_APPID, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> result) {
                        Intent intent = new Intent(curActivity, SplashActivity.class);
                        intent.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                        intent.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(intent);
                        curActivity.finish();

                    }

                    @Override
                    public void onActionError(Throwable e) {
                        Intent intent = new Intent(curActivity, SplashActivity.class);
                        intent.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                        intent.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(intent);
                        curActivity.finish();

                    }
                });
            } catch (Exception ex) {
                // Covers an exception thrown by the SignOut call itself; the dialog is still
                // dismissed below.
                Toast.makeText(curActivity, "Button Close: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Runs as soon as SignOut returns, whether or not its callback has fired yet.
            dialog.dismiss();
        });


        // These labels are set in code, replacing whatever text the dialog_query layout gives the
        // buttons.
        btnCANCEL.setText("[Close]");
        btnOK.setText("[Logout]");
        // HTML
        txtTitle.setText(Html.fromHtml("Closing"));
        txtMsg.setText(Html.fromHtml("Select Closing Method:"));
        dialog.show();

    }

    void loadFooter_Controls() {
        TextView lblFooter = findViewById(R.id.txtFooter);
        // The footer shows the app_power string followed by the app version in bold.
        lblFooter.setText(Html.fromHtml(getResources().getString(R.string.app_power) + " <b>" + Utils.getMyVersion(curActivity) + "</b>"));


        final ImageButton btnSettings = findViewById(R.id.btnSettings);
        final ImageButton btnDB = findViewById(R.id.btnDB);


        // SETTINGS
        btnSettings.setOnClickListener(arg0 -> {
            try {

                // Settings is started through launchActivity so that its returned Status goes
                // through the result callback. USERCODE and SHOW_RESET=true are passed along.
                Intent intent = new Intent(curActivity, SettingsActivity.class);
                intent.putExtra("USERCODE", session.USERCODE);
                intent.putExtra("SHOW_RESET", true);
                launchActivity.launch(intent);


            } catch (Exception ex) {
                Toast.makeText(curActivity, "Button OK: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // DB
        btnDB.setOnClickListener(arg0 -> {
            try {
                // Also goes through launchActivity; if the result carries Status "xx", the
                // callback reinitialises the database and restarts the splash screen.
                Intent intent = new Intent(curActivity, ConnectionsActivity.class);
                intent.putExtra("USERCODE", session.USERCODE);

                launchActivity.launch(intent);

            } catch (Exception ex) {
                Toast.makeText(curActivity, "Button OK: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    void loadMain_Controls() {
        // RefreshWindow uses these fields, so they must be assigned before the SetupPage call at
        // the end of this method.
        picMain = findViewById(R.id.picMain);
        txtTitle = findViewById(R.id.txtTitle);
        btnNewTrip = findViewById(R.id.btnNewTrip);
        btnSelectTrip = findViewById(R.id.btnSelectTrip);
        btnInTruck = findViewById(R.id.btnInTruck);
        btnOutTruck = findViewById(R.id.btnOutTruck);


        btnNewTrip.setOnClickListener(view -> {
            NewTrip();
        });

        btnInTruck.setOnClickListener(view -> {
            // The trip list opens with STATUS_LEVEL 2 and METHOD IN_TRUCK. When it returns with
            // Status "0" and a TRIP extra, the callback routes on the returned METHOD extra.
            Intent intent = new Intent(curActivity, TripsActivity.class);
            intent.putExtra("STATUS_LEVEL", 2);
            intent.putExtra("METHOD", "IN_TRUCK");
            intent.putExtra("SELECTABLE", true);
            launchActivity.launch(intent);

        });

        btnOutTruck.setOnClickListener(view -> {
            // Same as the in-truck button but with STATUS_LEVEL 1 and METHOD OUT_TRUCK.
            Intent intent = new Intent(curActivity, TripsActivity.class);
            intent.putExtra("STATUS_LEVEL", 1);
            intent.putExtra("METHOD", "OUT_TRUCK");
            intent.putExtra("SELECTABLE", true);
            launchActivity.launch(intent);
        });

        btnSelectTrip.setOnClickListener(view -> {
            // METHOD "EDIT" matches no named case in the callback's METHOD switch, so a returned
            // trip falls to the default branch, which calls StartTrip when access entry 107 is
            // "Y".
            Intent intent = new Intent(curActivity, TripsActivity.class);
            intent.putExtra("STATUS_LEVEL", 1);
            intent.putExtra("METHOD", "EDIT");
            intent.putExtra("SELECTABLE", true);
            launchActivity.launch(intent);

        });


        // Kicks off the first parameter load; its success path calls RefreshWindow.
        SetupPage();

    }

    void NewTrip() {
        // The result comes back through launchActivity like every other child screen.
        Intent intent = new Intent(curActivity, NewTripActivity.class);
        launchActivity.launch(intent);
    }

    /**
     * Runs on the main thread after SetupPage gets code "0", or when a child screen returns Status
     * "7".
     */
    void RefreshWindow() {
        try {


            // Load Image
            Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, this.picMain);


            // Builds the title from the session user name, e.g. "ANNA" gives "ANNA's MENU".
            this.txtTitle.setText(session.USERNAME + "'s MENU");

            // Resumes a trip when a document number is stored. OUT_TRUCK and IN_TRUCK reopen their
            // screens when access entry 110 is "Y", then fall through to the button setup below.
            // Any other action, such as "TRIP" written by StartTrip, opens TripSheetActivity when
            // entry 107 is "Y" and returns early, which skips the button visibility and keyboard
            // steps.
            if (!session.CURRENT_DOCNO.isEmpty()) {
                // Continue the session of Trip
                switch (session.CURRENT_ACTION) {
                    case "OUT_TRUCK":
                        if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 110).equalsIgnoreCase("Y")) {
                            // This resume path passes only SELECTABLE and no TRIP extra, unlike
                            // the callback path, which passes the selected trip.
                            Intent intent = new Intent(curActivity, OutTruckActivity.class);
                            intent.putExtra("SELECTABLE", true);
                            launchActivity.launch(intent);
                        }

                        break;
                    case "IN_TRUCK":
                        if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 110).equalsIgnoreCase("Y")) {
                            Intent intent = new Intent(curActivity, InTruckActivity.class);
                            intent.putExtra("SELECTABLE", true);
                            launchActivity.launch(intent);
                        }

                        break;
                    default:
                        if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 107).equalsIgnoreCase("Y")) {
                            Intent intent = new Intent(curActivity, TripSheetActivity.class);
                            launchActivity.launch(intent);
                            return;
                        }

                        break;
                }
            }


            // Access entry 107 controls the new-trip and select-trip buttons; GONE also removes
            // their space from the layout.
            if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 107).equalsIgnoreCase("Y")) {
                this.btnNewTrip.setVisibility(View.VISIBLE);
                this.btnSelectTrip.setVisibility(View.VISIBLE);
            } else {
                this.btnNewTrip.setVisibility(View.GONE);
                this.btnSelectTrip.setVisibility(View.GONE);
            }


            // Access entry 110 controls the in-truck and out-truck buttons in the same way.
            if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 110).equalsIgnoreCase("Y")) {

                this.btnInTruck.setVisibility(View.VISIBLE);
                this.btnOutTruck.setVisibility(View.VISIBLE);
            } else {
                this.btnInTruck.setVisibility(View.GONE);
                this.btnOutTruck.setVisibility(View.GONE);
            }

            if (curActivity != null) {
                Utils.hideKeyboard(curActivity);
            }


        } catch (Exception e) {
            // Any exception while refreshing is routed to FatalError under the tag EXCEPT_REFRESH.
            FatalError("EXCEPT_REFRESH", e.getMessage(), true);
        }

    }


    private void SetupPage() {
        // Shows a wait status, loads local parameters for the user on an IO thread, and handles
        // the result code on the main thread.
        StatusView(true, "Please Wait...");
        Observable.fromCallable((new Callable<SparseArray<String>>() {

            @Override
            public SparseArray<String> call() {
                // Created up front so the catch block can fill it. A thrown exception becomes code
                // "E-0006" with the exception message.
                SparseArray<String> RES = new SparseArray<>();
                try {
                    publishStatus("Getting Parameters...");
                    RES = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);

                } catch (Exception e) {
                    e.fillInStackTrace();
                    RES.put(0, "E-0006");
                    RES.put(1, e.getMessage());
                }


                return RES;
            }
        })).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // do nothing

                    }

                    @Override
                    public void onComplete() {
                        // do nothing

                    }

                    @Override
                    public void onError(Throwable ex) {

                        // Reached when the callable returns null, which RxJava treats as an error,
                        // or throws something that the catch above does not handle.
                        ErrorDialog(ex.getMessage());

                    }

                    @Override
                    public void onNext(SparseArray<String> RES) {
                        // Clears the wait status before any dialog or refresh runs.
                        StatusView(false, "");
                        try {

                            String code = Utils.Number_Map_String(RES, 0);
                            String msg = Utils.Number_Map_String(RES, 1);


                            // An empty code counts as an error, and the message (possibly empty
                            // too) goes to ErrorDialog.
                            if (!code.isEmpty()) {


                                // Branches on the code: "0" refreshes the window, "707" or "808"
                                // calls BlockDialog with false, "707.1" calls it with true, and
                                // anything else shows the message as an error.
                                if (code.equalsIgnoreCase("0")) {
                                    // refresh the window
                                    RefreshWindow();
                                } else if (code.equalsIgnoreCase("707") || code.equalsIgnoreCase("808")) {
                                    BlockDialog(msg, false);

                                } else if (code.equalsIgnoreCase("707.1")) {
                                    BlockDialog(msg, true);

                                } else {
                                    ErrorDialog(msg);
                                }
                            } else {
                                ErrorDialog(msg);
                            }
                        } catch (Exception e) {
                            ErrorDialog(e.getMessage());
                        }


                    }
                });
    }

    //endregion

    //region ----- TRIP HANDLING ----
    private void StartTrip(DeliveryTrip TRIP) {
        // Fetches the trip's detail rows, logs and image list from the server connection,
        // downloads each image, then replaces the local copies. The result is handled on the main
        // thread.
        StatusView(true, "Please Wait...");
        Observable.fromCallable((new Callable<SparseArray<String>>() {

            @Override
            public SparseArray<String> call() {
                SparseArray<String> RES = new SparseArray<>();
                try {
                    publishStatus("Getting Trip Details...");
                    // All server reads happen before any local write, so an exception during
                    // fetching leaves the local database untouched.
                    List<DeliveryTripDetl> details = GLOBAL_SESSION.connection.GetDeliveryTripDetls(TRIP.SHEETNO);

                    // SET TO DEFAULT STATUS
                    for (DeliveryTripDetl LN : details) {
                        // Every detail row is reset to status "0" before it is stored locally.
                        LN.STATUS = "0";
                    }
                    publishStatus("Getting Trip Logs...");
                    List<DeliveryTripLog> logs = GLOBAL_SESSION.connection.GetDeliveryTripLogs(TRIP.SHEETNO);


                    publishStatus("Getting Trip Files...");
                    List<DeliveryTripImage> images = GLOBAL_SESSION.connection.GetDeliveryTripImages(TRIP.SHEETNO);

                    publishStatus("Download Images...");
                    for (DeliveryTripImage IMG : images) {

                        // Each image has its own try block, so a failed download leaves that
                        // image's ImageData as it was returned by GetDeliveryTripImages, and the
                        // loop moves on. The URL has the form ServerURL + "V1/LOCAL-IMAGE/" +
                        // upper-case app id + "/TRIP/" + recID + "?h=300", followed by &client,
                        // &co and &branch.
                        try {
                            String requestURL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/TRIP/" + IMG.recID + "?h=" + 300;
                            IMG.ImageData = Utils.getImageBytes(requestURL + "&client=" + GLOBAL_SESSION.SERVER_CODE + "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH);

                        } catch (Exception err) {
                            err.fillInStackTrace();
                        }

                    }

                    // The header update comes first. Only when it returns true are the stored
                    // detail, log and image rows for this CO, BRANCH and SHEETNO deleted and the
                    // fetched ones inserted, so re-starting a trip replaces its rows instead of
                    // adding to them.
                    boolean resUpdate = GLOBAL_SESSION.myDB.updateDELTripSheetHead(TRIP);

                    if (resUpdate) {
                        GLOBAL_SESSION.myDB.deleteDeliveryTripDetl(TRIP.CO, TRIP.BRANCH, TRIP.SHEETNO);
                        GLOBAL_SESSION.myDB.deleteDeliveryTripLog(TRIP.CO, TRIP.BRANCH, TRIP.SHEETNO);
                        GLOBAL_SESSION.myDB.deleteDeliveryTripImages(TRIP.CO, TRIP.BRANCH, TRIP.SHEETNO);


                        GLOBAL_SESSION.myDB.createDeliveryTripDetl(details);
                        GLOBAL_SESSION.myDB.createDeliveryTripLog(logs);
                        GLOBAL_SESSION.myDB.createDeliveryTripImages(images);

                        // Code "0" is what onNext checks to open the trip sheet.
                        RES.put(0, "0");
                        RES.put(1, "Ready");

                    } else {
                        // If the header update returns false, the old local rows are kept and the
                        // user sees this message.
                        RES.put(0, "E-0006");
                        RES.put(1, "Sorry, Failed To Save Trip On Local DB");

                    }


                } catch (Exception e) {
                    e.fillInStackTrace();
                    RES.put(0, "E-0006");
                    RES.put(1, e.getMessage());
                }


                return RES;
            }
        })).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // do nothing

                    }

                    @Override
                    public void onComplete() {
                        // do nothing

                    }

                    @Override
                    public void onError(Throwable ex) {

                        ErrorDialog(ex.getMessage());

                    }

                    @Override
                    public void onNext(SparseArray<String> RES) {
                        StatusView(false, "");
                        try {

                            String code = Utils.Number_Map_String(RES, 0);
                            String msg = Utils.Number_Map_String(RES, 1);


                            if (!code.isEmpty()) {


                                // On success, stores the sheet number with action "TRIP" in the
                                // preferences file named after app_name, under the same key names
                                // that RefreshWindow reads through session.
                                if (code.equalsIgnoreCase("0")) {
                                    // TRIP IS OK
                                    // store here the trip reference

                                    SharedPreferences prefs = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("CURRENT_DOCNO", TRIP.SHEETNO);
                                    editor.putString("CURRENT_ACTION", "TRIP");
                                    // apply updates the in-memory preferences at once and writes
                                    // them to disk asynchronously.
                                    editor.apply();


                                    Intent intent = new Intent(curActivity, TripSheetActivity.class);
                                    intent.putExtra("TRIP", TRIP);
                                    launchActivity.launch(intent);
                                } else {
                                    ErrorDialog(msg);
                                }
                            } else {
                                ErrorDialog(msg);
                            }
                        } catch (Exception e) {
                            ErrorDialog(e.getMessage());
                        }


                    }
                });
    }

    //endregion

    //region ---- ACTIVITY LAUNCH HANDLER -----
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {


                    // Rebuilds the session before anything else, so every branch below sees a
                    // fresh instance. Results other than RESULT_OK with data only lead to the
                    // keyboard being hidden.
                    session = new LOCAL_SESSION(curActivity);
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        if (data != null) {
                            Bundle extras = data.getExtras();

                            // Both default to empty. "MSG" is read after "Message", so when both
                            // are present "MSG" wins.
                            String Status = "";
                            String Message = "";
                            if (extras != null) {
                                if (extras.containsKey("Status")) {
                                    Status = extras.getString("Status");
                                }
                                if (extras.containsKey("Message")) {
                                    Message = extras.getString("Message");
                                }
                                if (extras.containsKey("MSG")) {
                                    Message = extras.getString("MSG");
                                }
                            }
                            // Status is lower-cased, so "XX" and "xx" both match the first case.
                            // Unknown statuses do nothing.
                            switch (Objects.requireNonNull(Status).toLowerCase()) {
                                case "xx":
                                    // Re-runs the database check, then restarts the splash screen
                                    // and closes this menu.
                                    DB_INI();// SETUP DB

                                    Intent intent = new Intent(curActivity, SplashActivity.class);
                                    intent.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                                    intent.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                                    startActivity(intent);
                                    curActivity.finish();
                                    break;
                                case "1":
                                    // An error dialog appears only when a message came back.
                                    if (!Objects.requireNonNull(Message).isEmpty()) {
                                        ErrorDialog(Message);
                                    }
                                    break;
                                case "0":

                                    // A success message is optional; trip routing below happens
                                    // either way.
                                    if (!Objects.requireNonNull(Message).isEmpty()) {
                                        SuccessDialog(Message);

                                    }

                                    // CHECK FOR TRIP


                                    if (extras != null && extras.containsKey("TRIP")) {

                                        // The TRIP extra is routed by METHOD. OUT_TRUCK and
                                        // IN_TRUCK, when access entry 110 is "Y", store the sheet
                                        // number and the method as the current action and then
                                        // open their screen with the trip. Any other METHOD,
                                        // including an empty one, goes to StartTrip when entry 107
                                        // is "Y".
                                        DeliveryTrip TRIP = (DeliveryTrip) extras.get("TRIP");
                                        if (TRIP != null) {
                                            String METHOD = "";
                                            if (extras.containsKey("METHOD")) {
                                                METHOD = extras.getString("METHOD");
                                            }
                                            // Unlike Status, METHOD is matched case-sensitively.
                                            // For example, METHOD "IN_TRUCK" with entry 110 "Y"
                                            // sets CURRENT_ACTION to "IN_TRUCK" and launches
                                            // InTruckActivity.
                                            switch (Objects.requireNonNull(METHOD)) {
                                                case "OUT_TRUCK":
                                                    if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 110).equalsIgnoreCase("Y")) {
                                                        SharedPreferences prefs = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("CURRENT_DOCNO", TRIP.SHEETNO);
                                                        editor.putString("CURRENT_ACTION", METHOD);
                                                        editor.apply();


                                                        Intent intent2 = new Intent(curActivity, OutTruckActivity.class);
                                                        intent2.putExtra("TRIP", TRIP);
                                                        launchActivity.launch(intent2);
                                                    }
                                                    break;
                                                case "IN_TRUCK":
                                                    if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 110).equalsIgnoreCase("Y")) {
                                                        SharedPreferences prefs = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), MODE_PRIVATE);
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("CURRENT_DOCNO", TRIP.SHEETNO);
                                                        editor.putString("CURRENT_ACTION", METHOD);
                                                        editor.apply();


                                                        Intent intent2 = new Intent(curActivity, InTruckActivity.class);
                                                        intent2.putExtra("TRIP", TRIP);
                                                        launchActivity.launch(intent2);
                                                    }
                                                    break;
                                                default:
                                                    if (Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 107).equalsIgnoreCase("Y")) {
                                                        StartTrip(TRIP);
                                                        // Returns at once, so the keyboard-hiding step at
                                                        // the end of the callback is skipped on this path.
                                                        return;
                                                    }

                                                    break;
                                            }
                                        }
                                    }
                                    break;
                                case "9":
                                    // "9" reloads the parameters and then refreshes, "7" only
                                    // refreshes, and "x" closes this menu.
                                    SetupPage();
                                    break;
                                case "7":
                                    RefreshWindow();
                                    break;
                                case "x":
                                    curActivity.finish();
                                    break;
                            }
                        }
                    }


                    // Runs after every result except the StartTrip path, which returns early.
                    if (curActivity != null) {
                        Utils.hideKeyboard(curActivity);
                    }

                }
            }
    );

    //endregion

}
