/*
 * Shows today's dispatches of the vehicle stored under the preferences key "vehicleid", defaulting
 * to 0. onCreate calls DAO.getTodaysDispatches on the UI thread and copies fields 0 to 3 of each
 * row into parallel arrays. TodayDispatchesAdapter reads those arrays from the enclosing activity
 * to build each list row. Back returns to a new MainActivity.
 */
package com.velnovex.driverapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velnovex.driverapp.R;

import java.util.ArrayList;

import utils.DAO;

public class TodayDispatchesActivity extends AppCompatActivity {

    ListView lvTDispatches;
    /**
     * Filled in onCreate with equal lengths; slot i in each array belongs to dispatch row i.
     */
    String[] fromToLocations,pickupDropTimes,amounts,bookingCodes;
    ArrayList<String> dispatchList;
    ArrayList<ArrayList<String>> dispatchCollection;
    SharedPreferences sp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today_dispatches);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Integer vehicleid = sp.getInt("vehicleid", 0);
        ProgressBar progressBar=(ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        DAO dao = new DAO();
        // Row layout is positional: booking code, pickup/drop times, from-to locations, amount.
        // Two rows, for example, produce four arrays of length 2 and two list entries.
        dispatchCollection=dao.getTodaysDispatches(vehicleid);
        progressBar.setVisibility(View.GONE);
        bookingCodes=new String[dispatchCollection.size()];
        amounts=new String[dispatchCollection.size()];
        pickupDropTimes=new String[dispatchCollection.size()];
        fromToLocations=new String[dispatchCollection.size()];
        for(int i=0;i<dispatchCollection.size();i++){
            dispatchList=dispatchCollection.get(i);
            bookingCodes[i]=dispatchList.get(0).toString();
            pickupDropTimes[i]=dispatchList.get(1).toString();
            fromToLocations[i]=dispatchList.get(2).toString();
            amounts[i]=dispatchList.get(3).toString();
        }


        lvTDispatches=(ListView)findViewById(R.id.lvTodayDispatches);
        TodayDispatchesAdapter adapter=new TodayDispatchesAdapter(TodayDispatchesActivity.this);
        lvTDispatches.setAdapter(adapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Starts MainActivity explicitly and closes this screen, instead of relying on the back
        // stack.
        startActivity(new Intent(TodayDispatchesActivity.this,MainActivity.class));
        finish();
    }

    public class TodayDispatchesAdapter extends BaseAdapter{
        Context context;

        public TodayDispatchesAdapter(Context context){

            this.context=context;
        }

        @Override
        public int getCount() {
            // Uses the booking-code array length; the other three arrays have the same length.
            return  bookingCodes.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows expose no item data: getItem is always null and getItemId always 0.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // The recycled view passed in is discarded and a new row is inflated every time.
            view  = getLayoutInflater().inflate(R.layout.todaydispatcheslayout, null);

            TextView tvTDBookingCode = (TextView)view.findViewById(R.id.tvTDBookingCode);
            TextView tvTDFromToLocations = (TextView)view.findViewById(R.id.tvTDFromToLocations);
            TextView tvTDPickupDropTimes = (TextView)view.findViewById(R.id.tvTDPickupDropTimes);
            TextView tvTDAmount = (TextView)view.findViewById(R.id.tvTDAmount);

            tvTDBookingCode.setText(bookingCodes[position]);
            tvTDFromToLocations.setText(fromToLocations[position]);
            tvTDPickupDropTimes.setText(pickupDropTimes[position]);
            tvTDAmount.setText(amounts[position]);
            return view;
        }
    }
}
