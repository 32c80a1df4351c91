/*
 * Tests VehicleLoginActivity end to end against the server. A good login reached from the main
 * screen's menu stores the server's driver and vehicle and opens a MainActivity that shows them. A
 * refused or incomplete login stores nothing, starts nothing and shows the matching toast.
 */
package com.velnovex.driverapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.velnovex.driverapp.AgainstFleetServer;
import com.velnovex.driverapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class VehicleLoginActivityTest extends AgainstFleetServer {

    /**
     * The click runs login() to completion on the spot, because the server call is made on the
     * main thread, so callers can assert right after without idling.
     */
    private static void logIn(VehicleLoginActivity activity, String username, String password, String vehiclecode) {
        ((EditText) activity.findViewById(R.id.etUserName)).setText(username);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.etVehicleCode)).setText(vehiclecode);
        activity.findViewById(R.id.btnLogin).performClick();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void rightCredentialsStoreTheLoginAndTheMainScreenShowsIt() {
        // With overlays allowed the main screen starts no prompt, so the next started intent is
        // the login screen.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_vehicle_login));
        Intent loginScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(VehicleLoginActivity.class.getName(), loginScreen.getComponent().getClassName());
        VehicleLoginActivity activity = Robolectric.buildActivity(VehicleLoginActivity.class, loginScreen).setup().get();

        // These credentials belong to driver 1 but give vehicle 2's code, so the stored vehicle id
        // 2 must come from the server's answer.
        logIn(activity, "asha", "asha123", "KA01-2002");

        assertEquals(1, preferences().getInt("driverid", 0));
        assertEquals("Asha Rao", preferences().getString("drivername", null));
        assertEquals(2, preferences().getInt("vehicleid", 0));
        assertEquals("KA01-2002", preferences().getString("vehiclecode", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A MainActivity built from the started intent reads the new login, which shows it was
        // stored before the screen changed.
        View header = ((NavigationView) Robolectric.buildActivity(MainActivity.class, next).setup().get()
                .findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Asha Rao", text(header, R.id.drawerDriverName));
        assertEquals("KA01-2002", text(header, R.id.drawerVehicleCode));
    }

    @Test
    public void refusedOrIncompleteLoginStoresNothingAndSaysSo() {
        VehicleLoginActivity activity = Robolectric.setupActivity(VehicleLoginActivity.class);

        logIn(activity, "asha", "wrong", "KA01-1001");
        assertEquals(activity.getString(R.string.login_refused), ShadowToast.getTextOfLatestToast());
        // A vehicle code of one space is trimmed to empty and caught before any server call.
        logIn(activity, "asha", "asha123", " ");
        assertEquals(activity.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
        // An unknown vehicle code is refused in the same way as a wrong password.
        logIn(activity, "asha", "asha123", "XX-0000");
        assertEquals(activity.getString(R.string.login_refused), ShadowToast.getTextOfLatestToast());

        // After the three failed attempts no key has been written and no screen has been started.
        assertFalse(preferences().contains("driverid"));
        assertFalse(preferences().contains("vehiclecode"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
