/*
 * Robolectric tests of the incident screen against the dispatch server object the base class
 * provides. The helpers run in a fixed order: prepare makes incident 301 at the server for a
 * logged-in user, changes that server record, refreshes the app's incident list and waits until
 * AppManager knows the incident. Only then does show or screen open IncidentActivity with an
 * intent naming the incident and a tab. The user and incident fields are shared, so
 * listFarIncident only works after prepare has set the user. Tests then read views, click menu
 * items and buttons, or push raw messages from the server, and they poll with waitFor until the
 * app, the server's record or the posted notifications match.
 */
package org.brarorio.svidetel;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.brarorio.svidetel.AsyncUtils.RefreshIncidentsListTask;
import org.brarorio.svidetel.IncidentFrg.FragmentIncidentChat;
import org.brarorio.svidetel.IncidentFrg.FragmentIncidentMap;
import org.brarorio.svidetel.model.Incident;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The incident screen's tabs and the server's pushes, for incidents made at the server stand-in. */
public class IncidentScreenTest extends AppTest {
    /**
     * Incidents made at these coordinates get rescuers from the server, and the rescuers tab below
     * expects four rows. Incidents at 55.0, 20.0 get none and stay in the searching status.
     */
    static final double HOME_LAT = 59.935, HOME_LON = 30.336; // rescuer 1 lives here

    /**
     * Both are set by prepare. The incident is the server's own record, so tests can add chat rows
     * to it before the screen loads, or check its closed flag and close reason afterwards.
     */
    DispatchServer.User user;
    DispatchServer.Incident incident;

    /** The user's incident at the server, loaded into the app, and its screen opened on a tab. */
    IncidentActivity open(double lat, double lon, String tab) throws Exception {
        prepare(lat, lon);
        return show(tab);
    }

    void prepare(double lat, double lon) throws Exception {
        user = loggedInUser();
        incident = serverIncident(user, 301, lat, lon);
        // These fields are changed after creation but before the refresh below, so the app loads
        // them. The info tab then shows the 112 field and this description.
        incident.is112 = "1";
        incident.description = "Упал";
        // The refresh finishes later, so waitFor polls until AppManager holds the incident.
        // Without this wait, show would open a screen for an id the app does not know yet.
        new RefreshIncidentsListTask().execute((Void) null);
        waitFor(() -> AppManager.getIncidentByID("301") != null);
    }

    /** Another incident of the user's, far from any rescuer, loaded into the app. */
    void listFarIncident(int id) throws Exception {
        // This point is far from any rescuer, so the incident keeps the searching status and has
        // an empty rescuer list. Both the new-intent test and the rescuers-tab test rely on that.
        serverIncident(user, id, 55.0, 20.0);
        new RefreshIncidentsListTask().execute((Void) null);
        waitFor(() -> AppManager.getIncidentByID(String.valueOf(id)) != null);
    }

    IncidentActivity show(String tab) throws Exception {
        IncidentActivity a = screen(tab).get();
        // The condition is true from the start, so it is the pass through waitFor that matters,
        // not the condition. The same idiom follows setup throughout these tests, before any views
        // are read.
        waitFor(() -> true);
        return a;
    }

    ActivityController<IncidentActivity> screen(String tab) {
        // The activity takes the incident id and the tab name from these extras. The tab names
        // used here are info, chat and spas.
        Intent i = new Intent(app, IncidentActivity.class).putExtra("incidentid", "301").putExtra("tab", tab);
        // setup drives the activity through create, start and resume, so the tab fragment is
        // attached. The controller is returned so tests can pause, resume or deliver a new intent.
        return Robolectric.buildActivity(IncidentActivity.class, i).setup();
    }

    static String text(IncidentActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Fragment tab(IncidentActivity a) {
        // Every tab is a fragment in the frgmIncidentData container, so the fragment's class tells
        // which tab is showing.
        return a.getSupportFragmentManager().findFragmentById(R.id.frgmIncidentData);
    }



    @Test
    public void infoTabShowsTheIncidentAndItsMenuSwitchesTabs() throws Exception {
        IncidentActivity a = open(HOME_LAT, HOME_LON, "info");
        assertEquals("Спасатель на месте", text(a, R.id.fldStatus));
        assertEquals("ДТП", text(a, R.id.fldTypes));
        assertEquals("Упал", text(a, R.id.fldDescription));
        assertEquals("Адрес 301", text(a, R.id.fldAddress));
        // The creation time is checked only against the dd.MM.yyyy HH:mm shape, because no shown
        // code fixes its value.
        assertTrue(text(a, R.id.fldIncidentCreated).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fldcall112).getVisibility());
        // The incident's risk shows as a plain colour drawable behind imgRisk, and for this
        // incident it must be blue.
        assertEquals(Color.BLUE, ((ColorDrawable) a.findViewById(R.id.imgRisk).getBackground()).getColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnCallMe).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnOtherActions).getVisibility());

        assertTrue(shadowOf(a).clickMenuItem(R.id.mnuTAB_CHAT));
        // A menu click swaps the fragment later, so the test polls for the new fragment class
        // instead of checking at once.
        waitFor(() -> tab(a) instanceof FragmentIncidentChat);
        assertTrue(shadowOf(a).clickMenuItem(R.id.mnuTAB_MAP));
        waitFor(() -> tab(a) instanceof FragmentIncidentMap);

        // Feeds the app a create result directly, with no server round trip. record("302","0","0")
        // gives status 0 with no rescuer going, and replaceAll turns the last field, mine, from 1
        // to 0. Incident 302 is therefore not the user's own, and the test expects its screen to
        // show the searching status and hide both action buttons.
        new MSGReceiver(app).ProcessMessage("MSG_IncidentCreateResult;" + MessageRulesTest.record("302", "0", "0").replaceAll(";1$", ";0"));
        // No tab extra is passed here; the assertions below expect the info fields to be present
        // anyway.
        IncidentActivity other = Robolectric.buildActivity(IncidentActivity.class,
                new Intent(app, IncidentActivity.class).putExtra("incidentid", "302")).setup().get();
        waitFor(() -> true);
        assertEquals("поиск спасателей", text(other, R.id.fldStatus));
        assertEquals(View.INVISIBLE, other.findViewById(R.id.btnCallMe).getVisibility());
        assertEquals(View.INVISIBLE, other.findViewById(R.id.btnOtherActions).getVisibility());

        assertTrue(shadowOf(other).clickMenuItem(android.R.id.home)); // the toolbar's back arrow; the host does not carry out the step up
        // Up navigation is checked through the parent intent, which must name the incidents list.
        assertEquals(IncidentsListActivity.class.getName(), other.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void aNewIntentForAnotherIncidentShowsThatIncident() throws Exception {
        prepare(HOME_LAT, HOME_LON);
        listFarIncident(305);
        ActivityController<IncidentActivity> c = screen("info");
        waitFor(() -> true);
        // pause, newIntent, resume is the order in which Android delivers a new intent to a
        // running activity. The same screen must switch from 301 to 305 in place and show the far
        // incident's address and searching status.
        c.pause().newIntent(new Intent(app, IncidentActivity.class).putExtra("incidentid", "305").putExtra("tab", "info")).resume();
        waitFor(() -> true);
        assertEquals("Адрес 305", text(c.get(), R.id.fldAddress));
        assertEquals("поиск спасателей", text(c.get(), R.id.fldStatus));
    }

    /** A tap on the field's send icon. */
    static void tapSend(EditText field) {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP, with x two pixels left of getRight() and y 5, stands for the tap. No
        // down event comes before it, so the field's handler has to act on the up event alone.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getRight() - 2, 5, 0));
    }

    @Test
    public void chatTabLoadsTheHistorySendsAndShowsIncomingMessages() throws Exception {
        prepare(HOME_LAT, HOME_LON);
        // A server chat row: id, sender, time and text, followed by two more fields. %% is how the
        // wire carries a semicolon, so the row must show the text with a semicolon in its place.
        incident.chat.add(new String[]{"900", "Андрей", "10:00", "Выезжаю%% буду скоро", "0", "rescuer"});
        IncidentActivity a = show("chat");
        ListView chat = a.findViewById(R.id.lvIncidentChat);
        waitFor(() -> chat.getAdapter() != null && chat.getAdapter().getCount() == 1);
        View row = chat.getAdapter().getView(0, null, chat);
        assertEquals("Андрей", ((TextView) row.findViewById(R.id.tvMsgSender)).getText().toString());
        assertEquals("Выезжаю; буду скоро", ((TextView) row.findViewById(R.id.tvMsgText)).getText().toString());

        EditText field = a.findViewById(R.id.fldChatNewMessage);
        tapSend(field);
        assertEquals(1, incident.chat.size()); // an empty field sends nothing
        field.setText("Жду; у входа");
        tapSend(field);
        // The send adds a second row and empties the field.
        waitFor(() -> chat.getAdapter().getCount() == 2);
        assertEquals("", field.getText().toString());
        row = chat.getAdapter().getView(1, null, chat);
        assertNull(row.findViewById(R.id.tvMsgSender)); // the user's own row
        assertEquals("Жду; у входа", ((TextView) row.findViewById(R.id.tvMsgText)).getText().toString());
        // A message the user sends posts no notification.
        assertTrue(notifications().isEmpty());

        // Fields: incident, message id, sender, time, text and two flags. This push for the open
        // incident must add a third row and also post a notification whose intent reopens the chat
        // tab.
        server.push("MSG_ChatFromServer;301;901;Андрей;10:05;Я у входа;0;0");
        waitFor(() -> chat.getAdapter().getCount() == 3 && !notifications().isEmpty());
        Notification n = notifications().get(0);
        assertEquals("Я у входа", notificationText(n));
        assertEquals("chat", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("tab"));
    }

    @Test
    public void callMeSendsTheRequestToTheIncidentsChat() throws Exception {
        IncidentActivity a = open(HOME_LAT, HOME_LON, "info");
        // The call-me button does not dial anything; it posts a fixed request text into the
        // incident's chat at the server, where index 3 of the chat row holds the text.
        a.findViewById(R.id.btnCallMe).performClick();
        waitFor(() -> incident.chat.size() == 1);
        assertEquals("ЗАПРОС: Прошу связаться со мной", incident.chat.get(0)[3]);
    }

    @Test
    public void rescuersTabListsTheServersRescuersOrAPlaceholder() throws Exception {
        IncidentActivity a = open(HOME_LAT, HOME_LON, "spas");
        ListView lv = a.findViewById(R.id.lvIncidentSpas);
        // The adapter fills later, so the row count is polled until the server's four rescuers are
        // in.
        waitFor(() -> lv.getAdapter().getCount() == 4);
        View main = lv.getAdapter().getView(0, null, lv);
        assertEquals("Андрей Смирнов", ((TextView) main.findViewById(R.id.fldName)).getText().toString());
        // This rescuer has arrived, so the speed field shows the arrival text in place of speed
        // and minutes left.
        assertEquals("Прибыл на место", ((TextView) main.findViewById(R.id.fldSpeed)).getText().toString());
        assertEquals("Главный", ((TextView) main.findViewById(R.id.fldMainPerson)).getText().toString());
        View second = lv.getAdapter().getView(1, null, lv);
        assertEquals("Ольга Иванова", ((TextView) second.findViewById(R.id.fldName)).getText().toString());
        // Minutes left are not fixed by the test, so only the shape is matched.
        assertTrue(((TextView) second.findViewById(R.id.fldSpeed)).getText().toString().matches("30 км/ч\nОсталось \\d+ мин\\."));
        assertEquals("в пути 0 мин.", ((TextView) second.findViewById(R.id.fldTimeOnTheGo)).getText().toString());

        listFarIncident(303);
        IncidentActivity far = Robolectric.buildActivity(IncidentActivity.class,
                new Intent(app, IncidentActivity.class).putExtra("incidentid", "303").putExtra("tab", "spas")).setup().get();
        waitFor(() -> true);
        ListView empty = far.findViewById(R.id.lvIncidentSpas);
        // An incident with no rescuers still shows one row: the placeholder tagged EMPTY, not an
        // empty list.
        assertEquals(1, empty.getAdapter().getCount());
        assertEquals("EMPTY", empty.getAdapter().getView(0, null, empty).getTag());
    }

    @Test
    public void mapTabShowsTheIncidentAndItsRescuersAndFollowsTheList() throws Exception {
        prepare(HOME_LAT, HOME_LON);
        IncidentActivity a = screen("info").get();
        assertTrue(shadowOf(a).clickMenuItem(R.id.mnuTAB_MAP));
        // Commits the switch at once, so the map tab's buttons exist while the map itself may not
        // be ready yet.
        a.getSupportFragmentManager().executePendingTransactions();
        a.findViewById(R.id.btnShowAllOnMap).performClick(); // before the map is ready: nothing happens
        a.findViewById(R.id.btnGotoMarker).performClick();
        waitFor(() -> true);
        FragmentIncidentMap map = (FragmentIncidentMap) tab(a);
        // spasMarkers can still be null here, so the check guards against that. The four markers
        // mirror the four rescuers.
        waitFor(() -> map.spasMarkers != null && map.spasMarkers.size() == 4);
        assertEquals(HOME_LAT, map.incidentMarker.getPosition().latitude, 1e-5);
        assertEquals("Андрей Смирнов(Врач)", map.spasMarkers.get(0).getTitle());

        // Each bracket holds id, name, speciality, speed, time on the way, time left, main flag, a
        // state text, start time, longitude, latitude and the on-the-way state. Rescuer 1 moves to
        // latitude 59.94 and rescuer 9 is new, so the marker count goes from four to five and the
        // first marker takes the new position.
        server.push("MSG_IncidentSpasList;301;[1;Андрей Смирнов;Врач;5;1;0;1;на месте;10:00;30.34;59.94;2][9;Мария;Врач;20;1;9;0;в пути;10:00;30.30;59.93;1]");
        waitFor(() -> map.spasMarkers.size() == 5);
        assertEquals(59.94, map.spasMarkers.get(0).getPosition().latitude, 0);
        Incident inc = AppManager.getIncidentByID("301");
        inc.spaslist.sps.remove(1);
        // Removing a rescuer from the app's list and calling updateSpasMarkers directly checks
        // that the marker of a rescuer no longer listed is dropped.
        map.updateSpasMarkers();
        assertEquals(4, map.spasMarkers.size());

        a.findViewById(R.id.btnShowAllOnMap).performClick();
        // Show-all zooms out to fit every marker, so the zoom ends up below the fixed 16 that
        // go-to-marker uses.
        assertTrue(camera(map).zoom < 16);
        a.findViewById(R.id.btnGotoMarker).performClick();
        assertEquals(16, camera(map).zoom, 0);
        // Go-to-marker centres on the incident at zoom 16.
        assertEquals(HOME_LON, camera(map).target.longitude, 1e-5);
    }

    static CameraPosition camera(FragmentIncidentMap map) throws ReflectiveOperationException {
        // The GoogleMap is held in a private field of the fragment, so it is read by reflection to
        // get the camera position.
        Field mMap = FragmentIncidentMap.class.getDeclaredField("mMap");
        mMap.setAccessible(true);
        return ((GoogleMap) mMap.get(map)).getCameraPosition();
    }

    @Test
    public void finishingClosesTheIncidentAtTheServerAndOpensTheList() throws Exception {
        prepare(HOME_LAT, HOME_LON);
        IncidentActivity a = screen("info").pause().resume().get();
        a.findViewById(R.id.btnOtherActions).performClick();
        // The other-actions button brings in the finish tab with its close-reason field. The
        // toolbar menu is rebuilt afterwards, so both are polled.
        waitFor(() -> a.findViewById(R.id.fldCloseReason) != null);
        Toolbar bar = a.findViewById(R.id.toolbarIncident);
        waitFor(() -> bar.getMenu().findItem(R.id.mnuTAB_CHAT) != null); // the finish tab's menu
        ((EditText) a.findViewById(R.id.fldCloseReason)).setText("Помощь оказана");
        a.findViewById(R.id.btnFinishIncident).performClick();
        // The server must record the close with its reason, and the app must drop 301 from
        // AppManager.
        waitFor(() -> incident.closed && AppManager.getIncidentByID("301") == null);
        assertEquals("Помощь оказана", incident.closeReason);
        // After a successful finish the screen closes itself and starts the incidents list.
        assertTrue(a.isFinishing());
        assertEquals(IncidentsListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity()); // once, however often the screen was resumed
        waitFor(() -> !notifications().isEmpty());
        assertEquals("Инцидент завершен", notificationText(notifications().get(0)));
    }

    @Test
    public void finishingWithNoServerGivesBothButtonsBack() throws Exception {
        IncidentActivity a = open(HOME_LAT, HOME_LON, "info");
        a.findViewById(R.id.btnOtherActions).performClick();
        waitFor(() -> a.findViewById(R.id.btnFinishIncident) != null);
        // The server goes down only after the finish tab has appeared, so only the finish request
        // itself fails.
        serverDown();
        a.findViewById(R.id.btnFinishIncident).performClick();
        View cancel = a.findViewById(R.id.btnCancelFinishIncident);
        // After the failure both buttons must be enabled again, a network toast must show, and the
        // screen must stay open.
        waitFor(() -> cancel.isEnabled() && a.findViewById(R.id.btnFinishIncident).isEnabled());
        assertEquals("Недоступна сеть. Повторите позже", ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing());
    }

    @Test
    public void serverPushesUpdateTheOpenTabNotifyAndClose() throws Exception {
        // An incident with no rescuers, so the screen opens in the searching status.
        IncidentActivity a = open(55.0, 20.0, "info");
        assertEquals("поиск спасателей", text(a, R.id.fldStatus));
        // The pushed record has status 1 with one rescuer going.
        server.push("MSG_IncidentInfo;" + MessageRulesTest.record("301", "1", "1"));
        Thread.sleep(500); // the push has reached the app, which handles it on the main thread only
        assertEquals(0, (int) AppManager.getIncidentByID("301").status);
        waitFor(() -> text(a, R.id.fldStatus).equals("Спасатель в пути"));
        assertEquals("Спасатель принял вызов", notificationText(notifications().get(0)));
        listFarIncident(304);
        // A chat push for another incident must post a second notification.
        server.push("MSG_ChatFromServer;304;902;Андрей;10:05;Еду;0;0");
        waitFor(() -> notifications().size() == 2);
        for (Notification n : notifications()) { // each opens its own incident on its own tab
            Intent opens = shadowOf(n.contentIntent).getSavedIntent();
            // The notification whose text is the chat message must open 304 on chat; the
            // acceptance notification must open 301 on info.
            assertEquals(notificationText(n).equals("Еду") ? "304 chat" : "301 info", opens.getStringExtra("incidentid") + " " + opens.getStringExtra("tab"));
        }

        // A system message is a third notification, tied to no incident.
        server.push("MSG_SystemMessage;0;Внимание;Проверка связи");
        waitFor(() -> notifications().size() == 3);
        // A malformed info push must be ignored, so the valid status-2 push that follows still
        // removes 301 and posts the finished notification.
        server.push("MSG_IncidentInfo;301;сломано");
        server.push("MSG_IncidentInfo;" + MessageRulesTest.record("301", "2", "2"));
        waitFor(() -> AppManager.getIncidentByID("301") == null
                && notifications().stream().anyMatch(n -> notificationText(n).equals("Инцидент завершен")));
    }
}
