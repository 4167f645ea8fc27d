/*
 * Runs the app's main menu screen. onCreate makes sure a global profile is loaded and wires up the
 * header, footer and menu buttons. SetupPage then loads local parameters on an io thread and, back
 * on the main thread, either fills the title and picture or shows a blocking or error dialog,
 * depending on the returned code. Every child screen is opened through launchActivity, whose
 * callback reads a Status/Message bundle and may show a dialog, open header details for a chosen
 * debtor, restart through SplashActivity, or finish. While the screen is resumed, a
 * "network_status" receiver swaps the cloud logo and NetworkCheckService runs; onPause undoes
 * both.
 */
package com.solrinix.genempties;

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

import com.solrinix.genempties.view.HeaderDetailsActivity;
import com.solrinix.genempties.view.LastReturnsActivity;
import com.solrinix.genempties.view.SelectDebMasterActivity;
import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.ActionListenerCallback;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Objects;

public class MainActivity extends MyAppActivity {
    /*VARIABLES*/
    private TextView txtTitle;
    /**
     * Found in loadMain_Controls together with txtTitle and written by RefreshWindow, so it must
     * be looked up before SetupPage's result arrives.
     */
    private ImageView picMain;
    /**
     * Set in loadHeader_Controls during onCreate and changed later by networkStatusReceiver, which
     * is only registered in onResume, after this field is assigned.
     */
    private ImageView imgLogo;
    /**
     * Read by DB_INI, the footer buttons and SetupPage. It is rebuilt on every activity result so
     * that values changed by child screens are seen here.
     */
    private LOCAL_SESSION session;
    /**
     * Starts as "CASH". SetupPage replaces it with session.DEFACCOUNT when that value is
     * non-empty, and the cash-returns button passes it on as the debtor account.
     */
    private String ACCOUNT="CASH";
    /**
     * Null until onCreate assigns it. Every listener, callback and dialog in this class uses it as
     * its context, so none of them may run before onCreate.
     */
    private MyAppActivity curActivity=null;
    /*PROCEDURES*/

    void Out() {
        // Builds the closing dialog. The close icon only dismisses it, "[Close]" finishes this
        // screen without signing out, and "[Logout]" signs out and restarts through
        // SplashActivity.
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);

        final TextView title = dialog.findViewById(R.id.title);
        final TextView message = dialog.findViewById(R.id.message);

        final ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        final Button btnYes = dialog.findViewById(R.id.btnYes);
        final Button btnNo = dialog.findViewById(R.id.btnNo);

        btnClose.setOnClickListener(v -> dialog.dismiss());
        btnNo.setOnClickListener(v -> {
            dialog.dismiss();
            curActivity.finish();
        });
        btnYes.setOnClickListener((view) -> {
            try {
                // Both callbacks open SplashActivity with the current module and app id and then
                // finish, so the restart happens whether the sign-out succeeds or fails.
                GLOBAL_SESSION.SignOut(curActivity, GLOBAL_SESSION.CURRENT_APPID, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> result) {
                        Intent i = new Intent(curActivity, SplashActivity.class);
                        i.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                        i.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(i);
                        curActivity.finish();
                    }

                    @Override
                    public void onActionError(Throwable e) {
                        Intent i = new Intent(curActivity, SplashActivity.class);
                        i.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                        i.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(i);
                        curActivity.finish();
                    }
                });
            } catch (Exception e) {
                Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Runs right after SignOut is called, without waiting for its callback, and also after
            // a caught exception.
            dialog.dismiss();
        });

        // These labels replace whatever text the shared dialog layout gives the two buttons.
        btnNo.setText("[Close]");
        btnYes.setText("[Logout]");
        title.setText(Html.fromHtml("Closing"));
        message.setText(Html.fromHtml("Select Closing Method:"));

        dialog.show();
    }

    /**
     * Calls GLOBAL_SESSION.ini only when there is no current profile or its primary database name
     * is null or empty, so a profile that is already loaded is kept as it is.
     */
    void DB_INI() {
        if(GLOBAL_SESSION.CurrentProfile==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
        }
    }

    void loadHeader_Controls() {
        final TextView txtHeader = findViewById(R.id.txtHeader);
        final ImageButton btnPower = findViewById(R.id.btnPower);
        // Reads CurrentProfile.Primary_DB_NAME directly, so DB_INI must have set a profile first.
        // If it has not, the exception ends in onCreate's catch and is shown as a toast.
        txtHeader.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_name)+ "</b> //" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME));


        btnPower.setOnClickListener((view) -> {
            Out();
        });

        // Tapping the header reloads the parameters and refreshes the menu.
        txtHeader.setOnClickListener((view) -> SetupPage());

        imgLogo=findViewById(R.id.imgLogo);
        // The first icon comes from a local connectivity check; "network_status" broadcasts
        // replace it later.
        if(Utils.isNetworkConnected(curActivity)) {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud ));
        }else{
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }

    void loadFooter_Controls() {
        final TextView txtFooter = findViewById(R.id.txtFooter);
        final ImageButton btnSettings = findViewById(R.id.btnSettings);
        final ImageButton btnDB = findViewById(R.id.btnDB);

        // The footer shows the app_power string followed by the app version in bold.
        txtFooter.setText(Html.fromHtml(getResources().getString(R.string.app_power) + " <b>" + Utils.getMyVersion(curActivity) + "</b>"));

        btnSettings.setOnClickListener((view) -> {
            try {
                Intent intent = new Intent(curActivity, SettingsActivity.class);
                intent.putExtra("USERCODE", session.USERCODE);
                intent.putExtra("SHOW_RESET", true);
                // Both footer screens open through launchActivity, so their results go through the
                // shared callback; for example, a returned Status "xx" restarts the app.
                launchActivity.launch(intent);
            } catch (Exception e) {
                Toast.makeText(curActivity, "Button OK: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        btnDB.setOnClickListener((view) -> {
            try {
                Intent intent = new Intent(curActivity, ConnectionsActivity.class);
                intent.putExtra("USERCODE", session.USERCODE);
                launchActivity.launch(intent);
            } catch (Exception e) {
                Toast.makeText(curActivity, "Button OK: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    void loadMain_Controls() {

        picMain = findViewById(R.id.picMain);
        txtTitle = findViewById(R.id.txtTitle);
        Button btnCashReturns = findViewById(R.id.btnCashReturns);
        Button btnAccReturns = findViewById(R.id.btnAccReturns);
        Button btnLastDoc = findViewById(R.id.btnLastDoc);

        btnCashReturns.setOnClickListener((v) -> {
            // Writes ACCOUNT as both CURRENT_DEBTOR and ACCOUNT, with type POSCSR, into the
            // preferences file named after app_name, then passes the same values as extras to the
            // header-details screen.
            SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
            editor.putString("CURRENT_DEBTOR", ACCOUNT);
            editor.putString("CURRENT_TXTP", "POSCSR");
            editor.putString("ACCOUNT", ACCOUNT);
            editor.apply();

            Intent i=new Intent(curActivity, HeaderDetailsActivity.class);
            i.putExtra("TXTP", "POSCSR");
            i.putExtra("ACCOUNT", ACCOUNT);
            launchActivity.launch(i);
        });

        btnAccReturns.setOnClickListener((v) -> {
            // A debtor is picked first. The result comes back to the callback with Status "0" and
            // a DEBMASTER extra, and the return itself is started there with type POSART.
            Intent i=new Intent(curActivity, SelectDebMasterActivity.class);
            launchActivity.launch(i);
        });

        btnLastDoc.setOnClickListener((v) -> {
            Intent i=new Intent(curActivity, LastReturnsActivity.class);
            launchActivity.launch(i);
        });
        // SetupPage works asynchronously, and the menu is refreshed only when its result code is
        // "0".
        SetupPage();

        SetupPage();


    }

    /**
     * Loads the 360 image URL into picMain and sets the title to "<USERNAME>'s MENU". Any
     * exception goes to FatalError under the code EXCEPT_REFRESH.
     */
    void RefreshWindow() {
        try {
            Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, picMain);

            txtTitle.setText(session.USERNAME + "'s MENU");
        } catch (Exception e) {
            FatalError("EXCEPT_REFRESH", e.getMessage(), true);
        }
    }

    /*ACTIVITY RESULT*/
    protected ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        // Handles the result of every screen started through launchActivity,
                        // including the header-details screen that this callback opens itself.
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // The session is rebuilt before the result code is checked, so even a
                            // cancelled child screen refreshes the cached user values.
                            session = new LOCAL_SESSION(curActivity);

                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // There are no request codes
                                Intent data = result.getData();
                                // Only RESULT_OK with non-null data goes on; a cancel or a result
                                // with no data does nothing more.
                                if (data != null) {
                                    // Both start empty, so a result with no Status key matches no
                                    // case in the switch below and does nothing.
                                    String STATUS = "";
                                    String MESSAGE = "";
                                    Bundle b = data.getExtras();

                                    if (b != null) {
                                        if (b.containsKey("Status")) {
                                            STATUS = b.getString("Status");
                                        }

                                        if (b.containsKey("Message")) {
                                            MESSAGE = b.getString("Message");
                                        }
                                        // Read after "Message", so when both keys are present,
                                        // "MSG" wins.
                                        if (b.containsKey("MSG")) {
                                            MESSAGE = b.getString("MSG");
                                        }
                                    }


                                    // The status is lowercased before matching, so "XX" acts like
                                    // "xx". Any other value, including an empty one, is ignored.
                                    switch (Objects.requireNonNull(STATUS).toLowerCase()) {
                                        case "0":
                                            // On success, any non-empty message is shown first,
                                            // and then a returned debtor record, if any, is
                                            // checked.
                                            if (!Objects.requireNonNull(MESSAGE).isEmpty()) {
                                                SuccessDialog(MESSAGE);
                                            }
                                            if (b != null) {
                                                if (b.containsKey("DEBMASTER")) {
                                                    DEBMaster DEBMASTER = (DEBMaster) b.get("DEBMASTER");
                                                    // Only status "O" (any case) or an empty status
                                                    // counts as open. "C", "I" and "H" each get their
                                                    // own message, and any other value gets "NOT OPEN";
                                                    // for example, "h" shows "ON HOLD".
                                                    if (!Objects.requireNonNull(DEBMASTER).Status.equalsIgnoreCase("O") && !DEBMASTER.Status.isEmpty()) {
                                                        if (DEBMASTER.Status.equalsIgnoreCase("C")) {
                                                            ErrorDialog("Debtor Account Status is " + "CLOSED");
                                                        } else if (DEBMASTER.Status.equalsIgnoreCase("I")) {
                                                            ErrorDialog("Debtor Account Status is " + "Inactive");
                                                        } else if (DEBMASTER.Status.equalsIgnoreCase("H")) {
                                                            ErrorDialog("Debtor Account Status is " + "ON HOLD");
                                                        } else {
                                                            ErrorDialog("Debtor Account Status is " + "NOT OPEN");
                                                        }
                                                    } else {
                                                        // For an open debtor, the account, type POSART, four
                                                        // address lines, telephone and email are saved for
                                                        // the header-details screen. That screen is started
                                                        // through the same launcher, so its own result comes
                                                        // back here.
                                                        SharedPreferences.Editor editor = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE).edit();
                                                        editor.putString("CURRENT_DEBTOR", DEBMASTER.Account);
                                                        editor.putString("CURRENT_TXTP", "POSART");
                                                        editor.putString("ACCOUNT", DEBMASTER.Account);
                                                        editor.putString("CURRENT_ADDRESS1",DEBMASTER.BusAddress1);
                                                        editor.putString("CURRENT_ADDRESS2",DEBMASTER.BusAddress2);
                                                        editor.putString("CURRENT_ADDRESS3",DEBMASTER.BusAddress3);
                                                        editor.putString("CURRENT_ADDRESS4",DEBMASTER.BusAddress4);
                                                        editor.putString("CURRENT_TEL",DEBMASTER.Telephone);
                                                        editor.putString("CURRENT_EMAIL",DEBMASTER.Email);
                                                        editor.apply();

                                                        Intent i=new Intent(curActivity, HeaderDetailsActivity.class);
                                                        i.putExtra("TXTP", "POSART");
                                                        i.putExtra("ACCOUNT", DEBMASTER.Account);
                                                        launchActivity.launch(i);
                                                    }
                                                }} //Bundle
                                            break;
                                        // "xx" makes sure a profile exists, restarts the app
                                        // through SplashActivity with the current module and app
                                        // id, and closes this screen.
                                        case "xx":
                                            DB_INI();
                                            Intent i1 = new Intent(curActivity, SplashActivity.class);
                                            i1.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                                            i1.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                                            startActivity(i1);
                                            curActivity.finish();
                                            break;
                                        // "1" shows the message as an error, but only when it is
                                        // non-empty.
                                        case "1":
                                            if (!Objects.requireNonNull(MESSAGE).isEmpty()) {
                                                ErrorDialog(MESSAGE);
                                            }
                                            break;
                                        // "x" closes the main screen without showing anything.
                                        case "x":
                                            curActivity.finish();
                                            break;
                                    }
                                }//data
                            }//result
                        }
                    });
    /*ACTIVITY*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the try block so that the load methods can find their views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {

            Binding(SplashActivity.class);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Must be assigned before DB_INI and the load methods, which all use it as their
            // context.
            curActivity = MainActivity.this;
            session = new LOCAL_SESSION(this);

            // Must come before loadHeader_Controls, which reads the profile's primary database
            // name.
            DB_INI();


            loadHeader_Controls();
            loadFooter_Controls();
            // Runs last because it starts SetupPage, which needs session and curActivity to be
            // ready.
            loadMain_Controls();
        } catch (Exception e) {
            e.fillInStackTrace();
            // Any failure during setup is only shown as a toast, and the screen stays open.
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only on the "network_status" action (any case). server_reachable defaults to false, so
     * a broadcast without that extra shows cloud_cross.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                        boolean serverReachable = intent.getBooleanExtra("server_reachable", false);

                        if (serverReachable) {
                            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                        } else {
                            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions are dropped without any message.
                e.fillInStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The receiver is registered here and unregistered in onPause, so the logo only
            // changes while the screen is in the foreground; the service follows the same cycle.
            IntentFilter filter = new IntentFilter("network_status");
            // Context.RECEIVER_EXPORTED exists only from API 33, so newer devices register through
            // ReceiverRegistrar with that flag, and older ones use the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ReceiverRegistrar.registerReceiver(this, networkStatusReceiver, filter,Context.RECEIVER_EXPORTED);
            else
                registerReceiver(networkStatusReceiver, filter);

            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            startService(serviceIntent);
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregister the receiver and stop the service
            unregisterReceiver(networkStatusReceiver);
            // Stops the service that onResume started.
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            stopService(serviceIntent);
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the same closing dialog as the power button, instead of leaving the screen
        // straight away.
        Out();
    }

    /**
     * Shows "Please Wait...", loads the parameters on an io thread, and handles the outcome on the
     * main thread.
     */
    private void SetupPage() {
        StatusView(true,"Please Wait...");

        // Load the local parameters off the UI thread
        Observable<SparseArray<String>> obs = Observable.fromCallable(() -> {
            SparseArray<String> results = new SparseArray<>();
            try {
                publishStatus("Getting Parameters...");
                results = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
                // The default account replaces "CASH" only when it is non-empty, so an empty
                // default keeps the previous value.
                if(!session.DEFACCOUNT.isEmpty()) ACCOUNT=session.DEFACCOUNT;
            } catch (Exception e) {
                e.fillInStackTrace();
                // A failure is reported as code "E-0006" under key 0 with its message under key 1.
                // onNext then sends it to FatalError, since it is not one of the codes it handles
                // specially.
                results.put(0, "E-0006");
                results.put(1, e.getMessage());
            }
            return results;//Export between this thread and UI thread is via RETURN & onNext

        });

        // The load runs on the io scheduler and the result is observed on the main thread, so
        // dialogs and views are only touched on the UI thread.
        obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull SparseArray<String> value) {
                        // The wait status is hidden before any dialog is shown.
                        StatusView(false,"");
                        try {
                            String ERR_NO = Utils.Number_Map_String(value, 0);//Collecting result
                            String ERR_MSG = Utils.Number_Map_String(value, 1);//Collecting result
                            // "0" refreshes the menu, "707" or "808" shows BlockDialog with false,
                            // "707.1" shows it with true, and any other non-empty code goes to
                            // FatalError. An empty code shows the message in an error dialog.
                            if(!ERR_NO.isEmpty()) {
                                if (ERR_NO.equalsIgnoreCase("0")) {
                                    RefreshWindow();
                                } else if (ERR_NO.equalsIgnoreCase("707") || ERR_NO.equalsIgnoreCase("808")) {
                                    BlockDialog(ERR_MSG, false);
                                } else if (ERR_NO.equalsIgnoreCase("707.1")) {
                                    BlockDialog(ERR_MSG, true);
                                } else {
                                    FatalError(ERR_NO, ERR_MSG);
                                }
                            }else{
                                ErrorDialog(ERR_MSG);
                            }
                        }catch(Exception e){
                            ErrorDialog(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Reached only for failures outside the callable's own catch.
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

}
