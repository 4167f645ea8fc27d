/*
 * Routes each launch using the shared GLOBAL_SESSION state and the user code stored in
 * LOCAL_SESSION. onCreate applies the MODULE and APPID extras before it initialises the session,
 * then hands off to Start. The connection screen's result comes back through launchActivity, which
 * calls Start again, so Start can run more than once in one launch. SignIn checks the credentials
 * on an io thread and returns to the main thread to open MainActivity or show the error.
 */
package com.solrinix.genempties;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The launcher. Without a connection profile it opens ConnectionsActivity; without a signed-in
 * user it shows the sign-in form, checked by the ERP server; then it opens MainActivity.
 */
public class SplashActivity extends MyAppActivity {
    /**
     * Defaults; onCreate replaces either one with the MODULE or APPID extra when that extra is
     * present.
     */
    private String MODULE = "EMPTIES";
    private String APPID = BuildConfig.APPLICATION_ID;
    private TextInputEditText edtUserCode;
    private TextInputEditText edtPassword;

    /** The connection screen reports back here: "xx" is a saved profile, anything else leaves the app without one. */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                // The session is re-initialised only for an OK result that carries that Status. A
                // null data intent or any other status skips ini and leaves whatever profile was
                // already loaded.
                if (result.getResultCode() == RESULT_OK && data != null && "xx".equalsIgnoreCase(data.getStringExtra("Status"))) {
                    GLOBAL_SESSION.ini(this, APPID);
                }
                // This check runs whatever the result code was, so a cancelled connection screen
                // still goes on to Start when a profile had been loaded earlier.
                if (GLOBAL_SESSION.CurrentProfile == null) {
                    finish();
                } else {
                    Start();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The extras are read before the session is initialised, so ini receives the overriding
        // APPID.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            MODULE = extras.getString("MODULE", MODULE);
            APPID = extras.getString("APPID", APPID);
        }
        GLOBAL_SESSION.CURRENT_MODULE = MODULE;
        GLOBAL_SESSION.ini(this, APPID);

        edtUserCode = findViewById(R.id.edtUserCode);
        edtPassword = findViewById(R.id.edtPassword);
        Button btnSignIn = findViewById(R.id.btnSignIn);
        ImageButton btnDB = findViewById(R.id.btnDB);
        btnSignIn.setOnClickListener(v -> SignIn());
        // The DB button opens the same connection screen. Its result also comes back through
        // launchActivity, so saving a profile there runs Start again.
        btnDB.setOnClickListener(v -> launchActivity.launch(new Intent(this, ConnectionsActivity.class).putExtra("USERCODE", "")));
        ((TextView) findViewById(R.id.txtFooter)).setText(Html.fromHtml(getString(R.string.app_power) + " <b>" + Utils.getMyVersion(this) + "</b>"));

        // Start runs last, once the views and listeners exist, because its sign-in branch writes
        // txtHeader and txtTitle and shows pageSignIn.
        Start();
    }

    void Start() {
        if (GLOBAL_SESSION.CurrentProfile == null) {
            launchActivity.launch(new Intent(this, ConnectionsActivity.class).putExtra("USERCODE", ""));
        } else if (!new LOCAL_SESSION(this).USERCODE.isEmpty()) {
            // A non-empty stored user code counts as already signed in, so the form is skipped.
            OpenMenu();
        } else {
            ((TextView) findViewById(R.id.txtHeader)).setText(Html.fromHtml("<b>" + getString(R.string.app_name) + "</b> //" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME));
            ((TextView) findViewById(R.id.txtTitle)).setText("Sign In");
            findViewById(R.id.pageSignIn).setVisibility(View.VISIBLE);
        }
    }

    void SignIn() {
        // The user code is trimmed but the password is used as typed, so spaces in the password
        // count.
        String usercode = String.valueOf(edtUserCode.getText()).trim();
        String password = String.valueOf(edtPassword.getText());
        if (usercode.isEmpty() || password.isEmpty()) {
            ErrorDialog("Please enter your User Code and Password!!");
            return;
        }
        // Both the success handler and the error handler turn the progress display off again.
        StatusView(true, "Signing In...");
        Observable.fromCallable(() -> GLOBAL_SESSION.SignIn(this, usercode, password))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((SparseArray<String> result) -> {
                    StatusView(false, "");
                    // A code of "0" in slot 0 opens the menu; any other code shows the text from
                    // slot 1.
                    if (Utils.Number_Map_String(result, 0).equals("0")) {
                        OpenMenu();
                    } else {
                        ErrorDialog(Utils.Number_Map_String(result, 1));
                    }
                }, e -> {
                    StatusView(false, "");
                    ErrorDialog(e.getMessage());
                });
    }

    void OpenMenu() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing here takes the splash off the back stack, so Back from MainActivity does not
        // return to the sign-in form.
        finish();
    }
}
