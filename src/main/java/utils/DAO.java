package utils;

import android.os.StrictMode;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The fleet server's calls, one method a call: each is a GET of one .jsp under the server's base
 * address, answering JSON. A failed call gives the empty answer (an empty list, or null), never a
 * throw.
 */
public class DAO {

    /** The system property that holds the fleet server's base address. */
    public static final String SERVER_PROPERTY = "fleet.server.url";

    public DAO() {
        // The activities call the server on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    public static String baseUrl() {
        return System.getProperty(SERVER_PROPERTY, "http://203.0.113.10/fleetapp/faces/ws/driverapp/");
    }

    /** Driver id, driver name, vehicle id and vehicle code; empty when the server refuses. */
    public List<String> vehicleLogin(String username, String password, String vehiclecode) {
        return strings(get("vehiclelogin.jsp", "username", username, "password", password,
                "vehiclecode", vehiclecode));
    }

    /** The driver's current dispatch, 15 values in the order DispatchActivity reads them. */
    public List<String> getDispatchDetails(Integer driverid) {
        return strings(get("dispatchdetails.jsp", "driverid", driverid));
    }

    public String getVehicleStatus(Integer driverid, Integer vehicleid) {
        return value(get("vehiclestatus.jsp", "driverid", driverid, "vehicleid", vehicleid), "status");
    }

    public String getDriverImage(Integer driverid) {
        return value(get("driverimage.jsp", "driverid", driverid), "image");
    }

    /** "success" when the dispatch took the status. */
    public String changeDispatchStatus(Integer dispatchid, int statusid) {
        return value(get("changedispatchstatus.jsp", "dispatchid", dispatchid, "statusid", statusid), "result");
    }

    /** Rows of booking code, pickup/drop times, from/to locations and amount. */
    public ArrayList<ArrayList<String>> getTodaysDispatches(Integer vehicleid) {
        return rows(get("todaysdispatches.jsp", "vehicleid", vehicleid));
    }

    public ArrayList<ArrayList<String>> getPastDispatches(Integer vehicleid) {
        return rows(get("pastdispatches.jsp", "vehicleid", vehicleid));
    }

    public String updateLocation(int driverid, int vehicleid, double latitude, double longitude) {
        return value(get("updatelocation.jsp", "driverid", driverid, "vehicleid", vehicleid,
                "latitude", latitude, "longitude", longitude), "result");
    }

    /** The body of the call's answer, or null when the call fails. */
    private String get(String page, Object... params) {
        try {
            StringBuilder url = new StringBuilder(baseUrl()).append(page);
            for (int i = 0; i < params.length; i += 2) {
                url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
            HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url.toString()));
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static String value(String json, String name) {
        try {
            return new JSONObject(json).getString(name);
        } catch (Exception e) {
            return null;
        }
    }

    private static ArrayList<String> strings(JSONArray array) throws JSONException {
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    private static ArrayList<String> strings(String json) {
        try {
            return strings(new JSONArray(json));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private static ArrayList<ArrayList<String>> rows(String json) {
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<ArrayList<String>> rows = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                rows.add(strings(array.getJSONArray(i)));
            }
            return rows;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
