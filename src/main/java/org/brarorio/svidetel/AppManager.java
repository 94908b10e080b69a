/*
 * Holds the app's process-wide state in static fields: the device id, the current user, the
 * incident list, saved preferences and one shared WebSocket connection. onCreate sets the device
 * id and loads saved login data from the "regdata" shared preferences. If autologon was stored as
 * on, it starts a login task with the saved phone and password. getPermanentConn opens the
 * connection on demand, trying the last used server and then the other of two fixed servers, and
 * saves the working URL. Incoming text goes to addMessage, which buffers fragments and passes each
 * "$$"-terminated message to an MSGReceiver. Every preference method dereferences
 * mSharedPreferences, so onCreate must have run first.
 */
package org.brarorio.svidetel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.brarorio.svidetel.AsyncUtils.UserLoginTask;
import org.brarorio.svidetel.LocationUtil.LocationHelper;
import org.brarorio.svidetel.model.Incident;
import org.brarorio.svidetel.model.User;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;

public class AppManager extends Application {

    public static String appver = "0.0";

    public static String cmd = "";
    public static String sessionID = ""; // falls back to devid while empty
    public static int iNeedNewVersion = 0;
    public static String fbToken = ""; //firebase token

    public static int RegisterResultStep1 = -3;
    public static int RegisterResultStep2 = -3;
    public static String RegisterResultVerificationCode = "";
    public static String loginMessage = "";

    public static String devpostfix = "SVID"; // appended to the device id

                        /**
                         * Exactly two servers are known. createPermanentConnection switches
                         * between them, and the load methods reset any stored URL matching neither
                         * back to serverurl1.
                         */
                        private static final String serverurl1  = "wss://s1.rescue-app.example:9999";
                        private static final String serverurl2  = "wss://s2.rescue-app.example:9999";

    /**
     * Set in onCreate to the application context and null before that. broadcastNotification,
     * addMessage and the permission check all use it.
     */
    public static Context contextApp;
    public static Context getContext() {
        return contextApp;
    }

    public static LocationHelper locationHelper;
    public static LocationManager locationManager;

    /**
     * Created in initDevID, searched by getIncidentByID and getLastIncidentID, and cleared by
     * Logout.
     */
    public static ArrayList<Incident> incidents;
    public static boolean isLoggedOn = false;
    /**
     * Stays null until the first getPermanentConn call, and is replaced with a new client when
     * found closed.
     */
    private static MyWebSocketClient permanentConn; // descriptor of permanent conn
    public static User user;

    /**
     * Placeholder until initDevID replaces it with the Android ID followed by devpostfix.
     * getSessionID returns it while sessionID is empty.
     */
    public static String devid = "devSVID";

//  user saved preferencies
    public static boolean isAutoLogon = false;
    /**
     * Cleared on every getPermanentConn and createPermanentConnection call. It becomes true again
     * only when a connection opens while isLoggedOn is true.
     */
    public static boolean bNeedRelogon = true;
    public static String lastserverurl = "";
    public static final String devtype = "Android";
    public static String lastIncidentID = "";

    /**
     * Created once as Draft_6455 and passed to every client, including the one built after a
     * server switch.
     */
    public static Draft draft;

    public static SharedPreferences mSharedPreferences;
    public static final String APP_PREFERENCES = "regdata";
    public static final String APP_PREFERENCES_AUTOLOGON = "app_autologon";
    public static final String APP_PREFERENCES_FIRSTCALLMADE = "app_firstcallmade";
    public static final String APP_PREFERENCES_LASTCONNECTION = "app_lastserverurl";
    public static final String APP_PREFERENCES_LASTINCIDENT = "app_lastincident";


    public static final String APP_PREFERENCES_PASSWORD = "person_password";
    public static final String APP_PREFERENCES_PHONE = "person_phone";
    public static final String APP_PREFERENCES_NAME = "person_name";
    public static final String APP_PREFERENCES_EMAIL = "person_email";
    public static final int MSG_CHAT = 3;
    public static final int MSG_SPAS = 4;
    public static final int MSG_NEWINCIDENT = 5;
    public static final int MSG_INCIDENTUPDATE = 6;
    /**
     * Request code that checkAndRequestLocationPermissions passes to requestPermissions, for both
     * the fine and coarse permission request.
     */
    public static final int REQUEST_FINE_LOCATION = 11;

    /**
     * Holds text received after the last "$$" until the rest of that message arrives.
     */
    private static String bufferMSG = "";

    public AppManager() {
        super();
    }

    /**
     * Resets user, incidents and the connection reference. It must run before anything that reads
     * them. lastserverurl starts at the first server, and LoadPreferences may replace it with the
     * saved one.
     */
    public static void initDevID(Context context) {
        devid = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        devid=devid+devpostfix;
        incidents = new ArrayList<>();
        user = new User();
        permanentConn = null;
        lastserverurl = serverurl1; // by default we connect with the first server
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else, because the static helpers called below and later read
        // contextApp.
        contextApp = getApplicationContext();

        initDevID(contextApp);


        try{
            // A Firebase failure is printed and startup continues. The Task returned by getToken
            // is not read here.
            FirebaseApp.initializeApp(this);
            FirebaseMessaging.getInstance().getToken();

        } catch(Exception ex){
            ex.printStackTrace();
        }

        // get last logon parameters or autologon
        mSharedPreferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // Without the autologon key, user keeps its fresh User values, isAutoLogon stays false and
        // lastserverurl stays on the first server.
        if (mSharedPreferences.contains(APP_PREFERENCES_AUTOLOGON)) {
            LoadPreferences();
        }


        if (isAutoLogon) {
            // Runs only when the stored autologon flag is true, using the phone and password just
            // loaded.
            UserLoginTask mLoginTask = new UserLoginTask(AppManager.user.phone,AppManager.user.password);
            mLoginTask.execute((Void) null);
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the lookup throws, appver keeps its "0.0" default because the exception is
            // swallowed.
            appver = pInfo.versionName;
        } catch (Exception ex) {

        }

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /**
     * Linear search returning the first incident whose incidentID equals id, or null when none
     * matches.
     */
    public static Incident getIncidentByID(String id){
        for (Incident i : incidents) {
            if(i.incidentID.equals(id)){
                return i;
            }
        }

        return null;
    }
    public static void log(String logtext) {
    }
    /**
     * Example: the buffer is empty and "A$$B$$C" arrives. lastIndexOf("$$") is 4, so "C" stays
     * buffered and "A$$B" splits into "A" and "B", each processed. A later "D$$" makes "CD$$",
     * giving end 2, an empty buffer and one message "CD". An input of just "$$" processes one
     * empty string.
     */
    public static void addMessage(String smessage) {
        try {
            bufferMSG = bufferMSG + smessage;

            if (bufferMSG.contains("$$")) { // process only once a message terminator arrived
                // A new receiver is built for each batch of complete messages.
                MSGReceiver r = new MSGReceiver(contextApp);
                String messages = getMessage();
                int end = messages.lastIndexOf("$$");
                // The buffer is rewritten before processing. If ProcessMessage throws, the catch
                // ends the loop and the rest of that batch is not processed.
                bufferMSG = messages.substring(end + 2); // the start of the next message waits for its end
                String[] splittedMsg = messages.substring(0, end).split("\\$\\$");
                for (String s : splittedMsg)
                {
                    r.ProcessMessage(s);
                }
            }
        } catch (Exception ex) {
            Log.d("appmanager", "addmessage-exception "+ex.getMessage());
        }
    }

    /**
     * Returns the whole buffer and empties it. addMessage then puts back only the unfinished tail.
     */
    public static String getMessage() {
        String str = bufferMSG;
        bufferMSG="";
        return str;
    }

    /**
     * After this call bNeedRelogon is true only if a new connection opened while isLoggedOn was
     * true. The result may be a client that is not open, or null if the URI could not be parsed.
     */
    public static MyWebSocketClient getPermanentConn() {

        AppManager.bNeedRelogon = false;

        if (permanentConn==null || permanentConn.isClosed()) {
            permanentConn=null;
            AppManager.createPermanentConnection();
        }

        return permanentConn;
    }

    public static void createPermanentConnection() {

        bNeedRelogon=false;

        try {

            Date dt = new Date();
            // Only used to timestamp the trace text passed to log.
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");

            log(""+fmt.format(dt)+": createPermConn start");

            if (draft == null) draft = new Draft_6455();

            if (permanentConn==null) {
                log("      createPermConn "+lastserverurl+"...");
                // connectBlocking waits until the handshake succeeds or fails. An exception is
                // caught so the open-state checks below still run.
                permanentConn = new MyWebSocketClient(contextApp, new URI(lastserverurl), draft, 5000);
                permanentConn.setReuseAddr(true);
                try {
                    permanentConn.connectBlocking();
                } catch (Exception ex) {
                    log("      error("+lastserverurl+"): "+ex.getMessage());
                }
            }


            // First retries the same URL, then tries the other server only if the client is still
            // not open.
            if (!permanentConn.isOpen()) {

                log("      is closed:trying to open");
                try {
                    permanentConn.closeBlocking();
                    permanentConn.connectBlocking();
                } catch (Exception ex) {
                    log("      ERROR: cannot reconnect to "+lastserverurl);
                }
                // if it still cannot connect, switch to the other server
                if (!permanentConn.isOpen()) {
                    log("      oops. try to change server");
                    // Toggles the server. If the first server failed the second is tried, and the
                    // reverse. The new URL stays in lastserverurl even when the second attempt
                    // also fails.
                    if (lastserverurl.equals(serverurl1)) lastserverurl=serverurl2;
                    else lastserverurl=serverurl1;
                    permanentConn = new MyWebSocketClient( contextApp, new URI(lastserverurl), draft, 5000);
                    permanentConn.setReuseAddr(true);
                    try {
                        permanentConn.connectBlocking();
                    } catch (Exception ex) {
                        log("      ERROR: cannot reconnect 2 to "+lastserverurl);
                    }
                }
            }


            // The URL is persisted only once a connection is actually open, so a failed switch is
            // not saved.
            if (permanentConn.isOpen()) {

                // current server works. save it to preferences for next start
                log("      is opened success");
                SaveConnectionToPreferences();

                // a new connection has no session at the server yet
                if (AppManager.isLoggedOn) bNeedRelogon=true;
            }

            // After both attempts fail, the method returns with a closed client. The next
            // getPermanentConn starts from the switched URL.
            if (!permanentConn.isOpen()) {
                log("      ERROR: conn is not established");
            }

            log("      createPermConn end");

        } catch (URISyntaxException ex) {
            Log.i("Websocket", lastserverurl + " is not a valid WebSocket URI");
        } catch (Exception ex) {
            Log.i("Websocket", ex.getMessage());
        }
    }

    public  static void SaveConnectionToPreferences() {
        // Writes only when the stored URL differs, which avoids an editor commit on every
        // reconnect.
        if (!mSharedPreferences.getString(APP_PREFERENCES_LASTCONNECTION, "").equals(lastserverurl)) {
            SharedPreferences.Editor e = mSharedPreferences.edit();
            e.putString(APP_PREFERENCES_LASTCONNECTION,lastserverurl);
            e.apply();
        }
    }

    /**
     * Same URL handling as the end of LoadPreferences. A missing or unknown stored URL leaves or
     * resets lastserverurl to the first server.
     */
    public static void LoadConnectionFromPreferences() {
        if (mSharedPreferences.contains(APP_PREFERENCES_LASTCONNECTION)) {
            lastserverurl=mSharedPreferences.getString(APP_PREFERENCES_LASTCONNECTION,serverurl1);
        }

        if (!lastserverurl.equals(serverurl1) && !lastserverurl.equals(serverurl2)) lastserverurl=serverurl1;
    }

    /**
     * An instance method, unlike the other preference helpers. It stores the user fields and
     * autologon flag but not the server URL.
     */
    public void SavePreferences() {

        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(APP_PREFERENCES_NAME,user.name);
        e.putString(APP_PREFERENCES_PHONE,user.phone);
        e.putString(APP_PREFERENCES_EMAIL,user.email);
        e.putString(APP_PREFERENCES_PASSWORD,user.password);
        e.putBoolean(APP_PREFERENCES_AUTOLOGON,isAutoLogon);
        e.apply();
    }

    /**
     * Each field is overwritten only when its key exists, so missing keys leave the current
     * values. The "unknown" defaults are never returned because contains is checked first.
     */
    public static void LoadPreferences() {

        if (mSharedPreferences.contains(APP_PREFERENCES_NAME))
        {
            user.name=mSharedPreferences.getString(APP_PREFERENCES_NAME,"unknown");
        }

        if (mSharedPreferences.contains(APP_PREFERENCES_PHONE))
        {
            user.phone=mSharedPreferences.getString(APP_PREFERENCES_PHONE,"unknown");
        }

        if (mSharedPreferences.contains(APP_PREFERENCES_EMAIL))
        {
            user.email=mSharedPreferences.getString(APP_PREFERENCES_EMAIL,"unknown");
        }

        if (mSharedPreferences.contains(APP_PREFERENCES_PASSWORD))
        {
            user.password=mSharedPreferences.getString(APP_PREFERENCES_PASSWORD,"unknown");
        }

        if (mSharedPreferences.contains(APP_PREFERENCES_AUTOLOGON))
        {
            isAutoLogon=mSharedPreferences.getBoolean(APP_PREFERENCES_AUTOLOGON,false);
        }

        if (mSharedPreferences.contains(APP_PREFERENCES_LASTCONNECTION)) {
            lastserverurl=mSharedPreferences.getString(APP_PREFERENCES_LASTCONNECTION,serverurl1);
        }

        if (!lastserverurl.equals(serverurl1) && !lastserverurl.equals(serverurl2)) lastserverurl=serverurl1;
    }

    /**
     * Forces autologon on and stores the given values plus the current server. The in-memory user
     * fields are not changed here.
     */
    public static void InitPreferences(String phone,String name,String email,String password) {

        isAutoLogon=true;

        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(APP_PREFERENCES_NAME,name);
        e.putString(APP_PREFERENCES_PHONE,phone);
        e.putString(APP_PREFERENCES_EMAIL,email);
        e.putString(APP_PREFERENCES_PASSWORD,password);
        e.putBoolean(APP_PREFERENCES_AUTOLOGON,isAutoLogon);
        e.putString(APP_PREFERENCES_LASTCONNECTION,lastserverurl);
        e.apply();
    }

    /**
     * Clears memory and broadcasts an empty incident list so listeners can refresh.
     * ResetPreferences then stores autologon as false, so the next start loads empty fields and
     * starts no login task.
     */
    public static void Logout() {
        isAutoLogon=false;
        isLoggedOn=false;
        incidents.clear();
        broadcastNotification("MSG_INCIDENTLISTUPDATE","incidents","");
        user.name="";
        user.phone="";
        user.email="";
        user.password="";

        ResetPreferences();

    }

    /**
     * Writes empty strings instead of removing keys, so the contains checks in LoadPreferences
     * still succeed after a logout.
     */
    public static void ResetPreferences() {


        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(APP_PREFERENCES_NAME,"");
        e.putString(APP_PREFERENCES_PHONE,"");
        e.putString(APP_PREFERENCES_EMAIL,"");
        e.putString(APP_PREFERENCES_PASSWORD,"");
        e.putBoolean(APP_PREFERENCES_AUTOLOGON,isAutoLogon);
        e.putString(APP_PREFERENCES_LASTCONNECTION,lastserverurl);
        e.apply();

    }

    public static void saveFirstCallMade() {
        SharedPreferences.Editor e = mSharedPreferences.edit();
        // Stored as the string "1". A missing key or any other value reads back as false.
        e.putString(APP_PREFERENCES_FIRSTCALLMADE,"1");
        e.apply();
    }

    public static boolean isFirstCallMade()
    {
        boolean firstcallmade=false;
        if (mSharedPreferences.contains(APP_PREFERENCES_FIRSTCALLMADE)) {
            String res = mSharedPreferences.getString(APP_PREFERENCES_FIRSTCALLMADE,"0");
            firstcallmade=res.equals("1");
        }
        return firstcallmade;
    }

    public static String getDefaultPassword() {
        return "pass";
    }

    public static String getSessionID() {
        // An empty sessionID falls back to devid.
        if (sessionID.equals("") || sessionID == null  )  return devid;
        else return sessionID;
    }

    /**
     * "-1" means no incident is selected. Example: "17" is saved but the incident list is empty,
     * so the loop never matches and "-1" is stored and returned.
     */
    public static String getLastIncidentID()  {

        // check for previuosly saved incident id
        if (mSharedPreferences.contains(APP_PREFERENCES_LASTINCIDENT)) {
            lastIncidentID=mSharedPreferences.getString(APP_PREFERENCES_LASTINCIDENT,"-1");
        } else lastIncidentID="-1";

        // check that the saved incident is still in the list
        boolean incidFound=false;
        for (Incident i: incidents
        ) {
            incidFound=i.incidentID.equals(lastIncidentID);
            if (incidFound) break;
        }
        if (!incidFound) AppManager.setLastIncidentID("-1");

        return lastIncidentID;
    }
    public static void setLastIncidentID(String value) {
        lastIncidentID=value;
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(APP_PREFERENCES_LASTINCIDENT,lastIncidentID);
        e.apply();
    }

    /**
     * The action string names the event, and msg goes in as a String extra under key. Delivery
     * stays inside this app process.
     */
    private static void broadcastNotification(String aNotification, String key,String msg) {

        Intent intent = new Intent(aNotification);
        LocalBroadcastManager bm=LocalBroadcastManager.getInstance(getContext());
        intent.putExtra(key,msg);
        bm.sendBroadcast(intent);
    }

    public static Location getLocation() {
        return user.location;
    }
    /**
     * Synchronized on the class. A null location is ignored, so the last known coordinates are
     * kept.
     */
    public static synchronized void setLocation(Location lc) {
        if (lc != null) {
            user.fLat=lc.getLatitude();
            user.fLon=lc.getLongitude();
            user.location=lc;
        }
    }

    /**
     * Returns true only when the needed permissions are already granted. From Android Q on both
     * fine and coarse location are needed; below Q only fine. With bForce it also requests both,
     * but still returns false immediately. The grant result arrives later through the activity's
     * permission result callback with REQUEST_FINE_LOCATION.
     */
    public static boolean checkAndRequestLocationPermissions(Activity a, boolean bForce)
    {
        boolean permToLocationGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permToLocationGranted = ContextCompat.checkSelfPermission(AppManager.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
            boolean permToCoarseLocationGranted = ContextCompat.checkSelfPermission(AppManager.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;

            if (permToLocationGranted == false || permToCoarseLocationGranted == false) {

                if (bForce) {
                    ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, AppManager.REQUEST_FINE_LOCATION);

                }
                return false;
            }

        } else {
            permToLocationGranted = ContextCompat.checkSelfPermission(AppManager.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED;
            if (permToLocationGranted == false) {
                if (bForce) {
                    ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, AppManager.REQUEST_FINE_LOCATION);
                }
                return false;
            }
        }

        return true;
    }
}
