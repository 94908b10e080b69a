/*
 * Shows the incidents held in AppManager.incidents in a ListView and keeps that view current while
 * the screen exists. onCreate builds the drawer, the two new-incident buttons, swipe-to-refresh
 * and the adapter, starts a RefreshIncidentsListTask, and registers three local broadcast
 * receivers. The adapter is built over AppManager.incidents itself, so once that list changes the
 * receivers only have to call notifyDataSetChanged and reapply button visibility. On creation, if
 * AppManager has no LocationHelper yet, the last known location is stored in AppManager and sent
 * to the server.
 */
package org.brarorio.svidetel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.brarorio.svidetel.Adapter.IncidentsListAdapter;
import org.brarorio.svidetel.AsyncUtils.RefreshIncidentsListTask;
import org.brarorio.svidetel.AsyncUtils.UpdateCurrentLocationOnServerTask;
import org.brarorio.svidetel.LocationUtil.LocationHelper;
import org.brarorio.svidetel.WebView.WebViewActivity;
import org.brarorio.svidetel.model.Incident;

/**
 * Registers itself as the drawer's item listener in onCreate, so drawer taps arrive in
 * onNavigationItemSelected.
 */
public class IncidentsListActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    ListView lvEventsList;
    IncidentsListAdapter incidentsListAdapter;
    TextView ta;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Replaced by a new task on every refresh rather than re-executed. onResume sets it back to
     * null right after starting a task, so null here does not mean that no refresh is running.
     */
    private RefreshIncidentsListTask mRefreshListTask = null;

    /**
     * Goes through largeButtonCall, which may ask about a test call first, while the small button
     * opens a normal incident directly.
     */
    View.OnClickListener clickListenerCreateLargeButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            largeButtonCall();
        }
    };

    View.OnClickListener clickListenerCreateIncident = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            createnewincident();
        }
    };


    /**
     * Handles MSG_INCIDENTCREATED by opening the incident whose id AppManager.getLastIncidentID
     * returns, so the sender must have stored that id before broadcasting.
     */
    BroadcastReceiver newIncidentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adapter updates and startActivity are posted to the main thread, so they run there
            // whatever thread delivers onReceive.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    incidentsListAdapter.notifyDataSetChanged();
                    Intent i = new Intent(IncidentsListActivity.this, IncidentActivity.class);
                    i.putExtra("incidentid", AppManager.getLastIncidentID());
                    startActivity(i);
                }
            });
        }
    };

    /**
     * Button visibility is reapplied before the refresh because an update can move the list
     * between empty and non-empty.
     */
    BroadcastReceiver incidentlistUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLargeCallButton();
                    incidentsListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Behaves the same as incidentlistUpdateReceiver, but is bound to the MSG_INCIDENTUPDATE
     * action.
     */
    BroadcastReceiver incidentUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // рефрешим список после того, как сервисы пинганули нас о том, что информация по вызовам обновлена
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLargeCallButton();
                    incidentsListAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidents_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout
                drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupButtons();
        setupSwipeContainer();
        // The adapter must exist before registerBroadcastReceivers runs, because every receiver
        // calls incidentsListAdapter.notifyDataSetChanged.
        setupEventsList();
        // Location setup runs before the first list refresh and the receiver registration.
        initUpdateLocation();
        // When the list starts out empty, onResume also finds size 0 right after this and starts a
        // second refresh task.
        mRefreshListTask = new RefreshIncidentsListTask();
        mRefreshListTask.execute((Void) null);
        registerBroadcastReceivers();
    }

    private void setupButtons() {
        findViewById(R.id.btnNewIncident).setOnClickListener(clickListenerCreateIncident);
        findViewById(R.id.btnNewIncidentLARGE).setOnClickListener(clickListenerCreateLargeButton);
    }

    /**
     * If AppManager.isFirstCallMade is false, a dialog offers a test call (NewIncidentActivityV2
     * with incidenttype "test") or a real call through createnewincident ("normal"). Otherwise it
     * goes straight to createnewincident.
     */
    private void largeButtonCall() {
          if (!AppManager.isFirstCallMade()){
                    // при первом вызове предлагаем выбрать тестовый или реальный вызов
                        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.Theme_AppCompat_Light_Dialog);
                        // With cancelling disabled, back and outside taps do not dismiss the
                        // dialog, so the user has to choose one of the two buttons.
                        builder.setCancelable(false);
                        builder.setTitle("Ваш первый вызов");
                        builder.setPositiveButton("Сделать тестовый вызов", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                   Intent i = new Intent(getApplicationContext(), NewIncidentActivityV2.class);
                                    i.putExtra("incidenttype","test");
                                    startActivity(i);
                                }
                            });
                            builder.setNegativeButton("Сделать реальный вызов", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    createnewincident();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
          } else
            createnewincident();

    }

    /**
     * Click positions index AppManager.incidents directly, which works only because the adapter
     * wraps that same list object.
     */
    private void setupEventsList() {
        lvEventsList = (ListView) findViewById(R.id.idActualEvents);
        incidentsListAdapter = new IncidentsListAdapter(this, AppManager.incidents);
        lvEventsList.setAdapter(incidentsListAdapter);
        lvEventsList.setOnItemClickListener(myListItemClickListener);
        lvEventsList.setOnScrollListener(myOnScrollListener);
    }

    /**
     * A pull requests the messaging token and starts a new refresh task. List updates then arrive
     * through the broadcast receivers rather than from this listener.
     */
    private void setupSwipeContainer() {
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FirebaseMessaging.getInstance().getToken();
                mRefreshListTask = new RefreshIncidentsListTask();
                mRefreshListTask.execute((Void) null);
                // The spinner is cleared as soon as the task is started, not when the task
                // finishes.
                swipeContainer.setRefreshing(false);
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    /**
     * The helper is created only while AppManager.locationHelper is null, so once it is set, later
     * creations of this activity skip permission checks and location sending. Coordinates are sent
     * only when checkPlayServices returns true. Any exception in these steps only has its message
     * printed, so onCreate carries on.
     */
    private void initUpdateLocation() {
        try {
            if (AppManager.locationHelper == null) {
                            AppManager.locationHelper = new LocationHelper(this);
                            AppManager.locationHelper.checkpermission();
                            if (AppManager.locationHelper.checkPlayServices()) {
                                    sendCurrentCoordinates();  // отсылаем текущие координаты на сервер установки
                            }
            }
        } catch (Exception e) {
              System.out.print(e.getMessage());
        }
     }

    /**
     * The action strings must match the ones the senders broadcast. The receivers stay registered
     * from onCreate until onDestroy, so they also fire while the activity is in the background.
     */
    private void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(this).
                registerReceiver(newIncidentReceiver, new IntentFilter("MSG_INCIDENTCREATED"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(incidentlistUpdateReceiver, new IntentFilter("MSG_INCIDENTLISTUPDATE"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(incidentUpdateReceiver, new IntentFilter("MSG_INCIDENTUPDATE"));

    }

    /**
     * Called from onDestroy, and it must remove every receiver that registerBroadcastReceivers
     * added.
     */
    void unregisterBroadcastReceivers (){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newIncidentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(incidentlistUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(incidentUpdateReceiver);

    }

    /**
     * When the drawer is open, back only closes the drawer; otherwise it does the normal back
     * action.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The "normal" type tells NewIncidentActivityV2 that this is a real call, in contrast to the
     * "test" value sent from largeButtonCall and the drawer.
     */
    void createnewincident() {
        Intent i = new Intent(this, NewIncidentActivityV2.class);
        i.putExtra("incidenttype","normal");
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_incidents_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Most cases only build an Intent, which is started below. nav_newincident starts its screen
     * through createnewincident and leaves i null, as does any unmatched id. The drawer is closed
     * after any selection, and the method returns true.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent i = null;
        switch (id){
            case R.id.nav_incidentlist  :
                // Builds an Intent for this same activity class.
                i = new Intent(this, IncidentsListActivity.class);
                break;
            case R.id.nav_newincident :
                createnewincident();
                break;
            case R.id.nav_testincident :
                i = new Intent(this, NewIncidentActivityV2.class);
                i.putExtra("incidenttype","test");
                break;
            case R.id.nav_donate:
                i = new Intent(this, WebViewActivity.class);
                // WebViewActivity gets its content type from the "cabtype" extra: "donate" here
                // and "courses" in the next case.
                i.putExtra("cabtype","donate");
                break;
            case R.id.nav_courses:
                i = new Intent(this, WebViewActivity.class);
                i.putExtra("cabtype","courses");
                break;
            case R.id.nav_about:
                i = new Intent(this, AboutActivity.class);
                break;
            case R.id.nav_settings:
                i = new Intent(this, SettingsActivity.class);
                break;
        }

        if (i != null)
            startActivity(i);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    public void showToast(String toast){
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * A refresh is started on resume only when the list is empty. For example, three incidents
     * mean no task, and zero incidents mean one new task.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (AppManager.incidents.size() == 0){
            mRefreshListTask = new RefreshIncidentsListTask();
            mRefreshListTask.execute((Void) null);
            // The reference is dropped as soon as the task starts, so this activity keeps no
            // handle on the running task.
            mRefreshListTask = null;
        }
        showLargeCallButton();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterBroadcastReceivers();
    }

    /**
     * An empty list shows the large button and its logo and hides the small one; any other size
     * does the reverse. INVISIBLE keeps each view's layout space, so the layout does not shift
     * when they swap.
     */
    private void showLargeCallButton(){
         if (AppManager.incidents.size() == 0){
             findViewById(R.id.btnNewIncident).setVisibility(View.INVISIBLE);
             findViewById(R.id.btnNewIncidentLARGE).setVisibility(View.VISIBLE);
             findViewById(R.id.btnNewIncidentLARGELogo).setVisibility(View.VISIBLE);
         }
         else {
             findViewById(R.id.btnNewIncidentLARGE).setVisibility(View.INVISIBLE);
             findViewById(R.id.btnNewIncidentLARGELogo).setVisibility(View.INVISIBLE);
             findViewById(R.id.btnNewIncident).setVisibility(View.VISIBLE);
         }
    }

    /**
     * Opens the tapped incident by passing incidentID under "incidentid", the same extra key used
     * by newIncidentReceiver.
     */
    AdapterView.OnItemClickListener myListItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                                View itemClicked,
                                int position,
                                long id) {
            Incident event = AppManager.incidents.get(position);
            Intent i = new Intent(IncidentsListActivity.this, IncidentActivity.class);
            i.putExtra("incidentid", event.incidentID);    // передаем на другую активити параметры
            startActivity(i);
        }
    };

    /**
     * Only logs scroll positions; it does not affect loading or refreshing.
     */
    AbsListView.OnScrollListener myOnScrollListener = new AbsListView.OnScrollListener(){
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            Log.d("myscroll", "scroll: firstVisibleItem = " + firstVisibleItem
                    + ", visibleItemCount" + visibleItemCount + ", totalItemCount" + totalItemCount);
        }
    };
    /**
     * Uses the last known location without requesting a new fix. A null result is skipped and
     * nothing is sent. A SecurityException, which is thrown when location permission is missing,
     * is caught, so no coordinates are sent.
     */
    private void sendCurrentCoordinates() {

        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if(mFusedLocationClient != null) {
            try {
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                // Got last known location. In some rare situations this can be null.
                                if (location != null) {
                                    processNewLocation(location);
                                }
                            }
                        });
            } catch (SecurityException e) {

            }
        }
    }

    /**
     * Stores the location in AppManager first and then starts the server upload with the same
     * Location. The method is synchronized on the activity, so overlapping calls run the store and
     * the task start one at a time.
     */
    private synchronized void    processNewLocation(Location newLocation) {
        if (newLocation != null) {
            AppManager.setLocation(newLocation);
            new UpdateCurrentLocationOnServerTask(newLocation).execute((Void) null);
        }
    }


}
