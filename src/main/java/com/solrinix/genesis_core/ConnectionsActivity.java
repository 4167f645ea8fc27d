/*
 * Loads the stored server address and database name into the form. The Save button leads to
 * SaveProfile, which checks the fields, commits them to SharedPreferences and re-initialises
 * GLOBAL_SESSION before finishing. The caller acts on the Status extra; SplashActivity
 * re-initialises and continues only when Status is "xx".
 */
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genempties.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.MyAppActivity;

/**
 * Edits the connection profile (PREFS_CONNECTION). Saving re-initialises GLOBAL_SESSION with it and
 * returns Status "xx". Back returns RESULT_CANCELED.
 */
public class ConnectionsActivity extends MyAppActivity {
    private TextInputEditText edtServerAddress;
    private TextInputEditText edtDBName;

    void loadMain_Controls(){
        TextView txtHeader = findViewById(R.id.txtHeader);
        edtServerAddress = findViewById(R.id.edtServerAddress);
        edtDBName = findViewById(R.id.edtDBName);
        Button btnSave = findViewById(R.id.btnSave);

        txtHeader.setText(Html.fromHtml("<b>Connection Profile</b>"));

        // Empty defaults leave both fields blank the first time.
        SharedPreferences prefs = getSharedPreferences(GLOBAL_SESSION.PREFS_CONNECTION, Context.MODE_PRIVATE);
        edtServerAddress.setText(prefs.getString("SERVER_ADDRESS", ""));
        edtDBName.setText(prefs.getString("DB_NAME", ""));

        btnSave.setOnClickListener((v) -> SaveProfile());
    }

    /**
     * Refuses an empty server address or database name; else stores the profile, makes it current
     * and returns Status "xx".
     */
    void SaveProfile(){
        // Both values are trimmed before they are checked and stored.
        String SERVER = edtServerAddress.getText().toString().trim();
        String DB = edtDBName.getText().toString().trim();
        if (SERVER.isEmpty() || DB.isEmpty()) {
            ErrorDialog("Server Address and Database Name are required!!");
            return;
        }

        SharedPreferences.Editor editor = getSharedPreferences(GLOBAL_SESSION.PREFS_CONNECTION, Context.MODE_PRIVATE).edit();
        editor.putString("SERVER_ADDRESS", SERVER);
        editor.putString("DB_NAME", DB);
        // commit writes synchronously and returns whether it succeeded, so a failed write stops
        // before the session is re-initialised or a result is set.
        if (!editor.commit()) {
            ErrorDialog("Profile Not Saved!!");
            return;
        }

        // The app id comes from GLOBAL_SESSION.CURRENT_APPID, not from this screen's extras.
        GLOBAL_SESSION.ini(this, GLOBAL_SESSION.CURRENT_APPID);

        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "xx");
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connections);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            loadMain_Controls();
        } catch (Exception err) {
            err.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
