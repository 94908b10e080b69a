/*
 * Runs a three-page wizard for reporting a new incident: the user picks incident types, places a
 * marker on a map, then fills in address and description, and the report is sent to a server.
 * Fragments report button presses through onFragmentInteraction with the ACTION_ codes. Each
 * handler copies that page's input into the activity's fields, checks it, and moves on with
 * gotoFragment, which also records the current page in iActiveTab. The last step asks about
 * calling 112 and then runs IncidentRegisterTask; the server's answer comes back as a local
 * broadcast that either closes the activity or re-enables the send button. Meanwhile
 * startSearchLocation feeds fused, network and GPS fixes through processNewLocation, which keeps
 * the best fix as the person's own position and places the map marker once.
 */
package org.brarorio.svidetel;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

import org.brarorio.svidetel.LocationUtil.GeoUtils;
import org.brarorio.svidetel.LocationUtil.LocationHelper;
import org.brarorio.svidetel.NewIncident.FragmentNewIncidentDetails;
import org.brarorio.svidetel.NewIncident.FragmentNewIncidentMap;
import org.brarorio.svidetel.NewIncident.FragmentNewIncidentType;
import org.brarorio.svidetel.WebView.WebViewActivity;
import org.brarorio.svidetel.model.AddressData;
import org.brarorio.svidetel.model.IncidentType;

/**
 * Also serves as the LocationListener for LocationManager updates; the GoogleApiClient callbacks
 * below only log or do nothing.
 */
public class NewIncidentActivityV2 extends AppCompatActivity implements FragmentToActivityEventProcessor,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		NavigationView.OnNavigationItemSelectedListener,
		LocationListener {

	/**
	 * Codes the fragments pass to onFragmentInteraction; only ACTION_CANCELNEWINCIDENT,
	 * ACTION_RETURNFROMTYPES, ACTION_RETURNFROMDETAILS and ACTION_RETURNFROMMAP are acted on
	 * there, and any other value is ignored.
	 */
	public static final int ACTION_NEXTSCREEN=1;
	public static final int ACTION_REGISTER=2;
	public static final int ACTION_RETURNFROMTYPES=3;
	public static final int ACTION_RETURNFROMDETAILS=4;
	public static final int ACTION_REGISTERNEWINCIDENT=5;
	public static final int ACTION_CANCELNEWINCIDENT=6;
	public static final int ACTION_RETURNFROMMAP = 7;

	/**
	 * Page numbers held in iActiveTab; onBackPressed, onResume and onSaveInstanceState switch on
	 * them, and the wizard moves through TAB_TYPES, TAB_MAP and TAB_DETAILS in that order.
	 */
	public static final int TAB_TYPES=1;
	public static final int TAB_MAP=2;
	public static final int TAB_DETAILS=3;

	public FragmentNewIncidentType fragType;
	public FragmentNewIncidentMap fragMap;

	public FragmentNewIncidentDetails fragDetails;
	public String sAddress = "";
	public String sDescription = "";

	/**
	 * Comma-joined descriptions of the selected incident types, built by getDataFromTypesFragment.
	 */
	String sType="";
	/**
	 * Taken from the intent extra "incidenttype" and passed to the server task as its isTest
	 * argument; the drawer's test-incident item sets it to "test".
	 */
	String incidentType="";
	/**
	 * "0" or "1", set from the details page by getDataFromDetailsFragment.
	 */
	String sInjured="";
	/**
	 * Answer to the 112 dialog that goes out with the report: "0" for not needed, "1" for already
	 * called, "2" when the dialer was opened from the dialog.
	 */
	String is112called="0";

	FragmentTransaction fTrans;
	/**
	 * Current page, one of the TAB_ constants; it must be non-null before onBackPressed or
	 * onResume switch on it, because unboxing a null Integer throws.
	 */
	Integer iActiveTab;
	/**
	 * Incident marker position read from the map page; 0,0 means the marker could not be read.
	 */
	public double latitudeMarker, longitudeMarker ;
	/**
	 * Best fix so far from processNewLocation; it is sent as the person's own coordinates.
	 */
	public Location myLocation;
	/**
	 * Fix last used to place the map marker, or the fixed fallback point when no LocationManager
	 * provider could be started.
	 */
	public Location mLastLocation;

	/**
	 * Milliseconds: updates are requested every 30 s, and SearchPeriodTimeout stops the whole
	 * search 35 s after it starts.
	 */
	public static int DEFAULT_SEARCH_UPDATE_INTERVAL = 30000;
	public static int DEFAULT_SEARCH_PERIOD = 35000;

	/**
	 * 0 metres, so provider updates are limited only by time, not by distance moved.
	 */
	private static final float SEARCH_UPDATE_DISTANCE = 0;
	/**
	 * Accuracy bound in metres, handed to GeoUtils.isBetterLocation when fixes are ranked.
	 */
	private static final int ACCURACY_IN_METERS = 600;
	public static final String PROVIDER_GPS = "gps";
	public static final String PROVIDER_PASSIVE = "passive";
	public static final String PROVIDER_NETWORK = "network";

	static final int PERMISSION_ALL = 1;

	private LocationManager locationManager;
	/**
	 * Fix currently winning the isBetterLocation comparison; reset to null at the start of each
	 * search.
	 */
	private volatile Location currentBestLocation;
	private Handler handler;
	private GeoUtils geoUtils;

	private FusedLocationProviderClient mFusedLocationClient;
	private LocationCallback mLocationCallback;
	public LocationHelper locationHelper;

	private Handler handlerCheckCoord = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);

			// msg.obj must be an AddressData whose getLat() and getLon() parse as doubles, or
			// parseDouble throws.
			AddressData address = (AddressData) msg.obj;
			Double latitude = Double.parseDouble(address.getLat());
			Double longitude = Double.parseDouble(address.getLon());

			if ((Math.abs(latitude-latitudeMarker) <0.1)  && Math.abs(longitude-longitudeMarker)  <0.1) {
				is112called="0";
				showAlert112();
			} else {
				new AlertDialog.Builder(NewIncidentActivityV2.this, R.style.Theme_AppCompat_Light_Dialog)
						.setTitle("Ошибка")
						.setMessage("Указанное на карте место сильно отличается от указанного адреса")
						.setNegativeButton("ОК", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create()
						.show();
			}
		}

	};

	/**
	 * Sets up the toolbar, the drawer and the location search, but shows no page yet; onResume
	 * creates the three pages and shows the one named by iActiveTab.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_new_incident_v2);

			incidentType = getIntent().getStringExtra("incidenttype");

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarNewIncident);
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle("Новый инцидент");

			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
					this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			drawer.setDrawerListener(toggle);
			toggle.syncState();

			NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
			navigationView.setNavigationItemSelectedListener(this);

			iActiveTab = TAB_TYPES;
			startSearchLocation();
		} catch (Exception e) {
			Log.d("dd", "dd");
		}
	}

	/**
	 * Back closes an open drawer first. Otherwise it steps one page back, map to types and details
	 * to map, and only on the types page leaves the activity. Input already copied into the fields
	 * is kept.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			switch (iActiveTab){
				case TAB_TYPES:
					super.onBackPressed();
					break;
				case TAB_MAP:
					gotoFragment(fragType);
					break;
				case TAB_DETAILS:
					gotoFragment(fragMap);
					break;
			}
		}
	}
	/**
	 * Status 1 is the location-off text with a button to the system location settings; any other
	 * status shows the permission text. The dialog cannot be cancelled, so the user must pick a
	 * button, and Cancel closes the activity.
	 */
	private void showAlert(final int status) {
		final String message, title, btnText;
		if (status == 1) {
			message = "Your Locations Settings is set to 'Off'.\nPlease Enable Location to use this app";
			title = "Enable Location";
			btnText = "Location Settings";
		} else {
			message = "Please allow this app to access location!";
			title = "Permission access";
			btnText = "Grant";
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog);
		dialog.setCancelable(false);
		dialog.setTitle(title)
				.setMessage(message)
				.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						if (status == 1) {
							Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(myIntent);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						finish();
					}
				});
		dialog.show();
	}

	/**
	 * Each of the three buttons sets is112called and then sends the report, so the report goes out
	 * whichever answer is chosen. Only "Вызвать" also opens the phone dialer with 112 filled in;
	 * ACTION_DIAL does not place the call by itself.
	 */
	private void showAlert112() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
		dialog.setCancelable(false);
		dialog.setTitle("Вызвать службу спасения (112)?")
				.setMessage("Служба \"Спасатель.Рядом\" не заменяет другие службы спасения!")
				.setPositiveButton("Вызвать", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {

						Intent i = new Intent(android.content.Intent.ACTION_DIAL);
						i.setData(Uri.parse("tel:112"));
						startActivity(i);

						is112called = "2";
						registerNewIncidentOnServer();
					}
				})
				.setNegativeButton("Уже вызваны", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						is112called = "1";
						registerNewIncidentOnServer();
					}
				})

				.setNeutralButton("Не нужно", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						is112called = "0";
						registerNewIncidentOnServer();
					}
				});

		AlertDialog alert = dialog.create();
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each drawer item starts a separate activity, and the test-incident item opens a fresh copy
	 * of this wizard with incidenttype "test". An unknown item id starts nothing, and the drawer
	 * closes in every case.
	 */
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		Intent i = null;
		int id = item.getItemId();

		if (id == R.id.nav_settings) {
			i = new Intent(this, SettingsActivity.class);
		} else if (id == R.id.nav_about) {
			i = new Intent(this, AboutActivity.class);
		} else if (id == R.id.nav_testincident) {
			i = new Intent(this, NewIncidentActivityV2.class);
			i.putExtra("incidenttype", "test");
		}  else if (id == R.id.nav_incidentlist) {
			i = new Intent(this, IncidentsListActivity.class);
		} else if (id == R.id.nav_courses) {
			i = new Intent(this, WebViewActivity.class);
			i.putExtra("cabtype", "courses");
		} else if (id == R.id.nav_donate) {
			i = new Intent(this, WebViewActivity.class);
			i.putExtra("cabtype", "donate");
		}

		if (i != null) startActivity(i);
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);

		return true;
	}

	/**
	 * Each handled code first copies the finishing page's input into the fields and then checks it
	 * or moves on. The copy must come first because the checks read only the fields.
	 */
	@Override
	public void onFragmentInteraction(int mode) {
		switch (mode)
		{
			// Opens the incident list and finishes this activity, dropping any collected input.
			case ACTION_CANCELNEWINCIDENT:
				Intent i = new Intent(this, IncidentsListActivity.class);
				startActivity(i);
				finish();
				break;
			// Leaving the type page cannot be refused, because an empty selection becomes
			// "Другое".
			case ACTION_RETURNFROMTYPES:
				getDataFromTypesFragment();
				gotoFragment(fragMap);
				break;
			case ACTION_RETURNFROMDETAILS:
				getDataFromDetailsFragment();
				checkAddrAndExitFromDetails();
				break;
			case ACTION_RETURNFROMMAP:
				getDataFromMapFragment();
				checkAddrAndExitFromMap();
				break;
		}
	}
	/**
	 * iActiveTab follows the fragment by reference identity, so the fragment fields must be the
	 * same instances passed in. The result receiver is registered again on every navigation, and
	 * held once; onDestroy unregisters it.
	 */
	private void gotoFragment(Fragment frag){

		fTrans = getFragmentManager().beginTransaction();
		fTrans.replace(R.id.frgmNewIncident, frag);
		fTrans.commit();
		if (frag == fragType) iActiveTab = TAB_TYPES;
		if (frag == fragMap) iActiveTab = TAB_MAP;
		if (frag == fragDetails) iActiveTab = TAB_DETAILS;
		registerBroadcastReceivers();
	}

	/**
	 * Sends the report through MSGSender off the main thread. doInBackground returns true once the
	 * request has been issued, so the real outcome must be taken from createIncidentResultReceiver
	 * and not from onPostExecute.
	 */
	public class IncidentRegisterTask extends AsyncTask<Void, Void, Boolean> {

		private String mCoordsIncident ="";
		private String mCoordsPerson ="";
		private String mAddress ="";
		private String mDescription ="";
		private String mType ="";
		private String mInjured ="";
		private String mIsTest="";
		private String mIs112called="0";
		private Context context;

		/**
		 * The argument order matches MSG_IncidentCreatePrepare. coordsIncident and coordsPerson
		 * are both "longitude;latitude" strings.
		 */
		IncidentRegisterTask(Context c, String injured, String address, String description, String coordsIncident, String type, String isTest, String is112, String coordsPerson) {
			mInjured = injured;
			mCoordsIncident = coordsIncident;
			mCoordsPerson = coordsPerson;
			mAddress = address;
			mDescription = description;
			mType = type;
			mIsTest = isTest;
			mIs112called = is112;
			context = c;
		}

		private MSGSender m_msgsender=null;
		@Override
		protected Boolean doInBackground(Void... params) {

			m_msgsender = new MSGSender();
			m_msgsender.executeRequest("msg_incidentcreaterequest",
					m_msgsender.MSG_IncidentCreatePrepare(mInjured,
							mAddress,
							mDescription,
							mCoordsIncident,
							mType,
							mIsTest,
							mIs112called,
							mCoordsPerson));

			// Ответ придет через широковещательный прием
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			m_msgsender=null;
		}

		@Override
		protected void onCancelled() {
			m_msgsender = null;
		}
	}

	/**
	 * Registered for "MSG_COMMANDSEND_MSG_INCIDENTCREATEREQUEST" by registerBroadcastReceivers. A
	 * result of "OK" records the first call in AppManager and closes the wizard. Any other result
	 * shows a network error and undoes the greying of the details page's next button done by
	 * registerNewIncidentOnServer, so the user can send again.
	 */
	BroadcastReceiver createIncidentResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NewIncidentActivityV2.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (intent.getStringExtra("result").equals("OK")) {
						AppManager.saveFirstCallMade();
						finish();
					} else {
						showToast("Недоступна сеть. Не удалось зарегистрировать инцидент. Повторите позже");
						Button nextButton = (Button) fragDetails.getActivity().findViewById(R.id.btnNext1);
						nextButton.setEnabled(true);
						nextButton.setBackgroundResource(R.drawable.bg_button);
					}
				}
			});
		}
	};

	/**
	 * Needs myLocation already set, by processNewLocation or onRestoreInstanceState, and needs the
	 * details page on screen because it looks up that page's next button. The button is disabled
	 * once the task starts and stays disabled until the receiver re-enables it after a failed
	 * answer.
	 */
	private void registerNewIncidentOnServer() {

		// Longitude comes first: a marker at latitude 60.1 and longitude 30.5 gives "30.5;60.1".
		String sCoords          = Double.toString(this.longitudeMarker) + ";" + Double.toString(this.latitudeMarker);
		String sMyCoords        = Double.toString(this.myLocation.getLongitude()) + ";" + Double.toString(this.myLocation.getLatitude());

		IncidentRegisterTask registerTask = new IncidentRegisterTask(this, sInjured, sAddress, sDescription, sCoords, sType, incidentType, is112called, sMyCoords);
		registerTask.execute((Void) null);

		Button nextButton = (Button) fragDetails.getActivity().findViewById(R.id.btnNext1);
		nextButton.setEnabled(false);
		nextButton.setBackgroundResource(R.drawable.bg_button_gray);

	}

	/**
	 * Any exception while reading the marker, for instance a null incidentMarker, leaves 0,0, and
	 * checkAddrAndExitFromMap then rejects that position.
	 */
	private void getDataFromMapFragment(){
		try {
			this.latitudeMarker = this.fragMap.incidentMarker.getPosition().latitude;
			this.longitudeMarker = this.fragMap.incidentMarker.getPosition().longitude;
		}catch (Exception e){
			this.latitudeMarker = 0.0;
			this.longitudeMarker = 0.0;
		}

	}
	/**
	 * Reads the text fields by id from the activity's view tree, so the details page must be the
	 * one showing.
	 */
	private void getDataFromDetailsFragment(){

		EditText at = (EditText) findViewById(R.id.fldAddress);
		sAddress = at.getText().toString();
		at = (EditText) findViewById(R.id.fldDescription);
		sDescription = at.getText().toString();
		// sInjured is "0" when the page's iHelpToOtherMe is 0 and "1" for any other value.
		if (this.fragDetails.iHelpToOtherMe==0) {sInjured = "0";} else {sInjured = "1";}
	}


	/**
	 * Rejects a marker still at exactly the fallback point that startSearchLocation uses, or at
	 * 0,0 from a failed read, and tells the user to drag it. Both tests are exact double
	 * comparisons, so moving the marker by any amount passes. Otherwise it opens the details page.
	 */
	public void checkAddrAndExitFromMap(){

		if ((this.latitudeMarker == 59.943073 && this.longitudeMarker == 30.331133) || (this.latitudeMarker == 0 && this.longitudeMarker == 0)) {

			new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
					.setTitle("Ошибка")
					.setMessage("Нажмите на маркер, задержите палец и потом переместите маркер на место инцидента")
					.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.create()
					.show();

		} else {
			gotoFragment(fragDetails);
		}
	}
	/**
	 * A report of type "Другое", which includes an empty type selection, needs a non-empty
	 * description. Otherwise the 112 dialog opens, and any of its answers sends the report.
	 */
	public void checkAddrAndExitFromDetails(){

		if (sType.equals("Другое") && sDescription.equals("")){

			new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
					.setTitle("Укажите подробности")
					.setMessage("Заполните дополнительную информацию!")
					.setNegativeButton("ОК", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Shows the details page again; like every gotoFragment call, this
							// also registers the result receiver again.
							gotoFragment(fragDetails);
						}
					})
					.create()
					.show();

		} else {

			is112called="0";
			showAlert112();

		}
	}

	/**
	 * Walks the type list in order and joins the description of each selected entry with commas
	 * and no spaces. Selecting "A" and then "B" gives "A,B"; selecting nothing gives "Другое".
	 */
	private void getDataFromTypesFragment(){
		sType="";
		for (IncidentType i:fragType.incidentsTypesList)
		{
			if (i.isSelected){
				if (sType.equals("")){
					sType = i.description;
				}else{
					sType = sType + "," + i.description;
				}
			}
		}
		if (sType.equals("")) sType="Другое";
	}
	public Integer getActiveTab(){
		return iActiveTab;
	}

	/**
	 * Creates each page only once and reuses it afterwards, which keeps gotoFragment's identity
	 * checks against fragType, fragMap and fragDetails valid. It then shows the page named by
	 * iActiveTab again, so returning to the activity lands on the same step.
	 */
	@Override
	public void onResume() {
		//Важно восстанавливать фрагменты при возвращении на активность.
		super.onResume();
		try {
			if (this.fragMap == null) {this.fragMap = new FragmentNewIncidentMap();}
			if (this.fragDetails == null) {this.fragDetails = new FragmentNewIncidentDetails();}
			if (this.fragType == null) {this.fragType = new FragmentNewIncidentType();}
			switch (iActiveTab) {
				case TAB_DETAILS:
					gotoFragment(fragDetails);
					break;
				case TAB_TYPES:
					gotoFragment(fragType);
					break;
				case TAB_MAP:
					gotoFragment(fragMap);
					break;
			}
		}catch (Exception e){
			Log.d("NewIncident","Exception onResume: " + e.getMessage());
		}
	}

	/**
	 * Moves the map marker only for the first fix after the activity starts, or when isCenter is
	 * true. processNewLocation passes false, so later fixes update myLocation but leave a marker
	 * the user may have dragged. A null location or a missing map page leaves firstLocationChange
	 * set, so the next fix still places the marker.
	 */
	public void updateMyMarker(Location location, boolean isCenter) {
		if (location != null && fragMap != null && (this.firstLocationChange || isCenter)) {
			mLastLocation = location;
			firstLocationChange = false;
			fragMap.setMarker(location);
		    Log.d("updateMyMarker","marker is updated");
		} else {
			if (location == null){
				Log.d("updateMyMarker","marker is not updated: location");
			} else if (fragMap == null) {
				Log.d("updateMyMarker", "marker is not updated: fragMap");
			} else {
				Log.d("updateMyMarker", "marker is not updated - params false");
			}
		}
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.i("Connection failed:", " ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
	}

	public void showToast(String sMessage){
		Toast toast = Toast.makeText(this,sMessage,Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void registerBroadcastReceivers(){
		unregisterBroadcastReceivers(); // every page change registers again; the receiver is kept once
		//Устанавливаем обработчик широковещательных сообщений
		LocalBroadcastManager.getInstance(this).registerReceiver(createIncidentResultReceiver,
				new IntentFilter("MSG_COMMANDSEND_MSG_INCIDENTCREATEREQUEST"));
	}

	void unregisterBroadcastReceivers(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(createIncidentResultReceiver);
	}

	/**
	 * Location updates are removed before the activity is torn down. The result receiver is
	 * dropped afterwards, so a server answer that arrives later is no longer handled here.
	 */
	@Override
	public void onDestroy() {
		removeLocationListenerFromManager();
		super.onDestroy();
		unregisterBroadcastReceivers();
	}

	/**
	 * Saves the page, the collected strings and the coordinates; each location is saved only when
	 * it is set. On the details page the live text of both fields is saved too, because it may not
	 * have been copied into sAddress and sDescription yet.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("lastTab", iActiveTab);
		savedInstanceState.putString("lastTab_savedType", this.sType);
		savedInstanceState.putString("lastTab_savedAddress", this.sAddress);
		savedInstanceState.putString("lastTab_savedDescription", this.sDescription);
		savedInstanceState.putString("lastTab_savedincidentType", this.incidentType);
		if (this.mLastLocation != null) {
			savedInstanceState.putDouble("lastTab_savedLastLocLat", this.mLastLocation.getLatitude());
			savedInstanceState.putDouble("lastTab_savedLastLocLon", this.mLastLocation.getLongitude());
		}
		if (this.myLocation != null) {
			savedInstanceState.putDouble("lastTab_savedMyLocLat", this.myLocation.getLatitude());
			savedInstanceState.putDouble("lastTab_savedMyLocLon", this.myLocation.getLongitude());
		}
		savedInstanceState.putDouble("lastTab_savedMarkerLat", this.latitudeMarker);
		savedInstanceState.putDouble("lastTab_savedMarkerLon", this.longitudeMarker);

		if (iActiveTab == TAB_DETAILS) {
			EditText at = (EditText) findViewById(R.id.fldAddress);
			savedInstanceState.putString("lastTab_savedAddr", at.getText().toString());
			at = (EditText) findViewById(R.id.fldDescription);
			savedInstanceState.putString("lastTab_savedDesc", at.getText().toString());
		}

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Both locations are rebuilt as new objects even when they were not saved; in that case
	 * getDouble returns 0.0 and they become 0,0. On the details page the saved live field text
	 * replaces sAddress and sDescription.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		this.mLastLocation = new Location("network");
		this.myLocation = new Location("network");
		this.iActiveTab = savedInstanceState.getInt("lastTab");
		this.sType = savedInstanceState.getString("lastTab_savedType");
		this.sAddress = savedInstanceState.getString("lastTab_savedAddress");
		this.sDescription = savedInstanceState.getString("lastTab_savedDescription");
		this.incidentType = savedInstanceState.getString("lastTab_savedincidentType");
		this.mLastLocation.setLatitude(savedInstanceState.getDouble("lastTab_savedLastLocLat"));
		this.mLastLocation.setLongitude(savedInstanceState.getDouble("lastTab_savedLastLocLon"));
		this.myLocation.setLatitude(savedInstanceState.getDouble("lastTab_savedMyLocLat"));
		this.myLocation.setLongitude(savedInstanceState.getDouble("lastTab_savedMyLocLon"));
		this.latitudeMarker = savedInstanceState.getDouble("lastTab_savedMarkerLat");
		this.longitudeMarker = savedInstanceState.getDouble("lastTab_savedMarkerLon");

		switch (iActiveTab) {
			case TAB_DETAILS:
				String savedAddr = savedInstanceState.getString("lastTab_savedAddr");
				String savedDesc = savedInstanceState.getString("lastTab_savedDesc");
				this.sAddress = savedAddr;
				this.sDescription = savedDesc;

				// The page fragment is recovered from the fragment manager. onResume, which runs
				// after this and only creates missing pages, then reuses this instance, so
				// gotoFragment's identity check matches it.
				fragDetails = (FragmentNewIncidentDetails) this.getFragmentManager().findFragmentById(R.id.frgmNewIncident);
				break;
			case TAB_MAP:
				fragMap = (FragmentNewIncidentMap) this.getFragmentManager().findFragmentById(R.id.frgmNewIncident);
				break;
		}
	}



	/**
	 * Starts a location search from three sources at once: the fused client's last fix and its
	 * updates, plus the network and GPS providers of LocationManager, each feeding
	 * processNewLocation. SearchPeriodTimeout ends all updates after DEFAULT_SEARCH_PERIOD. If
	 * neither LocationManager provider could be started, a fixed fallback point is fed instead, so
	 * the marker and myLocation still get a value.
	 */
	private void startSearchLocation() {
		if (handler != null) handler.removeCallbacksAndMessages(null); // an earlier search's timeout
		removeLocationListenerFromManager(); // and its updates end here
		handler = new Handler();
		geoUtils = new GeoUtils();
		boolean success;
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this); // throws SecurityException below without the permission
		if (checkPermissions()) {
			this.locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
		}
		long interval = DEFAULT_SEARCH_UPDATE_INTERVAL;
		long period = DEFAULT_SEARCH_PERIOD;

		handler.postDelayed(
				new SearchPeriodTimeout(),
				period
		);

		// Cleared here so this search ranks its fixes afresh instead of against the previous
		// search's winner.
		this.currentBestLocation = null;
		success = false;

		try {
			mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						processNewLocation(location);

					}
				}
			});
			// From each batch of fused updates only the newest fix is used.
			mLocationCallback = new LocationCallback() {
				@Override
				public void onLocationResult(LocationResult locationResult) {
					Location location = locationResult.getLastLocation();
					processNewLocation(location);
				}
			};
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setInterval(interval);
			// Fused updates are not delivered more often than every 15 s, even when fixes become
			// available sooner than the 30 s interval.
			locationRequest.setFastestInterval(15 * 1000); // 15 seconds
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
		} catch (SecurityException e) {
		}

		// Without the permission no provider is asked, so the fallback point below is used.
		List<String> providers = checkPermissions() ? locationManager.getAllProviders() : new ArrayList<String>();
		// A provider is skipped when the device lacks it, when it is switched off, or when
		// requesting it throws SecurityException.
		boolean skipNetworkProvider = false, skipGpsProvider = false;

		try {
			try {
				if (!providers.contains(PROVIDER_NETWORK)) {
					skipNetworkProvider = true;
				} else if (!locationManager.isProviderEnabled(PROVIDER_NETWORK)) {
					log(PROVIDER_NETWORK + " provider is not enabled");
					skipNetworkProvider = true;
				} else {
					// The provider's fixes then reach this activity through onLocationChanged.
					this.locationManager.requestLocationUpdates(PROVIDER_NETWORK, interval, SEARCH_UPDATE_DISTANCE, this);
				}
			} catch (SecurityException e) {
				skipNetworkProvider = true;
			}

			if (!skipNetworkProvider) {
				// Updates are requested, so the search counts as started
				success = true;
				try {
					// The provider's last known fix is fed at once, so a position may exist before
					// the first update arrives.
					Location lastKnownLocationOfNetwork = this.locationManager.getLastKnownLocation(PROVIDER_NETWORK);
					if (lastKnownLocationOfNetwork != null) {
						processNewLocation(lastKnownLocationOfNetwork);
					} else {
						AppManager.log("    network-null coords");
					}
				} catch (SecurityException e) {
					// nothing to do.
				}
			}

			try {
				if (!providers.contains(PROVIDER_GPS)) {
					skipGpsProvider = true;
				} else if (!locationManager.isProviderEnabled(PROVIDER_GPS)) {
					log(PROVIDER_GPS + " provider is not enabled");
					skipGpsProvider = true;
				} else {
					this.locationManager.requestLocationUpdates(PROVIDER_GPS, interval, SEARCH_UPDATE_DISTANCE, this);
				}
			} catch (SecurityException e) {
				skipGpsProvider = true;
			}

			if (!skipGpsProvider) {
				success = true;
				try {
					Location lastKnownLocationOfGps = this.locationManager.getLastKnownLocation(PROVIDER_GPS);
					if (lastKnownLocationOfGps != null) {
						processNewLocation(lastKnownLocationOfGps);
					} else {
						AppManager.log("    gps-null coords");
					}
				} catch (SecurityException e) {
					// nothing to do - permission canceled.
				}
			}
		} catch (Exception ex) {
			AppManager.log("EXCEPTION in startSearchLocation - not criminal");
		}

		// Only the LocationManager providers set success, so the fallback point is fed even when
		// fused updates were requested; a later fused fix then competes with it through
		// isBetterLocation.
		if (!success) {
			mLastLocation = new Location("network");
			mLastLocation.setLatitude(59.943073);
			mLastLocation.setLongitude(30.331133);


			processNewLocation(mLastLocation);
		}
		System.out.println("startSearchLocation - finished");
	}


	/**
	 * Synchronized because fixes arrive from several listeners. A new fix replaces the stored one
	 * only when GeoUtils.isBetterLocation accepts it; the stored best, changed or not, is then
	 * pushed to AppManager, to myLocation and to the marker.
	 */
	private synchronized void processNewLocation(Location location) {
		System.out.println("processNewLocation");
		if (this.geoUtils.isBetterLocation(location, this.currentBestLocation, ACCURACY_IN_METERS)) {
			this.currentBestLocation = location;
		}
		if (this.currentBestLocation != null) {
			AppManager.setLocation(this.currentBestLocation);
			myLocation = this.currentBestLocation;
			updateMyMarker(this.currentBestLocation, false);
		}
	}

	public void stopSearchLocation() {
		this.removeLocationListenerFromManager();
	}

	/**
	 * Either source may be missing: locationManager is set only when the permission was held at
	 * search start, and the fused callback is removed only when the client exists.
	 */
	private void removeLocationListenerFromManager(){
		if (this.locationManager != null) {
			this.locationManager.removeUpdates(this);
		}
		if (mFusedLocationClient != null) {
			mFusedLocationClient.removeLocationUpdates(mLocationCallback);}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			processNewLocation(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Restarts the whole search, which ends the earlier one's updates and timeout first.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		startSearchLocation();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Stops both fused and LocationManager updates; fixes already received stay in
	 * currentBestLocation and myLocation.
	 */
	private class SearchPeriodTimeout implements Runnable {
		@Override
		public void run() {
			stopSearchLocation();
		}
	}

	private void log(String message) {
		Log.d("IncidentActivity", message);
	}

	//flags
	private boolean firstLocationChange = true;

	/**
	 * Only fine location is checked, so a coarse-only grant counts as not granted and no
	 * LocationManager provider is asked.
	 */
	private boolean checkPermissions() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
