/*
 * Shows the stored connection profile in five text fields and writes edits back through
 * GLOBAL_SESSION.SaveProfile. The session is initialised first when no profile is loaded, so the
 * fields never read from a null profile. The Back button and the back key both finish with Status
 * "0", and a successful save finishes with "xx". Every exit reports RESULT_OK, so callers tell the
 * outcomes apart only by Status.
 */
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.ConnectionProfile;
import com.solrinix.genesis_core.model.MyAppActivity;

/** Edits the connection profile (server, database, client, company, branch). Save returns Status "xx". */
public class ConnectionsActivity extends MyAppActivity {
    private TextInputEditText txtServerURL, txtDatabase, txtClient, txtCompany, txtBranch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connections);
        if (GLOBAL_SESSION.CurrentProfile == null) GLOBAL_SESSION.ini(this, GLOBAL_SESSION.CURRENT_APPID);
        ConnectionProfile p = GLOBAL_SESSION.CurrentProfile;

        txtServerURL = findViewById(R.id.txtServerURL);
        txtDatabase = findViewById(R.id.txtDatabase);
        txtClient = findViewById(R.id.txtClient);
        txtCompany = findViewById(R.id.txtCompany);
        txtBranch = findViewById(R.id.txtBranch);
        txtServerURL.setText(p.ServerURL);
        txtDatabase.setText(p.Primary_DB_NAME);
        txtClient.setText(p.ClientCode);
        txtCompany.setText(p.Company);
        txtBranch.setText(p.Branch);
        findViewById(R.id.btnBack).setOnClickListener(v -> Out("0"));
        findViewById(R.id.btnDone).setOnClickListener(v -> Save());
    }

    private static String text(TextInputEditText t) {
        // Trimming means a field holding only blanks counts as empty in the check in Save.
        return String.valueOf(t.getText()).trim();
    }

    void Out(String status) {
        setResult(Activity.RESULT_OK, new Intent().putExtra("Status", status));
        finish();
    }

    @Override
    public void onBackPressed() {
        Out("0");
    }

    void Save() {
        ConnectionProfile p = new ConnectionProfile();
        p.ServerURL = text(txtServerURL);
        p.Primary_DB_NAME = text(txtDatabase);
        p.ClientCode = text(txtClient);
        p.Company = text(txtCompany);
        p.Branch = text(txtBranch);
        // Only the URL and the database are required; client, company and branch may be saved
        // blank. On failure the screen stays open and nothing is stored.
        if (p.ServerURL.isEmpty() || p.Primary_DB_NAME.isEmpty()) {
            ErrorDialog("Server URL And Database Are Required!");
            return;
        }
        // SaveProfile re-runs GLOBAL_SESSION.ini, so the session's connection already uses the new
        // URL before the caller receives "xx".
        GLOBAL_SESSION.SaveProfile(this, p);
        Out("xx");
    }
}
