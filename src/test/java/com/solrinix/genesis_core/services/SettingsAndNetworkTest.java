/*
 * Robolectric tests drive the settings screen, the connection-profile screen and
 * NetworkCheckService, then check what they leave in the static GLOBAL_SESSION and on the main
 * screen. The printer test saves a NET printer pointed at a local ServerSocket, passes the
 * settings result back to MainActivity, reloads the session and prints a slip into that socket.
 * The profile test saves once with the database name empty, then again with it filled. The icon
 * test points the profile at a dead port and then at a live address, waiting for the logo to
 * change each time.
 */
package com.solrinix.genesis_core.services;

import static com.solrinix.genempties.ErpStandIn.Await;
import static com.solrinix.genempties.ErpStandIn.DialogText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrinix.genempties.ErpStandIn;
import com.solrinix.genempties.MainActivity;
import com.solrinix.genempties.R;
import com.solrinix.genempties.SplashActivity;
import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.GenesisPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Settings, the connection profile, the network icon. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndNetworkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPrinterSettingRestartsTheAppAndReachesThePrinter() throws Exception {
        ErpStandIn.SignIn(context, "ADMIN", "admin123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSettings).performClick();
        // The same Intent is reused to build SettingsActivity, as the request matched by
        // receiveResult, and again for the reset screen.
        Intent request = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        // Port 0 lets the system pick a free port; the socket stays open until the slip has been
        // read.
        try (ServerSocket printer = new ServerSocket(0)) {
            ((Spinner) settings.findViewById(R.id.spnPrinter)).setSelection(0); // NET
            ((TextView) settings.findViewById(R.id.edtPrinterAddress)).setText("127.0.0.1:" + printer.getLocalPort());
            ((CheckBox) settings.findViewById(R.id.chkAskCut)).setChecked(true);
            settings.findViewById(R.id.btnSave).performClick();
            Intent result = shadowOf(settings).getResultIntent();
            assertEquals("xx", result.getStringExtra("Status"));

            // Handing the settings result back to MainActivity is what makes it start
            // SplashActivity.
            shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
            assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // Clearing the address first means the print below reaches the socket only if ini
            // reloads the saved address.
            GLOBAL_SESSION.PRINTER_ADDRESS = "";
            GLOBAL_SESSION.ini(context, GLOBAL_SESSION.CURRENT_APPID); // as the restart does
            assertEquals("NET", GLOBAL_SESSION.PRINTER_DEVICE);
            assertEquals(true, GLOBAL_SESSION.ASK_TO_CUT_SLIP);
            // A result CODE of "0" is expected before accept, since a pending connection waits in
            // the socket's backlog.
            assertEquals("0", new GenesisPrinter(context).Print_Raw_Slip("D1", new StringBuilder("SLIP"), null).get("CODE"));
            try (Socket slip = printer.accept(); InputStream in = slip.getInputStream()) {
                // readNBytes blocks until exactly the four bytes of "SLIP" arrive or the stream
                // ends.
                assertEquals("SLIP", new String(in.readNBytes(4), StandardCharsets.UTF_8));
            }
        }
        // A fresh screen on the same Intent; its reset button must clear PRINTER_DEVICE back to
        // empty.
        SettingsActivity reset = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        reset.findViewById(R.id.btnReset).performClick();
        assertEquals("", GLOBAL_SESSION.PRINTER_DEVICE);
    }

    @Test
    public void connectionProfileRefusesAnEmptyFieldAndSaves() throws Exception {
        ConnectionsActivity connections = Robolectric.buildActivity(ConnectionsActivity.class).setup().get();
        ((TextView) connections.findViewById(R.id.edtServerAddress)).setText(ErpStandIn.Address());
        connections.findViewById(R.id.btnSave).performClick();
        // With only the server address filled in, the activity must stay open and show a dialog
        // mentioning "required".
        assertEquals(false, connections.isFinishing());
        assertEquals(true, DialogText().contains("required"));

        ((TextView) connections.findViewById(R.id.edtDBName)).setText("GENDB");
        connections.findViewById(R.id.btnSave).performClick();
        assertEquals("xx", shadowOf(connections).getResultIntent().getStringExtra("Status"));
        // The saved values are read from GLOBAL_SESSION.CurrentProfile.
        assertEquals("GENDB", GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME);
        assertEquals(ErpStandIn.Address(), GLOBAL_SESSION.CurrentProfile.ServerAddress);
    }

    @Test
    public void iconFollowsTheServer() throws Exception {
        ErpStandIn.SignIn(context, "ADMIN", "admin123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView icon = main.findViewById(R.id.imgLogo);
        NetworkCheckService service = Robolectric.buildService(NetworkCheckService.class).create().get();
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket closes when the try block ends, so nothing is listening on that port when
            // CheckServer runs.
            ErpStandIn.SetProfile(context, "http://127.0.0.1:" + closed.getLocalPort()); // nothing answers HTTP there
        }
        service.CheckServer();
        // The icon is polled with Await rather than asserted at once, so the update is not
        // expected to be synchronous.
        Await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.cloud_cross);

        ErpStandIn.SetProfile(context, ErpStandIn.Address());
        service.CheckServer();
        Await(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.cloud);
    }
}
