/*
 * Runs the incident list and the new-incident wizard against AppTest's dispatch server. Each test
 * first logs a user in and sets the device fix and location permissions through shadows. Screens
 * are then driven by clicks, with waitFor running the main looper until server replies arrive.
 * callRescuers walks the whole wizard, from the list's large button through types, map and details
 * to the 112 dialog, and returns what the server stored, so one test can try each 112 answer in
 * turn. The other tests cover the refused marker, the missing description, stepping back, a failed
 * send and address suggestions.
 */
package org.brarorio.svidetel;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The incident list, the own location sent to the server, the new-incident wizard and its address suggestions. */
public class IncidentListWizardTest extends AppTest {
    /**
     * The device fix used by deviceAt; the server-side assertions expect it rounded to five
     * decimals, 59.93861 and 30.31417.
     */
    static final double LAT = 59.9386111, LON = 30.3141667;

    /** Location allowed, and a fix on the device. */
    void deviceAt(double lat, double lon) {
        // Without these grants the app treats location as not allowed even though a fix exists, as
        // the permission test relies on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    static void press(int which) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the main looper so the work posted by the button happens before the test goes on.
        waitFor(() -> true);
    }

    static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog is showing, so a failed comparison shows a readable
        // value instead of a NullPointerException.
        return d != null && d.isShowing() ? String.valueOf(((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText()) : "";
    }

    static void clickType(NewIncidentActivityV2 w, int position) {
        ListView lv = w.findViewById(R.id.lvIncidentTypes);
        // performItemClick needs a row view, so a fresh one is built from the adapter; the
        // fragment's listener only uses the position.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    /** Types page -> map page with the marker shown. */
    static void toMap(NewIncidentActivityV2 w, int... types) throws Exception {
        // The types fragment arrives through a transaction, so its list exists only after the
        // looper has run.
        waitFor(() -> w.findViewById(R.id.lvIncidentTypes) != null);
        for (int t : types) clickType(w, t);
        w.findViewById(R.id.btnTypesNext).performClick();
        // Waits for both the tab switch and the marker, which exists only once the map's
        // onMapReady has placed it.
        waitFor(() -> w.getActiveTab() == NewIncidentActivityV2.TAB_MAP && w.fragMap.incidentMarker != null);
    }

    static void toDetails(NewIncidentActivityV2 w) throws Exception {
        w.findViewById(R.id.btnMapNext).performClick();
        // The description field is the sign that the details page's view has been built.
        waitFor(() -> w.findViewById(R.id.fldDescription) != null);
    }

    @Test
    public void listShowsTheUsersIncidentsRefreshesAndOpensOne() throws Exception {
        DispatchServer.User u = loggedInUser();
        serverIncident(u, 501, 59.935, 30.336); // a rescuer lives here: on site at once
        IncidentsListActivity list = Robolectric.buildActivity(IncidentsListActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.idActualEvents);
        // The incidents arrive from the server asynchronously, so the adapter's count is polled.
        waitFor(() -> lv.getAdapter().getCount() == 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("501", ((TextView) row.findViewById(R.id.fldIncListID)).getText().toString());
        assertEquals("Спасатель на месте", ((TextView) row.findViewById(R.id.fldIncListStatus)).getText().toString());
        assertEquals("Адрес 501", ((TextView) row.findViewById(R.id.fldIncListAddress)).getText().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnNewIncident).getVisibility());
        // With a non-empty list the small button shows and the large one hides; the empty-list
        // test checks the reverse.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.btnNewIncidentLARGE).getVisibility());

        serverIncident(u, 502, 55.0, 20.0); // nobody near
        SwipeRefreshLayout swipe = list.findViewById(R.id.swipeContainer);
        // The refresh listener is a private field of SwipeRefreshLayout, so reflection reaches it
        // to do what a user's swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> lv.getAdapter().getCount() == 2);
        // Row 0 is now incident 502, so the newer incident comes first and 501 moves to position
        // 1, which the click below opens.
        assertEquals("Поиск спасателей", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.fldIncListStatus)).getText().toString());

        // The old row view is passed, but the position alone picks the incident.
        lv.performItemClick(row, 1, 1);
        assertEquals("501", startNext(IncidentActivity.class).mIncidentID);
    }

    @Test
    public void anEmptyListShowsOnlyTheLargeCallButton() throws Exception {
        loggedInUser();
        IncidentsListActivity list = Robolectric.buildActivity(IncidentsListActivity.class).setup().get();
        // An empty list gives no count change to wait for, so the test waits for the list reply's
        // command name instead.
        waitFor(() -> "MSG_IncidentsActualList".equals(AppManager.cmd));
        assertEquals(View.VISIBLE, list.findViewById(R.id.btnNewIncidentLARGE).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewById(R.id.btnNewIncident).getVisibility());
    }

    @Test
    public void openingTheListSendsTheOwnLocationOnlyWhenAllowed() throws Exception {
        DispatchServer.User u = loggedInUser();
        deviceAt(LAT, LON);
        // The fix stays, but the grants are withdrawn, so opening the list must not send the
        // location.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        serverIncident(u, 503, 55.0, 20.0);
        Robolectric.buildActivity(IncidentsListActivity.class).setup();
        waitFor(() -> AppManager.getIncidentByID("503") != null); // the list's request goes after the location's
        // u.lat keeps its default 0 because no location reached the server.
        assertEquals(0, u.lat, 0);

        AppManager.locationHelper = null; // as at a new start
        deviceAt(LAT, LON);
        Robolectric.buildActivity(IncidentsListActivity.class).setup();
        waitFor(() -> u.lat != 0);
        // 59.9386111 rounded to five decimals is 59.93861, and 30.3141667 is 30.31417.
        assertEquals(59.93861, u.lat, 0);
        assertEquals(30.31417, u.lon, 0);
    }

    /** Walks the wizard from the list's large button to the server and back; the 112 button is given. */
    DispatchServer.Incident callRescuers(IncidentsListActivity list, int button112) throws Exception {
        // The count from before lets the wait below recognise the new incident.
        int before = server.incidents.size();
        list.findViewById(R.id.btnNewIncidentLARGE).performClick();
        // The first-call dialog shows only until a call has been made, so only the first pass
        // answers it.
        if (!AppManager.isFirstCallMade()) {
            assertEquals("Ваш первый вызов", dialogTitle());
            press(DialogInterface.BUTTON_NEGATIVE);
        }
        NewIncidentActivityV2 w = startNext(NewIncidentActivityV2.class);
        // Positions 1 and 2 are the second and third types, which the server receives as
        // "ДТП,Пожар".
        toMap(w, 1, 2);
        LatLng at = w.fragMap.incidentMarker.getPosition();
        // The marker starts at the fix that deviceAt set.
        assertEquals(LAT, at.latitude, 1e-9);
        assertEquals(LON, at.longitude, 1e-9);
        w.fragMap.incidentMarker.setPosition(new LatLng(59.94, 30.32)); // dragged
        toDetails(w);
        ((EditText) w.findViewById(R.id.fldAddress)).setText("Невский проспект, 1");
        ((EditText) w.findViewById(R.id.fldDescription)).setText("Двое пострадавших; один без сознания");
        // Sets the field directly rather than checking the radio button; the server then receives
        // injured "1".
        w.fragDetails.iHelpToOtherMe = 1;
        w.findViewById(R.id.btnNext1).performClick();
        assertEquals("Вызвать службу спасения (112)?", dialogTitle());
        // The answer decides is112: positive gives "2" and a dial intent, negative "1", neutral
        // "0", as the test below checks.
        press(button112);
        waitFor(() -> server.incidents.size() > before && w.isFinishing());
        // Takes the last value in the server map's iteration order as the new incident.
        DispatchServer.Incident inc = server.incidents.values().stream().reduce((a, b) -> b).get();
        started.clear(); // the dialer, then the list opens the new incident
        waitFor(() -> {
            // Drains every started intent; the dial intent has no component, so the wait ends only
            // when an explicit activity start arrives.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i);
            return started.stream().anyMatch(i -> i.getComponent() != null);
        });
        Intent opened = started.stream().filter(i -> i.getComponent() != null).findFirst().get();
        assertEquals(IncidentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(String.valueOf(inc.id), opened.getStringExtra("incidentid"));
        return inc;
    }

    /**
     * Shared between callRescuers, which fills it, and the test, which finds the dial intent in
     * it; each call clears it first.
     */
    final List<Intent> started = new ArrayList<>();

    @Test
    public void theWizardCreatesTheIncidentAndTheListOpensIt() throws Exception {
        loggedInUser();
        deviceAt(LAT, LON);
        IncidentsListActivity list = Robolectric.buildActivity(IncidentsListActivity.class).setup().get();

        DispatchServer.Incident inc = callRescuers(list, DialogInterface.BUTTON_POSITIVE);
        assertEquals("ДТП,Пожар", inc.types);
        assertEquals(59.94, inc.lat, 0);
        assertEquals(30.32, inc.lon, 0);
        assertEquals(LAT, inc.myLat, 0);
        assertEquals("Невский проспект, 1", inc.address);
        assertEquals("Двое пострадавших%% один без сознания", inc.description); // ";" goes out as "%%", as in chat
        assertEquals("Двое пострадавших; один без сознания", AppManager.getIncidentByID(String.valueOf(inc.id)).description);
        assertEquals("1", inc.injured);
        assertEquals("normal", inc.incidenttype);
        assertEquals("2", inc.is112);
        Intent dial = started.stream().filter(i -> Intent.ACTION_DIAL.equals(i.getAction())).findFirst().get();
        assertEquals("tel:112", dial.getDataString());
        assertTrue(AppManager.isFirstCallMade());

        // These passes skip the first-call dialog, since isFirstCallMade is now true.
        assertEquals("1", callRescuers(list, DialogInterface.BUTTON_NEGATIVE).is112);
        assertEquals("0", callRescuers(list, DialogInterface.BUTTON_NEUTRAL).is112);
    }

    @Test
    public void theWizardRefusesAnUnplacedMarkerAndAnUndescribedOtherAndStepsBack() throws Exception {
        loggedInUser(); // location not allowed: the marker starts at the fallback point
        NewIncidentActivityV2 w = Robolectric.buildActivity(NewIncidentActivityV2.class,
                new Intent(app, NewIncidentActivityV2.class).putExtra("incidenttype", "test")).setup().get();
        toMap(w);
        // The marker's starting coordinates are compared with zero tolerance.
        assertEquals(59.943073, w.fragMap.incidentMarker.getPosition().latitude, 0);
        assertEquals(30.331133, w.fragMap.incidentMarker.getPosition().longitude, 0);
        // An unmoved marker is refused: an error dialog appears and the wizard stays on the map
        // tab.
        w.findViewById(R.id.btnMapNext).performClick();
        assertEquals("Ошибка", dialogTitle());
        assertEquals(NewIncidentActivityV2.TAB_MAP, (int) w.getActiveTab());
        // Dismissed so that the next dialogTitle call reports the following dialog, not this one.
        ShadowDialog.getLatestDialog().dismiss();

        w.fragMap.incidentMarker.setPosition(new LatLng(59.94, 30.32));
        toDetails(w);
        w.findViewById(R.id.btnNext1).performClick(); // no type chosen: "Другое", and no description
        assertEquals("Укажите подробности", dialogTitle());
        press(DialogInterface.BUTTON_NEGATIVE);

        // Back steps the wizard one page at a time rather than closing it.
        w.onBackPressed();
        waitFor(() -> w.getActiveTab() == NewIncidentActivityV2.TAB_MAP);
        w.onBackPressed();
        waitFor(() -> w.findViewById(R.id.lvIncidentTypes) != null);
        // Cancel on the first page finishes the wizard and starts the list, which startNext then
        // checks.
        w.findViewById(R.id.btnTypesCancel).performClick();
        assertTrue(w.isFinishing());
        startNext(IncidentsListActivity.class);
    }

    @Test
    public void aWizardSendWithNoServerGivesTheButtonBack() throws Exception {
        loggedInUser();
        deviceAt(LAT, LON);
        NewIncidentActivityV2 w = Robolectric.buildActivity(NewIncidentActivityV2.class,
                new Intent(app, NewIncidentActivityV2.class).putExtra("incidenttype", "normal")).setup().get();
        toMap(w, 0);
        toDetails(w);
        // The server stops only after the details page is shown, so only the send itself fails.
        serverDown();
        w.findViewById(R.id.btnNext1).performClick();
        // Neutral skips 112, so no dialer starts and the send runs straight into the failure.
        press(DialogInterface.BUTTON_NEUTRAL);
        View next = w.findViewById(R.id.btnNext1);
        // The button is disabled during the send and is enabled again after the failure, together
        // with the network toast.
        waitFor(next::isEnabled);
        assertEquals("Недоступна сеть. Не удалось зарегистрировать инцидент. Повторите позже", ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
    }

    @Test
    public void typingAnAddressSuggestsTheKnownOnesAndPickingOneFillsTheField() throws Exception {
        loggedInUser();
        deviceAt(LAT, LON);
        NewIncidentActivityV2 w = Robolectric.buildActivity(NewIncidentActivityV2.class,
                new Intent(app, NewIncidentActivityV2.class).putExtra("incidenttype", "normal")).setup().windowFocusChanged(true).get();
        toMap(w, 0);
        toDetails(w);
        AutoCompleteTextView address = w.findViewById(R.id.fldAddress);
        address.requestFocus();
        // Typing runs the adapter's filter, which asks the test server's geocoder in the
        // background.
        address.setText("невский");
        // The test server answers this text with three addresses.
        waitFor(() -> address.getAdapter().getCount() == 3);
        assertEquals("Санкт-Петербург, Невский проспект, 28", address.getAdapter().getItem(1).toString());
        address.showDropDown(); // the host reports the window as gone, so the field does not open it itself
        // mPopup is private; its item click performs the tap a user would make on a suggestion.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        // Idles the looper so the popup's list is laid out before the click.
        waitFor(() -> true);
        ((ListPopupWindow) popup.get(address)).performItemClick(1); // the user's tap
        assertEquals("Санкт-Петербург, Невский проспект, 28", address.getText().toString());
    }
}
