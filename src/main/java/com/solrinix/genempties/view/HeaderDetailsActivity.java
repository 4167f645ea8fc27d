/*
 * Runs an empties-return screen for one debtor account, building a local trolley of stock lines
 * that is later saved as a document and printed. SetupPage loads the company, branch, debtor,
 * till, warehouse and sales rep on a background thread and then calls RefreshMethod. RefreshMethod
 * fills the list from the SQLliteDB trolley table. Codes from the key listener, the scanner or a
 * returned StkMaster reach EditItem, which asks for a quantity. The line is then priced by
 * CalculatePrice and the line-total methods and written by ValidateTrolleyStock. SaveRecord posts
 * the trolley, clears it and the stored header, and hands the returned document to PrintingSale
 * and PrintLoop, which finish the activity once every slip is handled.
 */
package com.solrinix.genempties.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genempties.R;
import com.solrinix.genempties.SplashActivity;
import com.solrinix.genempties.control.SQLliteDB;
import com.solrinix.genempties.view.componets.RecyclerTrolleyAdapter;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.JSONObjectConvert;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genesis_core.model.StkMaster;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;
import com.solrinix.genesis_core.model.TempPayments;
import com.solrinix.genesis_core.model.TempSerials;
import com.solrinix.genesis_core.model.TrolleyItem;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.StockItemAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaderDetailsActivity extends MyAppActivity {

    private final boolean ViewAllStores = false;
    private final boolean GetBalance = true;
    TextView txtHeader;
    private TextInputEditText edtStockcode;
    private TextView MessageEmpty;
    private TextView txtTotal;
    private RecyclerView listDoc;
    private View EmptyView;
    private LOCAL_SESSION session;
    private MyAppActivity curActivity = null;
    /**
     * Lookup text. It starts from the intent's WORD extra and is replaced by each typed or scanned
     * code before ScanRecords runs.
     */
    private String query = "";
    /**
     * Trolley rows as last loaded by RefreshMethod. Adapter positions index into this list, and
     * SaveRecord sends exactly this list, so a save reflects the trolley as of the most recent
     * refresh.
     */
    private List<TrolleyItem> resultItems = new ArrayList<>();
    /**
     * Account and document type come from the intent in DB_INI. TXTP chooses the DocMenu title and
     * is passed to the trolley-item builders and to SaveDocument.
     */
    private String ACCOUNT = "";
    private String TXTP = "";
    /**
     * Copied from the session in SetupPage. It is the price code for SearchStock and the fallback
     * price code when a returned record is added.
     */
    private String PRICECODE = "";
    private SQLliteDB sDB;

    private BoldDialog dialog_view;
    private BoldDialog dialog_browser;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * These records are assigned on an io thread inside SetupPage and stay null until it finishes.
     * DocMenu, SaveRecord, the pricing paths and the slip builders all read them afterwards.
     */
    private SysCompany curCompany;
    private SysBranch curBranch;
    private SYSWH curWH;
    private SysSalesRep curRep;
    private POSTillMaster curPOSTill;
    /**
     * Set from the header JSON in SaveRecord's background work and read by PrintingSale for the
     * slip and the DOCNO passed to PrintLoop.
     */
    private DOCHeader myDocument;
    /**
     * Debtor for ACCOUNT, or for the session's default account when the first lookup gives null.
     * If both give null, RefreshMethod closes the screen with Status "1".
     */
    private DEBMaster Debtor;
    /**
     * These document extras are sent to SaveDocument unchanged. Nothing in this class adds
     * payments or serials, or alters the preauth id, return invoice, till flag or supervisor.
     */
    List<TempPayments> payments = new ArrayList<>();
    List<TempSerials> serials = new ArrayList<>();
    int preauthrecid = 0;
    String returninvoice = "";
    String emptiestill = "Y";
    String supervisor = "";
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the activity-result API requires. Both SettingsActivity and any other screen launched
     * through it report back here.
     */
    protected final ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The session is rebuilt on every result, so settings changed in the launched
                    // screen, such as price code or account, are seen by the steps below.
                    session = new LOCAL_SESSION(curActivity);
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            Bundle extras = data.getExtras();
                            String Status = "";
                            String Message = "";

                            // When extras are missing, Status stays empty and no case in the
                            // switch below matches. That is why case "0" can require extras to be
                            // non-null.
                            if (extras != null) {
                                if (extras.containsKey("Status")) {
                                    Status = extras.getString("Status");
                                } else {
                                    Status = "";
                                }

                                if (extras.containsKey("Message")) {
                                    Message = extras.getString("Message");
                                }
                                // "MSG" is read after "Message", so when both keys are present the
                                // MSG text wins.
                                if (extras.containsKey("MSG")) {
                                    Message = extras.getString("MSG");
                                }
                            }

                            // The cases are "x", which closes the screen; "x-1", which closes and
                            // passes Status "0" with the message to the caller; "xx", which reruns
                            // DB_INI; "0", which adds a returned record and shows success text;
                            // and "1", which shows the message as an error. Any other value does
                            // nothing.
                            switch (Objects.requireNonNull(Status).toLowerCase()) {
                                case "x":
                                    curActivity.finish();
                                    break;
                                case "x-1":
                                    Intent intent = new Intent();
                                    intent.putExtra("Status", "0");
                                    intent.putExtra("MSG", Message);
                                    setResult(RESULT_OK, intent);
                                    curActivity.finish();
                                    break;
                                case "xx":
                                    DB_INI();
                                    break;
                                case "0":
                                    if (Objects.requireNonNull(extras).containsKey("RECORD")) {
                                        StkMaster stkMaster = (StkMaster) extras.get("RECORD");
                                        if (stkMaster != null) {
                                            TrolleyItem trItem = null;
                                            float oldQTY = 0.00F;

                                            // Scale items skip the trolley lookup, so they always
                                            // start from quantity 0 and become a new line rather
                                            // than merging with an existing one.
                                            if (!stkMaster.ScaleItem.equalsIgnoreCase("Y")) {
                                                trItem = sDB.getTrolleyItemEditable(stkMaster.StockCode, stkMaster.LinkCode, stkMaster.Barcode, 0, "");
                                                if (trItem != null && trItem.getRecID() > 0) {
                                                    oldQTY = trItem.getQuantity();
                                                }
                                            }

                                            // This path prices with the debtor's VAT indicator.
                                            // StockBrowser uses the session's indicator instead,
                                            // and ScanRecords uses cost prices.
                                            TrolleyItem iTrolley = Utils.GetTrolleyItem(stkMaster, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3),
                                                    Debtor.VATIndicator, TXTP, oldQTY);

                                            if (iTrolley.getWH().isEmpty()) {
                                                iTrolley.setWH(curWH.WH);
                                            }

                                            // An existing trolley row keeps its Editable flag, so
                                            // re-adding an item doesn't change how
                                            // ValidateTrolleyStock may later update it.
                                            if (trItem != null && trItem.getRecID() > 0) {
                                                iTrolley.setEditable(trItem.getEditable());
                                            }

                                            // The quantity dialog opens showing what the trolley
                                            // already holds for this item. For example, if 3 are
                                            // in the trolley, the field starts at 3.
                                            iTrolley.setQuantity(oldQTY);
                                            // An account-specific price code takes priority; an
                                            // empty one falls back to the PRICECODE copied in
                                            // SetupPage.
                                            iTrolley.setPriceCode(session.ACCOUNT_PRICECODE.isEmpty() ? PRICECODE : session.ACCOUNT_PRICECODE);
                                            iTrolley.setOldIncl(stkMaster.Incl);
                                            iTrolley.setOldExcl(stkMaster.Excl);
                                            iTrolley.setIncl01(stkMaster.Incl);
                                            iTrolley.setExcl01(stkMaster.Excl);

                                            EditItem(iTrolley, false);
                                        }
                                    }

                                    if (!Objects.requireNonNull(Message).isEmpty()) {
                                        SuccessDialog(Message);
                                    }

                                    // EditItem only posts its dialog to the main looper, so this
                                    // refresh redraws the list before any new quantity is entered.
                                    // ValidateTrolleyStock refreshes again after the save.
                                    RefreshMethod();
                                    break;
                                case "1":
                                    if (!Objects.requireNonNull(Message).isEmpty()) {
                                        ErrorDialog(Message);
                                    }
                                    break;
                            }
                        }
                    }
                }
            });

    /**
     * Closing dialog, reached from the Back button and the system back key. NO finishes the screen
     * without touching stored header values or the trolley table. YES first clears them.
     */
    void Out() {
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        ImageButton imgClose = dialog.findViewById(R.id.btnClose);
        imgClose.setOnClickListener(e -> dialog.dismiss());
        Button btnYes = dialog.findViewById(R.id.btnYes);
        Button btnNo = dialog.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(v -> {
            dialog.dismiss();
            curActivity.finish();
        });

        // YES empties the header keys in the app-named preferences and clears the trolley before
        // finishing. If that throws, a toast is shown and the dialog still closes, but the screen
        // stays open.
        btnYes.setOnClickListener(v -> {
            try {
                SharedPreferences sharedpreferences = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("CURRENT_DOCNO", "");
                editor.putString("CURRENT_TXTP", "");
                editor.putString("ACCOUNT", "");
                editor.putString("CURRENT_ADDRESS1", "");
                editor.putString("CURRENT_ADDRESS2", "");
                editor.putString("CURRENT_ADDRESS3", "");
                editor.putString("CURRENT_ADDRESS4", "");
                editor.putString("CURRENT_TEL", "");
                editor.putString("CURRENT_EMAIL", "");
                editor.putBoolean("CURRENT_LAST_STOCK", false);

                editor.apply();
                sDB.clearTrolley();

                curActivity.finish();
            } catch (Exception e) {
                Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        });

        btnNo.setText("[NO]");
        btnYes.setText("[YES]");

        title.setText(HtmlCompat.fromHtml("Closing", HtmlCompat.FROM_HTML_MODE_LEGACY));
        message.setText(HtmlCompat.fromHtml("Do you want to cancel the session?", HtmlCompat.FROM_HTML_MODE_LEGACY));
        dialog.show();
    }

    /**
     * Reads the WORD, ACCOUNT and TXTP extras; absent keys keep the previous field values. It runs
     * in onCreate and again on a "xx" result.
     */
    void DB_INI() {
        // #GET PAYLOAD
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("WORD")) {
                query = extras.getString("WORD");
            }

            if (extras.containsKey("ACCOUNT")) {
                ACCOUNT = extras.getString("ACCOUNT");
            }

            if (extras.containsKey("TXTP")) {
                TXTP = extras.getString("TXTP");
            }
        }

        // When the global profile has no primary database name, the global session and the user's
        // local parameters are loaded again, because SetupPage reads GLOBAL_SESSION.myDB and
        // connection.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    /**
     * The header text starts as "Done" and becomes the debtor's name in RefreshMethod. Back routes
     * to Out and Done to clickSave.
     */
    void loadHeader_Controls() {
        txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(HtmlCompat.fromHtml("Done", HtmlCompat.FROM_HTML_MODE_LEGACY));

        Button btnBack = findViewById(R.id.btnBack);
        Button btnDone = findViewById(R.id.btnDone);

        btnBack.setOnClickListener(view -> Out());
        btnDone.setOnClickListener(view -> clickSave());
    }

    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Reloads the trolley with the "DESC" order, sums LineTotal for the footer and attaches a new
     * adapter on every call. For example, lines of 44.00 and 6.00 show 50.00.
     */
    void RefreshMethod() {
        if (Debtor != null) {
            txtHeader.setText(HtmlCompat.fromHtml(Debtor.Name + " // EMPTIES RETURNS", HtmlCompat.FROM_HTML_MODE_LEGACY));

            float GrandTotal = 0.00F;
            resultItems = sDB.getTrolleyItems("DESC");
            for (TrolleyItem item : resultItems) {
                GrandTotal += item.getLineTotal();
            }
            txtTotal.setText(Utils.formatDecimal(GrandTotal));

            RecyclerTrolleyAdapter adapter = new RecyclerTrolleyAdapter(curActivity, resultItems);
            listDoc.setAdapter(adapter);

            // The delete listener takes the item at the clicked position from resultItems. Rows
            // with an empty stock code are ignored, and index errors are swallowed by the catch.
            adapter.setOnDeleteClickListner((view, position) -> {
                try {
                    TrolleyItem detailsItem = resultItems.get(position);
                    if (detailsItem != null && !detailsItem.getStockCode().isEmpty()) {
                        deleteItem(detailsItem);
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            });

            // Editing is refused for stock type "H" and for lines carrying a Pin, which the
            // message calls a voucher. Other lines reopen EditItem in editable mode, so
            // ValidateTrolleyStock writes them with updateTrolleyItem_Editable.
            adapter.setOnEditClickListner((view, position) -> {
                try {
                    TrolleyItem detailsItem = resultItems.get(position);
                    if (detailsItem != null && !detailsItem.getStockCode().isEmpty()) {
                        if (!detailsItem.getStockType().equalsIgnoreCase("H")) {
                            if (detailsItem.getPin().isEmpty()) {
                                EditItem(detailsItem, true);
                            } else {
                                ErrorDialog("You can not edit Voucher!!");
                            }
                        } else {
                            ErrorDialog("Item Cannot be Edited!!");
                        }
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            });

            ShowRecords(!resultItems.isEmpty());
        } else {
            Intent intent = new Intent();
            intent.putExtra("Status", "1");
            intent.putExtra("MSG", "Debtor Account[" + ACCOUNT + "] Not Found!!");
            setResult(RESULT_OK, intent);
            curActivity.finish();
        }
    }

    /**
     * The list and the empty view are swapped, so exactly one of them is visible.
     */
    private void ShowRecords(boolean show) {
        MessageEmpty.setText(HtmlCompat.fromHtml("No Record Found!!", HtmlCompat.FROM_HTML_MODE_LEGACY));
        if (show) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a pick list when a search returns more than one match. It is posted to the main looper
     * because it can be called from observer callbacks, and the dialog is kept in dialog_browser
     * so EditItem can dismiss it after a pick.
     */
    void StockBrowser(List<StkMaster> resultItems, String query) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                edtStockcode.setText("");
                dialog_browser = new BoldDialog(curActivity, Gravity.CENTER);
                dialog_browser.setContentView(R.layout.dialog_list);
                TextView title = dialog_browser.findViewById(R.id.title);

                ListView lstResults = dialog_browser.findViewById(R.id.lstResults);
                ImageButton imgClose = dialog_browser.findViewById(R.id.btnClose);
                imgClose.setOnClickListener(e -> {
                    dialog_browser.dismiss();
                });

                StockItemAdapter stockAdapter = new StockItemAdapter(curActivity, resultItems);
                lstResults.setAdapter(stockAdapter);
                // A pick builds a trolley item like the result callback does, but prices it from
                // the stock's selling Excl or Incl by the session VAT indicator and uses the
                // session price code.
                stockAdapter.setOnBtnClickListener((view, position) -> {
                    try {
                        StkMaster stockItem = resultItems.get(position);
                        if (stockItem != null && !stockItem.StockCode.isEmpty()) {
                            TrolleyItem trItem = null;
                            float oldQTY = 0;
                            if (!stockItem.ScaleItem.equalsIgnoreCase("Y")) {
                                trItem = sDB.getTrolleyItemEditable(stockItem.StockCode, stockItem.LinkCode, stockItem.Barcode, 0, "");
                                if (trItem != null && trItem.getRecID() > 0) {
                                    oldQTY = trItem.getQuantity();
                                }
                            }

                            TrolleyItem iTrolley = Utils.GetTrolleyItem(stockItem, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3),
                                    session.VATINDICATOR, TXTP, oldQTY);

                            if (iTrolley.getWH().isEmpty()) {
                                iTrolley.setWH(curWH.WH);
                            }

                            if (trItem != null && trItem.getRecID() > 0) {
                                iTrolley.setEditable(trItem.getEditable());
                            }

                            iTrolley.setQuantity(oldQTY);
                            iTrolley.setPriceCode(session.PRICECODE);

                            if (session.VATINDICATOR.equalsIgnoreCase("E")) {
                                iTrolley.setPrice(stockItem.Excl);
                            } else {
                                iTrolley.setPrice(stockItem.Incl);
                            }
                            iTrolley.setIncl(stockItem.Incl);
                            iTrolley.setExcl(stockItem.Excl);

                            EditItem(iTrolley, false);
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                    }
                });

                title.setText(HtmlCompat.fromHtml("Stocks: <b>" + query + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                // StatusView(false) hides the busy indicator that the key listener or scan
                // listener turned on before ScanRecords.
                StatusView(false, "");
                dialog_browser.show();
            } catch (Exception e) {
                ErrorDialog(e.getMessage());
                StatusView(false, "");
            }
        });
    }

    /**
     * Posted to the main looper so it can be called from background-result callbacks and from the
     * activity-result callback. The editable flag is passed through to ValidateTrolleyStock and
     * selects how the row is written.
     */
    void EditItem(TrolleyItem trItem, boolean editable) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                if (trItem != null) {
                    if (dialog_browser != null) {
                        dialog_browser.dismiss();
                    }

                    edtStockcode.setText("");

                    String mCode;
                    String mSelectedStockCode = trItem.getStockCode();
                    // The dialog title shows the link code when there is one, so a pack line is
                    // labelled by its link code rather than by its base stock code.
                    if (trItem.getLinkCode() != null && !trItem.getLinkCode().isEmpty()) {
                        mCode = trItem.getLinkCode();
                    } else {
                        mCode = mSelectedStockCode;
                    }

                    StringBuilder lblLink = new StringBuilder("<b>");
                    lblLink.append(trItem.getDescription1());
                    lblLink.append("</b><br><br/>Barcode <b>");

                    BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
                    dialog.setContentView(R.layout.dialog_qty);
                    TextView title = dialog.findViewById(R.id.title);
                    EditText txtQty = dialog.findViewById(R.id.txtQty);
                    TextView message = dialog.findViewById(R.id.message);
                    lblLink.append(trItem.getBarcode());
                    lblLink.append("</b><br/>Price <b>");
                    lblLink.append(Utils.formatDecimal(trItem.getPrice()));
                    lblLink.append("</b>");

                    // The trolley quantity line is added to the label only when the item already
                    // has a positive quantity.
                    float TrolleyQTY = trItem.getQuantity();
                    if (TrolleyQTY > 0.00F) {
                        lblLink.append("<br/><h2>Trolley QTY <b>");
                        lblLink.append(Utils.formatDecimal(TrolleyQTY));
                        lblLink.append("</b></h2>");
                    }

                    ImageButton imgClose = dialog.findViewById(R.id.btnClose);
                    imgClose.setOnClickListener(e -> {
                        dialog.dismiss();
                    });

                    message.setText(HtmlCompat.fromHtml(lblLink.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));

                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(txtQty, InputMethodManager.SHOW_IMPLICIT);
                    Button btnOK = dialog.findViewById(R.id.button);

                    txtQty.setText(Utils.formatWeight(trItem.getQuantity()));
                    txtQty.setSelectAllOnFocus(true);

                    // Focusing the field empties it, so the user types a fresh value.
                    // Select-all-on-focus has no text left to select.
                    txtQty.setOnFocusChangeListener((view, isFocused) -> {
                        if (isFocused) {
                            txtQty.setText("");
                        }
                    });

                    message.setText(HtmlCompat.fromHtml(lblLink.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));

                    btnOK.setOnClickListener(view -> {
                        try {
                            // The entered value replaces the item's quantity. Zero or negative
                            // input keeps the dialog open with an error. On success, the item is
                            // priced, totalled and handed to ValidateTrolleyStock, and the dialog
                            // closes.
                            float Qty = Utils.String2Float(txtQty.getText().toString());
                            if (Qty > 0.00F) {
                                trItem.setQuantity(Qty);
                                // CalculateLineTotal runs only if CalculatePrice returned the
                                // item, and it never returns null. ValidateTrolleyStock later
                                // reruns pricing with the LITE variant, and the LITE values are
                                // the ones stored.
                                TrolleyItem returnedTrolley = CalculatePrice(trItem);
                                if (returnedTrolley != null) {
                                    returnedTrolley = CalculateLineTotal(returnedTrolley);
                                }

                                if (returnedTrolley != null) {
                                    StatusView(true, "Re-Valuate Trolley");
                                    ValidateTrolleyStock(returnedTrolley, editable);
                                    dialog.dismiss();
                                }
                            } else {
                                ErrorDialog("The QUANTITY Cannot be ZERO");
                            }
                        } catch (Exception e) {
                            ErrorDialog(e.getMessage());
                            dialog.dismiss();
                        }
                    });

                    // The keyboard Done action runs the same steps as the OK button and consumes
                    // the event. Other editor actions return false, so the default handling
                    // applies.
                    txtQty.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            try {
                                float Qty = Utils.String2Float(txtQty.getText().toString());
                                if (Qty > 0.00F) {
                                    trItem.setQuantity(Qty);
                                    TrolleyItem returnedTrolley = CalculatePrice(trItem);
                                    if (returnedTrolley != null) {
                                        returnedTrolley = CalculateLineTotal(returnedTrolley);
                                    }

                                    if (returnedTrolley != null) {
                                        StatusView(true, "Re-Valuate Trolley");
                                        ValidateTrolleyStock(returnedTrolley, editable);
                                        dialog.dismiss();
                                    }
                                } else {
                                    ErrorDialog("The QUANTITY Cannot be ZERO");
                                }
                            } catch (Exception e) {
                                ErrorDialog(e.getMessage());
                                dialog.dismiss();
                            }

                            return true;
                        } else {
                            return false;
                        }
                    });

                    title.setText(HtmlCompat.fromHtml("CODE: " + mCode, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    StatusView(false, "");
                    dialog.show();
                } else {
                    ErrorDialog("Invalid Stock Selected");
                    StatusView(false, "");
                }
            } catch (Exception e) {
                ErrorDialog(e.getMessage());
                StatusView(false, "");
            }
        });
    }

    /**
     * Reduces or removes one trolley line through DeleteTrolley, which refreshes the list when it
     * finishes.
     */
    void deleteItem(TrolleyItem trItem) {
        try {
            StatusView(true, "Deleting...");
            DeleteTrolley(trItem);
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * Wires the code field, the list, the total and the menu button, then starts SetupPage last,
     * so every view that RefreshMethod touches exists before the background load ends.
     */
    void loadMain_Controls() {
        //#SCANNER
        edtStockcode = findViewById(R.id.edtStockcode);
        listDoc = findViewById(R.id.lstEvents);
        txtTotal = findViewById(R.id.txtTotal);
        Button btnEdit = findViewById(R.id.btnEdit);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        btnEdit.setOnClickListener(v -> DocMenu());

        listDoc.setLayoutManager(new LinearLayoutManager(HeaderDetailsActivity.this));
        listDoc.setItemAnimator(new DefaultItemAnimator());

        // Pull-to-refresh stops its spinner at once and reloads the trolley synchronously from the
        // local table.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });

        edtStockcode.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down of Enter or Search triggers a lookup. Blank input after trimming is
            // ignored, and so is any input while SetupPage has no warehouse.
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))) {
                query = Objects.requireNonNull(edtStockcode.getText()).toString().trim();
                if (!query.isEmpty() && curWH != null) {
                    StatusView(true, "Getting Stock Details..");
                    ScanRecords(curWH.WH, query);
                }

                return true;
            }

            return false;
        });

        // Hardware scans follow the same path as typed codes: the code becomes the query, and
        // ScanRecords runs once SetupPage has set a warehouse.
        curActivity.setOnScanListner((dCode, dValue) -> {
            if (!dCode.isEmpty()) {
                query = dCode;
                if (!query.isEmpty() && curWH != null) {
                    StatusView(true, "Getting Stock Details..");
                    ScanRecords(curWH.WH, query);
                }
            }
        });

        SetupPage();
    }

    /**
     * Treats the price as VAT-inclusive whenever a VAT rate is set. For example, a price of 115.00
     * at 15% gives an Excl of 115 / 1.15 = 100.00, rounded to SellDecimal, and an Incl of 115.00.
     * With no rate, both equal the price.
     */
    TrolleyItem CalculatePrice(TrolleyItem trolleyItem) {
        if (trolleyItem.getVATRate() > 0.00F) {
            trolleyItem.setExcl(Utils.sg_RoundTo(trolleyItem.getPrice() / ((trolleyItem.getVATRate() / 100.00F) + 1.00F), trolleyItem.getSellDecimal()));
            trolleyItem.setIncl(trolleyItem.getPrice());
        } else {
            trolleyItem.setIncl(trolleyItem.getPrice());
            trolleyItem.setExcl(trolleyItem.getPrice());
        }

        return trolleyItem;
    }

    /**
     * Computes every line amount from the price, quantity and discount, and writes them back onto
     * the same item, which it returns. Example: a price of 11.50, a quantity of 4 and a discount
     * of 2.00 give a LineTotal of 44.00.
     */
    TrolleyItem CalculateLineTotal(TrolleyItem trolleyItem) {
        float LineTotal = (trolleyItem.getPrice() * trolleyItem.getQuantity()) - trolleyItem.getLineDiscount();

        float lineCostExcl = trolleyItem.getCostExcl();
        float lineCostIncl = trolleyItem.getCostIncl();
        float avgLineCostExcl = trolleyItem.getAvgCostExcl();
        float avgLineCostIncl = trolleyItem.getAvgCostIncl();

        // For stock type "M", the line cost is the selling Excl/Incl rounded to 2 places rather
        // than the stored cost, and the average costs follow it.
        if (trolleyItem.getStockType().equalsIgnoreCase("M")) {
            lineCostExcl = Utils.sg_RoundTo(trolleyItem.getExcl(), 2);
            lineCostIncl = Utils.sg_RoundTo(trolleyItem.getIncl(), 2);

            avgLineCostExcl = Utils.sg_RoundTo(lineCostExcl, 2);
            avgLineCostIncl = Utils.sg_RoundTo(lineCostIncl, 2);

            // A MiscGP above 0.02 takes that percentage off the Excl to get the cost. For example,
            // an Excl of 100 with MiscGP 20 gives a misc amount of 20, a cost Excl of 80, and at
            // 15% VAT a cost Incl of 1.15 × 80 = 92. A MiscGP of 0.02 or less leaves the cost at
            // the selling price.
            if (trolleyItem.getMiscGP() > 0.02) {
                float miscCostExcl = Utils.sg_RoundTo(trolleyItem.getExcl() * trolleyItem.getMiscGP() / 100.00F, 6);
                float miscCostCalc = Utils.sg_RoundTo(miscCostExcl, trolleyItem.getCostDecimal());
                lineCostExcl = trolleyItem.getExcl() - miscCostCalc;
                lineCostIncl = Utils.sg_RoundTo(((trolleyItem.getVATRate() / 100.00F) + 1.00F) * lineCostExcl, 2);
            }
        }

        // The line discount is subtracted from the cost totals as well as from the selling total.
        float lineCostCalc = (lineCostExcl * trolleyItem.getQuantity()) - trolleyItem.getLineDiscount();
        float lineTotalCostExcl = Utils.sg_RoundTo(lineCostCalc, trolleyItem.getCostDecimal());

        lineCostCalc = (lineCostIncl * trolleyItem.getQuantity()) - trolleyItem.getLineDiscount();
        float lineTotalCostIncl = Utils.sg_RoundTo(lineCostCalc, trolleyItem.getCostDecimal());

        // Link-coded lines count base units. For example, 3 packs of 12 give a LinkQty of 36,
        // while lines without a link code keep the plain quantity.
        float linkQTY = trolleyItem.getQuantity();
        if (!trolleyItem.getLinkCode().isEmpty()) {
            linkQTY = trolleyItem.getQuantity() * trolleyItem.getUnits();
        }

        float LineVAT = 0.00F;
        float LineExcl = 0.00F;
        float LineIncl = 0.00F;
        if (trolleyItem.getVATRate() == 0.00F) {
            LineExcl = LineTotal;
            LineIncl = LineExcl;
        }

        // The VAT is taken out of the inclusive total. With a LineTotal of 44.00 at 15%, the VAT
        // is 15/115 of 44, about 5.74, and the Excl is 44 less that. At a 0% rate, Excl and Incl
        // both equal the total. A negative rate leaves all three at zero.
        if (trolleyItem.getVATRate() > 0.00F) {
            LineVAT = Utils.sg_RoundTo((trolleyItem.getVATRate() / (trolleyItem.getVATRate() + 100.00F)) * LineTotal, -2);
            LineExcl = Utils.sg_RoundTo(LineTotal - LineVAT, -2);
            LineIncl = LineTotal;
        }

        // Profit is the VAT-exclusive line total less the cost Excl total. For example, an Excl of
        // 38.26 against a cost of 30.00 gives 8.26 before rounding to SellDecimal.
        float lineProfit = Utils.sg_RoundTo(LineExcl - lineTotalCostExcl, trolleyItem.getSellDecimal());

        trolleyItem.setLineTotal(LineTotal);
        trolleyItem.setLineTotalIncl(LineIncl);
        trolleyItem.setLineTotalExcl(LineExcl);
        trolleyItem.setLineTotalCostIncl(lineTotalCostIncl);
        trolleyItem.setLineTotalCostExcl(lineTotalCostExcl);
        trolleyItem.setLineVAT(LineVAT);
        trolleyItem.setLinkQty(linkQTY);
        trolleyItem.setProfit(lineProfit);

        trolleyItem.setAvgCostExcl(avgLineCostExcl);
        trolleyItem.setAvgCostIncl(avgLineCostIncl);

        return trolleyItem;
    }

    /**
     * Writes the same fields as CalculateLineTotal, so whichever runs last decides the stored
     * values. ValidateTrolleyStock and DeleteTrolley run this one. It uses 2 as the rounding
     * argument for VAT and Excl, and keeps the cost Incl and the misc amount with less
     * intermediate rounding.
     */
    TrolleyItem CalculateLineTotal_LITE(TrolleyItem trolleyItem) {
        float LineTotal = (trolleyItem.getPrice() * trolleyItem.getQuantity()) - trolleyItem.getLineDiscount();
        float lineCostExcl = trolleyItem.getCostExcl();
        float lineCostIncl = trolleyItem.getCostIncl();
        float avgLineCostExcl = trolleyItem.getAvgCostExcl();
        float avgLineCostIncl = trolleyItem.getAvgCostIncl();
        // For types other than "M" initGP stays zero, so the profit is calculated for the current
        // quantity.
        float initGP = 0.00F;

        if (trolleyItem.getStockType().equalsIgnoreCase("M")) {
            lineCostExcl = Utils.sg_RoundTo(trolleyItem.getExcl(), 2);
            lineCostIncl = Utils.sg_RoundTo(trolleyItem.getIncl(), 2);

            avgLineCostExcl = Utils.sg_RoundTo(lineCostExcl, 2);
            avgLineCostIncl = Utils.sg_RoundTo(lineCostIncl, 2);

            if (trolleyItem.getMiscGP() > 0.02) {
                // Here the misc amount is rounded once to CostDecimal and stored as initGP. For
                // example, an Excl of 50 with MiscGP 10 gives initGP 5, a cost Excl of 45, and at
                // 15% VAT a cost Incl of 51.75.
                float miscCostExcl = trolleyItem.getExcl() * trolleyItem.getMiscGP() / 100.00F;
                initGP = Utils.sg_RoundTo(miscCostExcl, trolleyItem.getCostDecimal());

                lineCostExcl = trolleyItem.getExcl() - initGP;
                lineCostIncl = ((trolleyItem.getVATRate() / 100.00F) + 1.00F) * lineCostExcl;
            } else {
                initGP = 0.00F;
            }
        }

        float lineCostCalc = (lineCostExcl * trolleyItem.getQuantity()) - trolleyItem.getLineDiscount();
        float lineTotalCostExcl = Utils.sg_RoundTo(lineCostCalc, trolleyItem.getCostDecimal());

        lineCostCalc = (lineCostIncl * trolleyItem.getQuantity()) - trolleyItem.getLineDiscount();
        float lineTotalCostIncl = Utils.sg_RoundTo(lineCostCalc, trolleyItem.getCostDecimal());

        float linkQTY = trolleyItem.getQuantity();
        if (!trolleyItem.getLinkCode().isEmpty()) {
            linkQTY = trolleyItem.getQuantity() * trolleyItem.getUnits();
        }

        float LineVAT = 0.00F;
        float LineExcl = 0.00F;
        float LineIncl = 0.00F;
        if (trolleyItem.getVATRate() == 0.00F) {
            LineExcl = LineTotal;
            LineIncl = LineExcl;
        }

        if (trolleyItem.getVATRate() > 0.00F) {
            LineVAT = Utils.sg_RoundTo((trolleyItem.getVATRate() / (trolleyItem.getVATRate() + 100.00F)) * LineTotal, 2);
            LineExcl = Utils.sg_RoundTo(LineTotal - LineVAT, 2);
            LineIncl = LineTotal;
        }

        // A non-zero initGP is the misc amount for one unit, so the line profit is that amount
        // times the quantity. A zero value falls back to excl total less cost total.
        float lineProfit = Utils.sg_RoundTo(initGP * trolleyItem.getQuantity(), trolleyItem.getSellDecimal());
        if (initGP == 0.00F) {
            lineProfit = Utils.sg_RoundTo(LineExcl - lineTotalCostExcl, trolleyItem.getSellDecimal());
        }

        trolleyItem.setLineTotal(LineTotal);
        trolleyItem.setLineTotalIncl(LineIncl);
        trolleyItem.setLineTotalExcl(LineExcl);
        trolleyItem.setLineTotalCostIncl(lineTotalCostIncl);
        trolleyItem.setLineTotalCostExcl(lineTotalCostExcl);
        trolleyItem.setLineVAT(LineVAT);
        trolleyItem.setLinkQty(linkQTY);
        trolleyItem.setProfit(lineProfit);

        trolleyItem.setAvgCostExcl(avgLineCostExcl);
        trolleyItem.setAvgCostIncl(avgLineCostIncl);

        return trolleyItem;
    }

    /**
     * Edits the document's header details in a dialog filled from the session, with a tablet
     * layout when Utils reports a tablet. The account field is only displayed. Address, phone,
     * email, reference and name are written to the app-named preferences.
     */
    void EditHeader() {
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        if (Utils.isTablet(curActivity)) {
            dialog.setContentView(R.layout.dialog_header_edit_tablet);
        } else {
            dialog.setContentView(R.layout.dialog_header_edit);
        }

        TextView title = dialog.findViewById(R.id.title);
        TextInputEditText txtReference = dialog.findViewById(R.id.txtReference);
        TextInputEditText txtAccount = dialog.findViewById(R.id.txtAccount);
        TextInputEditText txtName = dialog.findViewById(R.id.txtName);

        TextInputEditText txtAddress1 = dialog.findViewById(R.id.txtAddress1);
        TextInputEditText txtAddress2 = dialog.findViewById(R.id.txtAddress2);
        TextInputEditText txtAddress3 = dialog.findViewById(R.id.txtAddress3);
        TextInputEditText txtAddress4 = dialog.findViewById(R.id.txtAddress4);

        TextInputEditText txtTel = dialog.findViewById(R.id.txtTel);
        TextInputEditText txtEmail = dialog.findViewById(R.id.txtEmail);

        txtReference.setText(session.DOC_REF);
        txtAccount.setText(session.ACCOUNT);
        txtName.setText(session.NAME);
        txtAddress1.setText(session.CURRENT_ADDRESS1);
        txtAddress2.setText(session.CURRENT_ADDRESS2);
        txtAddress3.setText(session.CURRENT_ADDRESS3);
        txtAddress4.setText(session.CURRENT_ADDRESS4);
        txtTel.setText(session.CURRENT_TEL);
        txtEmail.setText(session.CURRENT_EMAIL);

        ImageButton imgClose = dialog.findViewById(R.id.btnClose);
        imgClose.setOnClickListener(view -> dialog.dismiss());

        Button btnOK = dialog.findViewById(R.id.button);
        Button btnPost = dialog.findViewById(R.id.buttonPromo);
        btnPost.setVisibility(View.GONE);

        // Pressing Enter or Search in the email field saves exactly like OK. The session is
        // rebuilt after apply so that DocMenu and SaveRecord read the new values.
        txtEmail.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH)) {

                try {
                    SharedPreferences sharedpreferences = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();

                    editor.putString("CURRENT_ADDRESS1", Objects.requireNonNull(txtAddress1.getText()).toString());
                    editor.putString("CURRENT_ADDRESS2", Objects.requireNonNull(txtAddress2.getText()).toString());
                    editor.putString("CURRENT_ADDRESS3", Objects.requireNonNull(txtAddress3.getText()).toString());
                    editor.putString("CURRENT_ADDRESS4", Objects.requireNonNull(txtAddress4.getText()).toString());

                    editor.putString("CURRENT_TEL", Objects.requireNonNull(txtTel.getText()).toString());
                    editor.putString("CURRENT_EMAIL", Objects.requireNonNull(txtEmail.getText()).toString());
                    editor.putString("DOC_REF", Objects.requireNonNull(txtReference.getText()).toString());
                    editor.putString("NAME", Objects.requireNonNull(txtName.getText()).toString());

                    editor.apply();
                    session = new LOCAL_SESSION(curActivity);
                    dialog.dismiss();
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                    dialog.dismiss();
                }

                return true;
            }

            return false;
        });

        btnOK.setOnClickListener(v -> {
            try {
                SharedPreferences sharedpreferences = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();

                editor.putString("CURRENT_ADDRESS1", Objects.requireNonNull(txtAddress1.getText()).toString());
                editor.putString("CURRENT_ADDRESS2", Objects.requireNonNull(txtAddress2.getText()).toString());
                editor.putString("CURRENT_ADDRESS3", Objects.requireNonNull(txtAddress3.getText()).toString());
                editor.putString("CURRENT_ADDRESS4", Objects.requireNonNull(txtAddress4.getText()).toString());

                editor.putString("CURRENT_TEL", Objects.requireNonNull(txtTel.getText()).toString());
                editor.putString("CURRENT_EMAIL", Objects.requireNonNull(txtEmail.getText()).toString());

                editor.putString("DOC_REF", Objects.requireNonNull(txtReference.getText()).toString());
                editor.putString("NAME", Objects.requireNonNull(txtName.getText()).toString());
                editor.apply();

                session = new LOCAL_SESSION(curActivity);
                dialog.dismiss();
            } catch (Exception ex) {
                ErrorDialog(ex.getMessage());
                dialog.dismiss();
            }
        });

        title.setText(HtmlCompat.fromHtml(curActivity.getResources().getString(R.string.app_name), HtmlCompat.FROM_HTML_MODE_LEGACY));
        // The window is asked to show the keyboard before show. The focus-blocking flags are
        // cleared after show, once the window exists, so the text fields can receive input.
        Objects.requireNonNull(dialog.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * The list is disabled before the save starts. Exceptions thrown while starting SaveRecord are
     * shown as an error, but the list stays disabled.
     */
    void clickSave() {
        try {
            listDoc.setEnabled(false);
            StatusView(true, "Saving Document...");
            SaveRecord();
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * Menu with a summary of the session's header details and buttons for the header editor and
     * settings. Settings goes through launchActivity, so its result arrives in the callback above.
     * If curRep is still null because SetupPage hasn't finished, the title line throws and the
     * catch shows an error.
     */
    protected void DocMenu() {
        try {
            BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
            dialog.setContentView(R.layout.dialog_terminal_menu);

            TextView title = dialog.findViewById(R.id.title);
            TextView message = dialog.findViewById(R.id.message);

            ImageButton imgClose = dialog.findViewById(R.id.btnClose);
            imgClose.setOnClickListener(v -> dialog.dismiss());

            Button btnHeader = dialog.findViewById(R.id.btnHeader);
            Button btnSettings = dialog.findViewById(R.id.btnSettings);

            btnHeader.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    EditHeader();
                } catch (Exception e) {
                    Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

            btnSettings.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                    Intent intent = new Intent(curActivity, SettingsActivity.class);
                    intent.putExtra("USERCODE", session.USERCODE);
                    intent.putExtra("SHOW_RESET", true);

                    launchActivity.launch(intent);
                } catch (Exception e) {
                    Toast.makeText(curActivity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });

            // Reference, account and name are always listed. Telephone, email and each address
            // line are added only when they are non-empty.
            StringBuilder summary = new StringBuilder();
            summary.append("Reference: <strong>");
            summary.append(session.DOC_REF);
            summary.append("</strong><br/>Account: <strong>");
            summary.append(session.ACCOUNT);
            summary.append("</strong><br/>Name: <strong>");
            summary.append(session.NAME);
            summary.append("</strong><br/>");

            if (!session.CURRENT_TEL.isEmpty()) {
                summary.append("Telephone: <strong>");
                summary.append(session.CURRENT_TEL);
                summary.append("</strong><br/>");
            }

            if (!session.CURRENT_EMAIL.isEmpty()) {
                summary.append("Email: <strong>");
                summary.append(session.CURRENT_EMAIL);
                summary.append("</strong><br/>");
            }

            if (!session.CURRENT_ADDRESS1.isEmpty()) {
                summary.append("Address #1: <strong>");
                summary.append(session.CURRENT_ADDRESS1);
                summary.append("</strong><br/>");
            }

            if (!session.CURRENT_ADDRESS2.isEmpty()) {
                summary.append("Address #2: <strong>");
                summary.append(session.CURRENT_ADDRESS2);
                summary.append("</strong><br/>");
            }

            if (!session.CURRENT_ADDRESS3.isEmpty()) {
                summary.append("Address #3: <strong>");
                summary.append(session.CURRENT_ADDRESS3);
                summary.append("</strong><br/>");
            }

            if (!session.CURRENT_ADDRESS4.isEmpty()) {
                summary.append("Address #4: <strong>");
                summary.append(session.CURRENT_ADDRESS4);
                summary.append("</strong><br/>");
            }

            message.setText(HtmlCompat.fromHtml(summary.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            message.setVisibility(View.VISIBLE);

            // The title names the rep plus the document kind for DEBQOT, DEBSOR or DEBQOD. Any
            // other TXTP, including the empties flow, shows "Document".
            if (TXTP.equalsIgnoreCase("DEBQOT")) {
                title.setText(HtmlCompat.fromHtml(curRep.RepName + " - Quotation", HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else if (TXTP.equalsIgnoreCase("DEBSOR")) {
                title.setText(HtmlCompat.fromHtml(curRep.RepName + " - Order", HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else if (TXTP.equalsIgnoreCase("DEBQOD")) {
                title.setText(HtmlCompat.fromHtml(curRep.RepName + " - Delivery Order", HtmlCompat.FROM_HTML_MODE_LEGACY));
            } else {
                title.setText(HtmlCompat.fromHtml(curRep.RepName + " - Document", HtmlCompat.FROM_HTML_MODE_LEGACY));
            }

            dialog.show();
        } catch (Exception e) {
            ErrorDialog(e.getMessage());
        }
    }

    /**
     * Loading has to happen in this order: DB_INI reads the intent and may reinitialise the global
     * session, the control loaders bind the views, and loadMain_Controls starts SetupPage last.
     * Any exception here is shown as a toast and leaves the screen partly set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_header_details);

        try {
            Binding(SplashActivity.class);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            curActivity = this;
            session = new LOCAL_SESSION(this);

            sDB = new SQLliteDB(this);

            DB_INI();
            loadEmpty_Controls();
            loadStatus_Controls();
            loadHeader_Controls();
            loadMain_Controls();
        } catch (Exception e) {
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * System back routes to the same confirmation as the Back button instead of closing directly.
     */
    @Override
    public void onBackPressed() {
        Out();
    }

    /**
     * Loads the reference records off the main thread and reports a two-entry result: key 0 holds
     * the code ("0" on success, "E-0013" for a missing record, "E-0006" for an exception) and key
     * 1 holds the message. Only code "0" leads to RefreshMethod.
     */
    private void SetupPage() {
        StatusView(true, "Please Wait...");

        Observable<SparseArray<String>> myCall = Observable.fromCallable(() -> {
            SparseArray<String> myResult = new SparseArray<>();
            try {
                publishStatus("Getting Company...");

                // Company, branch and warehouse are read from the local database first, and the
                // remote connection is asked only when the local record is missing or has an empty
                // key field.
                curCompany = GLOBAL_SESSION.myDB.getSysCompany(GLOBAL_SESSION.ACCOUNT_COMPANY);
                if (curCompany == null || curCompany.CO == null || curCompany.CO.isEmpty()) {
                    curCompany = GLOBAL_SESSION.connection.GetCompany(GLOBAL_SESSION.ACCOUNT_COMPANY);
                }

                publishStatus("Getting Branch...");
                curBranch = GLOBAL_SESSION.myDB.getSysBranch(GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH);
                if (curBranch == null || curBranch.Branch == null || curBranch.Branch.isEmpty()) {
                    curBranch = GLOBAL_SESSION.connection.GetBranch(GLOBAL_SESSION.ACCOUNT_BRANCH);
                }

                publishStatus("Getting Debtor...");
                // When the intent's account gives no debtor, the session's default account is
                // used. A missing debtor is not checked here and is handled by RefreshMethod.
                Debtor = GLOBAL_SESSION.connection.GetDebtor(GLOBAL_SESSION.APP_VERSION, ACCOUNT);
                if (Debtor == null) {
                    Debtor = GLOBAL_SESSION.connection.GetDebtor(GLOBAL_SESSION.APP_VERSION, session.DEFACCOUNT);
                }

                publishStatus("Getting Till...");
                // The till is looked up only through the remote connection, with no local lookup
                // first.
                curPOSTill = GLOBAL_SESSION.connection.GetPOSTill(session.TILLNO);

                publishStatus("Getting Warehouse...");
                curWH = GLOBAL_SESSION.myDB.getWH(Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 5));
                if (curWH == null || curWH.WH == null || curWH.WH.isEmpty()) {
                    curWH = GLOBAL_SESSION.connection.GetWH(Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 5));
                }

                publishStatus("Getting SalesRep...");
                curRep = GLOBAL_SESSION.myDB.getSalesReps(session.DEFSALESREP);
                if (curRep == null || curRep.RepCode == null || curRep.RepCode.isEmpty()) {
                    // On a local miss, GetSaleReps is called and the rep is read from the local
                    // database again. Its return value is not used, so this works only if that
                    // call stores reps locally.
                    GLOBAL_SESSION.connection.GetSaleReps(0, 0, false);
                    curRep = GLOBAL_SESSION.myDB.getSalesReps(session.DEFSALESREP);
                }

                PRICECODE = session.PRICECODE;

                // The checks run in the order company, branch, warehouse, rep, till, and only the
                // first missing record is reported. For example, with both the warehouse and the
                // till missing, only the warehouse message appears.
                if (curCompany == null || curCompany.CO == null || curCompany.CO.isEmpty()) {
                    myResult.put(0, "E-0013");
                    myResult.put(1, "Company[" + session.BRANCH + "] Record Was Not Found!!");
                } else if (curBranch == null || curBranch.Branch == null || curBranch.Branch.isEmpty()) {
                    myResult.put(0, "E-0013");
                    myResult.put(1, "Branch[" + session.BRANCH + "] Record Was Not Found!!");
                } else if (curWH == null || curWH.WH == null || curWH.WH.isEmpty()) {
                    myResult.put(0, "E-0013");
                    myResult.put(1, "Warehouse[" + Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 5) + "] Record Was Not Found!!");
                } else if (curRep == null || curRep.RepCode == null || curRep.RepCode.isEmpty()) {
                    myResult.put(0, "E-0013");
                    myResult.put(1, "Sales Rep.[" + session.DEFSALESREP + "] Record Was Not Found!!");
                } else if (curPOSTill == null || curPOSTill.TILLNO == null || curPOSTill.TILLNO.isEmpty()) {
                    myResult.put(0, "E-0013");
                    myResult.put(1, "Till[" + session.TILLNO + "] Record Was Not Found!!");
                } else {
                    myResult.put(0, "0");
                    myResult.put(1, "Done");
                }
            } catch (Exception e) {
                e.fillInStackTrace();
                myResult.put(0, "E-0006");
                myResult.put(1, e.getMessage());
            }

            return myResult;
        });

        // Work runs on the io scheduler and results are delivered on the main thread. Every view
        // update in onNext therefore happens on the UI thread, while the record fields were
        // assigned on the io thread.
        myCall.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> myResult) {
                StatusView(false, "");
                try {
                    String Code = myResult.get(0);
                    String Message = myResult.get(1);

                    // An empty code and any code other than "0" both show the message as an error.
                    if (!Code.isEmpty()) {
                        if (Code.equalsIgnoreCase("0")) {
                            RefreshMethod();
                        } else {
                            ErrorDialog(Message);
                        }
                    } else {
                        ErrorDialog(Message);
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Searches stock for the warehouse and code in the background. One match is added directly,
     * several open StockBrowser, and none shows a not-found error and returns focus to the code
     * field.
     */
    private void ScanRecords(String store, String barcode) {
        StatusView(true, "Please Wait...");
        edtStockcode.setError(null);

        Observable<List<StkMaster>> myCall = Observable.fromCallable(() -> {
            List<StkMaster> stockList = new ArrayList<>();
            // Search failures are swallowed and the empty list is returned, so a failed call
            // reaches the not-found path. Any text in the connection's ErrorMessage is shown
            // afterwards.
            try {
                stockList = GLOBAL_SESSION.connection.SearchStock(session.ACCOUNT, PRICECODE, store, barcode, true,
                        false, true, false, false, true, 0, 0,
                        false);
            } catch (Exception e) {
                e.fillInStackTrace();
            }

            return stockList;
        });

        myCall.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<StkMaster>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(List<StkMaster> stockList) {
                StatusView(false, "");
                try {
                    if (stockList.size() == 1) {
                        StkMaster stockItem = stockList.get(0);
                        TrolleyItem addedItem = null;
                        float oldQTY = 0;
                        if (!stockItem.ScaleItem.equalsIgnoreCase("Y")) {
                            addedItem = sDB.getTrolleyItemEditable(stockItem.StockCode, stockItem.LinkCode, stockItem.Barcode, 0, "");
                            if (addedItem != null && addedItem.getRecID() > 0) {
                                oldQTY = addedItem.getQuantity();
                            }
                        }

                        // Unlike StockBrowser, a direct scan builds the item with
                        // GetTrolleyItemCost, and the price is the stock's cost Excl or Incl
                        // according to the debtor's VAT indicator. For example, with a debtor
                        // indicator "E" the price is CostExcl.
                        TrolleyItem iTrolley = Utils.GetTrolleyItemCost(stockItem, Utils.Number_Map_String(GLOBAL_SESSION.CO_Param, 3),
                                session.VATINDICATOR, TXTP, oldQTY);

                        if (addedItem != null && addedItem.getRecID() > 0) {
                            iTrolley.setEditable(addedItem.getEditable());
                        }

                        iTrolley.setQuantity(oldQTY);
                        iTrolley.setPriceCode(session.PRICECODE);

                        if (Debtor.VATIndicator.equalsIgnoreCase("E")) {
                            iTrolley.setPrice(stockItem.CostExcl);
                        } else {
                            iTrolley.setPrice(stockItem.CostIncl);
                        }

                        iTrolley.setIncl(stockItem.CostIncl);
                        iTrolley.setExcl(stockItem.CostExcl);

                        EditItem(iTrolley, false);
                    } else if (stockList.size() > 1) {
                        StockBrowser(stockList, barcode);
                        edtStockcode.requestFocus();
                    } else {
                        edtStockcode.setText("");
                        ErrorDialog("Sorry, Product[" + barcode + "] Not Found!!", new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                edtStockcode.requestFocus();
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        });
                    }

                    // Runs after any of the three outcomes, so a connection message can stack a
                    // second error dialog on top of a not-found dialog.
                    if (!GLOBAL_SESSION.connection.ErrorMessage.toString().isEmpty()) {
                        ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage.toString());
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                // A stream error, as opposed to an exception caught inside the callable, goes to
                // FatalError.
                FatalError(e.getMessage(), true);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Recalculates the item with CalculatePrice and the LITE totals in the background, then writes
     * it. Editable rows go through updateTrolleyItem_Editable, and new or re-added rows through
     * updateTrolleyItem. On failure, closing the error dialog reopens EditItem with the same item
     * and flag, so the entry can be retried.
     */
    private void ValidateTrolleyStock(TrolleyItem item, boolean editable) {
        StatusView(true, "Please Wait...");

        Observable<SparseArray<String>> myCall = Observable.fromCallable(() -> {
            SparseArray<String> myResult = new SparseArray<>();
            try {
                CalculatePrice(item);
                CalculateLineTotal_LITE(item);

                if (editable) {
                    sDB.updateTrolleyItem_Editable(item);
                } else {
                    sDB.updateTrolleyItem(item, true, true);
                }

                myResult.put(0, "0");
                myResult.put(1, "Done!!");
            } catch (Exception e) {
                e.fillInStackTrace();
                myResult.put(0, "E-0006");
                myResult.put(1, e.getMessage());
            }

            return myResult;
        });

        myCall.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> myResult) {
                StatusView(false, "");
                try {
                    if (myResult != null) {
                        String Code = Utils.Number_Map_String(myResult, 0);
                        String Message = Utils.Number_Map_String(myResult, 1);

                        if (Code.equalsIgnoreCase("0")) {
                            StatusView(false, "");
                            RefreshMethod();
                        } else {
                            ErrorDialog(Message, new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    EditItem(item, editable);
                                }

                                @Override
                                public void onError(Throwable e) {
                                }
                            });

                            StatusView(false, "");
                        }
                    } else {
                        ErrorDialog("Null Result!!");
                        StatusView(false, "");
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Removes one unit per call. A quantity of 3 becomes 2 and is repriced with the LITE totals
     * and rewritten, while any quantity of 1 or less, such as 1 or 0.5, deletes the row by its
     * RecID.
     */
    private void DeleteTrolley(TrolleyItem item) {
        StatusView(true, "Please Wait...");

        Observable<SparseArray<String>> myCall = Observable.fromCallable(() -> {
            SparseArray<String> myResult = new SparseArray<>();
            try {
                if (item.getQuantity() > 1.00F) {
                    item.setQuantity(item.getQuantity() - 1);
                    CalculatePrice(item);
                    CalculateLineTotal_LITE(item);
                    sDB.updateTrolleyItem(item, true, true);
                } else {
                    sDB.deleteTrolley(item.getRecID());
                }

                // Success sets only key 0, and a message is read from key 1 only on the error
                // path.
                myResult.put(0, "0");
            } catch (Exception e) {
                e.fillInStackTrace();
                myResult.put(0, "E-0006");
                myResult.put(1, e.getMessage());
            }

            return myResult;
        });

        myCall.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> myResult) {
                StatusView(false, "");
                try {
                    if (myResult != null) {
                        String Code = Utils.Number_Map_String(myResult, 0);
                        String Message = Utils.Number_Map_String(myResult, 1);

                        if (Code.equalsIgnoreCase("0")) {
                            StatusView(false, "");
                            RefreshMethod();
                        } else {
                            ErrorDialog(Message);
                            StatusView(false, "");
                        }
                    } else {
                        ErrorDialog("Null Result!!");
                        StatusView(false, "");
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Sends the header details from the session, the reference records from SetupPage and the
     * current resultItems to SaveDocument in the background, then parses the reply. Details and
     * myVouchers are filled on the io thread and read in onNext, which runs only after the
     * callable returns.
     */
    private void SaveRecord() {
        List<DOCDetails> Details = new ArrayList<>();
        List<POSVoucher> myVouchers = new ArrayList<>();
        StatusView(true, "Please Saving...");

        Observable<SparseArray<String>> myCall = Observable.fromCallable(() -> {
            SparseArray<String> myResult = new SparseArray<>();
            try {
                myResult = GLOBAL_SESSION.connection.SaveDocument(Debtor.Name, session.CURRENT_ADDRESS1,
                        session.CURRENT_ADDRESS2, session.CURRENT_ADDRESS3, session.CURRENT_ADDRESS4,
                        session.CURRENT_TEL, session.CURRENT_EMAIL, TXTP,
                        ACCOUNT, session.DEBGROUPCODE, curPOSTill.TILLNO, curWH.WH,
                        supervisor, curRep.RepCode, curBranch.Branch, Debtor.VATIndicator,
                        resultItems, payments, serials, preauthrecid,
                        returninvoice, emptiestill, 0.00F);

                // RESULT FETCH
                String Code = Utils.Number_Map_String(myResult, 0);
                // Reply keys: 0 code, 1 message, 2 header JSON, 3 details JSON, 4 journals, 5
                // payments, 6 vouchers. Only code "0" leads to parsing; any other code passes the
                // server's reply through to onNext unchanged.
                if (Code.equalsIgnoreCase("0")) {
                    // Voucher
                    String VoucherX = Utils.Number_Map_String(myResult, 6);
                    if (!VoucherX.isEmpty()) {
                        JSONArray jVoucher = new JSONArray(VoucherX);
                        POSVoucher bRecord;
                        for (int i = 0; i < jVoucher.length(); i++) {
                            JSONObject jRecord = jVoucher.getJSONObject(i);
                            if (jRecord != null) {
                                bRecord = JSONObjectConvert.JSON2POSVOUCHER(jRecord);
                                myVouchers.add(bRecord);
                            }
                        }
                    }

                    // Header
                    String HeaderX = Utils.Number_Map_String(myResult, 2);
                    if (!HeaderX.isEmpty()) {
                        JSONObject jRecord = new JSONObject(HeaderX);
                        myDocument = JSONObjectConvert.JSON2DOCUMENT(jRecord);
                        if (myDocument != null) {
                            // An empty account or name in the returned header is filled from the
                            // debtor before the header is stored locally with updateDOCHeader.
                            if (myDocument.ACCOUNT.isEmpty()) {
                                myDocument.ACCOUNT = Debtor.Account;
                            }

                            if (myDocument.NAME.isEmpty()) {
                                myDocument.NAME = Debtor.Name;
                            }

                            if (myVouchers.size() > 0) {
                                myDocument.UFIELD4 = myVouchers.get(0).VOUCHERNO;
                            }

                            GLOBAL_SESSION.myDB.updateDOCHeader(myDocument);
                        }
                    }

                    // Details
                    String DetailsX = Utils.Number_Map_String(myResult, 3);
                    if (!DetailsX.isEmpty()) {
                        JSONArray jDetails = new JSONArray(DetailsX);
                        DOCDetails dRecord;
                        for (int i = 0; i < jDetails.length(); i++) {
                            JSONObject jRecord = jDetails.getJSONObject(i);
                            if (jRecord != null) {
                                dRecord = JSONObjectConvert.JSON2DETAILS(jRecord);
                                Details.add(dRecord);
                            }
                        }
                    }

                    // Journals
                    String JournalsX = Utils.Number_Map_String(myResult, 4);
                    if (!JournalsX.isEmpty()) {
                        JSONArray jJournals = new JSONArray(JournalsX);
                    }

                    // Payments
                    String PaymentsX = Utils.Number_Map_String(myResult, 5);
                    if (!PaymentsX.isEmpty()) {
                        JSONArray jPayments = new JSONArray(PaymentsX);
                    }
                }
            } catch (Exception e) {
                e.fillInStackTrace();
                myResult.put(0, "E-0006");
                myResult.put(1, e.getMessage());
            }

            return myResult;
        });

        myCall.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> myResult) {
                StatusView(false, "");
                try {
                    if (myResult != null) {
                        String Code = Utils.Number_Map_String(myResult, 0);
                        // After a successful save, the stored header keys and the trolley are
                        // cleared before printing, so a printer failure afterwards cannot resubmit
                        // the same lines. Printing always uses type "N".
                        if (Code.equalsIgnoreCase("0")) {
                            // Reset Trolley
                            SharedPreferences sharedpreferences = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.putString("CURRENT_DOCNO", "");
                            editor.putString("CURRENT_TXTP", "");
                            editor.putString("ACCOUNT", "");
                            editor.putString("CURRENT_ADDRESS1", "");
                            editor.putString("CURRENT_ADDRESS2", "");
                            editor.putString("CURRENT_ADDRESS3", "");
                            editor.putString("CURRENT_ADDRESS4", "");
                            editor.putString("CURRENT_TEL", "");
                            editor.putString("CURRENT_EMAIL", "");
                            editor.putBoolean("CURRENT_LAST_STOCK", false);
                            editor.apply();
                            sDB.clearTrolley();

                            // Print
                            String PrintType = "N";
                            PrintingSale(PrintType, myDocument, Details, myVouchers, false);
                        } else {
                            ErrorDialog(Utils.Number_Map_String(myResult, 1));
                            StatusView(false, "");
                        }
                    } else {
                        ErrorDialog("Null Result!!");
                        StatusView(false, "");
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }

            @Override
            public void onError(Throwable e) {
                ErrorDialog(e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Shows a loader that cannot be closed by back or by its close button, builds the slip texts
     * in the background and, on success, starts PrintLoop at index 0.
     */
    private void PrintingSale(String PrintType, DOCHeader myDOC, List<DOCDetails> Details,
                              List<POSVoucher> Vouchers, boolean LastPrint) {
        // This local dialog shadows the dialog_view field. The loader is dismissed at the end of
        // onNext, and PrintLoop's cut prompts use the field.
        BoldDialog dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
        dialog_view.setContentView(R.layout.dialog_loader);

        dialog_view.setOnKeyListener((arg0, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        TextView StatusMessage = dialog_view.findViewById(R.id.StatusMessage);
        ImageButton imgClose = dialog_view.findViewById(R.id.btnClose);
        imgClose.setVisibility(View.GONE);
        StatusMessage.setText(HtmlCompat.fromHtml("Printing The Slip...", HtmlCompat.FROM_HTML_MODE_LEGACY));
        dialog_view.show();

        // Slip order is fixed: the document slip first, then one slip per voucher in reply order.
        // For example, a document with two vouchers gives three slips.
        final List<StringBuilder> mySlips = new ArrayList<>();

        Observable<SparseArray<String>> myCall = Observable.fromCallable(() -> {
            SparseArray<String> Mainresult = new SparseArray<>();
            try {
                StringBuilder mySlip = null;

                String SlipHeader = Utils.Number_Map_String(GLOBAL_SESSION.BR_Param, 109);
                // A failure while building any slip marks the whole batch "E-PRINT", so nothing is
                // printed, and the error dialog is shown with msgDialog.
                mySlip = myPrinter.MySlip(1, myDOC.TOTALVAT, PrintType, myDOC, Details, curPOSTill, curBranch, curCompany, curRep, SlipHeader, GLOBAL_SESSION.PRINTER_DEVICE);
                mySlips.add(mySlip);

                for (POSVoucher myVoucher : Vouchers) {
                    mySlip = myPrinter.MyVoucher(0, PrintType, myVoucher, curPOSTill, curBranch, curCompany, curRep, GLOBAL_SESSION.PRINTER_DEVICE);
                    mySlips.add(mySlip);
                }

                Mainresult.put(0, "0");
                Mainresult.put(1, "Ready");
            } catch (Exception e) {
                e.fillInStackTrace();
                Mainresult.put(0, "E-PRINT");
                Mainresult.put(1, "Exception: " + e.getMessage());
            }

            return Mainresult;
        });

        myCall.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(SparseArray<String> Mainresult) {
                StatusView(false, "");
                try {
                    String myCode = Utils.Number_Map_String(Mainresult, 0);
                    String myMessage = Utils.Number_Map_String(Mainresult, 1);

                    if (myCode.equalsIgnoreCase("0")) {
                        PrintLoop(myDOC.DOCNO, mySlips, 0);
                    } else if (myCode.equalsIgnoreCase("X")) {
                        ResetSunmiService();
                    } else {
                        ErrorDialog(myMessage, new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                            }

                            @Override
                            public void onError(Throwable e) {
                            }
                        });

                        msgDialog.show();
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }

                dialog_view.dismiss();
            }

            @Override
            public void onError(Throwable e) {
                FatalError(e.getMessage(), true);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Prints slips one at a time on the main thread, then clears the trolley and finishes once
     * index reaches the list size. For example, three slips run through indices 0, 1 and 2, and
     * index 3 ends the screen.
     */
    private void PrintLoop(String mRecID, List<StringBuilder> mSlips, int index) {
        try {
            if (mSlips.size() > index) {
                StringBuilder mySlip = mSlips.get(index);
                Map<String, String> STRResult;
                int RESCODE;

                // The device setting is matched case-insensitively: BT gives 3, USB 4, SUNMI 2,
                // HK716 1 and NET 0. Any other value, including an empty one, gives -1.
                switch (GLOBAL_SESSION.PRINTER_DEVICE.toUpperCase()) {
                    case "BT":
                        RESCODE = 3;
                        break;
                    case "USB":
                        RESCODE = 4;
                        break;
                    case "SUNMI":
                        RESCODE = 2;
                        break;
                    case "HK716":
                        RESCODE = 1;
                        break;
                    case "NET":
                        RESCODE = 0;
                        break;
                    default:
                        RESCODE = -1;
                        break;
                }

                switch (RESCODE) {
                    // The printing cases share a pattern: a CODE of "0" with ASK_TO_CUT_SLIP set
                    // shows a cut prompt, and its dismiss listener prints the next slip. Without
                    // the prompt, or when printing fails, the next slip follows at once, so a
                    // failed slip is skipped.
                    case 1:
                        STRResult = myPrinter.Print_HK716_Slip(mRecID, mySlip, null);

                        if (Utils.Map_String(STRResult, "CODE").equalsIgnoreCase("0")) {
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);

                                TextView message = dialog_view.findViewById(R.id.message);
                                TextView title = dialog_view.findViewById(R.id.title);
                                ImageButton imgClose = dialog_view.findViewById(R.id.btnClose);
                                Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                btnYes.setText("[OK]");

                                imgClose.setOnClickListener(view -> {
                                    dialog_view.dismiss();
                                });

                                btnYes.setOnClickListener(view -> dialog_view.dismiss());

                                title.setText(HtmlCompat.fromHtml("Receipt!!", HtmlCompat.FROM_HTML_MODE_LEGACY));
                                message.setText(HtmlCompat.fromHtml("Please Cut The Receipt!!", HtmlCompat.FROM_HTML_MODE_LEGACY));

                                // Both the close icon and OK dismiss the prompt, and dismissal is
                                // the only trigger for the next slip, so each slip waits for the
                                // user.
                                dialog_view.setOnDismissListener(dialog -> PrintLoop(mRecID, mSlips, index + 1));
                                dialog_view.show();
                            } else {
                                PrintLoop(mRecID, mSlips, index + 1);
                            }
                        } else {
                            PrintLoop(mRecID, mSlips, index + 1);
                        }
                        break;

                    case 2:
                        STRResult = myPrinter.Print_Woyou_Slip(mRecID, mySlip, null);
                        if (Utils.Map_String(STRResult, "CODE").equalsIgnoreCase("0")) {
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);

                                TextView message = dialog_view.findViewById(R.id.message);
                                TextView title = dialog_view.findViewById(R.id.title);
                                ImageButton imgClose = dialog_view.findViewById(R.id.btnClose);
                                Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                btnYes.setText("[OK]");

                                imgClose.setOnClickListener(view -> {
                                    dialog_view.dismiss();
                                });

                                btnYes.setOnClickListener(view -> dialog_view.dismiss());

                                title.setText(HtmlCompat.fromHtml("Receipt!!", HtmlCompat.FROM_HTML_MODE_LEGACY));
                                message.setText(HtmlCompat.fromHtml("Please Cut The Receipt!!", HtmlCompat.FROM_HTML_MODE_LEGACY));

                                dialog_view.setOnDismissListener(dialog -> PrintLoop(mRecID, mSlips, index + 1));
                                dialog_view.show();
                            } else {
                                PrintLoop(mRecID, mSlips, index + 1);
                            }
                        } else {
                            PrintLoop(mRecID, mSlips, index + 1);
                        }
                        break;

                    case 3:
                        // getBytes with no argument uses the platform default charset to turn the
                        // slip text into bytes for the Bluetooth printer.
                        byte[] ThermalSlip = mySlip.toString().getBytes();
                        STRResult = myPrinter.BTPrintData(ThermalSlip);
                        if (Utils.Map_String(STRResult, "CODE").equalsIgnoreCase("0")) {
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);

                                TextView message = dialog_view.findViewById(R.id.message);
                                TextView title = dialog_view.findViewById(R.id.title);
                                ImageButton imgClose = dialog_view.findViewById(R.id.btnClose);
                                Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                btnYes.setText("[OK]");

                                imgClose.setOnClickListener(view -> {
                                    dialog_view.dismiss();
                                });

                                btnYes.setOnClickListener(view -> dialog_view.dismiss());

                                title.setText(HtmlCompat.fromHtml("Receipt!!", HtmlCompat.FROM_HTML_MODE_LEGACY));
                                message.setText(HtmlCompat.fromHtml("Please Cut The Receipt!!", HtmlCompat.FROM_HTML_MODE_LEGACY));

                                dialog_view.setOnDismissListener(dialog -> PrintLoop(mRecID, mSlips, index + 1));
                                dialog_view.show();
                            } else {
                                PrintLoop(mRecID, mSlips, index + 1);
                            }
                        } else {
                            PrintLoop(mRecID, mSlips, index + 1);
                        }
                        break;

                    // USB and unknown devices stop the loop and finish the screen when the error
                    // closes. The trolley was already cleared after the save, so no entered lines
                    // remain.
                    case 4:
                        ErrorDialog("USB Printer[" + GLOBAL_SESSION.PRINTER_DEVICE + "] Not Supported!!", new DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                curActivity.finish();
                            }

                            @Override
                            public void onError(Throwable e) {
                                curActivity.finish();
                            }
                        });
                        break;

                    case 0:
                        STRResult = myPrinter.Print_Raw_Slip(mRecID, mySlip, null);

                        if (Utils.Map_String(STRResult, "CODE").equalsIgnoreCase("0")) {
                            if (GLOBAL_SESSION.ASK_TO_CUT_SLIP) {
                                dialog_view = new BoldDialog(curActivity, Gravity.CENTER);
                                dialog_view.setContentView(R.layout.dialog_button1);

                                TextView message = dialog_view.findViewById(R.id.message);
                                TextView title = dialog_view.findViewById(R.id.title);
                                ImageButton imgClose = dialog_view.findViewById(R.id.btnClose);
                                Button btnYes = dialog_view.findViewById(R.id.btnYes);
                                btnYes.setText("[OK]");

                                imgClose.setOnClickListener(view -> {
                                    dialog_view.dismiss();
                                });

                                btnYes.setOnClickListener(view -> dialog_view.dismiss());

                                title.setText(HtmlCompat.fromHtml("Receipt!!", HtmlCompat.FROM_HTML_MODE_LEGACY));
                                message.setText(HtmlCompat.fromHtml("Please Cut The Receipt!!", HtmlCompat.FROM_HTML_MODE_LEGACY));

                                dialog_view.setOnDismissListener(dialog -> PrintLoop(mRecID, mSlips, index + 1));
                                dialog_view.show();
                            } else {
                                PrintLoop(mRecID, mSlips, index + 1);
                            }
                        } else {
                            PrintLoop(mRecID, mSlips, index + 1);
                        }
                        break;

                    // An empty device setting asks for printer setup, while a named but unmatched
                    // device is reported as unsupported. Either way, closing the dialog finishes
                    // the screen.
                    default:
                        if (!GLOBAL_SESSION.PRINTER_DEVICE.isEmpty()) {
                            ErrorDialog("Printer[" + GLOBAL_SESSION.PRINTER_DEVICE + "] Not Supported!!", new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    curActivity.finish();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    curActivity.finish();
                                }
                            });
                        } else {
                            ErrorDialog("Please Setup Printer!!", new DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    curActivity.finish();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    curActivity.finish();
                                }
                            });
                        }

                        break;
                }
            } else {
                // Clearing again here covers the end of every completed print run, not only the
                // save path.
                sDB.clearTrolley();
                curActivity.finish();
            }
        } catch (Exception e) {
            // Exceptions inside a print step stop the loop and go to FatalError, so later slips
            // are not attempted.
            FatalError("EXCEPTION", e.getMessage());
        }
    }

}
