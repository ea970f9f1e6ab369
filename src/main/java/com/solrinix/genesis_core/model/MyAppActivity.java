package com.solrinix.genesis_core.model;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.view.BoldDialog;

/** Base screen: a status (progress) box, message dialogs, and leaving for the bound class. */
public class MyAppActivity extends AppCompatActivity {
    private Class<?> bound;
    private Dialog statusDialog;
    private TextView txtStatus;

    /** The class to leave for when a dialog asks to exit. */
    public void Binding(Class<?> cls) {
        bound = cls;
    }

    /** Creates the status box if missing. */
    public void loadStatus_Controls() {
        if (statusDialog != null) return;
        statusDialog = new BoldDialog(this, Gravity.CENTER);
        statusDialog.setContentView(R.layout.status_view);
        statusDialog.setCancelable(false);
        txtStatus = statusDialog.findViewById(R.id.txtStatus);
    }

    /** Shows the status box with text, or hides it (main thread). */
    public void StatusView(boolean show, String text) {
        if (show) {
            if (isFinishing() || isDestroyed()) return;
            loadStatus_Controls();
            txtStatus.setText(text);
            if (!statusDialog.isShowing()) statusDialog.show();
        } else if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
        }
    }

    /** Sets the status text from any thread. */
    public void publishStatus(String text) {
        runOnUiThread(() -> {
            if (txtStatus != null) txtStatus.setText(text);
        });
    }

    public void ErrorDialog(String msg) {
        ShowMessage("Error", msg, 1, false);
    }

    public void SuccessDialog(String msg) {
        ShowMessage("Success", msg, 0, false);
    }

    public void BlockDialog(String msg, boolean exit) {
        ShowMessage("Blocked", msg, 1, exit);
    }

    public void FatalError(String msg, boolean exit) {
        ShowMessage("Error", msg, 1, exit);
    }

    public void FatalError(String code, String msg, boolean exit) {
        FatalError(code + ": " + msg, exit);
    }

    /** A message dialog; with exit, its dismissal leaves for the bound class. */
    private void ShowMessage(String title, String msg, int type, boolean exit) {
        if (isFinishing() || isDestroyed()) return;
        Dialog dialog = Utils.MessageDialog(this, title, msg, type);
        if (exit) dialog.setOnDismissListener(d -> Leave());
        dialog.show();
    }

    private void Leave() {
        if (isFinishing()) return;
        if (bound != null) {
            startActivity(new Intent(this, bound)
                    .putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE)
                    .putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        if (statusDialog != null && statusDialog.isShowing()) statusDialog.dismiss();
        super.onDestroy();
    }
}
