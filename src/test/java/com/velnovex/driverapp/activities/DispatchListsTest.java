/*
 * Checks that the today and past dispatch screens list the stored vehicle's dispatches from the
 * server, row by row in the server's order. It also checks that back starts MainActivity and
 * finishes the list screen.
 */
package com.velnovex.driverapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovex.driverapp.AgainstFleetServer;
import com.velnovex.driverapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;

public class DispatchListsTest extends AgainstFleetServer {

    /** Each row's booking code, pickup/drop times, from/to locations and amount, split by |. */
    private static String rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row view for each position.
            View row = adapter.getView(i, null, list);
            for (int id : new int[] {R.id.tvTDBookingCode, R.id.tvTDPickupDropTimes, R.id.tvTDFromToLocations, R.id.tvTDAmount}) {
                rows.append(((TextView) row.findViewById(id)).getText()).append('|');
            }
            // Each row ends with a newline after its fourth field's bar, and the expected strings
            // repeat that layout.
            rows.append('\n');
        }
        return rows.toString();
    }

    private static void assertBackStartsMainActivity(Activity activity) {
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void todaysDispatchesOfTheStoredVehicle() {
        // Vehicle 2 is logged in, so only its dispatches for today are expected, carrying today's
        // date from the server.
        login(2, "Ben Okafor", 2, "KA01-2002");
        TodayDispatchesActivity activity = Robolectric.setupActivity(TodayDispatchesActivity.class);

        String today = LocalDate.now().toString();
        // Pickup and drop times follow the date and are joined with " - ", as are the from and to
        // locations.
        assertEquals("BK2001|" + today + " 07:00 - 07:45|Whitefield - Indiranagar|410.00|\n"
                + "BK2002|" + today + " 11:00 - 13:00|Indiranagar - Whitefield|450.00|\n",
                rows(activity, R.id.lvTodayDispatches));
        assertBackStartsMainActivity(activity);
    }

    @Test
    public void pastDispatchesOfTheStoredVehicle() {
        login(1, "Asha Rao", 1, "KA01-1001");
        PastDispatchesActivity activity = Robolectric.setupActivity(PastDispatchesActivity.class);

        // Past dispatches come oldest first: three days ago, then yesterday.
        assertEquals("BK1001|" + LocalDate.now().minusDays(3) + " 08:00 - 08:40|MG Road - Airport|850.00|\n"
                + "BK1002|" + LocalDate.now().minusDays(1) + " 17:15 - 17:50|Koramangala - MG Road|290.00|\n",
                rows(activity, R.id.lvPastDispatches));
        assertBackStartsMainActivity(activity);
    }
}
