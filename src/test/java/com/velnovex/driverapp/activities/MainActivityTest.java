/*
 * Drives MainActivity. It checks the drawer header filled from the stored login and the server,
 * the start of LocationSendingService and the overlay permission prompt. It also checks the
 * support lines and the dispatch item, which navigates to the pickup point when the dispatch has
 * coordinates and opens DispatchActivity when it has none.
 */
package com.velnovex.driverapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;
import com.velnovex.driverapp.AgainstFleetServer;
import com.velnovex.driverapp.R;
import com.velnovex.driverapp.services.LocationSendingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

public class MainActivityTest extends AgainstFleetServer {

    /**
     * Calls the activity's navigation listener directly with the menu item, then idles the main
     * looper so any work the selection posted has run.
     */
    private static void select(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void headerShowsStoredDriverVehicleStatusAndPhotoAndLocationSendingStarts() {
        login(1, "Asha Rao", 1, "KA01-1001");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Asha Rao", text(header, R.id.drawerDriverName));
        assertEquals("KA01-1001", text(header, R.id.drawerVehicleCode));
        // The vehicle status comes from the server, not from the stored login.
        assertEquals("On dispatch", text(header, R.id.drawerVehicleStatus));
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) header.findViewById(R.id.imgDriver)).getDrawable();
        // The width checks that the image the server sent was decoded into the header.
        assertEquals(64, photo.getBitmap().getWidth());
        // fromlat holds the current dispatch's pickup latitude, the same point the dispatch tests
        // navigate from.
        assertEquals("12.9756", activity.fromlat);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(
                i -> i.getComponent() != null && i.getComponent().getClassName().equals(LocationSendingService.class.getName())));
    }

    @Test
    public void overlayPromptThenSupportItemsDialTheSupportLines() {
        // No login is stored here. The overlay prompt is still the first started activity, and
        // each support item must dial its own line in menu order.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] items = {R.id.nav_supportone, R.id.nav_supporttwo, R.id.nav_supportthree};
        String[] numbers = {"tel:555-0100", "tel:555-0101", "tel:555-0102"};
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(numbers[i], dial.getDataString());
        }
    }

    @Test
    public void dispatchWithCoordinatesNavigatesToPickupWithBackButtonOnlyWhenOverlayAllowed() {
        login(1, "Asha Rao", 1, "KA01-1001");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(activity).getNextStartedActivity(); // the overlay permission prompt, declined

        select(activity, R.id.nav_dispatch);
        // In this run the start point is 0.0,0.0 and the destination is the pickup point; with the
        // prompt declined, no back button is shown.
        assertEquals("http://maps.google.com/maps?saddr=0.0,0.0&daddr=12.9756,77.6066",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(overlayShown(activity));

        // Once overlays are allowed, the same item opens maps again and this time adds the back
        // button window.
        ShadowSettings.setCanDrawOverlays(true);
        select(activity, R.id.nav_dispatch);
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.maps.MapsActivity", maps.getComponent().getClassName());
        assertEquals("http://maps.google.com/maps?saddr=0.0,0.0&daddr=12.9756,77.6066", maps.getDataString());
        assertTrue(overlayShown(activity));
    }

    @Test
    public void dispatchWithoutCoordinatesOpensDispatchScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        // Driver 2's dispatch has no pickup coordinates, so the item opens the dispatch screen
        // instead.
        login(2, "Ben Okafor", 2, "KA01-2002");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        select(activity, R.id.nav_dispatch);

        assertEquals(DispatchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
