/*
 * Fills the form from the GLOBAL_SESSION printer statics and maps between the spinner's "NONE"
 * entry and an empty device string in both directions. Save and Reset both go through
 * SaveSettings, which commits PREFS_SETTINGS first and copies the values into the statics only
 * once the commit succeeds. A failed write therefore leaves the session values unchanged and keeps
 * the screen open.
 */
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genempties.R;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.MyAppActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Edits the printer settings (device, address, cut prompt). Save and Reset store them and return
 * Status "xx", so the caller restarts with them. Back returns RESULT_CANCELED.
 */
public class SettingsActivity extends MyAppActivity {
    private Spinner spnPrinter;
    private TextInputEditText edtPrinterAddress;
    private CheckBox chkAskCut;
    /**
     * The spinner entries (R.array.printer_devices). "NONE" stands for the empty device.
     */
    private List<String> DEVICES;

    void loadMain_Controls(){
        TextView txtHeader = findViewById(R.id.txtHeader);
        spnPrinter = findViewById(R.id.spnPrinter);
        edtPrinterAddress = findViewById(R.id.edtPrinterAddress);
        chkAskCut = findViewById(R.id.chkAskCut);
        Button btnSave = findViewById(R.id.btnSave);
        Button btnReset = findViewById(R.id.btnReset);

        String USERCODE = "";
        boolean SHOW_RESET = false;
        // USERCODE only appears in the header. SHOW_RESET decides whether Reset is visible. Both
        // fall back to defaults when there are no extras.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            USERCODE = extras.getString("USERCODE", "");
            SHOW_RESET = extras.getBoolean("SHOW_RESET", false);
        }
        txtHeader.setText(Html.fromHtml("<b>Settings</b> //" + USERCODE));

        // DEVICES must be filled before ShowSettings, which looks up spinner positions in it.
        DEVICES = Arrays.asList(getResources().getStringArray(R.array.printer_devices));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, DEVICES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPrinter.setAdapter(adapter);

        ShowSettings(GLOBAL_SESSION.PRINTER_DEVICE, GLOBAL_SESSION.PRINTER_ADDRESS, GLOBAL_SESSION.ASK_TO_CUT_SLIP);

        btnSave.setOnClickListener((v) -> {
            // The NONE entry is stored as an empty device string, which is the inverse of the
            // mapping in ShowSettings.
            String device = spnPrinter.getSelectedItem().toString();
            SaveSettings(device.equalsIgnoreCase("NONE") ? "" : device,
                    edtPrinterAddress.getText().toString().trim(), chkAskCut.isChecked());
        });

        btnReset.setVisibility(SHOW_RESET ? View.VISIBLE : View.GONE);
        btnReset.setOnClickListener((v) -> {
            // Reset puts the cleared values in the form and then saves them. SaveSettings finishes
            // the screen on success, so the cleared form stays in view only when the commit fails.
            ShowSettings("", "", false);
            SaveSettings("", "", false);
        });
    }

    /**
     * Puts the values in the form. An empty or unknown device shows NONE.
     */
    void ShowSettings(String device, String address, boolean askCut){
        // The device is upper-cased to match the entries, so a stored "abc" selects an entry
        // "ABC". A name missing from the array gives -1, and the spinner falls back to NONE.
        int pos = DEVICES.indexOf(device.isEmpty() ? "NONE" : device.toUpperCase());
        spnPrinter.setSelection(pos < 0 ? DEVICES.indexOf("NONE") : pos);
        edtPrinterAddress.setText(address);
        chkAskCut.setChecked(askCut);
    }

    /**
     * Stores the settings in PREFS_SETTINGS and the statics, then returns Status "xx".
     */
    void SaveSettings(String device, String address, boolean askCut){
        SharedPreferences.Editor editor = getSharedPreferences(GLOBAL_SESSION.PREFS_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString("PRINTER_DEVICE", device);
        editor.putString("PRINTER_ADDRESS", address);
        editor.putBoolean("ASK_TO_CUT_SLIP", askCut);
        // The statics and the result are set only after a successful commit; on failure only the
        // dialog appears.
        if (!editor.commit()) {
            ErrorDialog("Settings Not Saved!!");
            return;
        }

        GLOBAL_SESSION.PRINTER_DEVICE = device;
        GLOBAL_SESSION.PRINTER_ADDRESS = address;
        GLOBAL_SESSION.ASK_TO_CUT_SLIP = askCut;

        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "xx");
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            loadMain_Controls();
        } catch (Exception err) {
            // A setup failure shows as a toast only; the screen stays open, possibly without
            // working buttons.
            err.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
