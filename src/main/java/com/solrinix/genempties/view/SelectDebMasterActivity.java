/*
 * Lets the user pick a debtor from a server search. onCreate sets curActivity and session, loads
 * the profile, then builds the empty form, the header and the list, in that order; loading the
 * list starts the first search. Each search goes through RefreshMethod into SearchRecords.
 * SearchRecords calls the shared GLOBAL_SESSION.connection on an io thread and rebuilds the
 * adapter on the main thread. While the screen is resumed, a broadcast receiver and
 * NetworkCheckService keep the cloud logo in step with server reachability.
 */
package com.solrinix.genempties.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genempties.R;
import com.solrinix.genempties.ReceiverRegistrar;
import com.solrinix.genempties.SplashActivity;
import com.solrinix.genempties.view.componets.RecyclerDebtorSelAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the server's debtors and returns the tapped one as DEBMASTER with Status "0". The
 * caller checks the debtor's status. Back returns RESULT_CANCELED.
 */
public class SelectDebMasterActivity extends MyAppActivity {
    private ImageView imgLogo;
    private RecyclerView listDebtors;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LOCAL_SESSION session;
    /**
     * onCreate sets this to the activity first thing. Until then it is null, so any method that
     * passes it as the Context or calls finish on it must run after that.
     */
    private MyAppActivity curActivity = null;
    private TextInputEditText edtWords;
    private TextView MessageEmpty;
    private View EmptyView;
    /**
     * The current search text. It starts as the WORD extra and is replaced by the trimmed box text
     * on Enter or Search. An empty string still runs a search.
     */
    private String query = "";

    /**
     * Reads the WORD extra and re-initialises the profile when none is loaded, so that
     * GLOBAL_SESSION.connection exists.
     */
    void DB_INI(){
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("WORD")) {
            query = extras.getString("WORD", "");
        }
        if(GLOBAL_SESSION.CurrentProfile==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()){
            // session must already be assigned, because its APP_ID is read here; onCreate creates
            // it before it calls this method.
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
        }
    }

    void loadHeader_Controls(){
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(Html.fromHtml("Select Debtor"));

        ImageButton btnPower = findViewById(R.id.btnPower);
        // Power only finishes the screen. No result has been set at that point, so the caller
        // receives RESULT_CANCELED.
        btnPower.setOnClickListener((v) -> curActivity.finish());

        imgLogo = findViewById(R.id.imgLogo);
        // Starts from local connectivity; networkStatusReceiver updates it from the server checks.
        if(Utils.isNetworkConnected(curActivity)){
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        }else{
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }

    void loadEmpty_Controls(){
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Shows either the list or the empty form. The message text is set on every call, whatever Has
     * is.
     */
    private void ShowRecords(boolean Has){
        MessageEmpty.setText(Html.fromHtml("No Debtor Found!!"));
        listDebtors.setVisibility(Has ? View.VISIBLE : View.GONE);
        EmptyView.setVisibility(Has ? View.GONE : View.VISIBLE);
    }

    void RefreshMethod(){
        // The progress display started here is cleared in whichever SearchRecords handler runs.
        StatusView(true, "Searching Debtors...");
        SearchRecords(query);
    }

    void loadMain_Controls(){
        edtWords = findViewById(R.id.edtWords);
        listDebtors = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);

        listDebtors.setLayoutManager(new LinearLayoutManager(this));
        listDebtors.setItemAnimator(new DefaultItemAnimator());

        // The swipe spinner stops at once; StatusView shows the progress.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });

        // Only the key-down of Enter or Search searches, and the event is consumed.
        edtWords.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                // The typed text replaces query, so a later swipe refresh repeats this search
                // rather than the WORD passed in.
                query = edtWords.getText().toString().trim();
                RefreshMethod();
                return true;
            }
            return false;
        });

        // The first search, with the word passed in as WORD.
        edtWords.setText(query);
        RefreshMethod();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_returns);

        try{
            Binding(SplashActivity.class);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            // The empty-form controls must exist before loadMain_Controls runs the first search.
            session = new LOCAL_SESSION(this);

            // DB_INI must run before loadMain_Controls, whose last step starts the first search on
            // the connection.
            DB_INI();
            loadEmpty_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        }catch (Exception err){
            err.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The filter matches the action that onReceive checks again, ignoring case.
            IntentFilter filter = new IntentFilter("network_status");
            // From Android 13 a receiver registered at runtime is given an explicit exported flag;
            // on older versions the plain overload is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverRegistrar.registerReceiver(this, networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }

            // The service is started on every resume and stopped on every pause, which ties the
            // server checks to the time this screen is in front.
            startService(new Intent(this, NetworkCheckService.class));
        }catch (Exception err){
            err.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // This pairs with the registration in onResume. A failure to unregister is caught and
            // shown as a toast instead of crashing.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        }catch (Exception err){
            err.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // A missing server_reachable extra counts as unreachable.
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    if (intent.getBooleanExtra("server_reachable", false)) {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                    } else {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                    }
                }
            }catch (Exception err){
                // Errors are swallowed here, including the case where imgLogo was never set
                // because setup failed.
                err.fillInStackTrace();
            }
        }
    };

    /**
     * Searches the server off the main thread. The connection's ErrorMessage is read right after
     * the call, on the same thread, and shown once the list is rebuilt.
     */
    private void SearchRecords(String searchText){
        // A one-element array lets the io-thread lambda pass the error text to the main-thread
        // subscriber, because a captured local cannot be reassigned.
        final String[] error = {""};
        Observable.fromCallable(() -> {
                    List<DEBMaster> found = GLOBAL_SESSION.connection.SearchDebtors(searchText);
                    // It is read at once because every ERPConnection call empties ErrorMessage
                    // when it starts, so a later call on the shared connection would overwrite it.
                    error[0] = GLOBAL_SESSION.connection.ErrorMessage.toString();
                    // A failed search returns an empty list. The null guard keeps the result
                    // non-null in every case, since fromCallable turns a null into an error.
                    return found != null ? found : new ArrayList<DEBMaster>();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    StatusView(false, "");
                    // A new adapter per search, so a tap's position indexes this search's result.
                    RecyclerDebtorSelAdapter objAdapter = new RecyclerDebtorSelAdapter(result);
                    objAdapter.setOnClickListner((view, position) -> {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("Status", "0");
                        // position indexes result, the list captured by this handler. The
                        // DEBMaster goes in as an Intent extra, so it has to be a type Intent can
                        // carry.
                        returnIntent.putExtra("DEBMASTER", result.get(position));
                        setResult(Activity.RESULT_OK, returnIntent);
                        curActivity.finish();
                    });
                    listDebtors.setAdapter(objAdapter);
                    // An empty result hides the list and shows "No Debtor Found!!".
                    ShowRecords(!result.isEmpty());

                    // A failed search still produces an empty list, so its error dialog appears
                    // over the empty form.
                    if (!error[0].isEmpty()) {
                        ErrorDialog(error[0]);
                    }
                }, throwable -> {
                    // Exceptions thrown during the lookup land here; the empty form is shown with
                    // the exception's message.
                    StatusView(false, "");
                    ShowRecords(false);
                    ErrorDialog(throwable.getMessage());
                });
    }
}
