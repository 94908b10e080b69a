/*
 * Robolectric tests of the message layer. MSGReceiver.ProcessMessage parses semicolon-separated
 * server messages into AppManager's static state, and the tests pin the number it returns for each
 * message type. MSGSender builds the outgoing strings, and the list adapters and GeoUtils turn the
 * stored state into rows and location choices. Lists of records arrive as bracketed groups inside
 * one message. All tests share AppManager's statics and the posted notifications, and they assume
 * these start out blank for each test, as the empty session before the first terminator shows.
 */
package org.brarorio.svidetel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.brarorio.svidetel.Adapter.IncidentsListAdapter;
import org.brarorio.svidetel.Adapter.SpasListAdapter;
import org.brarorio.svidetel.LocationUtil.GeoUtils;
import org.brarorio.svidetel.model.Incident;
import org.brarorio.svidetel.model.Spasatel;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: what the app reads from and writes to the wire, and what it shows. */
public class MessageRulesTest extends AppTest {

    /**
     * A fresh receiver for every call; the tests find their results in AppManager, not in a
     * receiver.
     */
    MSGReceiver receiver() {
        return new MSGReceiver(app);
    }

    /** incidentID;created;x,y;address;description;types;status;timeFromAcceptance;timeToDelivery;speed;distance;is112;onthego;risk;mine */
    static String record(String id, String status, String onTheGo) {
        // The values are chosen to show trimming: 12.7 minutes becomes 12, 5.2 becomes 5, speed
        // 40.9 becomes 40 and distance 3.456 becomes 3.4. Coordinates come longitude first, 30.5
        // then 59.9. Status and on-the-way vary per test, and the last field, 1, marks the
        // incident as the user's own.
        return id + ";01.01.2026 10:00;30.5,59.9;Невский, 1;Упал;ДТП,Другое;" + status + ";12.7;5.2;40.9;3.456;1;" + onTheGo + ";2;1";
    }



    // login and registration

    @Test
    public void loginResultKeepsTheSessionAndANegativeOneRefuses() {
        // A positive session id logs the user in. With four fields, the third becomes the login
        // message and the last the new-version flag; with only an id and one text, that text is
        // the message. The return value is -1 for this message type even on success.
        assertEquals(-1, receiver().ProcessMessage("MSG_LoginResult;17;Привет;Обновите приложение;1"));
        assertEquals("17", AppManager.sessionID);
        assertEquals("Обновите приложение", AppManager.loginMessage);
        assertEquals(1, AppManager.iNeedNewVersion);
        assertTrue(AppManager.isLoggedOn);

        // A negative session id logs the user out, and the return stays -1 whatever the fields.
        receiver().ProcessMessage("MSG_LoginResult;-2;Неверный пароль");
        assertFalse(AppManager.isLoggedOn);
        assertEquals(-1, receiver().ProcessMessage("MSG_LoginResult;5"));
    }

    @Test
    public void registerResultsTellSuccessFromFailure() {
        // Any negative code is stored as -1 and any positive one as 1, so only the sign carries
        // meaning.
        receiver().ProcessMessage("MSG_RegisterResultStep1;-3;SMS не отправлено");
        assertEquals(-1, AppManager.RegisterResultStep1);
        receiver().ProcessMessage("MSG_RegisterResultStep1;1;Код отправлен");
        assertEquals(1, AppManager.RegisterResultStep1);

        receiver().ProcessMessage("MSG_RegisterResultStep2;-1;Неверный код");
        assertEquals(-1, AppManager.RegisterResultStep2);
        assertEquals("", AppManager.sessionID);
        // On success, step 2 takes the positive code as the session id, here 55. On failure the
        // session is left blank.
        receiver().ProcessMessage("MSG_RegisterResultStep2;55;Готово");
        assertEquals(1, AppManager.RegisterResultStep2);
        assertEquals("55", AppManager.sessionID);
    }

    @Test
    public void addMessageWaitsForTheTerminatorAndSplitsOnIt() {
        // Input arrives in chunks, and nothing is handled until the $$ terminator, so the session
        // is still blank here.
        AppManager.addMessage("MSG_LoginResult;42;");
        assertEquals("", AppManager.sessionID);
        // This chunk completes the first message and carries a whole second one, and both are
        // handled in order.
        AppManager.addMessage("Привет$$MSG_RegisterResultStep1;-1;Ошибка$$");
        assertEquals("42", AppManager.sessionID);
        assertEquals("Привет", AppManager.loginMessage);
        assertEquals(-1, AppManager.RegisterResultStep1);

        AppManager.addMessage("MSG_RegisterResultStep2;-1;Неверный код$$MSG_RegisterResultStep1;1;"); // the next message's start
        assertEquals(-1, AppManager.RegisterResultStep1);
        // A terminator split across chunks, $ then $, is still recognised once the second half
        // arrives.
        AppManager.addMessage("Код отправлен$");
        AppManager.addMessage("$");
        assertEquals(1, AppManager.RegisterResultStep1);
    }

    @Test
    public void loginAndRegisterRequestsKeepTheirFieldOrder() {
        AppManager.fbToken = "tok";
        // Ten fields: device id first, then phone at index 3, password at 4, the push token set
        // above at 5 and the SDK level at 9.
        String[] login = new MSGSender().MSG_LoginPrepare(PHONE, "pass").split(";");
        assertEquals(10, login.length);
        assertEquals(AppManager.devid, login[0]);
        assertEquals(PHONE, login[3]);
        assertEquals("pass", login[4]);
        assertEquals("tok", login[5]);
        assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), login[9]);
        // Registration step 1 is the device id, the platform name, phone, name, email and
        // password, in that order.
        assertEquals(AppManager.devid + ";Android;" + PHONE + ";Иван;ivan@example.com;pass",
                new MSGSender().MSG_RegisterStep1Prepare(PHONE, "Иван", "ivan@example.com", "pass"));
    }

    // incidents, list and location

    @Test
    public void incidentRecordsAreTrimmedAndTheirChangesFlagged() {
        // A create result returns 5 and stores the incident with its values cut as record shows.
        // Only distance keeps one decimal.
        assertEquals(5, receiver().ProcessMessage("MSG_IncidentCreateResult;" + record("7", "0", "0")));
        Incident inc = AppManager.getIncidentByID("7");
        assertEquals("12", inc.timeFromAcceptance);
        assertEquals("5", inc.timeToDelivery);
        assertEquals("40", inc.speed);
        assertEquals("3.4", inc.distance);
        assertEquals("30.5", inc.fLon);
        assertEquals("59.9", inc.fLat);
        assertEquals("ДТП,Другое", inc.incidenttypes);
        // On first sight only the on-the-way flag is set, even though status and on-the-way are
        // both 0.
        assertEquals(MSGReceiver.FLAG_SPASONTHEGO, inc.lastChanges);
        assertEquals("7", AppManager.getLastIncidentID());

        // The same id with status and on-the-way changed to 1 updates the same Incident object and
        // sets both flags.
        receiver().ProcessMessage("MSG_IncidentCreateResult;" + record("7", "1", "1"));
        assertEquals(MSGReceiver.FLAG_SPASONTHEGO | MSGReceiver.FLAG_STATUS, inc.lastChanges);
        receiver().ProcessMessage("MSG_IncidentCreateResult;" + record("7", "1", "1"));
        // An identical record clears lastChanges, and repeats never add a second entry.
        assertEquals(0, inc.lastChanges);
        assertEquals(1, AppManager.incidents.size());
    }

    @Test
    public void onlyAnActualListReplacesTheIncidents() {
        // Flag 1 marks the list as actual: it replaces the incidents, returns 6 and stores the
        // entries in reverse order of the message.
        assertEquals(6, receiver().ProcessMessage("MSG_IncidentsActualList;1;[" + record("1", "0", "0") + "][" + record("2", "0", "0") + "]"));
        assertEquals("2", AppManager.incidents.get(0).incidentID);
        assertEquals("1", AppManager.incidents.get(1).incidentID);
        // With flag 0 nothing changes, so incident 3 is not added.
        receiver().ProcessMessage("MSG_IncidentsActualList;0;[" + record("3", "0", "0") + "]");
        assertEquals(2, AppManager.incidents.size());
        assertNull(AppManager.getIncidentByID("3"));
    }

    @Test
    public void aBetterLocationIsAccurateEnoughAndNewerOrMoreAccurate() {
        // The arguments are the new fix, the current best and an accuracy limit of 600 m. A fix
        // must be within the limit: 600 passes, 700 fails. Against a best with accuracy 100 at
        // time 1000, a fix wins by being newer (300 at 2000) or more accurate (50 at 500). It
        // loses when it is older and less accurate (300 at 500), and a null fix always loses.
        GeoUtils geo = new GeoUtils();
        Location best = fix(100, 1000);
        assertFalse(geo.isBetterLocation(null, best, 600));
        assertFalse(geo.isBetterLocation(fix(700, 5000), null, 600));
        assertTrue(geo.isBetterLocation(fix(600, 500), null, 600));
        assertTrue(geo.isBetterLocation(fix(300, 2000), best, 600));
        assertTrue(geo.isBetterLocation(fix(50, 500), best, 600));
        assertFalse(geo.isBetterLocation(fix(300, 500), best, 600));
    }

    /**
     * Only accuracy and time are set; latitude and longitude stay 0 unless a test sets them.
     */
    static Location fix(float accuracy, long time) {
        Location l = new Location("gps");
        l.setAccuracy(accuracy);
        l.setTime(time);
        return l;
    }

    @Test
    public void locationGoesOutLongitudeFirstWithFiveDecimals() {
        AppManager.sessionID = "9";
        Location l = fix(12, 1);
        l.setLatitude(55.7558261);
        l.setLongitude(37.6173);
        // Fields are session, longitude, latitude, accuracy as a float and provider. 55.7558261 is
        // rounded to 55.75583, while 37.6173 stays at four digits, so no zeros are padded.
        assertEquals("9;37.6173;55.75583;12.0;gps", new MSGSender().MSG_UpdatePersonLocationPrepare(l));
    }

    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void incidentRowsShowStatusTimeAndDistance() {
        ArrayList<Incident> list = new ArrayList<>();
        // The test adds to the list and changes inc after building the adapter, so it relies on
        // getView reading the list's current contents.
        IncidentsListAdapter adapter = new IncidentsListAdapter(app, list);
        Incident inc = new Incident("7", "Невский, 1", "ДТП", "");
        inc.timeFromAcceptance = "12";
        inc.distance = "3.5";
        inc.spas_onthego = "1";
        inc.status = 1;
        inc.risk = "1";
        list.add(inc);
        FrameLayout parent = new FrameLayout(app);
        View row = adapter.getView(0, null, parent);
        // Minutes and distance get their units. Status 1 with one rescuer on the way reads as
        // accepted, coloured rec1.
        assertEquals("12 мин", rowText(row, R.id.fldIncListTimeAgo));
        assertEquals("3.5 км", rowText(row, R.id.fldIncListDistance));
        assertEquals("Вызов принят", rowText(row, R.id.fldIncListStatus));
        assertEquals(ContextCompat.getColor(app, R.color.rec1), ((TextView) row.findViewById(R.id.fldIncListStatus)).getCurrentTextColor());

        inc.spas_onthego = "2";
        inc.timeFromAcceptance = "-1";
        // Handing the old row back reuses it. With timeFromAcceptance -1 and on-the-way 2, both
        // time and distance must come out blank.
        row = adapter.getView(0, row, parent);
        assertEquals("", rowText(row, R.id.fldIncListTimeAgo));
        assertEquals("", rowText(row, R.id.fldIncListDistance));
        assertEquals("Спасатель на месте", rowText(row, R.id.fldIncListStatus));

        inc.status = 0;
        inc.spas_onthego = "0";
        inc.distance = "?";
        // Status 0 reads as searching, coloured rec3, and a distance of ? is not shown.
        row = adapter.getView(0, row, parent);
        assertEquals("", rowText(row, R.id.fldIncListDistance));
        assertEquals("Поиск спасателей", rowText(row, R.id.fldIncListStatus));
        assertEquals(ContextCompat.getColor(app, R.color.rec3), ((TextView) row.findViewById(R.id.fldIncListStatus)).getCurrentTextColor());
    }

    // the incident screen and the server's pushes

    @Test
    public void rescuerRecordsFillTheirFieldsAndUpdateByID() {
        receiver().ProcessMessage("MSG_IncidentCreateResult;" + record("7", "1", "1"));
        // Returns 4. Speed and minutes are cut to whole numbers: 40.0 to 40, 12.5 to 12 and 5.9 to
        // 5. Longitude comes before latitude, and the last field is the on-the-way state.
        assertEquals(4, receiver().ProcessMessage("MSG_IncidentSpasList;7;[1;Анна;Врач;40.0;12.5;5.9;1;в пути;10:00;30.1;59.9;1]"));
        Spasatel s = AppManager.getIncidentByID("7").spaslist.getSpasatel(0);
        assertEquals("Анна", s.sName);
        assertEquals("Врач", s.sSpeciality);
        assertEquals("40", s.sSpeed);
        assertEquals("12", s.sTimeOnTheGo);
        assertEquals("5", s.sTimeLeft);
        assertEquals("1", s.isMainPerson);
        assertEquals("10:00", s.sStartToGo);
        assertEquals("1", s.isOnTheGo);
        assertEquals(30.1, s.fLon, 0);
        assertEquals(59.9, s.fLat, 0);

        // A second list updates rescuer 1 in place, the same object s, and adds rescuer 2.
        receiver().ProcessMessage("MSG_IncidentSpasList;7;[1;Анна;Врач;40;13;0;1;на месте;10:00;30.2;59.8;2][2;Олег;Водолаз;30;1;9;0;в пути;10:05;30.3;59.7;1]");
        assertEquals(2, AppManager.getIncidentByID("7").getAllSpasatels().size());
        assertEquals("2", s.isOnTheGo);
        assertEquals(30.2, s.fLon, 0);
    }

    @Test
    public void rescuerRowsShowSpeedMinutesAndArrival() {
        ArrayList<Spasatel> list = new ArrayList<>();
        SpasListAdapter adapter = new SpasListAdapter(app, list);
        FrameLayout parent = new FrameLayout(app);
        // An empty list still reports one row, the placeholder tagged EMPTY.
        assertEquals(1, adapter.getCount());
        assertEquals("EMPTY", adapter.getView(0, null, parent).getTag());

        Spasatel s = new Spasatel();
        s.sName = "Анна";
        s.sSpeciality = "Врач";
        s.sSpeed = "40";
        s.sTimeLeft = "5";
        s.sTimeOnTheGo = "3";
        s.isOnTheGo = "1";
        s.isMainPerson = "1";
        list.add(s);
        View row = adapter.getView(0, null, parent);
        // On the way (1): speed and minutes left appear on two lines.
        assertEquals("40 км/ч\nОсталось 5 мин.", rowText(row, R.id.fldSpeed));
        assertEquals("Главный", rowText(row, R.id.fldMainPerson));
        assertEquals("в пути 3 мин.", rowText(row, R.id.fldTimeOnTheGo));
        s.sTimeLeft = "0";
        // Zero minutes left reads as less than one minute.
        assertEquals("40 км/ч\nОсталось менее 1 мин.", rowText(adapter.getView(0, row, parent), R.id.fldSpeed));
        s.isOnTheGo = "2";
        // Arrived (2) replaces speed and minutes with the arrival text.
        assertEquals("Прибыл на место", rowText(adapter.getView(0, row, parent), R.id.fldSpeed));
        s.isOnTheGo = "1";
        adapter.getView(0, row, parent);
        s.isOnTheGo = "0"; // the row of one on the way, recycled for one not yet going
        // The reused row must have its time on the way cleared.
        assertEquals("", rowText(adapter.getView(0, row, parent), R.id.fldTimeOnTheGo));
    }

    @Test
    public void chatTextKeepsItsSemicolonsBothWaysAndUpdatesByMessageID() {
        AppManager.sessionID = "9";
        // Each semicolon in outgoing chat text becomes %% so it cannot split the message. The
        // fields are session, incident, text and a trailing flag.
        assertEquals("9;7;да%%нет;0", new MSGSender().MSG_ChatToServerPrepare("7", "да;нет", 0));

        receiver().ProcessMessage("MSG_IncidentCreateResult;" + record("7", "1", "1"));
        // Returns 3. This message ends in 1, while the messages that do notify end in 0.
        assertEquals(3, receiver().ProcessMessage("MSG_ChatFromServer;7;m1;Анна;10:00;да%%нет;0;1"));
        // History replaces m1 by id with a new text and time, appends m2, and decodes %% back to a
        // semicolon.
        receiver().ProcessMessage("MSG_IncidentChat;7;[m1;Анна;10:01;исправлено;0;1][m2;Олег;10:02;еду%%буду;0;0]");
        Incident inc = AppManager.getIncidentByID("7");
        assertEquals(2, inc.getAllChatMessages().size());
        assertEquals("исправлено", inc.chat.getMessage(0).sText);
        assertEquals("10:01", inc.chat.getMessage(0).sDate);
        assertEquals("еду;буду", inc.chat.getMessage(1).sText);
        assertEquals("Олег", inc.chat.getMessage(1).sFrom);
        assertTrue(notifications().isEmpty()); // own messages and history notify nobody

        receiver().ProcessMessage("MSG_ChatFromServer;7;m3;Олег;10:03;Где вы%%;0;0");
        // A trailing %% decodes to a trailing semicolon in the notification text as well.
        assertEquals("Где вы;", notificationText(notifications().get(0)));
    }

    @Test
    public void incidentInfoNotifiesAcceptanceAndArrivalAndClosesOnStatus2() {
        receiver().ProcessMessage("MSG_IncidentCreateResult;" + record("7", "0", "0"));
        // An info push returns 6. Going from status 0 to 1 with one rescuer going sets both flags
        // and posts an acceptance notification.
        assertEquals(6, receiver().ProcessMessage("MSG_IncidentInfo;" + record("7", "1", "1")));
        assertEquals(MSGReceiver.FLAG_SPASONTHEGO | MSGReceiver.FLAG_STATUS, AppManager.getIncidentByID("7").lastChanges);
        assertEquals("Спасатель принял вызов", notificationText(notifications().get(0)));
        // On-the-way 2 posts an arrival notification.
        receiver().ProcessMessage("MSG_IncidentInfo;" + record("7", "1", "2"));
        assertEquals("Спасатель прибыл на место", notificationText(notifications().get(0)));

        // Info for an incident the app does not hold is dropped, not added.
        receiver().ProcessMessage("MSG_IncidentInfo;" + record("8", "1", "1"));
        assertNull(AppManager.getIncidentByID("8"));
        // Too few fields or a non-numeric id returns -1 and leaves incident 7 in place.
        assertEquals(-1, receiver().ProcessMessage("MSG_IncidentInfo;7;x"));
        assertEquals(-1, receiver().ProcessMessage("MSG_IncidentInfo;abc;1;2;3;4;5;1"));
        assertNotNull(AppManager.getIncidentByID("7"));

        // Status 2 removes the incident and posts a finished notification.
        receiver().ProcessMessage("MSG_IncidentInfo;" + record("7", "2", "2"));
        assertNull(AppManager.getIncidentByID("7"));
        assertEquals("Инцидент завершен", notificationText(notifications().get(0)));
    }

    @Test
    public void onlyTheSmsSoundUsesTheSmsChannel() {
        // The fields are a flag, the title and the text. The message goes to the SMS channel,
        // which is the one with a sound.
        receiver().ProcessMessage("MSG_SystemMessage;0;Внимание;Проверка связи");
        Notification n = notifications().get(0);
        assertEquals("svid_channel_sms", n.getChannelId());
        assertEquals("Внимание", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("svid_channel_sms").getSound());

        receiver().ProcessMessage("MSG_IncidentCreateResult;" + record("7", "0", "0"));
        // A close result notifies on the silent channel.
        receiver().ProcessMessage("MSG_IncidentCloseResult;7");
        assertEquals("svid_channel_silence", notifications().get(0).getChannelId());
    }
}
