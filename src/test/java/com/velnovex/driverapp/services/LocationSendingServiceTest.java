/*
 * Checks that the started location service registers one location listener, keeps the latest fix
 * in its static field, has it stored in vehicle record 2 on the server, and that the main activity
 * then centres its map on it.
 */
package com.velnovex.driverapp.services;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.velnovex.driverapp.AgainstFleetServer;
import com.velnovex.driverapp.activities.MainActivity;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LocationSendingServiceTest extends AgainstFleetServer {

    @Test
    public void eachFixIsKeptAndSentAndTheMainMapCentresOnIt() throws InterruptedException {
        login(1, "Asha Rao", 2, "KA01-2002");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), LocationSendingService.class);
        // The service is created once and sent two start commands, so the size check below fails
        // if the second command registers another listener.
        Robolectric.buildService(LocationSendingService.class, start).create().startCommand(0, 1).startCommand(0, 2);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.95);
        fix.setLongitude(77.61);
        shadowOf(locationManager).simulateLocation(fix);
        // Runs what the simulated fix queued on the main looper, so the service has handled the
        // fix before its field is read.
        shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();

        assertEquals(12.95, LocationSendingService.mLastLocation.getLatitude(), 0);
        // The stored position is not awaited by the looper idle, so this polls every 100 ms for at
        // most 50 tries, about five seconds, until field 4 of vehicle record 2 is filled.
        for (int wait = 0; wait < 50 && server.record("vehicle", "2")[4].isEmpty(); wait++) {
            Thread.sleep(100);
        }
        assertEquals("12.95", server.record("vehicle", "2")[4]);
        assertEquals("77.61", server.record("vehicle", "2")[5]);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Mocking the factory statically lets the test check which camera update onMapReady asks
        // for, here the fix at zoom 15, and closing it ends the static mock before other tests
        // run.
        try (MockedStatic<CameraUpdateFactory> cameras = mockStatic(CameraUpdateFactory.class)) {
            main.onMapReady(mock(GoogleMap.class));
            cameras.verify(() -> CameraUpdateFactory.newLatLngZoom(new LatLng(12.95, 77.61), 15));
        }
    }
}
