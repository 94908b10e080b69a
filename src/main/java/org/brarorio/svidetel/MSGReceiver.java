/*
 * Parses server messages of the form "COMMAND;field;field...", which may contain "$$", and applies
 * them to the shared state in AppManager: session and registration results, the incident list, and
 * each incident's chat and rescuer list. ProcessMessage picks a handler from the command. The
 * handler updates state and may post a system notification or play a sound, and ProcessMessage
 * then sends a local broadcast whose action names the kind of update so screens can refresh.
 * Handlers record the incident they touched in msg_incidentID, and the broadcast that follows
 * carries it, so each handler must run before its broadcast.
 */
package org.brarorio.svidetel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.brarorio.svidetel.model.ChatMessage;
import org.brarorio.svidetel.model.Incident;

public class MSGReceiver{
    /**
     * Bits that CreateOrUpdateIncidentInfo stores in Incident.lastChanges: FLAG_SPASONTHEGO when
     * an update changes spas_onthego, FLAG_STATUS when it changes the status. Both can be set at
     * once, giving 0x03.
     */
    static final int FLAG_SPASONTHEGO = 0x01;
    static final int FLAG_STATUS = 0x02;

    /**
     * Fetched on the first createNotification call and reused after that.
     */
    private NotificationManager notificationManager;
    /**
     * Local broadcasts, notification channels, intents and the media player all use this context,
     * so the constructor must set it before ProcessMessage runs.
     */
    Context context;

    public MSGReceiver(Context con){
        context=con;
    }

    /**
     * Id of the incident the latest handler touched. It is null until a handler first sets it and
     * is never reset, so it is only meaningful right after the handler that set it.
     */
    Long msg_incidentID;

    /**
     * Returns AppManager.MSG_CHAT for chat updates, MSG_SPAS for the rescuer list, MSG_NEWINCIDENT
     * for a created incident and MSG_INCIDENTUPDATE for incident or list updates. Login, registration, system messages, unknown commands and
     * malformed input return -1. Only ArrayIndexOutOfBounds and NumberFormatException are caught
     * here; other exceptions reach the caller.
     */
    public int ProcessMessage(String message) {
        int res = -1;
        // String.split on a message without ";" returns the whole message, so a bare command still
        // matches. The command is stored in AppManager.cmd before anyone checks that it is known.
        String command = message.split(";")[0];

        AppManager.cmd = command;


        // Matching ignores case. These numbers are local dispatch codes for the next switch, not
        // the AppManager return codes, and an unlisted command keeps -1, which falls through to
        // return -1.
        switch (command.toLowerCase()) {
            case "msg_loginresult"         :
                res = 3;
                break;
            case "msg_incidentinfo"        :
                res = 9;
                break;
            case "msg_incidentsactuallist" :
                res = 10;
                break;
            case "msg_chatfromserver"      :
                res = 7;
                break;
            case "msg_systemmessage"       :
                res = 1;
                break;
            case "msg_registerresultstep1" :
                res = 5;
                break;
            case "msg_registerresultstep2" :
                res = 6;
                break;
            case "msg_incidentcreateresult":
                res = 4;
                break;
            case "msg_incidentcloseresult" :
                res = 2;
                break;
            case "msg_incidentchat"        :
                res = 8;
                break;
            case "msg_incidentspaslist"    :
                res = 0;
                break;
        }

        // Each case strips "COMMAND;" (plus "id;" for commands with a leading id) and every "$$"
        // before calling its handler. For example "MSG_IncidentChat;42;[7;...]$$" gives incidentID
        // "42" and body "[7;...]". If the id is missing, split(";")[1] throws, and the catch below
        // handles it.
        try {
        switch (res) {
            //спасатели по инциденту
            case 0:
                String incidentID = message.split(";")[1];
                String result = message.replace(command + ";" + incidentID + ";", "").replace("$$", "");

                ProcessIncidentSpasList(incidentID, result);

                broadcastNotification("MSG_UPDATESPASLIST", "incident", msg_incidentID);

                return AppManager.MSG_SPAS;

            //системное сообщение
            case 1:
                result = message.replace(command + ";", "").replace("$$", "");
                ProcessSystemMessage(result);

                // Results for system messages, login and registration are still handled and
                // broadcast where needed, but the caller gets -1, as for unknown commands.
                res=-1;
                break;

            //закрытие инцидента
            case 2:
                result = message.replace(command + ";", "").replace("$$", "");
                ProcessIncidentCloseInfo(result);  //закрытие инцидента по приходу информации

                broadcastNotification("MSG_INCIDENTUPDATE", "incident", msg_incidentID);

                return AppManager.MSG_INCIDENTUPDATE;


            //результат входа в приложение
            case 3:
                result = message.replace(command + ";", "").replace("$$", "");
                boolean loggedOn = ProcessLoginResult(result);
                // The login outcome travels as the string "true" or "false" under the key "login",
                // whereas incident broadcasts carry a Long.
                broadcastNotification("MSG_LOGIN", "login", new Boolean(loggedOn).toString());
                res = -1;
                break;

            //созданый инцидент
            case 4:
                // The id is read separately for setLastIncidentID, but the body keeps it as its
                // first field, because CreateOrUpdateIncidentInfo expects the id in data[0].
                incidentID = message.split(";")[1];
                result = message.replace(command + ";", "").replace("$$", "");
                ProcessIncidentCreateResult(result);

                AppManager.setLastIncidentID(incidentID);
                broadcastNotification("MSG_INCIDENTCREATED", "incident", msg_incidentID);

                return AppManager.MSG_NEWINCIDENT;

            //регистрация, первый шаг
            case 5:
                result = message.replace(command + ";", "").replace("$$", "");
                int registerResult = ProcessRegisterResultStep1FromServer(result);

                // The result code is sent as a Long: -1 for failure, 1 for success.
                broadcastNotification("MSG_NEWUSERREGISTERED", "registerresult", new Long(registerResult));
                res = -1;
                break;

            //регистрация, второй шаг (подтверждение)
            case 6:
                result = message.replace(command + ";", "").replace("$$", "");
                int verifyResult = ProcessRegisterResultStep2FromServer(result);

                broadcastNotification("MSG_NEWUSERVERIFIED", "verifyresult", new Long(verifyResult));
                res = -1;
                break;

            //новое сообщение по инциденту
            case 7:
                result = message.replace(command + ";", "").replace("$$", "");
                ProcessChatMessageFromServer(result);

                broadcastNotification("MSG_NEWMESSAGE", "incident", msg_incidentID);

                return AppManager.MSG_CHAT;

            //история чата по инциденту
            case 8:
                incidentID = message.split(";")[1];
                result = message.replace(command + ";" + incidentID + ";", "").replace("$$", "");

                ProcessIncidentChat(incidentID, result);
                broadcastNotification("MSG_UPDATECHAT", "incident", msg_incidentID);

                return AppManager.MSG_CHAT;

            //информация по инциденту
            case 9:
                result = message.replace(command + ";", "").replace("$$", "");
                ProcessIncidentInfo(result);

                broadcastNotification("MSG_INCIDENTUPDATE", "incident", msg_incidentID);

                return AppManager.MSG_INCIDENTUPDATE;

            //список актуальных инцидентов
            case 10:
                // The second field is a flag, and only "1" rebuilds the list.
                // MSG_INCIDENTLISTUPDATE is broadcast either way with an empty value, so
                // "MSG_IncidentsActualList;0;$$" refreshes screens but leaves the list untouched.
                String isActiveList = message.split(";")[1];

                result = message.replace(command + ";" + isActiveList + ";", "").replace("$$", "");

                if (isActiveList.equals("1")) {
                    ProcessIncidentsActualListResult(result);
                }

                broadcastNotification("MSG_INCIDENTLISTUPDATE", "incidents", "");

                return AppManager.MSG_INCIDENTUPDATE;
        }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            Log.d("MSGRECEIVER", "malformed message " + command + ": " + e.getMessage());
            return -1;
        }

        return -1;
    }

////////////////////////////////////////////////////////////////

    private boolean ProcessLoginResult(String mess) {
        // Fields are the session id, a login message, an optional second message that replaces the
        // first, and an optional integer that sets iNeedNewVersion. A non-numeric fourth field
        // throws NumberFormatException to ProcessMessage after sessionID and loginMessage are
        // already stored.
        String[] params = mess.split(";");
        AppManager.sessionID = params[0];
        AppManager.loginMessage = params[1];
        if (params.length>=3) AppManager.loginMessage = params[2];
        if (params.length>=4) AppManager.iNeedNewVersion= Integer.parseInt(params[3]);

        // Logged on is the default. Only a session id that parses as a negative integer clears it,
        // so "-1;Wrong password" returns false, while an id that is not an integer at all still
        // counts as logged on through the catch.
        AppManager.isLoggedOn = true;

        // отрицательный номер сессии - вход не выполнен
        try
        {
            if (Integer.parseInt(AppManager.getSessionID()) < 0) {
                AppManager.isLoggedOn = false;
            }
        }
        catch (Exception e){AppManager.isLoggedOn = true;}

        return AppManager.isLoggedOn;
    }

    private void ProcessIncidentCreateResult(String text) {
        // One incident in the same field layout as a single entry of the actual-list message.
        CreateOrUpdateIncidentInfo(text.split(";"));
    }

    private void ProcessIncidentsActualListResult(String strIncidentList) {
        //populate list
        AppManager.incidents.clear();  //чистим клиентский список инцидентов

        // Entries look like "[a;b][c;d]". Dropping "]" and splitting on "[" gives "", "a;b" and
        // "c;d", and the empty first piece is skipped. The list was just cleared and each entry is
        // inserted at index 0, so the final order is the reverse of the message order.
        for (String inc : strIncidentList.replace("]","").split("\\[")) {
           if (inc.isEmpty()) continue;
            String[] incdata= inc.split(";");     //берем очередной инцидент
            CreateOrUpdateIncidentInfo(incdata);  //обрабатываем
        }
    }

    /**
     * Removes the incident from AppManager.incidents, then posts a notification with sound 0 (the
     * channel without a sound) and no tap intent, and plays a sound. An id that is not in the list
     * does nothing, and any exception, such as a non-numeric id when the notification id is
     * parsed, is only logged.
     */
    private void IncidentClose(String incidentID) {
        try
        {
            Incident inc = AppManager.getIncidentByID(incidentID);
            if (inc != null)
            {

                AppManager.incidents.remove(inc);

                createNotification("Инцидент №" +incidentID,"Инцидент завершен","", incidentID, 0, null);

                playNotificationSound("MSG_CLOSEINCIDENT");
            }
        }
        catch (Exception e)  { Log.d("MSGRECEIVER", "exception in IncidentClose" + e.getMessage());}
    }

    /**
     * Needs at least 15 fields in the order of the parameter comment; fewer throw
     * ArrayIndexOutOfBoundsException to the caller. An unknown id creates a new Incident at the
     * head of the list, a known id is updated in place, and the incident is returned.
     */
    private Incident CreateOrUpdateIncidentInfo(String[]data /*@"incidentID;created;x,y;address;description;incidenttype;status;timeFromAppeal;timeToDelivery;speed;Distance;is112Called;spas_onthego;risk;isInitiatedByMe"@*/)
    {
        String incidentID = data[0];
        Incident inc = AppManager.getIncidentByID(incidentID);
        //в случае, если пришел инцидент, не входящий еще в список, создаем новый
        String created = data[1];

        // Coordinates arrive as "x,y" with longitude first. A value without a comma makes xy[1]
        // throw further down.
        String[] xy = data[2].split(",");

        String address = data[3].replace("%%", ";"); // MSGSender.MSG_IncidentCreatePrepare encodes ";"
        String description = data[4].replace("%%", ";");
        String incidenttypes = data[5];

        String sstatus = data[6];

        String timeFromAcceptance = data[7];
        // Times and speed lose their fraction, so "15.7" becomes "15". Only a "." after the first
        // character is cut, which leaves ".5" unchanged.
        try {
            if ((timeFromAcceptance.indexOf(".") > 0)) timeFromAcceptance = timeFromAcceptance.substring(0, timeFromAcceptance.indexOf("."));
        }
        catch (Exception e){};

        String timeToDelivery = data[8];
        try {
            if ((timeToDelivery.indexOf(".") > 0)) timeToDelivery = timeToDelivery.substring(0, timeToDelivery.indexOf("."));
        }
        catch (Exception e){};

        String speed = data[9];
        try {
            if ((speed.indexOf(".") > 0)) speed = speed.substring(0, speed.indexOf("."));
        }
        catch (Exception e){};

        String Distance = data[10];
        try {
            // Distance keeps one decimal: "12.345" gives substring(0, 4), which is "12.3". "12."
            // would need index 4 of a three-character string, so substring throws and the catch
            // keeps "12." as it is.
            if ((Distance.indexOf(".") > 0)) Distance = Distance.substring(0, (Distance.indexOf(".") + 2));
        }
        catch (Exception e){};
        String is112Called = data[11];

        String spas_onthego = data[12];
        String risk= data[13]; //+ Risk
        String isInitiatedByMe = data[14]; //isInitiatedByMe

        {
            if (inc == null)
            {   inc = new Incident(incidentID, address, incidenttypes, description);
                AppManager.incidents.add(0, inc);
            }
            else
            {
                inc.description   = description;
                inc.address       = address;
                inc.incidenttypes = incidenttypes;
            }

            // A non-numeric id throws NumberFormatException here, after a new incident has already
            // been added to the list.
            msg_incidentID= Long.parseLong(incidentID);   //просто запоминаем для колбэков попапов

            // These comparisons must run before the fields below are overwritten, because they
            // compare stored values with incoming ones. A brand-new incident is compared against
            // whatever Incident's constructor set.
            int flags = 0;
            //проверка в списке по статусу
            if (!inc.spas_onthego.equals(spas_onthego)) flags= flags | FLAG_SPASONTHEGO;
            if (!inc.status.toString().equals(sstatus)) flags= flags | FLAG_STATUS;

            inc.fLon = xy[0];
            inc.fLat = xy[1];
            inc.coordType = 0;

            inc.created = created       ;
            inc.timeFromAcceptance = timeFromAcceptance;
            inc.timeToDelivery = timeToDelivery ;
            // A non-numeric status throws here, after the coordinates and times above are already
            // written.
            inc.status = Integer.parseInt(sstatus);
            inc.speed = speed        ;
            inc.distance = Distance     ;
            inc.is112Called = is112Called ;
            inc.spas_onthego = spas_onthego  ;
            inc.risk = risk           ;
            inc.isInitiatedByMe = isInitiatedByMe;
            // lastChanges is replaced on every update, so it describes only the most recent one.
            inc.lastChanges= flags;
        }
        return inc;
    }

    //обновляем информацию по инциденту; статус 2 - инцидент закрыт
    private void ProcessIncidentInfo(String message){
        // Only the id and data[6] are read here. The full array goes on to
        // CreateOrUpdateIncidentInfo, which needs all 15 fields.
        String[] data = message.split(";");
        String incidentID = data[0];
        String sstatus = data[6];

        msg_incidentID= new Long(incidentID);   //просто запоминаем для колбэков попапов

        if (sstatus.equals("2")) IncidentClose(incidentID);
        else
        {

            // Unlike the create and list handlers, this one drops info for an incident that is not
            // in the list instead of adding it.
            Incident inc = AppManager.getIncidentByID(incidentID);

            if (inc != null) //в списке уже есть такой инцидент
            {
                {
                    inc = CreateOrUpdateIncidentInfo(data);
                    // спасатель принял вызов, выдаем попап

                    if ((inc.lastChanges&FLAG_SPASONTHEGO)==FLAG_SPASONTHEGO) {

                        // A notification whose tap opens the info tab is posted only when
                        // spas_onthego has just changed, to "1" or to "2". A repeated update with
                        // the same value stays silent.
                        if (inc.spas_onthego.equals("1")) {

                            Intent resultIntent = new Intent(context, IncidentActivity.class);
                            resultIntent.putExtra("incidentid", incidentID);
                            resultIntent.putExtra("action", "open");
                            resultIntent.putExtra("tab", "info");
                            createNotification("Инцидент №" + incidentID, "Спасатель принял вызов", "", incidentID, 0, resultIntent);

                            playNotificationSound("MSG_INCIDENTACCEPTED");
                        }

                        if (inc.spas_onthego.equals("2")) {
                            Intent resultIntent = new Intent(context, IncidentActivity.class);
                            resultIntent.putExtra("incidentid", incidentID);
                            resultIntent.putExtra("action", "open");
                            resultIntent.putExtra("tab", "info");
                            createNotification("Инцидент №" + incidentID, "Спасатель прибыл на место", "", incidentID, 0, resultIntent);
                            playNotificationSound("MSG_SPASATELATPLACE");
                        }
                    }
                }

            }
        }
    }

    private void ProcessIncidentCloseInfo(String message) {
        String incidentID = "";
        try {
            // Any failure, including a non-numeric id, is printed and swallowed, so ProcessMessage
            // still broadcasts MSG_INCIDENTUPDATE.
            incidentID = message.split(";")[0];
            msg_incidentID= Long.parseLong(incidentID);
            IncidentClose(incidentID);
        }
        catch (Exception e)   { System.out.println("ProcessIncidentCloseInfo exception " + e.getMessage()); }
    }

    /**
     * Needs seven fields: incident id, message id, sender, date, text with ";" encoded as "%%",
     * type and owner. The message is stored only when the incident is in the list; otherwise null
     * is returned.
     */
    private ChatMessage ProcessChatMessageFromServer(String message) {
        String[] data = message.split(";");
        String incidentID   = data[0];
        String idMessage    = data[1];
        String sFrom        = data[2];
        String sDate        = data[3];
        String sText        = data[4].replace("%%", ";");
        String sMsgType     = data[5];
        String sMsgOwner    = data[6];

        // new Long(String) parses like Long.parseLong, so a non-numeric id throws
        // NumberFormatException to ProcessMessage before anything is stored.
        msg_incidentID = new Long(incidentID);

        ChatMessage msg= null;

        Incident inc= AppManager.getIncidentByID(incidentID);
        if (inc!=null) {
            msg= inc.chat.addMessage(idMessage, sFrom, sDate, sText, sMsgType, sMsgOwner);

            // уведомляем только о чужих сообщениях
            if (!msg.sMsgOwner.equals("1")) {
                Intent resultIntent = new Intent(context, IncidentActivity.class);
                resultIntent.putExtra("incidentid", incidentID);
                resultIntent.putExtra("action", "open");
                resultIntent.putExtra("tab", "chat");

                // The text is both the collapsed and the expanded body, and passing R.raw.sms5
                // puts the notification on the channel with sound.
                createNotification("Инцидент №" + incidentID, sText, sText, incidentID, R.raw.sms5, resultIntent);
            }
        }

        return msg;
    }

    private int ProcessRegisterResultStep1FromServer(String message /*ie "result;message" */) {
        // Only the first field decides the outcome: "-1" and "-3" both map to -1, and anything
        // else maps to 1 and clears the stored verification code. A body without ";" makes the [1]
        // lookup throw, so nothing is stored or broadcast.
        String res= message.split(";")[0];
        String mes= message.split(";")[1];

        switch (res){
            case ("-1")   : AppManager.RegisterResultStep1 = -1; break;
            case ("-3")   : AppManager.RegisterResultStep1 = -1; break; //ошибка отправки sms-сообщения
            default       : AppManager.RegisterResultStep1=  1; AppManager.RegisterResultVerificationCode = ""; break;
        }

        return AppManager.RegisterResultStep1;
    }

    private int ProcessRegisterResultStep2FromServer(String message /*ie "result;message" */) {
        // Any result other than "-1" is taken as the new session id, so "5812;OK" stores session
        // "5812" and returns 1.
        String res= message.split(";")[0];
        String mes= message.split(";")[1];

        switch (res){
            case ("-1")   : AppManager.RegisterResultStep2= -1; break;
            default       : AppManager.RegisterResultStep2=  1; AppManager.sessionID= res; break;
        }

        return AppManager.RegisterResultStep2;
    }

    /**
     * Entries use the "[...]" list layout, each with six fields: message id, sender, date, encoded
     * text, type and owner. History is added without notifications, and if the incident is not in
     * the list the whole history is discarded.
     */
    private void ProcessIncidentChat(String incidentID, String message){
        msg_incidentID= Long.parseLong(incidentID);

        Incident inc= AppManager.getIncidentByID(incidentID);

        if (inc!=null){

            for (String ms : message.replace("]","").split("\\[")) {
               if (ms.isEmpty()) continue;
               String[] data = ms.split(";");    //берем очередное сообщение

                String idMessage    = data[0];
                String sFrom        = data[1];
                String sDate        = data[2];
                String sText        = data[3].replace("%%", ";");
                String sMsgType     = data[4];
                String sMsgOwner    = data[5];

                inc.chat.addMessage(idMessage, sFrom, sDate, sText, sMsgType, sMsgOwner);
            }

        }
    }

    /**
     * The first field is skipped, the second is the title and the third the text. Errors are
     * swallowed, and the notification gets id 0 and no tap intent because no incident number is
     * passed.
     */
    private void ProcessSystemMessage(String message){
        try {
            String params[] = message.split(";");
            //Алерт
            String title = params[1];
            String text = params[2];

            createNotification(title, text, text, "", R.raw.sms5, null);
        }
        catch (Exception e){}
    }


    private void ProcessIncidentSpasList(String incidentID, String message) {

        // The id is parsed before the search, so a non-numeric id aborts before the list is
        // touched.
        msg_incidentID= Long.parseLong(incidentID);


        Incident inc = null;
        boolean found = false;
        for (Incident i : AppManager.incidents) {
            inc = i;
            if (i.incidentID.equals(incidentID)) {
                found = true;
                break;
            }
        }


        // inc holds the last visited incident even when nothing matched, so only found tells
        // whether the incident was found.
        if (found) {

            for (String incf : message.replace("]", "").split("\\[")) {
               if (incf.isEmpty()) continue;

                // Each entry needs twelve fields, with longitude and latitude as doubles in
                // data[9] and data[10]. A malformed number throws out through ProcessMessage, but
                // rescuers from earlier entries stay added.
                String[] data = incf.split(";");    //берем очередных спасателей

                String spasatelID = data[0];
                String spasatelFIO = data[1];
                String speciality = data[2];
                String speed = data[3];
                String timeOnTheGo = data[4];
                String timeLeft = data[5];
                String isMainPerson = data[6];
                String locationName = data[7];

                String startToGo = data[8];

                double lon = Double.parseDouble(data[9]);
                double lat = Double.parseDouble(data[10]);

                String isOnTheGo =  data[11];

                // отбрасываем дробную часть статусов
                try {
                    // Only the speed and the two times lose their fractional part ("3.0" becomes
                    // "3"); the other fields are passed unchanged.
                    if ((speed.indexOf(".") > 0))
                        speed = speed.substring(0, (speed.indexOf(".")));
                } catch (Exception e) {
                }

                try {
                    if ((timeOnTheGo.indexOf(".") > 0))
                        timeOnTheGo = timeOnTheGo.substring(0, (timeOnTheGo.indexOf(".")));
                } catch (Exception e) {
                }

                try {
                    if ((timeLeft.indexOf(".") > 0))
                        timeLeft = timeLeft.substring(0, (timeLeft.indexOf(".")));
                } catch (Exception e) {
                }

                // The argument order differs from the parse order: startToGo comes before speed,
                // and timeLeft before timeOnTheGo.
                inc.spaslist.addSpasatel(spasatelID, spasatelFIO, speciality, startToGo, speed, timeLeft, timeOnTheGo, isOnTheGo, locationName, isMainPerson, lon, lat);
            }
        }
    }








////////////////////////////////////////////////////////////////

    private void broadcastNotification(String action, String key, String value) {
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        Intent intent = new Intent(action);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        intent.putExtra(key, value);
        bm.sendBroadcast(intent);
    }

    private void broadcastNotification(String action, String[] key, String[] value) {
        Intent intent = new Intent(action);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        // key[i] is paired with value[i], so value must be at least as long as key.
        for (int i=0; i<key.length; i++) intent.putExtra(key[i], value[i]);
        bm.sendBroadcast(intent);
    }

    private void broadcastNotification(String action, String key, Long value) {
        Intent intent = new Intent(action);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
        // The Long resolves to Intent.putExtra(String, Serializable), so receivers get a boxed
        // Long, or null when msg_incidentID was never set.
        intent.putExtra(key, value);
        bm.sendBroadcast(intent);
    }




/**
 * number is the incident id, used as the notification id and as the tap intent's request code, or
 * "" when there is no incident. sound is a raw resource id or 0. On Android 8 and later the sound
 * comes from the channel; earlier versions set it on the notification itself.
 */
private void createNotification(String header, String content, String tickerText, String number, int sound, Intent resultIntent){

    // Vibration timings in milliseconds: wait 1000, vibrate 300, pause 1000.
    long[] pattern = {1000, 300, 1000};

    if (notificationManager==null) notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    NotificationCompat.Builder builder;

    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
        NotificationChannel notificationChannel;
        String channelID; // The id of the channel.
        // Only sms5 selects the sms channel; 0 and any other sound use the other id. A channel is
        // created only when it is missing, and Android keeps a channel's sound and vibration once
        // created, so the first call for each id fixes that channel's settings.
        if (sound!=R.raw.sms5) channelID="svid_channel_silence"; else channelID="svid_channel_sms";
        CharSequence channelName = "Свидетель"; // The user-visible name of the channel.

        int importance;
        importance = NotificationManager.IMPORTANCE_HIGH;


        if (notificationManager.getNotificationChannel(channelID)==null) {

            notificationChannel = new NotificationChannel(channelID, channelName, importance);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(pattern);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // The channel sound is tagged USAGE_ALARM.
            if (sound != 0) {
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + String.valueOf(sound));
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();

                notificationChannel.setSound(soundUri,att);
            }
            notificationManager.createNotificationChannel(notificationChannel);
        }

        builder = new NotificationCompat.Builder(context,channelID);
    }
    else
        builder = new NotificationCompat.Builder(context);

                // PRIORITY_DEFAULT matters only before Android 8; from then on the channel's
                // IMPORTANCE_HIGH decides.
                builder
                        .setContentTitle(header)
                        .setContentText(content)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setTicker(tickerText)
                        .setVibrate(pattern)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(tickerText))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentInfo("ID " + number)
                        .setAutoCancel(true)
                        .setShowWhen(true);


    if (resultIntent !=null) {
        // PendingIntent matching ignores extras, so the request code is the notification's id: each
        // incident keeps its own PendingIntent, which its newest notification updates.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                Integer.valueOf(number),
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.setContentIntent(resultPendingIntent);
    }


    Notification notification = builder.build();
        // Assigning defaults replaces the whole field, so only the lights are taken from system
        // defaults, while sound and vibration come from the values set here or from the channel.
        notification.defaults = Notification.DEFAULT_LIGHTS;

        // Before Android 8, any sound other than sms5 also gets FLAG_INSISTENT, which repeats the
        // sound until the user reacts.
        if ((Build.VERSION.SDK_INT<Build.VERSION_CODES.O)&&(sound != 0)) {
            notification.sound = Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + String.valueOf(sound));

            if (sound!=R.raw.sms5)
                notification.flags = notification.flags | Notification.FLAG_INSISTENT;
        }

    notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

        // системные сообщения приходят без номера инцидента
        notificationManager.notify(number.isEmpty() ? 0 : Integer.valueOf(number), notification);
}

    /**
     * A variant without channels: the sound is always set on the notification, every tap intent
     * uses request code 0, and number must parse as an integer.
     */
    private void createNotificationOLD(String header, String content, String tickerText, String number, int sound, Intent resultIntent){

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(header)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(tickerText)
                .setVibrate(new long[]{1000,1000,1000})
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(tickerText))
                .setAutoCancel(true);

        if (resultIntent !=null) {
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.setContentIntent(resultPendingIntent);
        }

        Notification notification = builder.build();
        if (sound != 0) {
            notification.sound = Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + String.valueOf(sound));

            if (sound!=R.raw.sms5)
                notification.flags = notification.flags | Notification.FLAG_INSISTENT;
        }

        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Integer.valueOf(number), notification);
    }

    /**
     * Plays the sms5 resource on a new thread for each call, separately from any notification
     * channel. The completion listener stops and releases the player, so each call frees its own.
     */
    private void playNotificationSound(String sound){
        Thread t = new Thread() {
            public void run() {
                final MediaPlayer mp = MediaPlayer.create(context, R.raw.sms5);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.stop();
                        mp.release();
                    }
                });
                mp.start();
            }
        };
        t.start();
    }
}
