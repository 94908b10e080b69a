/*
 * Drives WelcomeActivity and the app's login and refresh tasks under Robolectric against the
 * DispatchServer held by the AppTest base. Each test then checks both sides: on the app side the
 * buttons, toasts, shown fragment and the static AppManager state (isLoggedOn, sessionID, user,
 * cmd, saved preferences); on the server side its users map. welcome, type and register build the
 * activity at a chosen page and fill the registration form. register needs the registration
 * fragment on screen, because it looks up fldName, fldPhone, fldEmail and btnReg there.
 */
package org.brarorio.svidetel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.brarorio.svidetel.AsyncUtils.RefreshIncidentsListTask;
import org.brarorio.svidetel.AsyncUtils.UserLoginTask;
import org.brarorio.svidetel.WelcomeFrg.FragmentSpr;
import org.brarorio.svidetel.WelcomeFrg.FragmentWelcome2;
import org.brarorio.svidetel.WelcomeFrg.FragmentWelcome3;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, registration, login and server failover, through the app's own chain to the server. */
public class RegistrationLoginTest extends AppTest {

    /**
     * setup() creates, starts and resumes the activity; the "page" extra picks the first page, so
     * tests can pass PAGE_REGISTER to skip the help pages.
     */
    WelcomeActivity welcome(int page) {
        return Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class).putExtra("page", page)).setup().get();
    }

    /**
     * findViewById returns null if the id is not on the shown fragment, so a wrong id fails here
     * with an exception rather than silently.
     */
    static void type(WelcomeActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills the registration form and sends it; returns the button. */
    Button register(WelcomeActivity a) {
        // PHONE must pass the ten-digit check that registrationStep1ChecksTheFormAndSendsIt shows
        // rejecting "12345".
        type(a, R.id.fldName, "Иван");
        type(a, R.id.fldPhone, PHONE);
        type(a, R.id.fldEmail, "ivan@example.com");
        Button btnReg = a.findViewById(R.id.btnReg);
        // The click only starts sending, so callers wait for the next fragment or for the returned
        // button to come back enabled.
        btnReg.performClick();
        return btnReg;
    }

    @Test
    public void firstLaunchWalksTheHelpPagesToRegistration() throws Exception {
        // With no page extra the activity starts at page 1, as the loop's first assert checks.
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Ten clicks walk pages 1 to 10, asserting iPage before each, and leave the registration
        // form FragmentWelcome2 on screen.
        for (int page = 1; page <= 10; page++) {
            assertEquals(page, a.iPage);
            a.findViewById(R.id.btnNext).performClick();
            waitFor(() -> true);
        }
        assertTrue(a.getFragmentManager().findFragmentById(R.id.frgmWelcome) instanceof FragmentWelcome2);

        // commitNow swaps the fragment synchronously, so the two assertions below need no wait.
        a.getFragmentManager().beginTransaction().replace(R.id.frgmWelcome, FragmentSpr.newInstance(18)).commitNow(); // the location permission page
        assertTrue(a.findViewById(R.id.btnNext).isShown());
        assertEquals(AppManager.REQUEST_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void registeredUserGoesToTheListAndLogsIn() throws Exception {
        // Clearing the login state and rerunning app.onCreate makes the app start from saved
        // preferences as on a fresh launch, so any login that follows comes from auto-login.
        DispatchServer.User u = loggedInUser();
        AppManager.isLoggedOn = false;
        AppManager.sessionID = "";
        app.onCreate(); // the next start: saved preferences, auto-login

        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // With a saved registration the welcome activity finishes at once instead of showing help
        // pages.
        assertTrue(a.isFinishing());
        startNext(IncidentsListActivity.class);
        waitFor(() -> AppManager.isLoggedOn);
        assertEquals(u.phone, AppManager.user.phone);
        // A successful login leaves a positive numeric session id, while a refused one leaves
        // "-1".
        assertTrue(Integer.parseInt(AppManager.getSessionID()) > 0);
    }

    @Test
    public void registrationStep1ChecksTheFormAndSendsIt() throws Exception {
        WelcomeActivity a = welcome(WelcomeActivity.PAGE_REGISTER);
        Button btnReg = a.findViewById(R.id.btnReg);
        type(a, R.id.fldPhone, PHONE);
        type(a, R.id.fldEmail, "ivan@example.com");
        // performClick calls the listener even when the button is disabled, so the form's checks
        // and their toasts can be tested while it is grayed out.
        assertFalse(btnReg.isEnabled());
        btnReg.performClick();
        assertEquals("Укажите имя!", ShadowToast.getTextOfLatestToast());
        type(a, R.id.fldName, "Иван");
        assertTrue(btnReg.isEnabled());
        // An e-mail without a dot after the @ disables the button again.
        type(a, R.id.fldEmail, "ivan@example");
        assertFalse(btnReg.isEnabled());
        type(a, R.id.fldEmail, "ivan@example.com");
        type(a, R.id.fldPhone, "12345");
        assertFalse(btnReg.isEnabled());
        btnReg.performClick();
        assertEquals("Номер телефона должен состоять из 10 цифр", ShadowToast.getTextOfLatestToast());

        // register retypes all three fields with valid values, and the server then stores the user
        // under PHONE.
        register(a);
        waitFor(() -> a.getFragmentManager().findFragmentById(R.id.frgmWelcome) instanceof FragmentWelcome3);
        DispatchServer.User u = server.users.get(PHONE);
        assertEquals("Иван", u.name);
        assertEquals("ivan@example.com", u.email);
        // The SMS code is checked through the console text, which must name PHONE and the code the
        // server stored.
        assertTrue(console.toString().contains("SMS to " + PHONE + ": code " + u.code));
    }

    @Test
    public void registrationWithNoServerGivesTheButtonBack() throws Exception {
        serverDown();
        WelcomeActivity a = welcome(WelcomeActivity.PAGE_REGISTER);
        Button btnReg = register(a);
        // The button is disabled right after the click and enabled again once sending fails, while
        // the form stays on FragmentWelcome2.
        assertFalse(btnReg.isEnabled());
        waitFor(btnReg::isEnabled);
        assertEquals("Недоступна сеть. Повторите позже.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.getFragmentManager().findFragmentById(R.id.frgmWelcome) instanceof FragmentWelcome2);
    }

    @Test
    public void registrationStep2WithTheSmsCodeOpensTheList() throws Exception {
        WelcomeActivity a = welcome(WelcomeActivity.PAGE_REGISTER);
        register(a);
        waitFor(() -> a.getFragmentManager().findFragmentById(R.id.frgmWelcome) instanceof FragmentWelcome3);
        DispatchServer.User u = server.users.get(PHONE);

        // A wrong code that surely differs from the real one: "0000", or "1111" if the real code
        // is "0000".
        type(a, R.id.fldVRFY, u.code.equals("0000") ? "1111" : "0000");
        Button btnConfirm = a.findViewById(R.id.btnConfirmSMS);
        btnConfirm.performClick();
        waitFor(() -> "Неверный код".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(btnConfirm.isEnabled());
        assertFalse(u.verified);

        type(a, R.id.fldVRFY, u.code);
        btnConfirm.performClick();
        // Waits both for the next activity and for the server to hold the token, so the token
        // assertion below cannot race.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && u.token != null);
        startNext(IncidentsListActivity.class);
        assertTrue(u.verified);
        assertTrue(Integer.parseInt(AppManager.sessionID) > 0);
        assertEquals(AppManager.fbToken, u.token);
        // Confirmation saves auto-logon, phone and name; registeredUserGoesToTheListAndLogsIn
        // starts from exactly these.
        assertTrue(AppManager.mSharedPreferences.getBoolean(AppManager.APP_PREFERENCES_AUTOLOGON, false));
        assertEquals(PHONE, AppManager.mSharedPreferences.getString(AppManager.APP_PREFERENCES_PHONE, ""));
        assertEquals("Иван", AppManager.mSharedPreferences.getString(AppManager.APP_PREFERENCES_NAME, ""));
    }

    @Test
    public void refusedLoginLeavesTheUserLoggedOut() throws Exception {
        // No user is registered first here, so the login is refused: sessionID becomes "-1" and
        // isLoggedOn stays false.
        new UserLoginTask(PHONE, "pass").execute((Void) null);
        waitFor(() -> AppManager.sessionID.equals("-1"));
        assertFalse(AppManager.isLoggedOn);
    }

    @Test
    public void afterAReconnectTheNextCommandGoesBehindARelogin() throws Exception {
        loggedInUser();
        String firstSession = AppManager.sessionID;
        // Code 1000 is a normal WebSocket close; every server-side connection is dropped.
        for (org.java_websocket.WebSocket conn : server.getConnections()) conn.closeConnection(1000, "gone");
        waitFor(() -> server.getConnections().isEmpty());
        // Gives the client time to see its side closed, so the refresh below meets a dead socket
        // rather than a live one.
        Thread.sleep(500); // the client sees its end of the connection closed

        // The refresh must first log in again, giving a new sessionID, and only then get its list
        // reply into AppManager.cmd.
        new RefreshIncidentsListTask().execute((Void) null);
        waitFor(() -> !AppManager.sessionID.equals(firstSession));
        assertTrue(AppManager.isLoggedOn);
        waitFor(() -> "MSG_IncidentsActualList".equals(AppManager.cmd));
    }

    @Test
    public void failoverGoesToS2AndSavesIt() throws Exception {
        server.stopServer();
        server = startServer("127.0.0.2");
        loggedInUser();
        assertEquals("wss://s2.rescue-app.example:9999",
                AppManager.mSharedPreferences.getString(AppManager.APP_PREFERENCES_LASTCONNECTION, ""));

        serverDown();
        List<String> results = new ArrayList<>();
        // Registered before the refresh so the broadcast carrying the send result cannot be
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra("result"));
            }
        }, new IntentFilter("MSG_COMMANDSEND_MSG_INCIDENTSACTUALLISTREQUEST"));
        new RefreshIncidentsListTask().execute((Void) null);
        waitFor(() -> !results.isEmpty());
        // With every server down the send reports "ERROR", and sessionID is not reset to empty.
        assertEquals("ERROR", results.get(0));
        assertNotEquals("", AppManager.sessionID);
    }
}
