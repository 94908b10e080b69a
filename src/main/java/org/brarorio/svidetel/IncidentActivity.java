/*
 * Shows one incident in a tabbed screen and runs a short location search while that screen is in
 * use. The incident ID and starting tab come from the "incidentid" and "tab" intent extras.
 * switchFragmentTo swaps one cached fragment per tab into R.id.frgmIncidentData, driven by menu
 * items and by fragment callbacks through onFragmentInteraction. Fixes from the fused provider and
 * from the network and GPS providers all pass through processNewLocation, which keeps the best
 * fix, hands it to AppManager and ends the search once one is held; a Handler timeout ends it
 * otherwise. Local broadcasts registered in onResume refresh whichever tab is active and bring the
 * results of chat sends and close requests back to the UI.
 */
package org.brarorio.svidetel;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

import org.brarorio.svidetel.AsyncUtils.IncidentTask;
import org.brarorio.svidetel.AsyncUtils.RefreshChatListTask;
import org.brarorio.svidetel.AsyncUtils.RefreshSpasListTask;
import org.brarorio.svidetel.IncidentFrg.FragmentIncidentChat;
import org.brarorio.svidetel.IncidentFrg.FragmentIncidentFinish;
import org.brarorio.svidetel.IncidentFrg.FragmentIncidentInfo;
import org.brarorio.svidetel.IncidentFrg.FragmentIncidentMap;
import org.brarorio.svidetel.IncidentFrg.FragmentIncidentSpas;
import org.brarorio.svidetel.LocationUtil.GeoUtils;
import org.brarorio.svidetel.LocationUtil.LocationHelper;
import org.brarorio.svidetel.model.Incident;

/**
 *
 *     Инициализация активити IncidentActivity происходит ЧЕРЕЗ Intent!!!
 ***/
public class IncidentActivity extends AppCompatActivity implements  FragmentToActivityEventProcessor, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener{

    //Статически с активити данные
    static public final String PROVIDER_GPS                 = "gps";
    /**
     * These strings equal the provider names behind LocationManager's GPS, network and passive
     * constants; the search below uses the LocationManager constants directly.
     */
    static public final String PROVIDER_NETWORK             = "network";
    static public final String PROVIDER_PASSIVE             = "passive";
    /**
     * Passed as the third argument to GeoUtils.isBetterLocation whenever a new fix is weighed
     * against currentBestLocation.
     */
    private static final int ACCURACY_IN_METERS = 600;

    /**
     * Milliseconds, as given to Handler.postDelayed: a search ends at most 35 s after its timeout
     * is posted, unless a fix ends it earlier. It is public and not final, and each search reads
     * it when it starts.
     */
    public static int DEFAULT_SEARCH_PERIOD = 35000;
    /**
     * Milliseconds between updates, used both as the fused request interval and as the
     * LocationManager minimum time; with the 35000 ms period, a search lasts only a little longer
     * than one such interval.
     */
    public static int DEFAULT_SEARCH_UPDATE_INTERVAL = 30000;
    /**
     * A zero minimum distance means LocationManager delivers fixes however little the device has
     * moved since the last one.
     */
    private static final float SEARCH_UPDATE_DISTANCE = 0;


    //Переменные по передвижечению и интерфейсу по фрагментам
    public String    mIncidentID;
    /**
     * Looked up from AppManager by mIncidentID in onCreate and onNewIntent.
     */
    public Incident mIncident;
    /**
     * The current tab, one of the TAB_ constants. It is set by getInitialTab, switchFragmentTo and
     * onRestoreInstanceState, and read by onResume and by the receivers to choose which fragment
     * to refresh.
     */
    Integer iActiveTab;
    /**
     * Made anew by every startSearchLocation and used by processNewLocation to compare fixes.
     */
    private GeoUtils geoUtils;
    private LocationManager locationManager;
    /**
     * Carries the SearchPeriodTimeout of the current search; it is replaced on every start after
     * its pending callbacks are removed.
     */
    private Handler handler;
    /**
     * Best fix of the current search. It is volatile, cleared at each start so a new search does
     * not compare against an old fix, and written only inside the synchronized processNewLocation.
     */
    private volatile Location currentBestLocation;
    /**
     * Public and not assigned in this class; onConnectionSuspended reconnects through it only when
     * other code has set it.
     */
    public LocationHelper locationHelper;

    /**
     * Reads the same "incidentid" and "tab" extras as onCreate. The tab takes effect in the
     * onResume that follows, with tab fragments made anew for this incident.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        fragInfo = null; fragMap = null; fragChat = null; fragSpas = null; fragFinish = null; // they hold the previous incident
        mIncidentID = intent.getStringExtra("incidentid");
        mIncident = AppManager.getIncidentByID(mIncidentID);
        getSupportActionBar().setSubtitle(mIncidentID);
        String tabToShow = intent.getStringExtra("tab");
        iActiveTab = getInitialTab(tabToShow);
        // Restarting clears the previous best fix and resets the timeout, so the new incident gets
        // a fresh search.
        startSearchLocation();
    }

    /**
     * Maps the "tab" extra to a TAB_ constant. Only "info", "chat", "spas" and "map" are
     * recognised; null, "finish" or any other text gives TAB_INFO. For example, "map" yields 2,
     * while "Map" yields TAB_INFO because the comparisons are case-sensitive.
     */
    int getInitialTab(String tab){
        int ret = TAB_INFO;
        if(tab!=null) {
            if(tab.equals("info"))  ret = TAB_INFO;
            if(tab.equals("chat"))  ret = TAB_CHAT;
            if(tab.equals("spas"))  ret = TAB_SPAS;
            if(tab.equals("map"))   ret = TAB_MAP;
        }
        return ret;
    }


    /**
     * Listens for seven local action names: incident created and updated, new and updated chat,
     * spas list update, and the results of sending a chat message and a close request. Each
     * receiver is a field, so unregistering can find the same instance.
     */
    void registerBroadcastReceivers(){
        unregisterBroadcastReceivers(); // onResume registers again; each receiver is kept once
        LocalBroadcastManager.getInstance(this).registerReceiver(newIncidentReceiver,          new IntentFilter("MSG_INCIDENTCREATED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(incidentUpdateReceiver,       new IntentFilter("MSG_INCIDENTUPDATE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver,           new IntentFilter("MSG_NEWMESSAGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(spaslistUpdateReceiver,       new IntentFilter("MSG_UPDATESPASLIST"));
        LocalBroadcastManager.getInstance(this).registerReceiver( chatUpdateReceiver,          new IntentFilter("MSG_UPDATECHAT"));
        LocalBroadcastManager.getInstance(this).registerReceiver( sendChatMessageResultReceiver, new IntentFilter("MSG_COMMANDSEND_MSG_CHATTOSERVER"));
        LocalBroadcastManager.getInstance(this).registerReceiver( sendFinishIncidentResultReceiver, new IntentFilter("MSG_COMMANDSEND_MSG_INCIDENTCLOSEREQUEST"));
    }
    /**
     * Runs from onDestroy and before each registration. LocalBroadcastManager ignores a receiver
     * that is not registered, so the first call does nothing.
     */
    void unregisterBroadcastReceivers(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newIncidentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(incidentUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(spaslistUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendChatMessageResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sendFinishIncidentResultReceiver);
    }

    private Menu mOptionsMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu for updateOptionsMenu. Nothing is inflated here, and returning true lets
        // the menu be shown with whatever items it holds.
        mOptionsMenu = menu;
        return true;
    }

    /**
     * Re-runs onPrepareOptionsMenu on the kept menu; it does nothing until onCreateOptionsMenu has
     * stored one.
     */
    private void updateOptionsMenu() {
        if (mOptionsMenu != null)
            onPrepareOptionsMenu(mOptionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each tab item goes through onFragmentInteraction, so menu taps and fragment callbacks
        // switch tabs and handle the keyboard the same way.
        switch (item.getItemId()){
            case R.id.mnuTAB_INFO:  onFragmentInteraction(ACTION_SHOWINFO);break;
            case R.id.mnuTAB_CHAT:  onFragmentInteraction(ACTION_SHOWCHAT);break;
            case R.id.mnuTAB_MAP:   onFragmentInteraction(ACTION_SHOWMAP);break;
            case R.id.mnuTAB_SPAS:  onFragmentInteraction(ACTION_SHOWSPAS);break;

            // Other items, including the up arrow enabled in onCreate, are left to the superclass,
            // and its return value is passed on.
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    // Menu end ////////////////////////////////////////////////////
    FragmentTransaction fTrans;
    /**
     * One cached fragment per tab, created on first use by switchFragmentTo and reused on later
     * switches.
     */
    FragmentIncidentChat fragChat;
    FragmentIncidentSpas fragSpas;
    FragmentIncidentMap fragMap ;
    FragmentIncidentInfo fragInfo ;
    FragmentIncidentFinish fragFinish;

    /**
     * Builds one transaction that replaces the content of R.id.frgmIncidentData with the fragment
     * for activeTab, creating that fragment for the current mIncidentID if its cache field is
     * empty. For example, switchFragmentTo(TAB_MAP) on a first visit creates fragMap, commits the
     * replace and sets iActiveTab to 2. A value outside TAB_INFO..TAB_FINISH commits an empty
     * transaction but is still stored as the active tab.
     */
    void switchFragmentTo(int activeTab){

        fTrans = getSupportFragmentManager().beginTransaction();
        switch (activeTab){

            case TAB_INFO:
                if(fragInfo==null)
                    fragInfo = FragmentIncidentInfo.newInstance(mIncidentID);
                fTrans.replace(R.id.frgmIncidentData, fragInfo);
                break;
            case TAB_MAP:
                if(fragMap==null)
                    fragMap = FragmentIncidentMap.newInstance(mIncidentID);
                fTrans.replace(R.id.frgmIncidentData, fragMap);
                break;
            case TAB_CHAT:
                if(fragChat==null)
                    fragChat = FragmentIncidentChat.newInstance(mIncidentID);
                fTrans.replace(R.id.frgmIncidentData, fragChat);
                break;
            case TAB_SPAS:
                if(fragSpas==null)
                    fragSpas = FragmentIncidentSpas.newInstance(mIncidentID);
                fTrans.replace(R.id.frgmIncidentData, fragSpas);
                break;
            case TAB_FINISH:
                if(fragFinish==null)
                    fragFinish = FragmentIncidentFinish.newInstance(mIncidentID);
                fTrans.replace(R.id.frgmIncidentData, fragFinish);
                break;
        }
        fTrans.commit();
        iActiveTab=activeTab;
    }

    /**
     * Tab IDs for iActiveTab and switchFragmentTo; TAB_INFO to TAB_FINISH share the values 1 to 5
     * with the ACTION_SHOW constants.
     */
    static public final int TAB_INFO   = 1;
    static public final int TAB_MAP    = 2;
    static public final int TAB_CHAT   = 3;
    static public final int TAB_SPAS   = 4;
    static public final int TAB_FINISH   = 5;

    /**
     * Action codes for onFragmentInteraction: 1 to 5 switch tabs, 6 sends the close request and 7
     * sends a call-me chat message.
     */
    static public final int ACTION_CALLME   = 7;
    static public final int ACTION_CLOSEINCIDENT   = 6;
    static public final int ACTION_SHOWINFO   = 1;
    static public final int ACTION_SHOWMAP    = 2;
    static public final int ACTION_SHOWCHAT   = 3;
    static public final int ACTION_SHOWSPAS   = 4;
    static public final int ACTION_SHOWFINISH   = 5;

    /**
     * Hides the soft keyboard for the focused view. When nothing has focus, getCurrentFocus
     * returns null and the resulting exception is swallowed, so the call does nothing.
     */
    void hideKeyboard(){
        try {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);} catch (Exception e){}
    }

    /**
     * Central handler for tab changes and incident actions, reached from fragments through
     * FragmentToActivityEventProcessor and from the options menu; unknown codes are ignored.
     */
    @Override
    public void onFragmentInteraction(int action) {
        switch (action) {
            case ACTION_SHOWINFO:
                switchFragmentTo(TAB_INFO);hideKeyboard();break;
            case ACTION_SHOWMAP:
                switchFragmentTo(TAB_MAP);  hideKeyboard();break;
            case ACTION_SHOWCHAT:
                // The chat and finish switches leave the keyboard as it is. Both tabs hold text
                // fields that this class reads: the message draft and the close reason.
                switchFragmentTo(TAB_CHAT); break;
            case ACTION_SHOWSPAS:
                switchFragmentTo(TAB_SPAS);hideKeyboard();break;
            case ACTION_SHOWFINISH:
                switchFragmentTo(TAB_FINISH);
                break;
            case ACTION_CLOSEINCIDENT:  // блокируем кнопки и отправляем запрос на завершение инцидента

                // The close reason is looked up in the activity's view hierarchy, so the finish
                // tab must be showing.
                EditText txtFinishComment = (EditText) findViewById(R.id.fldCloseReason);
                String txtCloseReason = txtFinishComment.getText().toString();
                hideKeyboard();

                // fragFinish.getActivity() is this activity, so these lookups search the same
                // views as findViewById. fragFinish is set only after the finish tab has been
                // shown.
                Button btnFinish = (Button) fragFinish.getActivity().findViewById(R.id.btnFinishIncident);
                // Both buttons stay disabled and gray until sendFinishIncidentResultReceiver
                // receives a result.
                btnFinish.setEnabled(false);btnFinish.setBackgroundResource(R.drawable.bg_button_gray);
                Button btnCancelFinish = (Button) fragFinish.getActivity().findViewById(R.id.btnCancelFinishIncident);
                btnCancelFinish.setEnabled(false);btnCancelFinish.setBackgroundResource(R.drawable.bg_button_gray);

                // The task runs asynchronously with the typed reason and two empty strings. The
                // buttons are re-enabled only by the receiver for
                // MSG_COMMANDSEND_MSG_INCIDENTCLOSEREQUEST.
                IncidentTask taskFinish = new IncidentTask(this,mIncidentID,txtCloseReason,"","");
                taskFinish.execute((Void) null);
                break;
            case ACTION_CALLME:
                    MSGSender sender = new MSGSender();
                String txt = "ЗАПРОС: Прошу связаться со мной";
                // Sends a fixed request text ("please contact me") into this incident's chat
                // through MSGSender; no result is awaited here.
                sender.executeRequest("MSG_ChatToServer",sender.MSG_ChatToServerPrepare(mIncidentID,txt,0));
                break;
            default:
                break;
        }

    }

    /**
     * Fresh tasks are made on each resume, and a spas task on each matching incident update; the
     * fields hold only the latest instance.
     */
    RefreshChatListTask     mRefreshChatTask = null;
    RefreshSpasListTask     mRefreshSpasListTask = null;

    /**
     * Runs after onCreate, onNewIntent and onRestoreInstanceState. It starts the search, shows the
     * tab they chose, reloads the chat and spas lists, then listens for broadcasts.
     */
    @Override
    protected void onResume(){
        super.onResume();
        try{

        // A second start right after the one in onCreate cancels that call's timeout and updates
        // before beginning again.
        startSearchLocation();
        switchFragmentTo(iActiveTab);

        mRefreshChatTask = new RefreshChatListTask(mIncidentID);
        mRefreshChatTask.execute((Void) null);
        mRefreshSpasListTask = new RefreshSpasListTask(mIncidentID);
        mRefreshSpasListTask.execute((Void) null);



            // Registration comes last inside the try, so an exception in any earlier step leaves
            // the receivers unregistered for this resume; the catch only logs.
            registerBroadcastReceivers();
        } catch (Exception e){ Log.d("dd", "dd");}
    }

    /**
     * Callback of the current fused request. It must be removed through
     * removeLocationListenerFromManager before startSearchLocation replaces it, or the old
     * callback would keep receiving updates with no reference left to remove it.
     */
    private LocationCallback mLocationCallback;

    /**
     * Location updates are removed before the activity is torn down.
     */
    @Override
    public void onDestroy(){
        removeLocationListenerFromManager();
        super.onDestroy();
        // The receivers stay registered through pause and stop and are released only here.
        unregisterBroadcastReceivers();
    }

    /**
     * Obtained in startSearchLocation only when fine location permission is granted; until then it
     * is null, which removeLocationListenerFromManager checks.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private Location mLastLocation;

    public void onConnectionFailed(ConnectionResult result) {
        Log.i("Connection failed:", " ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }

    /**
     * Nothing happens on connect; location requests are made by startSearchLocation instead.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects only when locationHelper has been set.
        if (locationHelper != null)
            locationHelper.connectApiClient();
    }

    /**
     * Short toast, used by the receivers to report a failed send.
     */
    public void showToast(String txt){
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the active tab and, on the chat tab, the unsent text of fldChatNewMessage, so
     * onRestoreInstanceState can bring both back after the activity is recreated.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("lastTab",iActiveTab);
        iActiveTab = savedInstanceState.getInt("lastTab");
        if(iActiveTab==TAB_CHAT){
            EditText fldChatNewMessage  = (EditText) findViewById(R.id.fldChatNewMessage);
            String strNewMessage = fldChatNewMessage.getText().toString();
            savedInstanceState.putString("lastTab_savedchat",strNewMessage);

        }

        super.onSaveInstanceState(savedInstanceState);
    }
    /**
     * Runs after onStart and before onResume, so the restored iActiveTab is the tab that onResume
     * shows. The chat draft is put back into the field found by its ID.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        iActiveTab = savedInstanceState.getInt("lastTab");
        if(iActiveTab==TAB_CHAT){
            String savedChat = savedInstanceState.getString("lastTab_savedchat");
            EditText fldChatNewMessage  = (EditText) findViewById(R.id.fldChatNewMessage);
            fldChatNewMessage.setText(savedChat);
        }
    }


    /**
     * Reads the incident ID and starting tab from the launching intent and sets the toolbar
     * subtitle to the ID; the tab itself is shown by onResume, not here. Failures in this setup
     * are only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_incident);
            Intent intent = getIntent();
            mIncidentID = intent.getStringExtra("incidentid");
            mIncident = AppManager.getIncidentByID(mIncidentID);
            String tabToShow = intent.getStringExtra("tab");

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarIncident);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setSubtitle(mIncidentID);

            iActiveTab = getInitialTab(tabToShow);

        } catch (Exception e){
            Log.d("incactivity","exception in create");
        }    // End try {}
        // This call sits outside the try, so the search starts even if the setup above failed.
        startSearchLocation();
    }

    /**
     * Posted by startSearchLocation. When the search period runs out, it removes all location
     * updates whether or not a fix was found.
     */
    private class SearchPeriodTimeout implements Runnable{
        @Override
        public void run(){
            stopSearchLocation();
        }
    }


    /**
     * Starts a time-limited search for the device location. It first ends any earlier search.
     * Then, only with fine location permission, it posts the timeout, clears the best fix, and
     * asks the fused provider for its last location and for high-accuracy updates. It also asks
     * the network and GPS providers, where present and enabled, for updates and their last known
     * fix. Every fix goes to processNewLocation, which may stop the search while this method is
     * still running.
     */
    private void startSearchLocation() {
        if (handler != null) handler.removeCallbacksAndMessages(null); // an earlier search's timeout
        removeLocationListenerFromManager(); // and its updates end here
        // A fresh Handler on the calling thread's looper holds this search's timeout.
        handler = new Handler();
        geoUtils         = new GeoUtils();
        // Without permission, the method returns after the new Handler and GeoUtils are made but
        // before any timeout is posted or any request is made.
        if (checkPermissions()) {
            locationManager  = (LocationManager) getSystemService(getApplicationContext().LOCATION_SERVICE);
            mFusedLocationClient     = LocationServices.getFusedLocationProviderClient(this);
        } else return; // no location clients without the permission: nothing to search with
        // These are read once per search, so changes to the public defaults apply from the next
        // start.
        long updateInterval = DEFAULT_SEARCH_UPDATE_INTERVAL;
        long searchPeriod   = DEFAULT_SEARCH_PERIOD;

        // Each call makes a new Handler and posts a new timeout; the earlier call's timeout was
        // removed above.
        handler.postDelayed(new SearchPeriodTimeout(),searchPeriod);
        // Cleared before any request, so the first fix of this search is weighed against nothing
        // older.
        currentBestLocation = null;




        try{
        // The last location arrives asynchronously, and a null result is skipped.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Last known location received.
                if (location != null) {
                    processNewLocation(location);
                }
            }
        });

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // Only the latest location in each batch is used.
                Location location = locationResult.getLastLocation();
                processNewLocation(location);
            }
        };

        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(updateInterval);
        // Updates may come as often as every 15 s, half the requested 30 s interval.
        mLocationRequest.setFastestInterval(15*1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // A SecurityException from any fused call is swallowed and skips the rest of this block;
        // the LocationManager providers are still tried.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);
            } catch (SecurityException security){}

        // getAllProviders lists providers present on the device, whether enabled or not, so each
        // branch checks both presence and state.
        List<String> providerList = locationManager.getAllProviders();
        try{
        try {
            if (providerList.contains(LocationManager.NETWORK_PROVIDER)){
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateInterval, SEARCH_UPDATE_DISTANCE, this);
                    // The last known fix is processed at once; if it settles the search, the
                    // updates requested on the line above are removed again.
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(location!=null)  {
                        processNewLocation(location);
                    } else {
                        AppManager.log("    network-null coords");
                    }

                } else{
                    log("network provider is not enabled");
                }
            }
        } catch (SecurityException security){}
        // The GPS block runs even if the network block threw, because each block catches its own
        // SecurityException.
        try {
            if (providerList.contains(LocationManager.GPS_PROVIDER)){
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateInterval, SEARCH_UPDATE_DISTANCE, this);
                    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if(location!=null)  {
                        processNewLocation(location);
                    } else {
                        AppManager.log("    gps-null coords");
                    }
                } else{
                    log("gps provider is not enabled");
                }
            }
        } catch (SecurityException security){}

        }catch (Exception e){
            AppManager.log("EXCEPTION in startSearchLocation - not criminal");
        }

        System.out.println("startSearchLocation - finished");
    }

    private long UPDATE_INTERVAL = 10000;  /* 10 secs */
    private long FASTEST_INTERVAL = 2000; /* 2 sec */

    /**
     * Keeps the better of newLocation and currentBestLocation, as judged by GeoUtils with
     * ACCURACY_IN_METERS, and stops all updates as soon as a best fix is held. It is synchronized
     * because fixes arrive from several callbacks.
     */
    private synchronized void processNewLocation(Location newLocation) {

        if (geoUtils.isBetterLocation(newLocation, currentBestLocation, ACCURACY_IN_METERS))
            currentBestLocation = newLocation;
        if (currentBestLocation != null)
            stopSearchLocation();
        // AppManager receives the current best fix on every call; this is still null while no fix
        // has been accepted.
        AppManager.setLocation(currentBestLocation);
    }

    /**
     * Ends the search by removing updates; it is public and is also run by the timeout and by
     * processNewLocation.
     */
    public void stopSearchLocation(){
        removeLocationListenerFromManager();
    }

    /**
     * Removes this activity as a LocationManager listener and removes the current fused callback.
     * Each step is skipped while its client has not been obtained, so this can run before the
     * first search.
     */
    private void removeLocationListenerFromManager(){
        if (locationManager != null)
            locationManager.removeUpdates(this);
        if (mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Receives fixes from the network and GPS requests made in startSearchLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null)
            processNewLocation(location);
    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * When a provider comes back on, the whole search restarts: new timeout, cleared best fix and
     * fresh requests.
     */
    @Override
    public void onProviderEnabled(String provider) {
        startSearchLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void log(String messageToLog){
        Log.d("IncidentActivity", messageToLog);
    }

    /**
     * Only fine location is checked; the search is skipped without it.
     */
    private boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    //Получение сообщений о новых инцидентах
    BroadcastReceiver newIncidentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The posted runnable is empty, so new-incident broadcasts have no visible effect
            // here.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                }
            });
        }
    };


    //Получение сообщений об Обновлении
    BroadcastReceiver incidentUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable(){
                @Override
                public void run() { final Long lIncidentID   = intent.getLongExtra("incident", -1);
                    // The extra is a long and mIncidentID is a string, so the match compares text.
                    // An extra of 42 matches only the ID "42", and a missing extra gives "-1".
                    if(mIncidentID.equals(String.valueOf(lIncidentID))) {
                        // Starts an asynchronous reload of the spas list, then at once refreshes
                        // the visible tab's fragment from stored data.
                        mRefreshSpasListTask = new RefreshSpasListTask(mIncidentID);
                        mRefreshSpasListTask.execute((Void) null);
                        switch (iActiveTab){
                            case IncidentActivity.TAB_SPAS:
                                fragSpas.updateSpasList();
                                break;
                            case IncidentActivity.TAB_INFO:
                                fragInfo.fillWithStoredData();
                                break;
                            case IncidentActivity.TAB_MAP:
                                fragMap.updateSpasMarkers();
                                break;
                            case IncidentActivity.TAB_CHAT:
                                //does not concern chat update
                                break;


                        }

                    }
                }
            });

        }
    };


    BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Unlike the other receivers, this one calls the fragment without runOnUiThread; it
            // acts only while the chat tab is active.
            if(iActiveTab == IncidentActivity.TAB_CHAT) {
                fragChat.updateChat();
            }

        }
    };

    //Получение сообщений об Обновлении
    BroadcastReceiver spaslistUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                   // Same per-tab refresh as for an incident update, but with no ID check and no
                   // reload task.
                   switch (iActiveTab){
                            case IncidentActivity.TAB_SPAS:
                        fragSpas.updateSpasList();
                        break;
                            case IncidentActivity.TAB_INFO:
                        fragInfo.fillWithStoredData();
                        break;
                            case IncidentActivity.TAB_MAP:
                        fragMap.updateSpasMarkers();
                        break;
                            case IncidentActivity.TAB_CHAT:
                        //does not concern chat update
                        break;


                    }

                }
            });

        }
    };

    //Получение сообщений об Обновлении
    BroadcastReceiver chatUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Chat updates matter only on the chat tab; other tabs ignore them.
                if(iActiveTab == IncidentActivity.TAB_CHAT) {
                    fragChat.updateChat();
                }
            }});


        }
    };


    //BroadcastReceiver Результат отсылки сообщения
    BroadcastReceiver sendChatMessageResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // "OK" in the "result" extra means success; any other value is treated as a network
            // failure.
            final String rslt = intent.getStringExtra("result");
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    try {
                    // Results that arrive while another tab is shown are dropped; exceptions in
                    // this block are only logged.
                    if(iActiveTab == IncidentActivity.TAB_CHAT) {
                        EditText fldChatNewMessage  = (EditText) fragChat.getActivity().findViewById(R.id.fldChatNewMessage);
                        // Success clears the draft. Failure keeps the text so it can be sent
                        // again. Both cases re-enable the field.
                        if(rslt.equals("OK"))   {
                            fldChatNewMessage.setText("");
                            fldChatNewMessage.setEnabled(true);
                        }
                        else                    {
                            showToast("Недоступна сеть. Повторите позже.");
                            fldChatNewMessage.setEnabled(true);
                        }
                    }} catch (Exception e){
                        Log.d("IncidentActivity", "Exception sendChatMessageResultReceiver:"+e.getMessage());
                    }
                }});

        }
    };

    //BroadcastReceiver Результат запроса на завершение инцидента
    BroadcastReceiver sendFinishIncidentResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String rslt = intent.getStringExtra("result");
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                        // Success opens the incident list and finishes this activity; anything
                        // else shows a toast and restores both buttons.
                        if(rslt.equals("OK"))   {
                            Intent i = new Intent(getApplicationContext(), IncidentsListActivity.class);
                            startActivity(i);
                            finish();
                        }
                        else                    {
                            showToast("Недоступна сеть. Повторите позже");
                            // The buttons are re-enabled with green and red backgrounds, replacing
                            // the gray set when the close request went out.
                            Button btnFinish = (Button) fragFinish.getActivity().findViewById(R.id.btnFinishIncident);
                            btnFinish.setEnabled(true);btnFinish.setBackgroundResource(R.drawable.bg_button_green);
                            Button btnCancelFinish = (Button) fragFinish.getActivity().findViewById(R.id.btnCancelFinishIncident);
                            btnCancelFinish.setEnabled(true);btnCancelFinish.setBackgroundResource(R.drawable.bg_button_red);
                        }

                }});
        }
    };
}
