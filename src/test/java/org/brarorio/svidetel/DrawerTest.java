/*
 * Drives the navigation drawer of IncidentsListActivity and NewIncidentActivityV2 by calling each
 * activity's item listener directly, then reads the started intent from the shadow application. It
 * also builds each started screen to check that it opens. The second test checks the settings
 * fields and that logout empties the incidents and clears auto-logon and the saved phone. It then
 * checks that logout reopens WelcomeActivity at registration and that a later start begins at the
 * help pages.
 */
package org.brarorio.svidetel;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.brarorio.svidetel.WebView.WebViewActivity;
import org.brarorio.svidetel.WelcomeFrg.FragmentSpr;
import org.brarorio.svidetel.WelcomeFrg.FragmentWelcome2;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawers of the list and of the wizard, the web pages, settings and logout. */
public class DrawerTest extends AppTest {

    /** Picks the drawer item and returns what it started. */
    Intent pick(Activity a, int item) {
        // Calling the listener skips opening the drawer; it works only because both activities
        // implement OnNavigationItemSelectedListener, as the cast requires.
        Menu menu = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu();
        ((NavigationView.OnNavigationItemSelectedListener) a).onNavigationItemSelected(menu.findItem(item));
        // Null when the item started nothing, which would make the callers' getComponent calls
        // throw.
        return shadowOf(app).getNextStartedActivity();
    }

    static String webPage(Intent i) {
        // Building the activity from the picked intent lets its cabtype extra choose the page; the
        // shadow WebView records the address instead of loading it.
        WebView web = Robolectric.buildActivity(WebViewActivity.class, i).setup().get().findViewById(R.id.webView);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void eachDrawerItemOpensItsScreen() throws Exception {
        loggedInUser();
        // Both hosts carry the same drawer, so every shared item is checked on each of them.
        for (Activity a : new Activity[]{Robolectric.buildActivity(IncidentsListActivity.class).setup().get(),
                Robolectric.buildActivity(NewIncidentActivityV2.class).setup().get()}) {
            assertEquals(IncidentsListActivity.class.getName(), pick(a, R.id.nav_incidentlist).getComponent().getClassName());
            Intent test = pick(a, R.id.nav_testincident);
            assertEquals(NewIncidentActivityV2.class.getName(), test.getComponent().getClassName());
            assertEquals("test", test.getStringExtra("incidenttype"));
            assertTrue(webPage(pick(a, R.id.nav_donate)).endsWith("/donate"));
            assertTrue(webPage(pick(a, R.id.nav_courses)).endsWith("/courses"));
            Robolectric.buildActivity(AboutActivity.class, pick(a, R.id.nav_about)).setup();
            Robolectric.buildActivity(SettingsActivity.class, pick(a, R.id.nav_settings)).setup();
        }
        // The new-incident item is checked only on the list; it must carry "normal", against
        // "test" for the test-incident item.
        IncidentsListActivity list = Robolectric.buildActivity(IncidentsListActivity.class).setup().get();
        assertEquals("normal", pick(list, R.id.nav_newincident).getStringExtra("incidenttype"));
    }

    @Test
    public void settingsShowTheUserAndLogoutReturnsToRegistration() throws Exception {
        loggedInUser();
        // Gives the app a known incident, so the later assertion that logout empties the list has
        // something to clear.
        new MSGReceiver(app).ProcessMessage("MSG_IncidentCreateResult;" + MessageRulesTest.record("7", "0", "0"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Иван", ((TextView) settings.findViewById(R.id.fldSettingsName)).getText().toString());
        assertEquals(PHONE, ((TextView) settings.findViewById(R.id.fldSettingsPhone)).getText().toString());
        assertEquals("ivan@example.com", ((TextView) settings.findViewById(R.id.fldSettingsEmail)).getText().toString());

        settings.findViewById(R.id.btnLogout).performClick();
        assertTrue(AppManager.incidents.isEmpty());
        assertFalse(AppManager.isAutoLogon);
        assertFalse(AppManager.mSharedPreferences.getBoolean(AppManager.APP_PREFERENCES_AUTOLOGON, true));
        assertEquals("", AppManager.mSharedPreferences.getString(AppManager.APP_PREFERENCES_PHONE, "?"));
        WelcomeActivity welcome = startNext(WelcomeActivity.class);
        // Idles the main looper once so the fragment transaction committed in
        // WelcomeActivity.onCreate takes effect.
        waitFor(() -> true);
        assertTrue(welcome.getFragmentManager().findFragmentById(R.id.frgmWelcome) instanceof FragmentWelcome2);

        // After the application's onCreate runs again, the new WelcomeActivity must stay open and
        // show a help page, showing that the cleared preferences no longer log the user on.
        app.onCreate(); // the next start
        WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertFalse(next.isFinishing());
        assertTrue(next.getFragmentManager().findFragmentById(R.id.frgmWelcome) instanceof FragmentSpr);
    }
}
