/*
 * Runs the driver's home screen: a map centred on the current position, a navigation drawer
 * showing driver and vehicle details, and entry points to the dispatch screens. onCreate builds
 * and connects the Play services location client when it is available, loads dispatch and header
 * data through DAO, and asks for the overlay permission; onStart starts LocationSendingService and
 * checks the device location settings. Once the client connects, onConnected starts fused updates
 * and stores the last fix, and that fix moves the map camera. Choosing the dispatch drawer item
 * runs DispatchInfoAsync, which either opens DispatchActivity or opens directions in the maps app
 * and adds a floating button back to dispatch; onDestroy stops the updates and removes that
 * overlay.
 */
package com.velnovex.driverapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.velnovex.driverapp.R;
import com.velnovex.driverapp.services.LocationSendingService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import utils.DAO;
import utils.ImageLoader;

public class MainActivity extends AppCompatActivity implements
        OnMapReadyCallback,
        NavigationView.OnNavigationItemSelectedListener,GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,LocationListener {

    /**
     * Drawer header views, looked up on the inflated header in onCreate and filled from
     * preferences and DAO.
     */
    TextView tvDrawerDriverName, tvDrawerVehicleCode, tvVehicleStatus;
    ImageView imgDriver;
    ImageLoader imageLoader;

    /**
     * Request code for the overlay-permission settings screen started by testPermission.
     */
    public static final int REQUEST_CODE = 100;
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    private WindowManager windowManager;
    private CircleImageView dispatchButton;
    /**
     * Read from the default preferences key "driverid", or 0 when it is absent; every DAO lookup
     * in this class is keyed by it.
     */
    Integer driverid;
    SharedPreferences sp;
    private GoogleMap mMap;
    SharedPreferences.Editor ed;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Public and static, so other classes can read the latest fix; it is written by onConnected
     * and onLocationChanged and is null while no fix is known.
     */
    public static Location mLastLocation;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;


    /**
     * Together with FASTEST_INTERVAL and DISPLACEMENT this shapes the fused request: a fix about
     * every 10 s, never faster than every 5 s, and only after moving at least 3 metres.
     */
    private static int UPDATE_INTERVAL = 10000; // 10 sec
    private static int FASTEST_INTERVAL = 5000; // 5 sec
    private static int DISPLACEMENT = 3;
    private LocationRequest mLocationRequest;

    /**
     * Captured once, when the activity instance is created, from the service's static field; later
     * fixes from the service do not change it.
     */
    Location gps=LocationSendingService.mLastLocation;
    DAO dao=new DAO();
    /**
     * Only ever set to true, so onConnected starts location updates on every connect.
     */
    private boolean mRequestingLocationUpdates=true;
    /**
     * Directions origin used by DispatchInfoAsync; it stays 0.0 until onConnected reads a non-null
     * fix.
     */
    private double currentLatitude;
    private double currentLongitude;


    /**
     * Positional list from DAO; indices 11 to 14 hold, in this order, fromlat, tolat, fromlng and
     * tolng.
     */
    List<String> dispatchdetails;
    String fromlat,tolat,fromlng,tolng;



    /**
     * Request code under which the result of the location-settings resolution dialog comes back.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;


    /**
     * Checks the device location settings against a high-accuracy request with a 30 s interval;
     * this request is never used to receive updates. The check is asynchronous, and only
     * RESOLUTION_REQUIRED leads to any action.
     */
    public void settingsrequest()
    {
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(30000);
        request.setFastestInterval(FASTEST_INTERVAL);

        // Always show the dialog asking the user to turn location on
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>()
        {
            @Override
            public void onResult(LocationSettingsResult result)
            {
                final Status status = result.getStatus();
                switch (status.getStatusCode())
                {
                    case LocationSettingsStatusCodes.SUCCESS:

                        break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                        try
                        {
                            // Shows the system dialog for turning location on; if the intent can't
                            // be sent, the exception is swallowed and nothing is shown.
                            status.startResolutionForResult(MainActivity.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e)
                        {

                        }
                        break;

                    // The settings can't be changed from here, so the app carries on with whatever
                    // location is available.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }

    /**
     * Runs each time the activity becomes visible, so the service start and the settings check
     * repeat on every return; starting a service that is already running only delivers it another
     * start command.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        startService(new Intent(this, LocationSendingService.class));
        settingsrequest();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Without Play services the client is never built, so it stays null and the connect call
        // below is skipped.
        if (checkPlayServices()) {
            // Building the GoogleApi client
            buildGoogleApiClient();
            createLocationRequest();
        }

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        driverid = sp.getInt("driverid", 0);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's navigation button; syncState makes the indicator match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later, in onMapReady; until then mMap is null, and the camera updates
        // guard against that.
        mapFragment.getMapAsync(this);

        // Seeds the coordinate fields at startup; DispatchInfoAsync reads them again when the
        // dispatch item is chosen.
        dispatchdetails = dao.getDispatchDetails(driverid);
        if (dispatchdetails.size() > 0) {
            fromlat = dispatchdetails.get(11);
            tolat = dispatchdetails.get(12);
            fromlng = dispatchdetails.get(13);
            tolng = dispatchdetails.get(14);
        }
        testPermission();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        imageLoader = new ImageLoader(getApplicationContext());
        LayoutInflater inflater = LayoutInflater.from(this);
        // The header is inflated by hand and added to the drawer, so its views have to be looked
        // up on headerView and not on the activity.
        View headerView = inflater.inflate(R.layout.nav_header_main, null);
        navigationView.addHeaderView(headerView);
        tvDrawerDriverName = (TextView) headerView.findViewById(R.id.drawerDriverName);
        tvDrawerVehicleCode = (TextView) headerView.findViewById(R.id.drawerVehicleCode);
        tvVehicleStatus = (TextView) headerView.findViewById(R.id.drawerVehicleStatus);
        imgDriver = (ImageView) headerView.findViewById(R.id.imgDriver);
        navigationView.setNavigationItemSelectedListener(this);
        String drivername = sp.getString("drivername", "").toString();
        String vehiclecode = sp.getString("vehiclecode", "").toString();
        Integer vehicleid = sp.getInt("vehicleid", 0);
        String vehicleStatus = dao.getVehicleStatus(driverid, vehicleid);
        // The driver photo is fetched and decoded on this thread before the screen is shown; any
        // exception on the way is swallowed and imgDriver keeps the image from the layout.
        String imgURL = dao.getDriverImage(driverid);
        try {
            URL newurl = new URL(imgURL);
            HttpGet request = new HttpGet(newurl.toURI());
            HttpResponse response = new DefaultHttpClient().execute(request);
            HttpEntity entity = response.getEntity();
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            Bitmap driverImage = BitmapFactory.decodeStream(bufHttpEntity.getContent());
            imgDriver.setImageBitmap(driverImage);
        } catch (Exception e) {
        }


        tvDrawerDriverName.setText(drivername);
        tvDrawerVehicleCode.setText(vehiclecode);
        tvVehicleStatus.setText(vehicleStatus);


    }
    /**
     * The first back press closes an open drawer; otherwise this activity and every activity below
     * it with the same affinity are finished.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            finish();
            finishAffinity();
        }
    }
    /**
     * From API 23 on, drawing overlays needs a permission granted in system settings, so that
     * screen is opened when the permission is missing; addDispatchButton depends on it.
     */
    public void testPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
            }
        }
    }

    // Floating overlay button that leads back to the dispatch screen
    public void addDispatchButton() {
        // Without the overlay permission addView would throw, so no button is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Only one button at a time: the previous one is removed, not just hidden.
        if (dispatchButton != null) {
            windowManager.removeView(dispatchButton);
        }
        dispatchButton = new CircleImageView(this);
        dispatchButton.setImageResource(R.mipmap.back_arrow);
        // These 60 px params are replaced when addView applies windowParams, so the button is
        // shown at the 170 px window size set below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(60,60);
        dispatchButton.setLayoutParams(params);
        // Any touch event on the button hides it and opens DispatchActivity; returning false
        // leaves the event unconsumed.
        dispatchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                dispatchButton.setVisibility(View.GONE);
                startActivity(new Intent(MainActivity.this, DispatchActivity.class));

                return false;
            }
        });

        WindowManager.LayoutParams windowParams;
        // From API 26 on, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            windowParams = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        windowParams.width=170;
        windowParams.height=170;
        // Anchored bottom-left: x is 0 and y lifts it 100 px above the bottom
        // edge. FLAG_NOT_FOCUSABLE lets key input reach the app underneath.
        windowParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        windowParams.x = 0;
        windowParams.y = 100;

        windowManager.addView(dispatchButton, windowParams);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dispatch item runs its lookup off the UI thread, and the support items only open the
     * dialer with a number filled in and do not place a call. The drawer is closed after any
     * selection, even an unmatched id, and returning true marks the item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_vehicle_login) {

            startActivity(new Intent(MainActivity.this, VehicleLoginActivity.class));

        } else if (id == R.id.nav_dispatch) {

            new DispatchInfoAsync().execute();


        } else if (id == R.id.nav_supportone) {

            Intent dialIntent  = new Intent(Intent.ACTION_DIAL);
            String toll_free_number = "555-0100";
            dialIntent.setData(Uri.parse("tel:" + toll_free_number));
            startActivity(dialIntent );

        } else if (id == R.id.nav_supporttwo) {

            Intent dialIntent  = new Intent(Intent.ACTION_DIAL);
            String toll_free_number = "555-0101";
            dialIntent.setData(Uri.parse("tel:" +toll_free_number));
            startActivity(dialIntent );

        } else if (id == R.id.nav_supportthree) {

            Intent dialIntent  = new Intent(Intent.ACTION_DIAL);
            String toll_free_number = "555-0102";
            dialIntent.setData(Uri.parse("tel:" + toll_free_number));
            startActivity(dialIntent);

        }else if (id == R.id.nav_past_dispatch) {

            startActivity(new Intent(MainActivity.this,PastDispatchesActivity.class));

        }  else if (id == R.id.nav_today_dispatch) {

            startActivity(new Intent(MainActivity.this,TodayDispatchesActivity.class));

        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * setMyLocationEnabled needs the runtime location permission. The camera moves to zoom 15 only
     * when the service had a fix when this activity was created; otherwise the map keeps its
     * default view.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);
        if(gps!=null){
            LatLng current = new LatLng(gps.getLatitude(), gps.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current, 15));
        }
    }




    /**
     * Looks up the driver's dispatch off the UI thread, then on the UI thread chooses between the
     * dispatch screen and navigation to the pickup point.
     */
    public class DispatchInfoAsync extends AsyncTask<String,Void,List<String>>{

        public DispatchInfoAsync() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<String> doInBackground(String... params) {

            // Runs on a background thread and also overwrites the shared dispatchdetails field.
            dispatchdetails=dao.getDispatchDetails(driverid);
            return dispatchdetails;
        }

        @Override
        protected void onPostExecute(List<String> result) {

            // A null result or a list shorter than 15 throws inside this block; the exception is
            // only printed, so the tap has no visible effect.
            try {
                fromlat = result.get(11);
                tolat = result.get(12);
                fromlng = result.get(13);
                tolng = result.get(14);


                // Any blank coordinate means there is no location to route to, so the dispatch
                // screen opens instead of directions.
                if (fromlat.equals("") || tolat.equals("") || fromlng.equals("") || tolng.equals("")) {

                    Intent intent = new Intent(MainActivity.this, DispatchActivity.class);
                    startActivity(intent);


                } else {
                    // The overlay is added before the maps app takes over, so the driver can tap
                    // it to come back. For example, with a fix of 12.5, 77.25 and a pickup of
                    // 12.9, 77.6 the URI is saddr=12.5,77.25&daddr=12.9,77.6; the destination is
                    // always the "from" coordinates.
                    addDispatchButton();
                    String uri = "http://maps.google.com/maps?saddr=" + currentLatitude + "," + currentLongitude + "&daddr=" + fromlat + "," + fromlng;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }


    /**
     * Sends connection and failure callbacks to this activity; it must be built before onCreate
     * calls connect.
     */
    protected synchronized void buildGoogleApiClient()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Returns false for any result other than SUCCESS; a toast is shown only when the error is one
     * the user can resolve.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Toast.makeText(MainActivity.this, "Google play services not available", Toast.LENGTH_SHORT).show();

            }

            return false;
        }
        return true;
    }
    /**
     * Used by startLocationUpdates; built only when Play services are available.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }
    /**
     * The fused API needs a connected client, which is why this is called only from onConnected.
     */
    protected void startLocationUpdates() {

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);

    }

    /**
     * Starts updates first, then reads the last known fix, which can be null just after
     * connecting.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
        mLastLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

            // With no fix, mLastLocation is null and the calls throw; the exception is only
            // printed, and the current coordinates keep their previous values (0.0 on the first
            // connect).
            try {
                currentLatitude=mLastLocation.getLatitude();
                currentLongitude=mLastLocation.getLongitude();
            }catch (Exception ex){
                ex.printStackTrace();
            }


        // If the map isn't ready yet, no camera move happens here; onMapReady does its own
        // centring from gps.
        if (mLastLocation != null && mMap != null) {
            LatLng current = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current, 15));
        }

    }
    /**
     * The delivered location is stored and then replaced by the fused provider's last known fix;
     * while the map is ready, the camera follows each update at zoom 15.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        mLastLocation=location;

        mLastLocation = LocationServices.FusedLocationApi
                .getLastLocation(mGoogleApiClient);

        if (mLastLocation != null && mMap != null) {
            LatLng current = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(current, 15));
        }
    }

    /**
     * Updates are removed only while the client is connected, as the API requires. The overlay
     * window lives outside the activity's own window, so it has to be removed here; windowManager
     * is always set whenever dispatchButton is, because addDispatchButton assigns it first.
     */
    @Override
    protected void onDestroy() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.disconnect();
        }
        if (dispatchButton != null) {
            windowManager.removeView(dispatchButton);
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }
    /**
     * Asks to reconnect straight away; location updates start again when onConnected runs.
     */
    @Override
    public void onConnectionSuspended(int i)
    {
        mGoogleApiClient.connect();
    }
}
