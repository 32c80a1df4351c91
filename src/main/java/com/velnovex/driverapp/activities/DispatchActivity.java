/*
 * Shows the driver's current dispatch and tracks the customer on a map. onCreate reads a
 * positional list of fields from DAO for the stored driver id, fills the text views and uses the
 * status string to choose which of the pickup and drop buttons are visible. When the map is ready,
 * a Handler re-runs a task every 5000 ms that, unless the activity is paused, downloads the
 * customer's position as JSON and moves the camera and a marker there. The pickup and drop buttons
 * start AsyncTasks that send a status change and refresh the screen on a "success" reply. Pressing
 * pickup with all four coordinates non-empty also places a floating button over other apps that
 * reopens this activity.
 */
package com.velnovex.driverapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velnovex.driverapp.R;
import com.velnovex.driverapp.services.LocationSendingService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import utils.DAO;

public class DispatchActivity extends AppCompatActivity implements OnMapReadyCallback  {
    Intent GPSt;
    SharedPreferences sp;
    /**
     * Read by index: 0 to 8 are the displayed texts, 9 the dispatch id, 10 the customer id and 11
     * to 14 the coordinates. Any non-empty list is read up to index 14, so it needs at least 15
     * entries or get throws.
     */
    List<String> dispatchdetails;
    String customername;
    String customermobile;
    String vehicletype;
    String bookingcode;
    String dispatchstatus;
    String fromlocation;
    String tolocation;
    String pickuptime;
    String packagename;
    /**
     * Coordinates are kept as strings. An empty string marks a missing value, and that check gates
     * both the overlay button and the directions intent.
     */
    String fromlat,fromlng,tolng,tolat;
    Integer dispatchid;
    Button btnPickup, btnDrop;
    Integer driverid;
    Button btnBack;
    TextView tvcustomername, tvcustomermobile, tvvehicletype, tvbookingcode, tvdispatchstatus,
            tvfromlocation, tvtolocation, tvpickuptime, tvpackagename;
    DAO dao = new DAO();

    /**
     * Milliseconds between location polls. doPeriodicTask also uses it as the delay when it
     * reposts itself.
     */
    private final int PERIODIC_EVENT_TIMEOUT = 5000 ;
    private Handler mPeriodicEventHandler;
    private GoogleMap mMap;
    Marker customerMarker;
    private CircleImageView dispatchButton;
        /**
         * Read once, when the instance is created, from the service's static field. It is used
         * only by DownloadJsonTask's branch for a null customerid.
         */
        Location gps = LocationSendingService
            .mLastLocation;
        ImageView callCustomer;
    /**
     * Stays null until onCreate reads index 10. While it is null, updateLocation starts no
     * download.
     */
    String customerid = null;
    /**
     * Set by onPause and onResume. The periodic task keeps rescheduling while this is true but
     * skips the download.
     */
    private boolean isPause;
    private WindowManager windowManager;
    @Override
    protected void onPause() {
        isPause = true;
        super.onPause();
    }
    @Override
    protected void onResume() {
        isPause = false;
        super.onResume();
    }
    @Override
    protected void onStart(){super.onStart();}
    @Override
    protected void onStop(){super.onStop();}
    @Override
    protected void onDestroy() {
        // The runnable reposts itself forever, so removing its callbacks here is the only thing
        // that stops the loop after the activity is gone.
        if (mPeriodicEventHandler != null) {
            mPeriodicEventHandler.removeCallbacks(doPeriodicTask);
        }
        // The overlay lives in a system window rather than in this activity's layout, so it stays
        // on screen unless it is removed explicitly.
        if (dispatchButton != null) {
            windowManager.removeView(dispatchButton);
        }
        super.onDestroy();
    }



    /**
     * Self-rescheduling poll loop started from onMapReady. It reposts itself on every run, so
     * pausing only skips the work and does not stop the timer.
     */
    private Runnable doPeriodicTask = new Runnable() {

        public void run() {

            if (!isPause) {
                updateLocation();
            }
            // Posted first at 0 ms, it then runs at about 5000, 10000, 15000 ms and so on.
            mPeriodicEventHandler.postDelayed(this, PERIODIC_EVENT_TIMEOUT);
        }
    };
    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatch);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady arrives later and starts the polling, so no location update happens before
        // mMap exists.
        mapFragment.getMapAsync(this);

        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // If no id is stored, 0 is used and passed to DAO as is.
        driverid = sp.getInt("driverid",0); // Driverid get from SharedPreferences

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // Called on the main thread between showing and hiding the spinner, so the spinner is
        // already gone by the time onCreate returns.
        dispatchdetails = dao.getDispatchDetails(driverid);
        progressBar.setVisibility(View.GONE);

        tvcustomername = (TextView) findViewById(R.id.tvDispatchCustomerName);
        tvcustomermobile = (TextView) findViewById(R.id.tvDispatchCustomerMobile);
        tvvehicletype = (TextView) findViewById(R.id.tvDispatchVehicleType);
        tvbookingcode = (TextView) findViewById(R.id.tvDispatchBookingCode);
        tvdispatchstatus = (TextView) findViewById(R.id.tvDispatchStatus);
        tvfromlocation = (TextView) findViewById(R.id.tvDispatchFromLocation);
        tvtolocation = (TextView) findViewById(R.id.tvDispatchToLocation);
        tvpickuptime = (TextView) findViewById(R.id.tvDispatchPickupTime);
        tvpackagename = (TextView) findViewById(R.id.tvDispatchPackage);
        btnPickup = (Button) findViewById(R.id.btnDispatchPickup);
        btnDrop = (Button) findViewById(R.id.btnDispatchDrop);

        callCustomer =(ImageView)findViewById(R.id.imagePhone);


        // For an empty list, every field shows "N/A", both buttons are hidden and all dispatch
        // fields, including customerid, stay null.
        if(dispatchdetails.size() > 0){
            customername = dispatchdetails.get(0);
            customermobile = dispatchdetails.get(1);
            vehicletype = dispatchdetails.get(2);
            bookingcode = dispatchdetails.get(3);
            dispatchstatus = dispatchdetails.get(4);
            fromlocation = dispatchdetails.get(5);
            tolocation = dispatchdetails.get(6);
            pickuptime = dispatchdetails.get(7);
            packagename = dispatchdetails.get(8);
            // Integer.parseInt throws NumberFormatException if index 9 is not a plain integer.
            dispatchid = Integer.parseInt(dispatchdetails.get(9));
            customerid=dispatchdetails.get(10);
            // The order is interleaved: 11 is the from latitude, 12 the to latitude, 13 the from
            // longitude and 14 the to longitude.
            fromlat=dispatchdetails.get(11);
            tolat=dispatchdetails.get(12);
            fromlng=dispatchdetails.get(13);
            tolng=dispatchdetails.get(14);

            tvcustomername.setText(customername);
            tvcustomermobile.setText(customermobile);
            tvvehicletype.setText(vehicletype);
            tvbookingcode.setText(bookingcode);
            tvdispatchstatus.setText(dispatchstatus);
            tvfromlocation.setText(fromlocation);
            tvtolocation.setText(tolocation);
            tvpickuptime.setText(pickuptime);
            tvpackagename.setText(packagename);

            // "Dispatched" or "Modified" leaves only pickup, "Picked" leaves only drop, and
            // "Dropped" hides both. Any other status keeps the visibility set in the layout.
            if(dispatchstatus.equals("Dispatched") || dispatchstatus.equals("Modified")){
                btnDrop.setVisibility(View.GONE);
            }
            if(dispatchstatus.equals("Picked")){
                btnDrop.setVisibility(View.VISIBLE);
                btnPickup.setVisibility(View.GONE);
            }

            if(dispatchstatus.equals("Dropped")) {
                btnDrop.setVisibility(View.GONE);
                btnPickup.setVisibility(View.GONE);
            }

        }else{
            tvcustomername.setText("N/A");
            tvcustomermobile.setText("N/A");
            tvvehicletype.setText("N/A");
            tvbookingcode.setText("N/A");
            tvdispatchstatus.setText("N/A");
            tvfromlocation.setText("N/A");
            tvtolocation.setText("N/A");
            tvpickuptime.setText("N/A");
            tvpackagename.setText("N/A");
            btnDrop.setVisibility(View.GONE);
            btnPickup.setVisibility(View.GONE);
        }

        callCustomer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + customermobile));
                startActivity(callIntent);

            }

        });







        // From API 23 on, drawing over other apps needs a user grant, so the user is sent to the
        // system settings screen for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {

                Intent i = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(i, 0);


            }
        }



        btnPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The overlay needs all four coordinate strings to be non-empty. The status change
                // on the next line is sent either way.
                if(!(fromlat.equals(""))  && !(fromlng.equals(""))  && !(tolat.equals(""))  && !(tolng.equals(""))) {


                    addDispatchButton();

                }


                // doInBackground runs off the main thread, and the reply comes back to
                // onPostExecute on the main thread.
                new PickChangeAsync().execute();

            }
        });

        btnDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DropChangeAsync().execute();

            }
        });
    }


/**
 * Puts a floating round button at the bottom-left of the screen, above other apps. Tapping it
 * brings this activity back.
 */
public void addDispatchButton(){
    // Without the overlay permission addView would throw, so no button is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
        return;
    }
    // this code is use for adding view on top of the screen.
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // Only one button at a time: the previous one is removed, not just hidden.
    if (dispatchButton != null) {
        windowManager.removeView(dispatchButton);
    }
    // The 60x60 LinearLayout params are set on the view, but the window's size comes from
    // windowParams below.
    dispatchButton = new CircleImageView(this);
    dispatchButton.setImageResource(R.mipmap.back_arrow);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(60,60);
    dispatchButton.setLayoutParams(lp);

    dispatchButton.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each touch event (down, move, up) reaches this listener, so one tap can start the
            // activity more than once. Returning false leaves the event unconsumed.
            dispatchButton.setVisibility(View.GONE);
            Intent i = new Intent(DispatchActivity.this, DispatchActivity.class);
            startActivity(i);
            return false;
        }
    });

    WindowManager.LayoutParams windowParams;

    // API 26 and later require TYPE_APPLICATION_OVERLAY, and older versions use TYPE_PHONE.
    // FLAG_NOT_FOCUSABLE lets key input go to whatever window is underneath.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        windowParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    } else {
        //noinspection deprecation
        windowParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }


    // The window is 170x170 pixels, anchored bottom-left and raised 100 pixels from the bottom
    // edge.
    windowParams.width = 170;
    windowParams.height = 170;
    windowParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
    windowParams.x = 0;
    windowParams.y = 100;

    // Add the view to the window.
    windowManager.addView(dispatchButton, windowParams);
    //end of the icon popup
}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;


        // This throws SecurityException unless a location permission has already been granted.
        mMap.setMyLocationEnabled(true);

        // The Handler is created on the main thread, so doPeriodicTask runs there. Posting without
        // a delay makes the first poll happen immediately.
        mPeriodicEventHandler = new Handler();
        mPeriodicEventHandler.post(doPeriodicTask);

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {


            }
        });

    }

    /**
     * Moves the marker in a straight line in latitude and longitude over 500 ms, one frame about
     * every 16 ms. Once the animation ends, hideMarker decides whether the marker is visible.
     */
    public void animateMarker(final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        // Going through screen coordinates and back turns the marker's position into the starting
        // point that the projection reports.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is the elapsed fraction, because LinearInterpolator returns its input
                // unchanged. For example, 250 ms gives t = 0.5 and puts the marker halfway, and
                // about 31 frames run before t reaches 1.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // Visibility is set only on the last frame, not while the marker is moving.
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // super is not called, so this activity is not finished. MainActivity is started on top of
        // it instead.
        Intent i = new Intent(DispatchActivity.this,MainActivity.class);
        startActivity(i);
    }

    // This Async is used for changing the dispatch status to Dropped
    public class DropChangeAsync extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends dispatchid with code 6, and the returned string is handed to onPostExecute.
            return dao.changeDispatchStatus(dispatchid,6);
        }

        @Override
        protected void onPostExecute(String result) {

            try{
                // A null result makes equals throw, and the catch below swallows it. Any reply
                // other than "success" changes nothing on screen.
                if(result.equals("success")) {
                   Toast.makeText(getApplicationContext(), "Dropped Successfully!", Toast.LENGTH_LONG).show();
                    // finish followed by a fresh start reruns onCreate, which reloads the dispatch
                    // and resets the buttons.
                    Intent i = new Intent(DispatchActivity.this, DispatchActivity.class);
                    finish();
                    startActivity(i);

                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    // This Async is used for changing the dispatch status to Pickup
    public class PickChangeAsync extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Sends dispatchid with code 5, the same way as DropChangeAsync but with a different
            // code.
            return dao.changeDispatchStatus(dispatchid,5);
        }

        @Override
        protected void onPostExecute(String result) {

            try{
                if(result.equals("success")) {
                    Toast.makeText(getApplicationContext(), "Picked Successfully!", Toast.LENGTH_LONG).show();
                    // Reloads the list on the main thread. If the list is empty, get(4) throws and
                    // the catch ends the update.
                    dispatchdetails = dao.getDispatchDetails(driverid);
                    dispatchstatus = dispatchdetails.get(4);

                    if(dispatchstatus.equals("Picked")){
                        btnDrop.setVisibility(View.VISIBLE);
                        btnPickup.setVisibility(View.GONE);
                    }

                    if(!(fromlat.equals(""))  && !(fromlng.equals(""))  && !(tolat.equals(""))  && !(tolng.equals("")))
                    {
                        // Builds a directions URL from the stored pickup and drop coordinates.
                        // setClassName targets the Maps app directly, so if it is missing the
                        // ActivityNotFoundException is caught below.
                        String map = "http://maps.google.com/maps?saddr="+fromlat+","+fromlng+"&daddr="+tolat+","+tolng;
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(map));
                        intent
                                .setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        startActivity(intent);

                    }

                }
            }catch(Exception e){
                e.printStackTrace();
            }


        }
    }



    private void updateLocation() {
        DownloadJsonTask downloadTask = new DownloadJsonTask();


        // Download JSON data from URL
        if(customerid !=null){
        downloadTask
                .execute(DAO.baseUrl() + "currentcustomerdetails.jsp?dispatchid="
                        + dispatchid);}
    }
    private class DownloadJsonTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            // Bodies from all URLs are joined into one string. On failure, the text read so far is
            // returned, which may be "".
            String jsonData = "";
            String line = "";

            // Loop through URLs and get JSON data
            for (String url : urls) {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);

                try {

                    HttpResponse response = client.execute(httpGet);

                    BufferedReader rd = new BufferedReader(new InputStreamReader(
                            response.getEntity().getContent()));

                    while ((line = rd.readLine()) != null) {
                        jsonData += line;
                    }
                    rd.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try block whether or not the request failed, so each client's
                // connections are released.
                client.getConnectionManager().shutdown();
            }

            return jsonData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
            try {

                // An empty or non-JSON body throws JSONException, which is caught, and the map
                // does not move.
                JSONObject jObject = new JSONObject(result.trim());
                LatLng latlong;


                if(customerid != null)// if Customer id is not null

                {
                    // Zoom 17 is used for the customer's position and 15 for the driver fallback
                    // below.
                    latlong = new LatLng(jObject.getDouble("latitude"), jObject.getDouble("longitude"));
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, 17));

                    // The first poll adds the marker, and later polls slide that same marker to
                    // the new position.
                    if (customerMarker != null) {
                        animateMarker(customerMarker, latlong, false);
                    } else {
                        customerMarker = mMap
                                .addMarker(new MarkerOptions().position(latlong).title(
                                        "Customer pick up address"));

                    }
                }
                else{
                    // Uses the location captured in gps when the activity was created, not a fresh
                    // reading.
                    latlong = new LatLng(gps.getLatitude(),gps.getLongitude());
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlong, 15));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
