/*
 * Base class for the activity tests. Before each test a new FleetServer is started and DAO's base
 * address property is pointed at it, and after each test that server is stopped, so no server
 * state carries over between tests. Helpers read a view's text, look for the floating back button
 * among the window manager's views, and store a login the way VehicleLoginActivity does.
 */
package com.velnovex.driverapp;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import stubs.FleetServer;
import utils.DAO;

/**
 * Runs each test against a fresh fleet server stand-in on a free port, with Play services
 * reported present, and AsyncTasks whose background part runs at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public abstract class AgainstFleetServer {

    protected FleetServer server;

    @Before
    public void startServer() throws IOException {
        server = new FleetServer(0);
        // DAO.baseUrl reads this property on every call, so it must be set before any activity is
        // built; FleetServer.BASE adds the path that holds the .jsp pages.
        System.setProperty(DAO.SERVER_PROPERTY, "http://127.0.0.1:" + server.port() + FleetServer.BASE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Whether the activity's floating back button stands in an overlay window. */
    protected static boolean overlayShown(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The match is by type alone, so any CircleImageView added to the window manager counts as
        // the back button.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .anyMatch(v -> v instanceof CircleImageView);
    }

    protected static void login(int driverid, String drivername, int vehicleid, String vehiclecode) {
        // Uses the same four keys as VehicleLoginActivity; commit() writes synchronously, so the
        // values are in place before the next activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("driverid", driverid).putString("drivername", drivername)
                .putInt("vehicleid", vehicleid).putString("vehiclecode", vehiclecode).commit();
    }
}
