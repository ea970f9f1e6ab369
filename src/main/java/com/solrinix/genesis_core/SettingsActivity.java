/*
 * Edits one stored flag, ALLOW_PAGINATION, in the same app_name preferences that GLOBAL_SESSION
 * reads, and can offer to wipe the device's trip tables. Done stores the checkbox and finishes
 * with Status "9". Back and the back key finish with "0" without saving, and a completed reset
 * finishes with "xx". This screen does not change GLOBAL_SESSION.ALLOW_PAGINATION itself; that
 * field changes only when LoadLocalParameters reads the stored flag again.
 */
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.view.BoldDialog;

/** Local settings (ALLOW_PAGINATION; Save returns Status "9") and, with SHOW_RESET, a reset of the local data (Status "xx"). */
public class SettingsActivity extends MyAppActivity {
    private CheckBox chkPagination;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        chkPagination = findViewById(R.id.chkPagination);
        // The default of true matches the one LoadLocalParameters uses, so an unset flag means
        // pagination is on in both places.
        chkPagination.setChecked(prefs.getBoolean("ALLOW_PAGINATION", true));
        Button btnReset = findViewById(R.id.btnReset);
        // The reset button stays hidden unless the caller passes SHOW_RESET as true, so a plain
        // launch offers no way to wipe data.
        btnReset.setVisibility(getIntent().getBooleanExtra("SHOW_RESET", false) ? View.VISIBLE : View.GONE);
        btnReset.setOnClickListener(v -> AskReset());
        findViewById(R.id.btnBack).setOnClickListener(v -> Out("0"));
        findViewById(R.id.btnDone).setOnClickListener(v -> {
            prefs.edit().putBoolean("ALLOW_PAGINATION", chkPagination.isChecked()).apply();
            Out("9");
        });
    }

    void Out(String status) {
        setResult(Activity.RESULT_OK, new Intent().putExtra("Status", status));
        finish();
    }

    @Override
    public void onBackPressed() {
        Out("0");
    }

    void AskReset() {
        final BoldDialog dialog = new BoldDialog(this, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        ((TextView) dialog.findViewById(R.id.title)).setText("Reset Local Data");
        ((TextView) dialog.findViewById(R.id.message)).setText("Delete the trips stored on this device?");
        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        Button btnYes = dialog.findViewById(R.id.btnYes), btnNo = dialog.findViewById(R.id.btnNo);
        btnYes.setText("[Yes]");
        btnNo.setText("[No]");
        btnNo.setOnClickListener(v -> dialog.dismiss());
        // The dialog closes before the reset runs. If ResetLocalData throws, the screen stays open
        // and shows the message instead of returning "xx".
        btnYes.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                GLOBAL_SESSION.ResetLocalData(this);
                Out("xx");
            } catch (Exception e) {
                ErrorDialog(String.valueOf(e.getMessage()));
            }
        });
        dialog.show();
    }
}
