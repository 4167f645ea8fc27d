/*
 * Covers returns under Robolectric against the ErpStandIn server, signed in as the admin before
 * each test. It opens cash and account returns from the menu, picks a debtor, sets up a document,
 * enters and scans stock, edits and deletes trolley lines, uses the document menu, cancels, and
 * checks the price and VAT arithmetic. Helpers type a code into the stock field, answer the
 * quantity dialog through the latest dialog, and wait on the total text, since lookups finish
 * after the key press. The trolley is read back from the local database to check what was kept.
 */
package com.solrinix.genempties.view;

import static com.solrinix.genempties.ErpStandIn.Await;
import static com.solrinix.genempties.ErpStandIn.DialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genempties.ErpStandIn;
import com.solrinix.genempties.MainActivity;
import com.solrinix.genempties.R;
import com.solrinix.genempties.control.SQLliteDB;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.DEBMaster;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.TrolleyItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Cash and account returns, choosing the debtor; setting up, filling, editing and cancelling the trolley; the rules the trolley rests on. */
@RunWith(RobolectricTestRunner.class)
public class ReturnsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        ErpStandIn.SignIn(context, "ADMIN", "admin123");
    }

    private static Dialog Latest() {
        // The quantity dialog, the stock browser and the confirm dialogs are all reached through
        // the latest dialog.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Goes through the menu button rather than a hand-made intent, so the document gets the extras
     * the menu sets.
     */
    private HeaderDetailsActivity CashReturn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await(() -> ((TextView) main.findViewById(R.id.txtTitle)).getText().length() > 0);
        main.findViewById(R.id.btnCashReturns).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        HeaderDetailsActivity doc = Robolectric.buildActivity(HeaderDetailsActivity.class, next).setup().get();
        Await(() -> ((TextView) doc.findViewById(R.id.txtHeader)).getText().toString().contains("EMPTIES RETURNS"));
        return doc;
    }

    private static void Enter(HeaderDetailsActivity doc, String code) throws Exception {
        TextView edt = doc.findViewById(R.id.edtStockcode);
        edt.setText(code);
        // Setting the text and then pressing Enter submits the code as a user would.
        edt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Answers the open quantity dialog and waits for the trolley to hold the expected total. */
    private static void Quantity(HeaderDetailsActivity doc, String qty, String total) throws Exception {
        // Waits for a showing dialog that has a quantity field, since the lookup behind it
        // finishes after the key press.
        Await(() -> Latest() != null && Latest().isShowing() && Latest().findViewById(R.id.txtQty) != null);
        ((TextView) Latest().findViewById(R.id.txtQty)).setText(qty);
        Latest().findViewById(R.id.button).performClick();
        // The total is compared as text, so it must match the screen's two-decimal form, for
        // example 120.75.
        Await(() -> ((TextView) doc.findViewById(R.id.txtTotal)).getText().toString().equals(total));
    }

    private static RecyclerView.ViewHolder Row(HeaderDetailsActivity doc, int position) throws Exception {
        RecyclerView list = doc.findViewById(R.id.lstEvents);
        // A row's holder exists only once the list has laid out that row, hence the wait.
        Await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private List<TrolleyItem> Trolley() {
        return new SQLliteDB(context).getTrolleyItems("ASC");
    }

    @Test
    public void menuOpensCashReturnForTheDefaultAccountAndLastReturns() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await(() -> ((TextView) main.findViewById(R.id.txtTitle)).getText().length() > 0);
        main.findViewById(R.id.btnCashReturns).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HeaderDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Cash returns open with document type POSCSR on the CASH account.
        assertEquals("POSCSR", next.getStringExtra("TXTP"));
        assertEquals("CASH", next.getStringExtra("ACCOUNT"));
        main.findViewById(R.id.btnLastDoc).performClick();
        assertEquals(LastReturnsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountReturnPicksADebtorAndRefusesOneOnHold() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnAccReturns).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        SelectDebMasterActivity select = Robolectric.buildActivity(SelectDebMasterActivity.class, request).setup().get();
        TextView words = select.findViewById(R.id.edtWords);
        // One debtor matches riverside, and its status is H.
        words.setText("riverside");
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView list = select.findViewById(R.id.lstEvents);
        Await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent picked = shadowOf(select).getResultIntent();
        assertEquals("0", picked.getStringExtra("Status"));
        assertEquals("H", ((DEBMaster) picked.getSerializableExtra("DEBMASTER")).Status);

        // Returning the picked debtor to the menu triggers the status check. On hold stops with a
        // dialog and starts no document.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, picked);
        assertEquals("Debtor Account Status is ON HOLD", DialogText());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // The same debtor changed to status O with account BEA001 shows that an open debtor starts
        // a POSART return on its own account.
        DEBMaster open = (DEBMaster) picked.getSerializableExtra("DEBMASTER");
        open.Account = "BEA001";
        open.Status = "O";
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("Status", "0").putExtra("DEBMASTER", open));
        Intent doc = shadowOf(main).getNextStartedActivity();
        assertEquals("POSART", doc.getStringExtra("TXTP"));
        assertEquals("BEA001", doc.getStringExtra("ACCOUNT"));
    }

    @Test
    public void setupNamesTheFirstMissingRecord() throws Exception {
        // A rep code with no record makes setup report the rep.
        LOCAL_SESSION.Prefs(context).edit().putString("DEFSALESREP", "R09").commit();
        HeaderDetailsActivity doc = Robolectric.buildActivity(HeaderDetailsActivity.class,
                new Intent().putExtra("TXTP", "POSCSR").putExtra("ACCOUNT", "CASH")).setup().get();
        Await(() -> DialogText().equals("Sales Rep.[R09] Record Was Not Found!!"));
        // The rep is still missing, yet the dialog names the warehouse, so the warehouse from
        // branch parameter 5 is checked first.
        GLOBAL_SESSION.BR_Param.put(5, "W99");
        HeaderDetailsActivity noWH = Robolectric.buildActivity(HeaderDetailsActivity.class,
                new Intent().putExtra("TXTP", "POSCSR").putExtra("ACCOUNT", "CASH")).setup().get();
        Await(() -> DialogText().equals("Warehouse[W99] Record Was Not Found!!"));
        Enter(noWH, "CRT340"); // with no warehouse a scan is ignored
        assertEquals("Warehouse[W99] Record Was Not Found!!", DialogText());
    }

    @Test
    public void itemsAreAddedEditedAndDeleted() throws Exception {
        HeaderDetailsActivity doc = CashReturn();
        Enter(doc, "CRT340"); // quantity 0 is refused and the dialog stays
        Await(() -> Latest().findViewById(R.id.txtQty) != null);
        ((TextView) Latest().findViewById(R.id.txtQty)).setText("0");
        Dialog qty = Latest();
        qty.findViewById(R.id.button).performClick();
        assertEquals("The QUANTITY Cannot be ZERO", DialogText());
        assertTrue(qty.isShowing());
        qty.dismiss();

        // This barcode finds CRT340: 3 x 40.25 = 120.75.
        Enter(doc, "6001234500018");
        Quantity(doc, "3", "120.75");
        Enter(doc, "CRT340"); // the same item lands on its own line, its quantity replaced
        Quantity(doc, "2", "80.50");
        Enter(doc, "crate"); // several matches open the stock browser
        Await(() -> Latest().findViewById(R.id.lstResults) != null);
        ListView results = Latest().findViewById(R.id.lstResults);
        assertEquals(2, results.getAdapter().getCount());
        // Draws the second row and clicks its select button, as a user would.
        results.getAdapter().getView(1, null, results).findViewById(R.id.btnSelect).performClick();
        // The chosen item at quantity 1 adds 34.50, so 80.50 + 34.50 = 115.00, and the trolley
        // holds two lines.
        Quantity(doc, "1", "115.00");
        assertEquals(2, Trolley().size());

        Row(doc, 1).itemView.findViewById(R.id.btnEdit).performClick(); // CRT340, the older line
        // Editing sets CRT340 to 5: 5 x 40.25 = 201.25, and 201.25 + 34.50 = 235.75.
        Quantity(doc, "5", "235.75");
        // Delete on a line whose quantity is above 1 removes one unit: 235.75 - 40.25 = 195.50.
        Row(doc, 1).itemView.findViewById(R.id.btnDelete).performClick();
        Await(() -> ((TextView) doc.findViewById(R.id.txtTotal)).getText().toString().equals("195.50"));
        Row(doc, 0).itemView.findViewById(R.id.btnDelete).performClick(); // quantity 1: the line goes
        Await(() -> Trolley().size() == 1);
        // Only CRT340 remains, at 5 less the one unit deleted.
        assertEquals(4f, Trolley().get(0).getQuantity(), 0);

        Enter(doc, "NOSUCH");
        Await(() -> DialogText().equals("Sorry, Product[NOSUCH] Not Found!!"));
    }

    @Test
    public void scannedCodeReachesTheQuantityDialog() throws Exception {
        HeaderDetailsActivity doc = CashReturn();
        // A scanner broadcast is handled like a typed code, and the dialog title names the item
        // the barcode found.
        context.sendBroadcast(new Intent(MyAppActivity.SCAN_ACTION).putExtra(MyAppActivity.SCAN_DATA, "6001234500063"));
        Await(() -> Latest().findViewById(R.id.txtQty) != null);
        assertEquals("CODE: BTL340X24", ((TextView) Latest().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void docMenuShowsAndEditsTheHeader() throws Exception {
        HeaderDetailsActivity doc = CashReturn();
        doc.findViewById(R.id.btnEdit).performClick();
        // The document menu lists the header details, the account among them.
        assertTrue(DialogText().contains("Account: CASH"));
        Latest().findViewById(R.id.btnHeader).performClick();
        ((TextView) Latest().findViewById(R.id.txtReference)).setText("REF-7");
        ((TextView) Latest().findViewById(R.id.txtTel)).setText("031 555");
        Latest().findViewById(R.id.button).performClick();
        // The reference is kept in the local session, so it outlives the dialog.
        assertEquals("REF-7", new LOCAL_SESSION(context).DOC_REF);
        doc.findViewById(R.id.btnEdit).performClick();
        assertTrue(DialogText().contains("Telephone: 031 555"));
    }

    @Test
    public void backCancelsTheSessionOnYesAndKeepsTheTrolleyOnNo() throws Exception {
        HeaderDetailsActivity doc = CashReturn();
        Enter(doc, "BTL750");
        // 12 x 1.84 = 22.08.
        Quantity(doc, "12", "22.08");
        doc.onBackPressed();
        assertTrue(!doc.isFinishing());
        // No closes the screen but keeps the trolley in the database.
        Latest().findViewById(R.id.btnNo).performClick();
        assertTrue(doc.isFinishing());
        assertEquals(1, Trolley().size());

        HeaderDetailsActivity again = CashReturn();
        // Reopening shows the kept line's total, since the trolley comes from the database.
        assertEquals("22.08", ((TextView) again.findViewById(R.id.txtTotal)).getText().toString());
        again.findViewById(R.id.btnBack).performClick();
        assertTrue(DialogText().contains("cancel the session"));
        // Yes empties the trolley and clears the account in the local session.
        Latest().findViewById(R.id.btnYes).performClick();
        assertTrue(again.isFinishing());
        assertTrue(Trolley().isEmpty());
        assertEquals("", new LOCAL_SESSION(context).ACCOUNT);
    }

    @Test
    public void pricesAndLineTotalsFollowTheVATRules() {
        // The activity is built but not set up, and its price methods are called directly, with no
        // server involved.
        HeaderDetailsActivity doc = Robolectric.buildActivity(HeaderDetailsActivity.class).get();
        TrolleyItem item = new TrolleyItem();
        item.setPrice(11.50f);
        item.setVATRate(15);
        item.setSellDecimal(2);
        item.setCostDecimal(2);
        item.setQuantity(2);
        // Excl is the incl price divided by 1 plus the VAT rate: 11.50 / 1.15 = 10.00.
        doc.CalculatePrice(item);
        assertEquals(10.00f, item.getExcl(), 0.001);
        // For two units: 23.00 incl, 20.00 excl, and VAT is the 3.00 difference.
        doc.CalculateLineTotal_LITE(item);
        assertEquals(23.00f, item.getLineTotal(), 0.001);
        assertEquals(3.00f, item.getLineVAT(), 0.001);
        assertEquals(20.00f, item.getLineTotalExcl(), 0.001);
        item.setQuantity(1); // one unit deleted: the profit follows
        doc.CalculateLineTotal_LITE(item);
        // With no cost set, the profit is the whole excl line total: 1 x 10.00.
        assertEquals(10.00f, item.getProfit(), 0.001);
        item.setQuantity(2);

        item.setStockType("M"); // a misc item: cost is the excl price less MiscGP percent
        item.setMiscGP(20);
        item.setLinkCode("L24");
        item.setUnits(24);
        // The misc cost per unit is 10.00 less 20% = 8.00, so two units cost 16.00, and the link
        // quantity is 2 x 24 units = 48.
        doc.CalculateLineTotal_LITE(item);
        assertEquals(4.00f, item.getProfit(), 0.001); // 2 x 2.00
        assertEquals(16.00f, item.getLineTotalCostExcl(), 0.001);
        assertEquals(48f, item.getLinkQty(), 0.001);

        item.setVATRate(0);
        // At 0% VAT the excl price equals incl, so the whole 23.00 is excl and the VAT is 0.
        doc.CalculatePrice(item);
        doc.CalculateLineTotal_LITE(item);
        assertEquals(0f, item.getLineVAT(), 0);
        assertEquals(23.00f, item.getLineTotalExcl(), 0.001);
    }
}
