/*
 * Runs the splash screen and main menu under Robolectric against the ErpStandIn server. It checks
 * where a fresh install goes, how bad sign-ins are refused, logout, and the header tap that
 * reloads parameters. Each test builds the next activity by hand from the intent the previous one
 * asked to start. Await runs the main looper while server calls finish in the background. Results
 * are checked by reading GLOBAL_SESSION and LOCAL_SESSION directly.
 */
package com.solrinix.genempties;

import static com.solrinix.genempties.ErpStandIn.Await;
import static com.solrinix.genempties.ErpStandIn.DialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start and sign-in, logout, reloading the parameters. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String Text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Stores a connection profile before the splash is built, which the fresh start in the first
     * test lacks. It then types the credentials and clicks sign in without waiting for the answer.
     */
    private SplashActivity SignInForm(String user, String password) throws Exception {
        ErpStandIn.SetProfile(context, ErpStandIn.Address());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((TextView) splash.findViewById(R.id.edtUserCode)).setText(user);
        ((TextView) splash.findViewById(R.id.edtPassword)).setText(password);
        splash.findViewById(R.id.btnSignIn).performClick();
        return splash;
    }

    @Test
    public void freshInstallOpensConnectionsThenSignInOpensTheMenu() throws Exception {
        // Robolectric starts each test with empty preferences, so with no profile stored the
        // splash asks for ConnectionsActivity.
        SplashActivity fresh = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(ConnectionsActivity.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());

        SplashActivity splash = SignInForm("ADMIN", "admin123");
        // The splash finishes only after the server accepts the sign-in, so the next started
        // activity is read after that.
        Await(splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The title needs the user's name from the server, so it is awaited rather than read at
        // once.
        Await(() -> Text(main, R.id.txtTitle).equals("Admin User's MENU"));
        assertEquals("GenEmpties //GENDB", Text(main, R.id.txtHeader));
        assertEquals("Powered by Genesis 5.38.31", Text(main, R.id.txtFooter));
        Await(() -> ((ImageView) main.findViewById(R.id.picMain)).getDrawable() != null); // the server's picture
    }

    @Test
    public void emptyFieldOrWrongPasswordIsRefused() throws Exception {
        SplashActivity empty = SignInForm("ADMIN", "");
        // The empty-field dialog shows at once, with no server call, so it is asserted without a
        // wait.
        assertTrue(DialogText().contains("Please enter"));
        SplashActivity wrong = SignInForm("ADMIN", "nope");
        // A wrong password needs the server's answer, so this waits for a dialog other than the
        // empty-field one.
        Await(() -> !DialogText().isEmpty() && !DialogText().contains("Please enter"));
        assertTrue(new LOCAL_SESSION(context).USERCODE.isEmpty());
        assertTrue(!empty.isFinishing() && !wrong.isFinishing());
    }

    @Test
    public void logoutReachesTheSignInForm() throws Exception {
        ErpStandIn.SignIn(context, "CLERK", "clerk123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back from the menu opens a closing-method dialog instead of finishing.
        main.onBackPressed();
        ErpStandIn.Await(() -> DialogText().contains("Closing Method"));
        assertTrue(!main.isFinishing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        Await(main::isFinishing);
        // Logging out clears the stored user code. The profile stays, so the new splash opens on
        // the sign-in page.
        assertEquals("", new LOCAL_SESSION(context).USERCODE);
        Intent next = shadowOf(main).getNextStartedActivity();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.pageSignIn).getVisibility());
    }

    @Test
    public void headerTapReloadsOrBlocks() throws Exception {
        ErpStandIn.SignIn(context, "ADMIN", "admin123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Await(() -> Text(main, R.id.txtTitle).equals("Admin User's MENU"));
        ((TextView) main.findViewById(R.id.txtTitle)).setText("");
        main.findViewById(R.id.txtHeader).performClick();
        Await(() -> Text(main, R.id.txtTitle).equals("Admin User's MENU"));

        // With the branch rows deleted, the reload cannot complete and the app asks the user to
        // sign in again. A new splash then shows the sign-in form.
        GLOBAL_SESSION.myDB.getWritableDatabase().delete("SysBranch", null, null);
        main.findViewById(R.id.txtHeader).performClick();
        Await(() -> DialogText().contains("sign in again"));
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, next.findViewById(R.id.pageSignIn).getVisibility());
    }
}
