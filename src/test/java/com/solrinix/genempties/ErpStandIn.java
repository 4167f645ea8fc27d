package com.solrinix.genempties;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Test support: the ERP stand-in from stubs/ on a free port of this machine, and the app's way to it. */
public final class ErpStandIn {
    private static Process server;
    private static int port;

    public static synchronized String Address() throws Exception {
        if (server == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            server = new ProcessBuilder("python3", "stubs/erp_server.py", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(new File("target/erp_server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (i > 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }
        return "http://127.0.0.1:" + port;
    }

    /** Keeps a connection profile to the stand-in, as ConnectionsActivity does. */
    public static void SetProfile(Context context, String address) {
        context.getSharedPreferences(GLOBAL_SESSION.PREFS_CONNECTION, Context.MODE_PRIVATE).edit()
                .putString("SERVER_ADDRESS", address).putString("DB_NAME", "GENDB").commit();
        GLOBAL_SESSION.ini(context, BuildConfig.APPLICATION_ID);
    }

    /** Signs a seed user in as SplashActivity does, and loads the parameters as the main menu does. */
    public static void SignIn(Context context, String usercode, String password) throws Exception {
        SetProfile(context, Address());
        GLOBAL_SESSION.SignIn(context, usercode, password);
        GLOBAL_SESSION.LoadLocalParameters(context, usercode);
    }

    /** Runs the main looper until the condition holds, giving background work up to 10 s. */
    public static void Await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; dialog: " + DialogText());
            }
            Thread.sleep(20);
        }
    }

    /** The message of the newest dialog that is showing, "" when none. */
    public static String DialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
