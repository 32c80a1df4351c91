/*
 * Drives DispatchActivity against the server's data. It checks the current dispatch's fields,
 * which of pickup or drop is offered, the screen with no dispatch or no server, pickup and drop
 * changing the dispatch's status and opening navigation, and the map marker following the
 * customer's position. The status is column 6 of the server's dispatch record. Tests read it after
 * a click and write it beforehand, so they rely on record() returning the array the server answers
 * from.
 */
package com.velnovex.driverapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.velnovex.driverapp.AgainstFleetServer;
import com.velnovex.driverapp.R;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.time.LocalDate;

public class DispatchActivityTest extends AgainstFleetServer {

    private static String text(DispatchActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static boolean shown(DispatchActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Under the base class's executor, a click runs its server call straight away; idling the main
     * looper then delivers whatever the activity posted back, so assertions see the finished
     * result.
     */
    private static void click(DispatchActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void showsCurrentDispatchWithPickupAndDialsCustomer() {
        login(1, "Asha Rao", 1, "KA01-1001");
        DispatchActivity activity = Robolectric.setupActivity(DispatchActivity.class);

        assertEquals("Carla Mendes", text(activity, R.id.tvDispatchCustomerName));
        assertEquals("555-0142", text(activity, R.id.tvDispatchCustomerMobile));
        assertEquals("Sedan", text(activity, R.id.tvDispatchVehicleType));
        assertEquals("BK1003", text(activity, R.id.tvDispatchBookingCode));
        assertEquals("Dispatched", text(activity, R.id.tvDispatchStatus));
        assertEquals("MG Road", text(activity, R.id.tvDispatchFromLocation));
        assertEquals("Koramangala", text(activity, R.id.tvDispatchToLocation));
        // The server dates the pickup today, so the expected text is built from LocalDate.now().
        assertEquals(LocalDate.now() + " 09:30", text(activity, R.id.tvDispatchPickupTime));
        assertEquals("City ride", text(activity, R.id.tvDispatchPackage));
        assertTrue(shown(activity, R.id.btnDispatchPickup));
        // A dispatch in state Dispatched offers pickup only.
        assertEquals(View.GONE, activity.findViewById(R.id.btnDispatchDrop).getVisibility());

        // Without overlay permission the activity first starts the permission prompt. The prompt
        // is drained here so that the next started intent is the dial one.
        shadowOf(activity).getNextStartedActivity(); // the overlay permission prompt
        click(activity, R.id.imagePhone);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0142", dial.getDataString());
    }

    @Test
    public void showsNotAvailableWithoutButtonsWhenNoDispatchOrNoServer() {
        // Driver 3 has no current dispatch, and with the server stopped DAO returns an empty list;
        // both cases must show N/A with neither button visible.
        login(3, "Nobody", 1, "KA01-1001");
        DispatchActivity noDispatch = Robolectric.setupActivity(DispatchActivity.class);
        // The stored login is overwritten before the second screen is built, so that screen fails
        // only because the server is down.
        login(1, "Asha Rao", 1, "KA01-1001");
        server.stop();
        DispatchActivity noServer = Robolectric.setupActivity(DispatchActivity.class);

        for (DispatchActivity activity : new DispatchActivity[] {noDispatch, noServer}) {
            assertEquals("N/A", text(activity, R.id.tvDispatchBookingCode));
            assertEquals("N/A", text(activity, R.id.tvDispatchStatus));
            assertEquals(View.GONE, activity.findViewById(R.id.btnDispatchPickup).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.btnDispatchDrop).getVisibility());
        }
    }

    @Test
    public void pickupMarksPickedShowsDropAndNavigatesPickupToDrop() {
        // With overlays allowed no permission prompt is started, so the first started intent is
        // the maps one.
        ShadowSettings.setCanDrawOverlays(true);
        login(1, "Asha Rao", 1, "KA01-1001");
        DispatchActivity activity = Robolectric.setupActivity(DispatchActivity.class);

        click(activity, R.id.btnDispatchPickup);

        assertEquals("Picked", server.record("dispatch", "3")[6]);
        assertTrue(shown(activity, R.id.btnDispatchDrop));
        assertEquals(View.GONE, activity.findViewById(R.id.btnDispatchPickup).getVisibility());
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
        // saddr is the dispatch's pickup point and daddr is its drop point.
        assertEquals("http://maps.google.com/maps?saddr=12.9756,77.6066&daddr=12.9352,77.6245",
                maps.getDataString());
    }

    @Test
    public void pickupWithOverlayDeclinedStillNavigatesWithoutBackButton() {
        login(1, "Asha Rao", 1, "KA01-1001");
        DispatchActivity activity = Robolectric.setupActivity(DispatchActivity.class);
        shadowOf(activity).getNextStartedActivity(); // the overlay permission prompt, declined

        click(activity, R.id.btnDispatchPickup);

        assertEquals("Picked", server.record("dispatch", "3")[6]);
        assertEquals("http://maps.google.com/maps?saddr=12.9756,77.6066&daddr=12.9352,77.6245",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Navigation still goes ahead without overlay permission, but no back button is placed in
        // a window.
        assertFalse(overlayShown(activity));
    }

    @Test
    public void dropMarksDroppedAndReloadsWithoutButtons() {
        ShadowSettings.setCanDrawOverlays(true);
        // Setting the status before the screen loads makes the activity offer drop instead of
        // pickup.
        server.record("dispatch", "3")[6] = "Picked";
        login(1, "Asha Rao", 1, "KA01-1001");
        DispatchActivity activity = Robolectric.setupActivity(DispatchActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.btnDispatchPickup).getVisibility());

        click(activity, R.id.btnDispatchDrop);

        assertEquals("Dropped", server.record("dispatch", "3")[6]);
        // Drop finishes the activity and starts it again. Building an activity from the started
        // intent shows the reloaded state, where a Dropped dispatch offers neither button.
        assertTrue(activity.isFinishing());
        Intent reload = shadowOf(activity).getNextStartedActivity();
        DispatchActivity reloaded = Robolectric.buildActivity(DispatchActivity.class, reload).setup().get();
        assertEquals("Dropped", text(reloaded, R.id.tvDispatchStatus));
        assertEquals(View.GONE, reloaded.findViewById(R.id.btnDispatchPickup).getVisibility());
        assertEquals(View.GONE, reloaded.findViewById(R.id.btnDispatchDrop).getVisibility());
    }

    @Test
    public void mapFollowsTheCustomerPositionFromTheServer() {
        login(1, "Asha Rao", 1, "KA01-1001");
        DispatchActivity activity = Robolectric.setupActivity(DispatchActivity.class);
        // The map, its marker and its projection are mocks, and the projection converts the first
        // position to a screen point and back. CameraUpdateFactory is mocked statically so the
        // camera call can be verified without the real maps runtime.
        GoogleMap map = mock(GoogleMap.class);
        Marker marker = mock(Marker.class);
        Projection projection = mock(Projection.class);
        LatLng first = new LatLng(12.9716, 77.5946);
        when(map.addMarker(any())).thenReturn(marker);
        when(map.getProjection()).thenReturn(projection);
        when(marker.getPosition()).thenReturn(first);
        when(projection.toScreenLocation(first)).thenReturn(new Point(10, 10));
        when(projection.fromScreenLocation(new Point(10, 10))).thenReturn(first);

        try (MockedStatic<CameraUpdateFactory> cameras = mockStatic(CameraUpdateFactory.class)) {
            activity.onMapReady(map);
            shadowOf(activity.getMainLooper()).idle();

            // The first position read, the customer's stored one, centers the camera at zoom 17
            // and places the marker there.
            cameras.verify(() -> CameraUpdateFactory.newLatLngZoom(first, 17));
            ArgumentCaptor<MarkerOptions> options = ArgumentCaptor.forClass(MarkerOptions.class);
            verify(map).addMarker(options.capture());
            assertEquals(first, options.getValue().getPosition());

            // Column 4 of customer 1's record is the latitude. Advancing the main looper six
            // seconds runs the activity's delayed refresh, which must move the marker to the new
            // latitude and keep the longitude.
            server.record("customer", "1")[4] = "12.9800";
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(6));

            ArgumentCaptor<LatLng> moves = ArgumentCaptor.forClass(LatLng.class);
            verify(marker, atLeastOnce()).setPosition(moves.capture());
            // getValue returns the last captured position, which is where the marker ended up.
            LatLng last = moves.getValue();
            assertEquals(12.98, last.latitude, 0.001);
            assertEquals(77.5946, last.longitude, 0.001);
        }
    }
}
