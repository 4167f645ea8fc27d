/*
 * Shows a searchable list of recent documents of types "POSCSR" and "POSART" read from the local
 * database, and lets the user either return a tapped record to the calling screen or reprint it. A
 * search runs on an IO thread, and its result builds a fresh adapter whose click callbacks index
 * into that same list. Printing is a chain of three steps: GetDocumentDetails fetches the full
 * document and its company, branch, rep and till, then PrintingSale builds the text slips off the
 * main thread, then PrintLoop sends them to the printer one at a time. The cur* fields are written
 * on the IO thread and read on the main thread by the next step. onCreate must set curActivity and
 * session before DB_INI runs and before the controls load.
 */
package com.solrinix.genempties.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genempties.R;
import com.solrinix.genempties.SplashActivity;
import com.solrinix.genempties.view.componets.RecyclerDOCHeaderAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.JSONObjectConvert;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen fields. The views are bound in onCreate. The query settings come from the launching
 * intent or from branch parameters. The cur* fields carry lookup results from the background step
 * to the print step.
 */
public class LastReturnsActivity extends MyAppActivity {
    private ImageView imgLogo;
    private RecyclerView listDoc;
    private RecyclerDOCHeaderAdapter objAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LOCAL_SESSION session;
    /**
     * PRICECODE and WH start empty so DB_INI can tell whether the intent supplied them. An empty
     * value after DB_INI falls back to a branch parameter and then to "01".
     */
    private String PRICECODE = "";
    private String WH = "";
    /**
     * When true, tapping a valid row returns it to the caller and closes this screen. When false,
     * tapping a valid row does nothing.
     */
    private boolean SELECTABLE_RECORDS = false;
    /**
     * Set to this at the start of onCreate. The listeners, dialogs and Out all go through it, so
     * none of them may run before that assignment.
     */
    private MyAppActivity curActivity = null;
    private TextInputEditText edtWords;
    private TextView MessageEmpty;
    private View EmptyView;
    /**
     * Current search text. It is seeded from the WORD extra and replaced when Enter or Search is
     * pressed. Every refresh reuses it: swipe, key press, startup and the activity-result
     * callback.
     */
    private String query = "";
    /**
     * Holds the cut-slip prompt. PrintLoop waits for one prompt to be dismissed before it can open
     * the next, so only one is live at a time.
     */
    private BoldDialog dialog_view;
    /**
     * The lookups below are assigned inside GetDocumentDetails' background callable and read
     * afterwards in its onNext. curPOSTill is only replaced when the server returns till data, so
     * otherwise it keeps its earlier value.
     */
    private SysBranch curBranch;
    private SysCompany curCompany;
    private POSTillMaster curPOSTill;
    private SysSalesRep curRep;
    private SYSWH curWH;
    int counter = 0;
    /**
     * Closes the screen through curActivity, which is this activity once onCreate has run.
     */
    void Out(){
        curActivity.finish();
    }

    /**
     * Reads the launch extras, makes sure the global session is loaded, then fills in the price
     * code and warehouse. Each extra overrides the default only when its key is present. The
     * method is also rerun when a launched activity reports status "xx".
     */
    void DB_INI(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("WORD")) {
                query = extras.getString("WORD");
            }
            if (extras.containsKey("PRICECODE")) {
                PRICECODE = extras.getString("PRICECODE");
            }
            if (extras.containsKey("WH")) {
                WH = extras.getString("WH");
            }
            if (extras.containsKey("SELECTABLE")) {
                SELECTABLE_RECORDS = extras.getBoolean("SELECTABLE");
            }
        }

        // Reinitialises the global session when no profile, or no primary database name, is
        // loaded. It relies on session already being built, because APP_ID and USERCODE come from
        // it.
        if(GLOBAL_SESSION.CurrentProfile==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()){
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }

        // Worked case: no PRICECODE extra and branch parameter 6 empty, so PRICECODE becomes "01".
        // If parameter 6 holds a code, that code is used instead.
        if(PRICECODE.isEmpty()){
            PRICECODE = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,6);
            if(PRICECODE.isEmpty()){PRICECODE = "01";}
        }

        // The warehouse follows the same fallback as the price code, but reads branch parameter 1
        // before falling back to "01".
        if(WH.isEmpty()){
            WH = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,1);
            if(WH.isEmpty()){WH = "01";}
        }
    }

    /**
     * Sets the title, wires the power button to close the screen, and picks the initial cloud
     * icon.
     */
    void loadHeader_Controls(){
        TextView txtHeader = findViewById(R.id.txtHeader);

        {
            txtHeader.setText(Html.fromHtml("Last Device Returns"));
        }

        ImageButton btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Out();
            }
        });

        imgLogo = findViewById(R.id.imgLogo);

        // The first icon comes from a local connectivity check. After that, networkStatusReceiver
        // replaces it with the server-reachability result broadcast by NetworkCheckService.
        if(Utils.isNetworkConnected(curActivity)){
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        }else{
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }

    /**
     * Binds the empty-state panel and its message view. ShowRecords needs both, so this must run
     * before the first search result arrives on the main thread.
     */
    void loadEmpty_Controls(){
        EmptyView = findViewById(R.id.EmptyForm);

        MessageEmpty = findViewById(R.id.txtEmpty);

        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity,GLOBAL_SESSION.Full_IMAGE_URL_360,imgEmpty);
    }

    /**
     * Shows either the list or the empty panel, never both. Worked case: a search returning 0 rows
     * gives Has = false, so the list is GONE and the "No Record Found!!" panel is VISIBLE.
     */
    private void ShowRecords(boolean Has){
        MessageEmpty.setText(Html.fromHtml("No Record Found!!"));

        if (Has){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }else{
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the loader and starts a search with the current query. SearchRecords' onNext hides the
     * loader again.
     */
    void RefreshMethod(){
        StatusView(true,"Loading Records...");
        SearchRecords(query);
    }

    /**
     * Wires the list, swipe-to-refresh and search box. It finishes by running the first search
     * with the query taken from the intent.
     */
    void loadMain_Controls(){
        View pageMain = findViewById(R.id.pageMain);

        {
           edtWords = findViewById(R.id.edtWords);
           listDoc = findViewById(R.id.lstEvents);
           swipeRefreshLayout = findViewById(R.id.swiperefresh);

            //Setup Master list
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            // A LinearLayoutManager with no orientation given lays rows out vertically.
            listDoc.setLayoutManager(mLayoutManager);
            listDoc.setItemAnimator(new DefaultItemAnimator());

            swipeRefreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // The swipe spinner is switched off at once, because RefreshMethod
                            // shows its own loader through StatusView.
                            swipeRefreshLayout.setRefreshing(false);
                            RefreshMethod();
                        }
                    }
            );

            // Only a key-down of Enter or Search triggers a search, so each press runs one query
            // rather than one on down and another on up.
            edtWords.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" or "search" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            ((keyCode == KeyEvent.KEYCODE_ENTER) | (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                        // The typed text is trimmed and stored in query, so later swipes and
                        // activity results repeat this same search.
                        query = edtWords.getText().toString().trim();
                        RefreshMethod();
                        return true;
                    }
                    // Returning false for every other key lets the text field process ordinary
                    // typing.
                    return false;
                }
            });
        }

//Enter Defaults
        {
            // Puts the incoming WORD text into the box so it matches the list, then runs the
            // initial load.
            edtWords.setText(query);
            RefreshMethod();
        }

    }

    /**
     * Builds the screen. It sets curActivity and session first, because DB_INI and every listener
     * depend on them. It then loads the empty, header and main controls in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_returns);

        try{
            Binding(SplashActivity.class);

            // FLAG_FULLSCREEN hides the status bar for this window.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;

            session = new LOCAL_SESSION(LastReturnsActivity.this);

            DB_INI();
            // The empty controls are bound before loadMain_Controls, because that call starts the
            // first search whose result calls ShowRecords.
            loadEmpty_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        }catch (Exception err){
            err.fillInStackTrace();
            Toast.makeText(LastReturnsActivity.this,"Window Error: " + err.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity, and Out then calls finish on the same
        // activity.
        super.onBackPressed();
        Out();
    }

    //Start network service
    @Override
    protected void onResume() {
        // Registers the network receiver and starts NetworkCheckService each time the screen comes
        // to the front. onPause undoes both, so status updates only arrive while the screen is
        // visible.
        super.onResume();
        try {
            // Register the receiver to receive network status updates
            IntentFilter filter = new IntentFilter("network_status");
            // From Android 13 onward, registerReceiver accepts an export flag. RECEIVER_EXPORTED
            // lets broadcasts from outside the app reach it. Older versions use the two-argument
            // form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter,RECEIVER_EXPORTED);
            }else {
                registerReceiver(networkStatusReceiver, filter);
            }
            // Start the NetworkCheckService
            startService(new Intent(this, NetworkCheckService.class));
        }catch (Exception err){
            err.fillInStackTrace();
            Toast.makeText(LastReturnsActivity.this,"[onResume]: " +  err.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // If registration in onResume failed, unregisterReceiver throws IllegalArgumentException
        // here. The catch turns that into a toast.
        try {
            // Unregister the receiver to stop receiving network status updates
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        }catch (Exception err){
            err.fillInStackTrace();
            Toast.makeText(LastReturnsActivity.this,"[onPause]: " +  err.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    //**********************************************************************************************************************************************************
    // Network Check Part
    //**********************************************************************************************************************************************************

    // Broadcast receiver to handle network status updates
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        // Reacts only to the "network_status" action, compared without regard to case. A missing
        // "server_reachable" extra defaults to false and shows the crossed-out cloud.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean isConnected = intent.getBooleanExtra("server_reachable", false);
                    // Update UI based on network status
                    if (isConnected) {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                    } else {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                    }
                }
            }catch (Exception err){
                err.fillInStackTrace();
            }
        }
    };
    //**********************************************************************************************************************************************************
    // Activity LauncherPart
    //**********************************************************************************************************************************************************

    protected ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        // Handles whatever a launched activity returns. A result that is not
                        // RESULT_OK, such as a cancel, simply refreshes the list. For RESULT_OK,
                        // the "Status" extra selects the action: "1" shows an error dialog, "0"
                        // shows a success dialog and refreshes, "x" closes this screen, and "xx"
                        // reruns DB_INI. Any other status does nothing. The launcher is registered
                        // as a field initialiser, so it exists before the activity is started.
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Builds a new LOCAL_SESSION from this activity, so code after this
                            // point reads a fresh instance instead of the one built in onCreate.
                            session = new LOCAL_SESSION(LastReturnsActivity.this);
                            if (result.getResultCode() == RESULT_OK) {
                                // There are no request codes
                                Intent returnIntent = result.getData();
                                if (returnIntent != null) {
                                    String STATUS = "";
                                    String MSG = "";

                                    Bundle extras = returnIntent.getExtras();
                                    if(extras!=null){
                                        if(extras.containsKey("Status")){
                                            STATUS = extras.getString("Status");
                                        }

                                        if(extras.containsKey("Message")){
                                            MSG = extras.getString("Message");
                                        }

                                        // "MSG" is read after "Message", so when both are present
                                        // the "MSG" text wins.
                                        if(extras.containsKey("MSG")){
                                            MSG = extras.getString("MSG");
                                        }
                                    }

                                    // Lower-casing means "X" and "XX" also match. requireNonNull
                                    // throws if the Status key was present but held null.
                                    switch (Objects.requireNonNull(STATUS).toLowerCase()){
                                        case "1": //Error
                                            if(!Objects.requireNonNull(MSG).isEmpty()){
                                                ErrorDialog(MSG);
                                            }
                                            break;

                                        case "0": //Success
                                            if(!Objects.requireNonNull(MSG).isEmpty()){
                                                SuccessDialog(MSG);
                                            }
                                            RefreshMethod();
                                            break;

                                        case "x":
                                            curActivity.finish();
                                            break;

                                        case "xx":
                                            DB_INI();
                                            break;
                                    }
                                }
                            }else{
                                // A cancelled or failed launch still reloads the list, so it
                                // reflects any change made before the user backed out.
                                RefreshMethod();
                            }
                        }
                    });

    //**********************************************************************************************************************************************************
    // Support methods
    //**********************************************************************************************************************************************************
//Search Records
    private void SearchRecords(String searchText){
        // Queries local document headers matching searchText, restricted to the two listed
        // document types. The query runs on an IO thread and the list is delivered on the main
        // thread. Each call builds a new adapter and listeners, replacing the ones from the
        // previous search.
        Observable.fromCallable(() -> GLOBAL_SESSION.myDB.getDOCHeaders(searchText,new String[]{"POSCSR","POSART"}))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<DOCHeader>>() {
                    // Keeps the delivered list so the row callbacks index into exactly the list
                    // the adapter was built from.
                    List<DOCHeader> result;

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<DOCHeader> value) {
                        // The loader is hidden before the list is built, so it also goes away when
                        // building the list throws.
                        StatusView(false,"");
                        try{
                            result = value;

                            {
                                objAdapter = new RecyclerDOCHeaderAdapter(result);
                                listDoc.setAdapter(objAdapter);

                                objAdapter.setOnActionListener(new RecyclerDOCHeaderAdapter.ActionListener() {

                                    public void onItemView(View view, int position) {
                                        // position comes from the adapter over result, so
                                        // get(position) reads the row the user tapped.
                                        DOCHeader curHeader = result.get(position);
                                        try {
                                            // A row is usable only when the header is non-null and
                                            // DOCNO is non-empty. A null DOCNO throws a
                                            // NullPointerException here, which the catch below
                                            // turns into an error dialog.
                                            if(curHeader!=null && !curHeader.DOCNO.isEmpty()){
                                                if(SELECTABLE_RECORDS){
                                                    // In selection mode the caller receives Status "0"
                                                    // and the whole header under "DOCHEADER". It sees
                                                    // the same keys that this screen's own result
                                                    // callback reads.
                                                    Intent returnIntent = new Intent();
                                                    returnIntent.putExtra("Status","0");
                                                    returnIntent.putExtra("DOCHEADER", curHeader);
                                                    setResult(Activity.RESULT_OK,returnIntent);
                                                    curActivity.finish();
                                                }
                                            }else{
                                                StatusView(false,"");
                                                Utils.MessageDialog(curActivity,"Error","Invalid Record!!", 1).show();
                                            }
                                        } catch (Exception err) {
                                            StatusView(false,"");
                                            Utils.MessageDialog(curActivity,"Error",err.getMessage(), 1).show();
                                        }
                                    }

                                    @Override
                                    public void onPrint(View view, int position) {
                                        // Printing uses the same validity check as selection, then
                                        // hands the header to GetDocumentDetails, which does the
                                        // network fetch.
                                        DOCHeader curHeader = result.get(position);
                                        try {
                                            if(curHeader!=null && !curHeader.DOCNO.isEmpty()){
                                                GetDocumentDetails(curHeader);
                                            }else{
                                                StatusView(false,"");
                                                Utils.MessageDialog(curActivity,"Error","Invalid Record!!", 1).show();
                                            }
                                        } catch (Exception err) {
                                            StatusView(false,"");
                                            Utils.MessageDialog(curActivity,"Error",err.getMessage(), 1).show();
                                        }
                                    }
                                });
                            }

                            // Worked case: an empty list gives ShowRecords(false), and the empty
                            // panel is shown instead of the list.
                            ShowRecords(!result.isEmpty());

                        }catch (Exception err) {
                            // A failure while building the adapter, for example a null list from
                            // the database, leaves the empty panel showing and reports the
                            // message.
                            ShowRecords(false);
                            StatusView(false,"");
                            ErrorDialog(err.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ErrorDialog(throwable.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

//Get Document Details
    private void GetDocumentDetails(DOCHeader myDOC){
        // Loads everything needed to reprint myDOC and then calls PrintingSale. The two lists are
        // created here, filled inside the background callable, and read only in onNext, which runs
        // after the callable returns.
        StatusView(true,"Please Wait...");

        List<DOCDetails> sale_items = new ArrayList<>();
        List<POSVoucher> vouchers = new ArrayList<>();

        Observable.fromCallable(new Callable<SparseArray<String>>() {
                    public SparseArray<String> call() throws Exception {
                        SparseArray<String> result = new SparseArray<>();

                        try {
                            // Company comes from the local database first. The server is asked
                            // only when no local record exists or its CO is null or empty.
                            curCompany = GLOBAL_SESSION.myDB.getSysCompany(myDOC.CO);
                            if(curCompany==null || curCompany.CO==null || curCompany.CO.isEmpty()){
                                curCompany = GLOBAL_SESSION.connection.GetCompany(myDOC.CO);
                            }
                            // Branch is looked up locally by company and branch. The server
                            // fallback is called with the branch code alone.
                            curBranch = GLOBAL_SESSION.myDB.getSysBranch(myDOC.CO,myDOC.BRANCH);
                            if(curBranch==null || curBranch.Branch==null || curBranch.Branch.isEmpty()){
                                curBranch = GLOBAL_SESSION.connection.GetBranch(myDOC.BRANCH);
                            }

                            // Sales rep comes only from the local database, using the session's
                            // default rep code, with no server fallback.
                            curRep = GLOBAL_SESSION.myDB.getSalesReps(session.DEFSALESREP);

                            // The server reply replaces the local map. Slot 0 is the status and
                            // slot 1 the message. Slots 3, 6 and 7 hold JSON arrays of detail
                            // lines, vouchers and till data. onNext also reads slot 2.
                            result = GLOBAL_SESSION.connection.GetFULLDocument(myDOC.TXTP,myDOC.DOCNO);
                            {
                                // The JSON slots are parsed only when the status is "0". Any other
                                // reply is returned unchanged, so onNext can show its message.
                                if(Utils.Number_Map_String(result,0).equalsIgnoreCase("0")){
                                    if(!Utils.Number_Map_String(result,3).isEmpty()){
                                        JSONArray array = new JSONArray(Utils.Number_Map_String(result,3));
                                        // Each non-null object becomes one DOCDetails, appended in
                                        // server order. That order is the order the lines reach
                                        // the slip builder.
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject jsonInvoice = array.getJSONObject(i);
                                            if(jsonInvoice!=null){
                                                sale_items.add(JSONObjectConvert.JSON2DETAILS(jsonInvoice));
                                            }
                                        }
                                    }

                                    // Slots 4 and 5 are parsed but not kept. Malformed text there
                                    // still throws a JSONException, and the catch turns the whole
                                    // result into E-0006.
                                    if(!Utils.Number_Map_String(result,4).isEmpty()){
                                        JSONArray array = new JSONArray(Utils.Number_Map_String(result,4));
                                    }

                                    if(!Utils.Number_Map_String(result,5).isEmpty()){
                                        JSONArray array = new JSONArray(Utils.Number_Map_String(result,5));
                                    }

                                    if(!Utils.Number_Map_String(result,6).isEmpty()){
                                        JSONArray array = new JSONArray(Utils.Number_Map_String(result,6));
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject jsonInvoice = array.getJSONObject(i);
                                            if(jsonInvoice!=null){
                                                vouchers.add(JSONObjectConvert.JSON2POSVOUCHER(jsonInvoice));
                                            }
                                        }
                                    }

                                    if(!Utils.Number_Map_String(result,7).isEmpty()){
                                        JSONArray array = new JSONArray(Utils.Number_Map_String(result,7));
                                        // Each till object overwrites curPOSTill, so with an array
                                        // of three objects the third one is used.
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject jsonObject = array.getJSONObject(i);
                                            if(jsonObject!=null){
                                                curPOSTill = JSONObjectConvert.JSON2TILL(jsonObject);
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (Exception err) {
                            // On any exception, slots 0 and 1 become "E-0006" and the exception
                            // message. Other slots from the server reply can remain, but onNext
                            // reads only 0 to 2.
                            err.fillInStackTrace();
                            result.put(0,"E-0006");
                            result.put(1,err.getMessage());
                        }
                        return result;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    SparseArray<String> result;

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> value) {
                        StatusView(false, "");
                        try {
                            result = value;
                            {
                                // SparseArray.get returns null for a missing slot. A missing
                                // status then fails on isEmpty, and the catch shows the exception
                                // message.
                                String Status = result.get(0);
                                String MSG = result.get(1);
                                String CURSOR = result.get(2);

                                if(!Status.isEmpty()){
                                    if(Status.equalsIgnoreCase("0")){
                                        // A fetched document is printed as a reprint ("Y"), with
                                        // the sVat value 0 and the uploaded flag true. It uses the
                                        // lookups stored by the callable.
                                        PrintingSale(curCompany,curBranch,curPOSTill,curRep,"Y",myDOC,0, sale_items,vouchers,true);
                                    }else {
                                        ErrorDialog(MSG);
                                    }
                                }else{
                                    ErrorDialog(MSG);
                                }
                            }
                        } catch (Exception err) {
                            ErrorDialog(err.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        ErrorDialog(throwable.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

//Printing
    private void PrintingSale(SysCompany curCompany,SysBranch curBranch,POSTillMaster curPOSTill,SysSalesRep curRep, String xRePrint,DOCHeader myDOC,float sVat,List<DOCDetails> sale_items,List<POSVoucher> vouchers, boolean uploaded){
        // Shows a loader that cannot be dismissed, builds the sale slip plus one slip per voucher
        // off the main thread, then starts PrintLoop at index 0. The parameters shadow the fields
        // of the same names, so the slips use the values passed in.
        BoldDialog xDialog = new BoldDialog(curActivity, Gravity.CENTER);
        xDialog.setContentView(R.layout.dialog_loader);
        xDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {
                // Consuming KEYCODE_BACK keeps the loader open until onNext dismisses it after the
                // slips are built.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                }
                return false;
            }
        });
        TextView txtState = xDialog.findViewById(R.id.StatusMessage);
        ImageButton imgClose = xDialog.findViewById(R.id.btnClose);
        {
            // The close button is hidden, so the user cannot close the loader during the slip
            // build.
            imgClose.setVisibility(View.GONE);

            txtState.setText(Html.fromHtml("Printing The Slip..."));
            xDialog.show();
        }

        // Slips are added in print order: the sale slip at index 0, then each voucher. Worked
        // case: 2 vouchers give 3 slips, printed as indices 0, 1 and 2.
        List<StringBuilder> mySlips = new ArrayList<>();

        Observable.fromCallable(new Callable<SparseArray<String>>() {
            public SparseArray<String> call() throws Exception {
                SparseArray<String> result = new SparseArray<>();
                try {
                    // Parameter 109 of BR_Param is the slip header, passed for the sale
                    // slip only. Voucher slips are built without it.
                    String slipHeader = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param,109);
                    StringBuilder PrintedText = myPrinter.MySlip( 1, sVat,xRePrint,myDOC,sale_items,curPOSTill,curBranch,curCompany,curRep,slipHeader,GLOBAL_SESSION.PRINTER_DEVICE);
                    mySlips.add(PrintedText);

                    for (POSVoucher curVoucher:vouchers) {
                        PrintedText = myPrinter.MyVoucher(0, xRePrint, curVoucher, curPOSTill, curBranch, curCompany, curRep, GLOBAL_SESSION.PRINTER_DEVICE);
                        mySlips.add(PrintedText);
                    }

                    // "0" in slot 0 tells onNext to start printing. Any exception instead leaves
                    // "E-PRINT" and the message.
                    result.put(0, "0");
                    result.put(1, "Ready");
                } catch (Exception err) {
                    err.fillInStackTrace();
                    result.put(0,"E-PRINT");
                    result.put(1,"Exception: " + err.getMessage());
                }
                return result;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    SparseArray<String> result;

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(SparseArray<String> value) {
                        StatusView(false,"");
                        try{
                            result = value;
                            // Status "0" starts PrintLoop from the first slip. "X" resets the
                            // Sunmi service. Any other code shows the stored message in an error
                            // dialog.
                            if(Utils.Number_Map_String(result,0).equalsIgnoreCase("0")){
                                PrintLoop(myDOC.DOCNO,mySlips,0);
                            } else if(Utils.Number_Map_String(result,0).equalsIgnoreCase("X")){
                                ResetSunmiService();
                            }  else{
                                //Printing Error Slip
                                msgDialog = Utils.MessageDialog(curActivity,"Error",Utils.Number_Map_String(result,1), 1);
                                msgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                                msgDialog.show();
                            }
                        }catch (Exception err){
                            FatalError("EXCEPTION",err.getMessage());
                        }

                        // The loader is dismissed after every onNext outcome, because the catch
                        // above does not return early.
                        xDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        FatalError(throwable.getMessage(),true);
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    //Recurring methods
    //Printing Controller
    private void PrintLoop(String DOCNO,List<StringBuilder> mySlips,int counter){
        // Prints slip number counter, then moves on to counter+1. It moves on either at once, or
        // when the cut prompt is dismissed, so the user cuts each slip before the next one starts.
        // A slip whose printer call returns a CODE other than "0" is skipped without a message.
        // Worked case: 3 slips and no cut prompt give calls with counter 0, 1, 2 and 3, and the
        // call with 3 stops.
        try
        {
            // When counter equals the number of slips, nothing happens, and this is how the chain
            // ends.
            if(mySlips.size()>counter){
                //Print

                StringBuilder Slip2Print = mySlips.get(counter);

                int PRINT_MODE = -1;

                // The device name is matched without regard to case. A name with no match keeps
                // PRINT_MODE at -1 and reaches the default branch. A null name makes toUpperCase
                // throw, and the catch reports it as a fatal error.
                switch (GLOBAL_SESSION.PRINTER_DEVICE.toUpperCase()){
                    case "NET":
                        PRINT_MODE = 0;
                        break;
                    case "HK716":
                        PRINT_MODE = 1;
                        break;
                    case "SUNMI":
                        PRINT_MODE = 2;
                        break;
                    case "BT":
                        PRINT_MODE = 3;
                        break;
                    case "USB":
                        PRINT_MODE = 4;
                        break;
                }

                switch (PRINT_MODE){
                    case 0: //Network
                        // A network print reports success with CODE "0" in the returned map. Any
                        // other code moves straight on to the next slip.
                        Map<String, String> OutPrint = myPrinter.Print_Raw_Slip(DOCNO,Slip2Print,null);
                        if(Utils.Map_String(OutPrint,"CODE").equalsIgnoreCase("0")){
                            {
                                // When cutting is requested, the next slip starts from this
                                // dialog's dismiss listener. Either button, or any other
                                // dismissal, therefore resumes printing.
                                if(GLOBAL_SESSION.ASK_TO_CUT_SLIP){
                                    //Please Cut the slip

                                    dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                    dialog_view.setContentView(R.layout.dialog_button1);

                                    TextView txtMsg = dialog_view.findViewById(R.id.message);
                                    TextView txtTitle = dialog_view.findViewById(R.id.title);
                                    ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                    Button btnYES = dialog_view.findViewById(R.id.btnYes);

                                    {
                                        btnYES.setText("[OK]");

                                        btnClose.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_view.dismiss();
                                            }
                                        });
                                        btnYES.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_view.dismiss();
                                            }
                                        });

                                        txtTitle.setText(Html.fromHtml("Receipt!!"));
                                        txtMsg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                    }

                                    // Attaching the continuation to dismissal rather than to a
                                    // button means the loop resumes however the dialog is closed.
                                    dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            PrintLoop(DOCNO,mySlips,counter+1);
                                        }
                                    });

                                    dialog_view.show();

                                }else{
                                    //Continue Printing
                                    PrintLoop(DOCNO,mySlips,counter+1);
                                }
                            }
                        }else{
                            PrintLoop(DOCNO,mySlips,counter+1);
                        }
                        break;
                    case 1: //HK716
                        // HK716 uses the same flow as the network case: check CODE "0", optionally
                        // prompt for a cut, then advance to the next slip.
                        Map<String, String> OutHK716 = myPrinter.Print_HK716_Slip(DOCNO,Slip2Print,null);
                        if(Utils.Map_String(OutHK716,"CODE").equalsIgnoreCase("0")){
                            {
                                if(GLOBAL_SESSION.ASK_TO_CUT_SLIP){
                                    //Please Cut the slip

                                    dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                    dialog_view.setContentView(R.layout.dialog_button1);

                                    TextView txtMsg = dialog_view.findViewById(R.id.message);
                                    TextView txtTitle = dialog_view.findViewById(R.id.title);
                                    ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                    Button btnYES = dialog_view.findViewById(R.id.btnYes);

                                    {
                                        btnYES.setText("[OK]");

                                        btnClose.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_view.dismiss();
                                            }
                                        });
                                        btnYES.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_view.dismiss();
                                            }
                                        });

                                        txtTitle.setText(Html.fromHtml("Receipt!!"));
                                        txtMsg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                    }

                                    dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            PrintLoop(DOCNO,mySlips,counter+1);
                                        }
                                    });

                                    dialog_view.show();

                                }else{
                                    //Continue Printing
                                    PrintLoop(DOCNO,mySlips,counter+1);
                                }

                            }
                        }else{
                            PrintLoop(DOCNO,mySlips,counter+1);
                        }
                        break;
                    case 2: //Sunmi Printer
                        // Sunmi printing uses the same success check and cut-prompt flow as the
                        // other printers.
                        Map<String, String> OutSunMi = myPrinter.Print_Woyou_Slip(DOCNO,Slip2Print,null);
                        if(Utils.Map_String(OutSunMi, "CODE").equalsIgnoreCase("0")){
                            //Your printing is ok

                            {
                                if(GLOBAL_SESSION.ASK_TO_CUT_SLIP){
                                    //Please Cut the slip

                                    dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                    dialog_view.setContentView(R.layout.dialog_button1);

                                    TextView txtMsg = dialog_view.findViewById(R.id.message);
                                    TextView txtTitle = dialog_view.findViewById(R.id.title);
                                    ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                    Button btnYES = dialog_view.findViewById(R.id.btnYes);

                                    {
                                        btnYES.setText("[OK]");

                                        btnClose.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_view.dismiss();
                                            }
                                        });
                                        btnYES.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_view.dismiss();
                                            }
                                        });

                                        txtTitle.setText(Html.fromHtml("Receipt!!"));
                                        txtMsg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                    }

                                    dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            PrintLoop(DOCNO,mySlips,counter+1);
                                        }
                                    });

                                    dialog_view.show();

                                }else{
                                    //Continue Printing
                                    PrintLoop(DOCNO,mySlips,counter+1);
                                }
                            }
                        } else {
                            PrintLoop(DOCNO,mySlips,counter+1);
                        }
                        break;

                    case 3: //Bluetooth Printer
                        // Bluetooth takes raw bytes. getBytes() with no argument uses the platform
                        // default charset, which is UTF-8 on Android.
                        byte[] OutSlip = Slip2Print.toString().getBytes();
                        // The Bluetooth call receives only the slip bytes, not the document
                        // number.
                        Map<String, String> OutBT = myPrinter.BTPrintData(OutSlip);

                        if(Utils.Map_String(OutBT, "CODE").equalsIgnoreCase("0")){
                            //Your printing is ok

                            {
                                if(GLOBAL_SESSION.ASK_TO_CUT_SLIP){
                                    //Please Cut the slip

                                    dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                    dialog_view.setContentView(R.layout.dialog_button1);

                                    TextView txtMsg = dialog_view.findViewById(R.id.message);
                                    TextView txtTitle = dialog_view.findViewById(R.id.title);
                                    ImageButton btnClose = dialog_view.findViewById(R.id.btnClose);
                                    Button btnYES = dialog_view.findViewById(R.id.btnYes);

                                    {
                                        btnYES.setText("[OK]");

                                        btnClose.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_view.dismiss();
                                            }
                                        });
                                        btnYES.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog_view.dismiss();
                                            }
                                        });

                                        txtTitle.setText(Html.fromHtml("Receipt!!"));
                                        txtMsg.setText(Html.fromHtml("Please Cut The Receipt!!"));
                                    }

                                    dialog_view.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            PrintLoop(DOCNO,mySlips,counter+1);
                                        }
                                    });

                                    dialog_view.show();

                                }else{
                                    //Continue Printing
                                    PrintLoop(DOCNO,mySlips,counter+1);
                                }
                            }
                        } else {
                            PrintLoop(DOCNO,mySlips,counter+1);
                        }
                        break;
                    case 4: //USB Printer
                        // USB mode only shows an error. PrintLoop is not called again, so this
                        // slip and the rest are not printed.
                        msgDialog = Utils.MessageDialog(curActivity,"Error","USB Printer[" + GLOBAL_SESSION.PRINTER_DEVICE + "] Not Supported!!", 1);
                        msgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });

                        msgDialog.show();
                        break;
                    default:
                        // A named but unknown device and an empty device setting show different
                        // messages. Both stop the chain without printing.
                        if(!GLOBAL_SESSION.PRINTER_DEVICE.isEmpty()){
                            msgDialog = Utils.MessageDialog(curActivity,"Error","Printer[" + GLOBAL_SESSION.PRINTER_DEVICE + "] Not Supported!!", 1);
                            msgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });

                            msgDialog.show();
                        }else{
                            msgDialog = Utils.MessageDialog(curActivity,"Error","Please Setup Printer!!", 1);
                            msgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });

                            msgDialog.show();
                        }
                        break;
                }

            }
        } catch (Exception err) {
            // Any exception while printing stops the chain at this slip and reports it through
            // FatalError.
            FatalError("EXCEPTION",err.getMessage());
        }
    }


}
