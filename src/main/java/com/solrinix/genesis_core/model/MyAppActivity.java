package com.solrinix.genesis_core.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrinix.genempties.R;
import com.solrinix.genesis_core.control.GenesisPrinter;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.view.BoldDialog;

/**
 * The base of every screen: the busy view, the message dialogs, the printer and the scanner.
 * The scanner is a broadcast SCAN_ACTION with the code in SCAN_DATA and its symbology in
 * SCAN_TYPE; Binding registers for it and hands each scan to the listener set with
 * setOnScanListner.
 */
public class MyAppActivity extends AppCompatActivity {
    public static final String SCAN_ACTION = "com.solrinix.genesis_core.SCAN";
    public static final String SCAN_DATA = "SCAN_DATA";
    public static final String SCAN_TYPE = "SCAN_TYPE";

    protected BoldDialog msgDialog;
    protected GenesisPrinter myPrinter;
    private Class<?> homeClass;
    private BoldDialog statusDialog;
    private TextView statusMessage;
    private ScanListener scanListener;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra(SCAN_DATA);
            if (scanListener != null && code != null) {
                String type = intent.getStringExtra(SCAN_TYPE);
                scanListener.onScan(code.trim(), type == null ? "" : type);
            }
        }
    };

    /** Binds the screen to the core: home is where a fatal error restarts the app. */
    protected void Binding(Class<?> home) {
        homeClass = home;
        myPrinter = new GenesisPrinter(this);
        IntentFilter filter = new IntentFilter(SCAN_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(scanReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(scanReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        if (homeClass != null) {
            unregisterReceiver(scanReceiver);
        }
        if (statusDialog != null) {
            statusDialog.dismiss();
        }
        super.onDestroy();
    }

    public void setOnScanListner(ScanListener listener) {
        scanListener = listener;
    }

    protected void loadStatus_Controls() {
        statusDialog = new BoldDialog(this, Gravity.CENTER);
        statusDialog.setContentView(R.layout.dialog_loader);
        statusDialog.setCancelable(false);
        statusDialog.findViewById(R.id.btnClose).setVisibility(View.GONE);
        statusMessage = statusDialog.findViewById(R.id.StatusMessage);
    }

    /** Shows the busy view with the message, or hides it. */
    protected void StatusView(boolean show, String message) {
        if (statusDialog == null) {
            loadStatus_Controls();
        }
        if (show) {
            statusMessage.setText(Html.fromHtml(message));
            if (!isFinishing()) {
                statusDialog.show();
            }
        } else {
            statusDialog.dismiss();
        }
    }

    /** Changes the busy view's message; any thread may call it. */
    protected void publishStatus(String message) {
        runOnUiThread(() -> {
            if (statusMessage != null) {
                statusMessage.setText(Html.fromHtml(message));
            }
        });
    }

    protected void ErrorDialog(String message) {
        ErrorDialog(message, null);
    }

    /** Shows the error in msgDialog; the callback hears when it closes. */
    protected void ErrorDialog(String message, DialogListenerCallback callback) {
        msgDialog = Utils.MessageDialog(this, "Error", message, 1);
        if (callback != null) {
            msgDialog.setOnDismissListener(d -> callback.onClose());
        }
        msgDialog.show();
    }

    protected void SuccessDialog(String message) {
        msgDialog = Utils.MessageDialog(this, "Success", message, 1);
        msgDialog.show();
    }

    protected void FatalError(String code, String message) {
        FatalError(code, message, false);
    }

    protected void FatalError(String message, boolean restart) {
        FatalError("FATAL", message, restart);
    }

    /** Shows the error; closing it ends the screen, and with restart starts the app again at home. */
    protected void FatalError(String code, String message, boolean restart) {
        msgDialog = Utils.MessageDialog(this, "Error [" + code + "]", message, 1);
        msgDialog.setOnDismissListener(d -> Leave(restart));
        msgDialog.show();
    }

    /** A dialog that can't be set aside: its button ends the screen, and with restart starts again at home. */
    protected void BlockDialog(String message, boolean restart) {
        msgDialog = Utils.MessageDialog(this, "Blocked", message, 1);
        msgDialog.setCancelable(false);
        msgDialog.findViewById(R.id.btnClose).setVisibility(View.GONE);
        msgDialog.setOnDismissListener(d -> Leave(restart));
        msgDialog.show();
    }

    private void Leave(boolean restart) {
        if (restart && homeClass != null) {
            startActivity(new Intent(this, homeClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    /** Binds the SUNMI printer service again. */
    protected void ResetSunmiService() {
        myPrinter.BindSunmi();
    }

    public interface DialogListenerCallback {
        void onClose();

        void onError(Throwable e);
    }

    public interface ScanListener {
        void onScan(String code, String value);
    }
}
