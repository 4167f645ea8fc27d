/*
 * Turns document and voucher data into fixed-width plain-text slips and hands them to one of four
 * printer paths. MySlip and MyVoucher build the text with shared helpers: Top for company and
 * branch, Title for the boxed heading, LR for label/value rows, Rule for separators, sized by
 * Width, then Copies repeats the result. Print_Raw_Slip and BTPrintData push their blocking socket
 * I/O through OffMain, which runs it on a new thread and waits at most 20 seconds, while the HK716
 * and SUNMI paths call their device classes directly. Printer kind and address are read from
 * GLOBAL_SESSION, so ini must have loaded the settings first.
 */
package com.solrinix.genesis_core.control;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.POSTillMaster;
import com.solrinix.genesis_core.model.POSVoucher;
import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genesis_core.model.SysCompany;
import com.solrinix.genesis_core.model.SysSalesRep;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import devices.HK716Printer;
import devices.SunmiPrinter;

/**
 * The slip printer (MyAppActivity.myPrinter): builds slips as plain text and sends them to the
 * printer set in Settings. Print calls answer {"CODE","MESSAGE"}; CODE "0" = printed.
 * The third parameter of the Print_*_Slip calls (Object extra) is not used: the callers pass null.
 */
public class GenesisPrinter {
    /**
     * The standard Bluetooth Serial Port Profile UUID, used to open an RFCOMM channel to the
     * printer.
     */
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte[] CUT = {0x1D, 0x56, 66, 0}; // ESC/POS GS V 66 0: feed and cut
    private static final int TIMEOUT = 5000;               // ms, connect and write

    private final Context context;

    public GenesisPrinter(Context context) {
        this.context = context;
        // Binds only if settings already name SUNMI when the printer is made, so
        // GLOBAL_SESSION.PRINTER_DEVICE must be loaded before construction.
        if ("SUNMI".equalsIgnoreCase(GLOBAL_SESSION.PRINTER_DEVICE)) {
            BindSunmi();
        }
    }

    /** (Re)binds the SUNMI printer service. */
    public void BindSunmi() {
        // Called from the constructor and from Print_Woyou_Slip when the service is not bound.
        SunmiPrinter.unbind();
        SunmiPrinter.bind();
    }

    // Slips

    /** The return document's slip. VAT printed is myDOC.TOTALVAT (sVat is not used). */
    public StringBuilder MySlip(int copies, float sVat, String xRePrint, DOCHeader myDOC, List<DOCDetails> lines,
                                POSTillMaster till, SysBranch branch, SysCompany company, SysSalesRep rep,
                                String slipHeader, String device) {
        int w = Width(device);
        // POSCSR and POSART get readable titles; any other type prints its type code as the title.
        String title = "POSCSR".equalsIgnoreCase(myDOC.TXTP) ? "EMPTIES CASH RETURN"
                : "POSART".equalsIgnoreCase(myDOC.TXTP) ? "EMPTIES ACCOUNT RETURN" : myDOC.TXTP;

        StringBuilder s = new StringBuilder();
        Top(s, w, company, branch);
        if (!Empty(slipHeader)) {
            // A multi-line header is split on LF or CRLF and each line is centered on its own.
            for (String h : slipHeader.split("\\r?\\n")) {
                s.append(Center(h.trim(), w));
            }
        }
        Title(s, w, title, xRePrint);
        s.append(LR("DOC NO:", myDOC.DOCNO, w));
        // Trimmed so a missing time leaves no trailing space; both missing give an empty value.
        s.append(LR("DATE:", (Text(myDOC.TRANDATE) + " " + Text(myDOC.TRANTIME)).trim(), w));
        // The till record's number and name when given, else the number stored on the document;
        // Rep below works the same way.
        s.append(LR("TILL:", Till(till, myDOC.TILLNO), w));
        s.append(LR("REP:", Rep(rep, myDOC.REPCODE), w));
        s.append(LR("ACCOUNT:", myDOC.ACCOUNT, w));
        if (!Empty(myDOC.NAME)) {
            // The customer name gets its own line, cut (not wrapped) to the width.
            s.append(Fit(myDOC.NAME, w));
        }
        if (!Empty(myDOC.REFERENCE)) {
            s.append(LR("REF:", myDOC.REFERENCE, w));
        }
        s.append(Rule('-', w));
        if (lines != null) {
            for (DOCDetails d : lines) {
                // Each item takes two rows: quantity and description, then unit price and line
                // total. With w 42, a price of "10.00" and a total of "20.00", the second row is "
                // @ 10.00", 27 spaces, then "20.00".
                s.append(Fit(Utils.formatWeight(d.QTY) + " x " + Text(d.DESCRIPTION1), w));
                s.append(LR("   @ " + Utils.formatDecimal(d.PRICE), Utils.formatDecimal(d.LINETOTALINCL), w));
            }
        }
        s.append(Rule('-', w));
        s.append(LR("TOTAL EXCL", Utils.formatDecimal(myDOC.TOTALEXCL), w));
        s.append(LR("VAT", Utils.formatDecimal(myDOC.TOTALVAT), w));
        s.append(LR("TOTAL INCL", Utils.formatDecimal(myDOC.TOTALINCL), w));
        s.append(Rule('=', w));
        return Copies(s, copies);
    }

    /** A refund voucher's slip. */
    public StringBuilder MyVoucher(int copies, String xRePrint, POSVoucher voucher, POSTillMaster till,
                                   SysBranch branch, SysCompany company, SysSalesRep rep, String device) {
        int w = Width(device);
        StringBuilder s = new StringBuilder();
        Top(s, w, company, branch);
        Title(s, w, "REFUND VOUCHER", xRePrint);
        s.append(LR("VOUCHER NO:", voucher.VOUCHERNO, w));
        s.append(LR("DOC NO:", voucher.DOCNO, w));
        s.append(LR("ACCOUNT:", voucher.ACCOUNT, w));
        s.append(LR("ISSUE DATE:", voucher.ISSUEDATE, w));
        s.append(Rule('-', w));
        s.append(LR("AMOUNT", Utils.formatDecimal(voucher.AMOUNT), w));
        s.append(Rule('-', w));
        // The voucher carries no till or rep code, so without the records these rows print an
        // empty value.
        s.append(LR("TILL:", Till(till, ""), w));
        s.append(LR("REP:", Rep(rep, ""), w));
        s.append(Rule('=', w));
        return Copies(s, copies);
    }

    // Printers

    /** NET: raw TCP to PRINTER_ADDRESS ("host:port", port 9100 by default), the slip then a cut. */
    public Map<String, String> Print_Raw_Slip(String docNo, StringBuilder slip, Object extra) {
        // An empty address fails at once, before any thread is started.
        String address = Text(GLOBAL_SESSION.PRINTER_ADDRESS).trim();
        if (address.isEmpty()) {
            return Result("E-PRINT", "Printer Address Not Set!!");
        }
        return OffMain(() -> {
            try {
                int i = address.lastIndexOf(':');
                String host = i > 0 ? address.substring(0, i) : address;
                int port = i > 0 ? Integer.parseInt(address.substring(i + 1).trim()) : 9100;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);
                    OutputStream out = socket.getOutputStream();
                    // The slip goes as UTF-8, then the cut command.
                    out.write(slip.toString().getBytes(StandardCharsets.UTF_8));
                    out.write(CUT);
                    out.flush();
                }
                return Result("0", "Printed");
            } catch (Exception e) {
                return Result("E-PRINT", "Printer[" + address + "]: " + Msg(e));
            }
        }, "E-PRINT");
    }

    /** HK716 device: open, print, cut, close. */
    public Map<String, String> Print_HK716_Slip(String docNo, StringBuilder slip, Object extra) {
        HK716Printer printer = new HK716Printer();
        // The finally block calls close whether open, print or cut failed or not.
        try {
            printer.open();
            printer.printText(slip.toString());
            printer.cutPaper();
            return Result("0", "Printed");
        } catch (Exception e) {
            return Result("E-PRINT", Msg(e));
        } finally {
            printer.close();
        }
    }

    /** SUNMI built-in printer: its service is bound here when SUNMI was chosen after this printer was made. */
    public Map<String, String> Print_Woyou_Slip(String docNo, StringBuilder slip, Object extra) {
        try {
            // Covers SUNMI being chosen after this printer was made, when the constructor did not
            // bind.
            if (!SunmiPrinter.isBound()) {
                BindSunmi();
            }
            SunmiPrinter.printText(slip.toString());
            return Result("0", "Printed");
        } catch (Exception e) {
            return Result("E-PRINT", Msg(e));
        }
    }

    /** BT: RFCOMM serial socket to the printer whose MAC is PRINTER_ADDRESS. */
    public Map<String, String> BTPrintData(byte[] data) {
        // Sends the bytes as given: the caller encodes the slip, and no cut command is added here.
        return OffMain(() -> {
            try {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                if (adapter == null) {
                    return Result("E-BT", "No Bluetooth Adapter!!");
                }
                if (!adapter.isEnabled()) {
                    return Result("E-BT", "Bluetooth Is Not Enabled!!");
                }
                // checkBluetoothAddress accepts only upper-case hex, so the stored MAC is
                // upper-cased first.
                String mac = Text(GLOBAL_SESSION.PRINTER_ADDRESS).trim().toUpperCase();
                if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
                    return Result("E-BT", "Invalid Bluetooth Address[" + mac + "]!!");
                }
                BluetoothDevice device = adapter.getRemoteDevice(mac);
                // try-with-resources closes the socket after the flush, also when connect or write
                // throws.
                try (BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID)) {
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(data);
                    out.flush();
                }
                return Result("0", "Printed");
            } catch (Exception e) { // IOException, SecurityException (no permission)...
                return Result("E-BT", Msg(e));
            }
        }, "E-BT");
    }

    // Helpers

    /** Runs a blocking print job on its own thread (callers are on the main thread) and waits. */
    private static Map<String, String> OffMain(Callable<Map<String, String>> job, String errCode) {
        FutureTask<Map<String, String>> task = new FutureTask<>(job);
        new Thread(task, "GenesisPrinter").start();
        try {
            // Waits four times TIMEOUT, 20000 ms, so the calling thread is blocked at most that
            // long.
            return task.get(4L * TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Interrupts the worker and reports a timeout under the caller's error code.
            task.cancel(true);
            return Result(errCode, "Printer Timeout!!");
        } catch (Exception e) {
            // Other failures of the wait, such as the waiting thread being interrupted, also
            // return the caller's error code.
            return Result(errCode, Msg(e));
        }
    }

    private static Map<String, String> Result(String code, String message) {
        Map<String, String> result = new HashMap<>();
        result.put("CODE", code);
        result.put("MESSAGE", message);
        return result;
    }

    private static String Msg(Throwable e) {
        // Some exceptions have no message; toString then gives at least the class name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Characters per line: 32 for "BT", 42 for every other device.
     */
    private static int Width(String device) {
        return "BT".equalsIgnoreCase(device) ? 32 : 42;
    }

    /** Company name and VAT no, branch name, address and tel. */
    private static void Top(StringBuilder s, int w, SysCompany company, SysBranch branch) {
        if (company != null) {
            s.append(Center(company.Name, w));
            if (!Empty(company.VATNo)) {
                s.append(Center("VAT NO: " + company.VATNo, w));
            }
        }
        if (branch != null) {
            s.append(Center(branch.Name, w));
            if (!Empty(branch.Address1)) {
                s.append(Center(branch.Address1, w));
            }
            if (!Empty(branch.Address2)) {
                s.append(Center(branch.Address2, w));
            }
            if (!Empty(branch.Telephone)) {
                s.append(Center("TEL: " + branch.Telephone, w));
            }
        }
    }

    private static void Title(StringBuilder s, int w, String title, String xRePrint) {
        s.append(Rule('=', w)).append(Center(title, w));
        if ("Y".equalsIgnoreCase(xRePrint)) {
            s.append(Center("** REPRINT **", w));
        }
        s.append(Rule('=', w));
    }

    private static String Till(POSTillMaster till, String tillNo) {
        return till == null || Empty(till.TILLNO) ? Text(tillNo) : (till.TILLNO + " " + Text(till.TILLNAME)).trim();
    }

    private static String Rep(SysSalesRep rep, String repCode) {
        return rep == null || Empty(rep.RepCode) ? Text(repCode) : (rep.RepCode + " " + Text(rep.RepName)).trim();
    }

    /** The slip `copies` times (at least once), each followed by feed lines. */
    private static StringBuilder Copies(StringBuilder one, int copies) {
        StringBuilder all = new StringBuilder();
        // Zero or negative copies still print once; the three newlines feed paper between copies.
        for (int i = 0; i < Math.max(1, copies); i++) {
            all.append(one).append("\n\n\n");
        }
        return all;
    }

    private static String Text(String s) {
        return s == null ? "" : s;
    }

    private static boolean Empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String Fit(String text, int w) {
        String t = Text(text);
        // Longer text is cut to w, not wrapped.
        return (t.length() > w ? t.substring(0, w) : t) + "\n";
    }

    private static String Center(String text, int w) {
        String t = Text(text).trim();
        if (t.length() >= w) {
            return Fit(t, w);
        }
        // Pads only the left; for an odd gap the extra space is dropped: "TOTAL" in 42 gets (42 -
        // 5) / 2 = 18 spaces.
        return Pad(' ', (w - t.length()) / 2) + t + "\n";
    }

    /** Left text and right text on one line; the left is cut to make room. */
    private static String LR(String left, String right, int w) {
        String r = Text(right);
        if (r.length() > w) {
            r = r.substring(0, w);
        }
        String l = Text(left);
        // One column is kept for the gap. With w 32 and a 30-character right value, room is 1, so
        // "ACCOUNT:" is cut to "A" with one space before the value; with 31 or more characters
        // room is 0 and only the right value prints.
        int room = w - r.length() - 1;
        if (room <= 0) {
            return r + "\n";
        }
        if (l.length() > room) {
            l = l.substring(0, room);
        }
        return l + Pad(' ', w - l.length() - r.length()) + r + "\n";
    }

    private static String Rule(char c, int w) {
        return Pad(c, w) + "\n";
    }

    /** n times c (String.repeat is missing before API 33). */
    private static String Pad(char c, int n) {
        // Negative n gives an empty string.
        char[] a = new char[Math.max(0, n)];
        Arrays.fill(a, c);
        return new String(a);
    }
}
