/*
 * Builds the ";"-joined payload for each request and sends it over the connection returned by
 * AppManager.getPermanentConn. A caller passes a MSG_…Prepare result to executeRequest, which puts
 * the command name in front. sendMessage reports the outcome as a local broadcast named
 * "MSG_COMMANDSEND_" plus the upper-cased command, with result "OK" or "ERROR". Most payloads
 * begin with the session id, while login and registration begin with the device id.
 */
package org.brarorio.svidetel;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;

/**
 * Builds ";"-separated request bodies and sends them over the persistent WebSocket. Values are
 * joined without escaping, so a ";" inside a value shifts every later field; only chat text and an
 * incident's address and description are encoded.
 */
public class MSGSender {
    public String Session;
    public String mCmd;
    public String mRslt;
    /**
     * MSG_LoginPrepare stores the phone and password here, but the relogon in sendMessage takes
     * credentials from AppManager.user instead.
     */
    String phone,pwd,devType,appver,devid;


    public String MSG_LoginPrepare(String aPhone, String aPwd) {
        phone= aPhone;
        pwd  = aPwd;
        String version = Build.VERSION.RELEASE;
        String android = String.valueOf(Build.VERSION.SDK_INT);
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // Ten fields: device id, "Android", app version, phone, password, push token, OS release,
        // manufacturer and model joined by a space, "Android" again, and the SDK level.
        return AppManager.devid+";"+"Android"+";"+AppManager.appver+";"+aPhone+";"+aPwd+";"+AppManager.fbToken + ";" + version + ";" +  manufacturer + " " + model + ";" + "Android" + ";" + android;
    }

    public String MSG_UpdateTokenPrepare() {
        return AppManager.fbToken;
    }

    public String MSG_IncidentCreatePrepare(String injured, String address, String description, String coordsIncident, String type, String isTest, String is112called, String coordsPerson) {
        // The address and description are typed by the user: ";" becomes "%%", as in chat.
        return AppManager.getSessionID()+";"+injured+";"+address.replace(";","%%")+";"+description.replace(";","%%")+";"+coordsIncident+";"+type+";"+isTest+";"+is112called+";"+coordsPerson;
    }

    public String MSG_IncidentsActualListRequestPrepare() {
        return AppManager.getSessionID();
    }

    /** запрос информации по номеру инцидента */
    public String MSG_IncidentInfoRequestPrepare(String incidentNumber) {
        return AppManager.getSessionID()+";"+incidentNumber;
    }

    public String MSG_ChatToServerPrepare(String incidentID, String message, int iCountMessages) {
        // The trailing count is sent as a decimal string, so 12 becomes "12".
        return AppManager.getSessionID()+";"+incidentID+";"+message.replace(";","%%")+";"+new Integer(iCountMessages).toString();
    }

    public String MSG_ChatLoadRequestPrepare(String incidentID)
    {
        return AppManager.getSessionID()+";"+incidentID;
    }

    public String MSG_SpasListLoadRequestPrepare(String incidentID)
    {
        return AppManager.getSessionID()+";"+incidentID;
    }

    /** первый запрос регистрации на сервере */
    public String MSG_RegisterStep1Prepare(String aPhone, String aName, String aEmail, String aPwd) {
        return AppManager.devid+";"+"Android"+";"+aPhone+";"+aName+";"+aEmail+";"+aPwd;
    }

    public String MSG_RegisterStep2Prepare(String aPhone, String vrfyCode) {
        return AppManager.devid+";"+aPhone+";"+vrfyCode;
    }

    public String MSG_IncidentClosePrepare(String incidentID, String closeReason, String closeResult, String closeDescription) {
        return AppManager.getSessionID()+";"+incidentID+";"+closeReason+";"+closeResult+";"+closeDescription;
    }

    public String MSG_UpdatePersonLocationPrepare(Location loc)
    {
        // "###.#####" keeps up to five decimals and drops trailing zeros, so 55.7558231 becomes
        // "55.75582". The replace turns a locale's decimal comma into ".", and longitude is sent
        // before latitude.
        DecimalFormat df = new DecimalFormat("###.#####");
        String lat = df.format(loc.getLatitude()).replace(",",".");
        String lon = df.format(loc.getLongitude()).replace(",",".");
        return AppManager.getSessionID()+";"+lon+";"+lat+";"+loc.getAccuracy()+";"+loc.getProvider();
    }

    public void executeRequest(String type, String message) {
        // The type becomes the first field, which sendMessage reads back as the command name for
        // its broadcast.
        sendMessage(type + ";" + message);
    }

    /**
     * The command name is the text before the first ";". Without a ";", substring throws, and the
     * message is not sent; like any failure to send, it is reported as ERROR.
     */
    public void sendMessage(String message) {
        try {
            MyWebSocketClient webSocketClient = AppManager.getPermanentConn();

            if (webSocketClient.isOpen()) {
                // OK is broadcast as soon as the socket reports open, before the send itself.
                broadcastNotification("MSG_COMMANDSEND_" + message.substring(0, message.indexOf(";")).toUpperCase(), "result", "OK");

                // при необходимости перед командой повторно отправляем вход
                String relogonMessage = "";
                // When AppManager.bNeedRelogon is set, a full login followed by the "$$" separator
                // goes ahead of the command in the same frame. The flag is not cleared here.
                if (AppManager.bNeedRelogon) {
                    relogonMessage = "MSG_Login;" + MSG_LoginPrepare(AppManager.user.phone, AppManager.user.password) + "$$";
                }

                webSocketClient.send(relogonMessage + message);
            }
            else {
                broadcastNotification("MSG_COMMANDSEND_" + message.substring(0, message.indexOf(";")).toUpperCase(), "result", "ERROR");
            }
        } catch (Exception e) {
            // A null connection or a failed send also ends here. split(";")[0] works even without
            // ";", so the ERROR broadcast always gets a command name.
            Log.i("SENDMSG", "" + e.getMessage());
            broadcastNotification("MSG_COMMANDSEND_" + message.split(";")[0].toUpperCase(), "result", "ERROR");
        }
    }

///////////////////////////////////////////////////////////////////////////////////////////////
    private void broadcastNotification(String action, String key, String value) {
        Intent intent = new Intent(action);
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(AppManager.getContext());
        intent.putExtra(key, value);
        bm.sendBroadcast(intent);
    }


}
