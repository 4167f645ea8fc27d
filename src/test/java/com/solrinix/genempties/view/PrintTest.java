/*
 * Checks saving a return and printing its slip and refund voucher, the last-returns search and
 * reprint, the errors for printers that cannot be used, and slip and voucher text built directly
 * by GenesisPrinter. Before each test the admin signs in, and a local server socket acts as a
 * network printer. Each connection's bytes are read to the end and kept as one printed string.
 * Tests wait on the number of those strings, since printing completes after the click returns.
 */
package com.solrinix.genempties.view;

import static com.solrinix.genempties.ErpStandIn.Await;
import static com.solrinix.genempties.ErpStandIn.DialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genempties.ErpStandIn;
import com.solrinix.genempties.R;
import com.solrinix.genempties.control.SQLliteDB;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.GenesisPrinter;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.SysCompany;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Saving and printing, last returns, reprint; the slips and the choice of printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written by the listener thread and read by the test thread, so a copy-on-write list lets
     * both use it at once.
     */
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private ServerSocket printer;

    @Before
    public void signInWithANetPrinterOnThisMachine() throws Exception {
        ErpStandIn.SignIn(context, "ADMIN", "admin123");
        // Port 0 makes the system choose a free port, which is then handed to the app as the
        // printer address.
        printer = new ServerSocket(0);
        new Thread(() -> {
            // One connection holds one slip. The loop ends when close() in closePrinter makes
            // accept throw, and the catch returns.
            while (!printer.isClosed()) {
                try (Socket slip = printer.accept(); InputStream in = slip.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reads until the app closes its side, so a slip is recorded only once it has
                    // been sent in full.
                    in.transferTo(out);
                    printed.add(out.toString(StandardCharsets.UTF_8));
                } catch (Exception closed) {
                    return;
                }
            }
        }).start();
        // Device NET with a host:port address makes the app send slips over a socket to this
        // listener.
        GLOBAL_SESSION.PRINTER_DEVICE = "NET";
        GLOBAL_SESSION.PRINTER_ADDRESS = "127.0.0.1:" + printer.getLocalPort();
    }

    @After
    public void closePrinter() throws Exception {
        printer.close();
    }

    /**
     * Opens a cash return by intent, enters CRT750 and answers quantity 2. Waiting for the 57.50
     * total ensures the line is in the trolley before the caller goes on.
     */
    private HeaderDetailsActivity ReturnWithOneItem() throws Exception {
        HeaderDetailsActivity doc = Robolectric.buildActivity(HeaderDetailsActivity.class,
                new Intent().putExtra("TXTP", "POSCSR").putExtra("ACCOUNT", "CASH")).setup().get();
        Await(() -> ((TextView) doc.findViewById(R.id.txtHeader)).getText().toString().contains("EMPTIES RETURNS"));
        TextView edt = doc.findViewById(R.id.edtStockcode);
        edt.setText("CRT750");
        edt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtQty) != null);
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtQty)).setText("2");
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        Await(() -> ((TextView) doc.findViewById(R.id.txtTotal)).getText().toString().equals("57.50"));
        return doc;
    }

    private List<DOCHeader> Saved() {
        // An empty reference is passed here, while the PO-7781 lookup below narrows the headers by
        // reference.
        return GLOBAL_SESSION.myDB.getDOCHeaders("", new String[]{"POSCSR", "POSART"});
    }

    @Test
    public void doneSavesKeepsTheHeaderEmptiesTheTrolleyAndPrintsSlipAndVoucher() throws Exception {
        // The reference is set before the document opens, so both the saved header and the slip's
        // REF line carry it.
        LOCAL_SESSION.Prefs(context).edit().putString("DOC_REF", "PO-7781").commit();
        HeaderDetailsActivity doc = ReturnWithOneItem();
        doc.findViewById(R.id.btnDone).performClick();
        Await(doc::isFinishing);
        // Done prints twice: the return slip first, then the refund voucher, whose number the
        // header keeps in UFIELD4.
        Await(() -> printed.size() == 2);
        DOCHeader header = Saved().get(0);
        assertTrue(header.DOCNO.startsWith("POSCSR"));
        assertEquals(57.50f, header.TOTALINCL, 0.001);
        // Saving empties the trolley table, so the next return starts blank.
        assertTrue(new SQLliteDB(context).getTrolleyItems("ASC").isEmpty());
        assertTrue(printed.get(0).contains("EMPTIES CASH RETURN") && printed.get(0).contains(header.DOCNO));
        assertTrue(printed.get(0).contains("Thank you for returning your empties"));
        // The regex allows any run of spaces after REF:, since the slip pads the label.
        assertTrue(printed.get(0).matches("(?s).*REF: +PO-7781.*") && GLOBAL_SESSION.myDB.getDOCHeaders("PO-7781", new String[]{"POSCSR"}).size() == 1);
        assertTrue(printed.get(1).contains("REFUND VOUCHER") && printed.get(1).contains(header.UFIELD4));
    }

    private LastReturnsActivity LastReturns(int rows) throws Exception {
        LastReturnsActivity last = Robolectric.buildActivity(LastReturnsActivity.class).setup().get();
        RecyclerView list = last.findViewById(R.id.lstEvents);
        Await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return last;
    }

    @Test
    public void lastReturnsSearchesAndReprints() throws Exception {
        ReturnWithOneItem().findViewById(R.id.btnDone).performClick();
        Await(() -> printed.size() == 2);
        // A second header, of type POSART, is written straight to the database, so the list holds
        // two rows.
        DOCHeader other = new DOCHeader();
        other.TXTP = "POSART";
        other.DOCNO = "POSART999999";
        other.NAME = "Beachfront Bottle Store";
        GLOBAL_SESSION.myDB.updateDOCHeader(other);
        // Earlier slips are cleared so the reprint count starts from zero.
        printed.clear();

        // A debtor lookup for an unknown account runs first, and the empty dialog text below shows
        // it leaves no error on the list screen.
        GLOBAL_SESSION.connection.GetDebtor(GLOBAL_SESSION.APP_VERSION, "NOBODY");
        LastReturnsActivity last = LastReturns(2);
        assertEquals("", DialogText());
        TextView words = last.findViewById(R.id.edtWords);
        // Searching by the saved document number narrows the two rows to one.
        words.setText(Saved().get(0).DOCNO);
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RecyclerView list = last.findViewById(R.id.lstEvents);
        Await(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPrint).performClick();
        Await(() -> printed.size() == 2);
        // A reprint sends the slip and the voucher again. The slip carries the reprint mark and
        // lists lines as quantity x description.
        assertTrue(printed.get(0).contains("** REPRINT **") && printed.get(0).contains("2 x CRATE PLASTIC 12 X 750ML"));

        words.setText("nothing like it");
        words.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Words that match nothing show the empty form instead of rows.
        Await(() -> last.findViewById(R.id.EmptyForm).isShown());
    }

    @Test
    public void usbEmptyAndUnknownPrintersGiveTheirErrors() throws Exception {
        ReturnWithOneItem().findViewById(R.id.btnDone).performClick();
        Await(() -> printed.size() == 2);
        // Each pair is a device setting and the exact dialog it gives: USB, no printer set, and an
        // unknown name.
        String[][] cases = {{"USB", "USB Printer[USB] Not Supported!!"}, {"", "Please Setup Printer!!"}, {"LPT", "Printer[LPT] Not Supported!!"}};
        for (String[] printerCase : cases) {
            GLOBAL_SESSION.PRINTER_DEVICE = printerCase[0];
            LastReturnsActivity last = LastReturns(1);
            RecyclerView list = last.findViewById(R.id.lstEvents);
            Await(() -> list.findViewHolderForAdapterPosition(0) != null);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnPrint).performClick();
            Await(() -> DialogText().equals(printerCase[1]));
        }
        // None of these devices reaches the socket, so only the two slips from saving were
        // printed.
        assertEquals(2, printed.size());
    }

    @Test
    public void slipsAddUpAndVoucherShowsItsNumberAndAmount() {
        DOCHeader doc = new DOCHeader();
        doc.TXTP = "POSART";
        doc.DOCNO = "POSART000007";
        doc.TOTALEXCL = 40f;
        doc.TOTALVAT = 6f;
        doc.TOTALINCL = 46f;
        DOCDetails line = new DOCDetails();
        line.QTY = 1.5f;
        line.DESCRIPTION1 = "CRATE";
        line.PRICE = 30.67f;
        line.LINETOTALINCL = 46f;
        SysCompany company = new SysCompany();
        company.Name = "Depot Co";
        GenesisPrinter printer = new GenesisPrinter(context);
        // The "N" here and the "Y" in the voucher call below decide whether the reprint mark
        // appears. POSART gives the account-return heading.
        String slip = printer.MySlip(1, 0, "N", doc, Collections.singletonList(line), null, null, company, null, "", "NET").toString();
        assertTrue(slip.contains("EMPTIES ACCOUNT RETURN") && !slip.contains("REPRINT"));
        // The quantity keeps its fraction, 1.5, and the price and line total print with two
        // decimals: 30.67 and 46.00.
        assertTrue(slip.contains("1.5 x CRATE") && slip.matches("(?s).*@ 30.67 +46.00.*"));
        // The totals print on consecutive lines in the order excl, VAT, incl: 40.00 + 6.00 =
        // 46.00.
        assertTrue(slip.matches("(?s).*TOTAL EXCL +40.00\nVAT +6.00\nTOTAL INCL +46.00.*"));
        assertTrue(slip.contains("Depot Co"));
        // The result comes back as a map, and its CODE entry must be "0" here.
        assertEquals("0", printer.Print_Woyou_Slip("D7", new StringBuilder(slip), null).get("CODE")); // SUNMI chosen after the printer was made

        POSVoucher voucher = new POSVoucher();
        voucher.VOUCHERNO = "RV000042";
        voucher.AMOUNT = 46f;
        String slipV = printer.MyVoucher(0, "Y", voucher, null, null, company, null, "BT").toString();
        assertTrue(slipV.contains("RV000042") && slipV.matches("(?s).*AMOUNT +46.00.*") && slipV.contains("** REPRINT **"));
        // The voucher's third line must fit within 32 characters.
        assertTrue(slipV.split("\n")[2].length() <= 32);
    }
}
