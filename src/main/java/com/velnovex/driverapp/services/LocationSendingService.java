package com.velnovex.driverapp.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import utils.DAO;

/**
 * Sends the driver's position: when started, however often, it asks Android's LocationManager
 * for updates once; each fix becomes mLastLocation and goes, with the stored driver and vehicle, to
 * the fleet server off the main thread.
 */
public class LocationSendingService extends Service implements LocationListener {

    public static Location mLastLocation;

    private static final long UPDATE_INTERVAL = 10000; // 10 sec
    private static final float DISPLACEMENT = 3;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second request with the same listener replaces the first, so updates come once.
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL,
                    DISPLACEMENT, this);
        } catch (SecurityException e) {
            // No location permission yet; the next start asks again.
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final int driverid = sp.getInt("driverid", 0);
        final int vehicleid = sp.getInt("vehicleid", 0);
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        new Thread(new Runnable() {
            @Override
            public void run() {
                new DAO().updateLocation(driverid, vehicleid, latitude, longitude);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Abstract below API 30, where Android calls them too.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
