/*
 * Logs a driver in to a vehicle: login() reads the three fields, rejects any blank one with a
 * toast, then calls DAO.vehicleLogin synchronously on the main thread. An answer of at least four
 * values is written to the default SharedPreferences under driverid, drivername, vehicleid and
 * vehiclecode, the keys LocationSendingService reads. MainActivity is then started and this screen
 * finishes.
 */
package com.velnovex.driverapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velnovex.driverapp.R;

import java.util.List;

import utils.DAO;

/**
 * The driver logs in with user name, password and the vehicle's code; once the fleet server
 * accepts them, the driver and the vehicle are stored for every other screen.
 */
public class VehicleLoginActivity extends AppCompatActivity {

    EditText etUserName, etPassword, etVehicleCode;
    SharedPreferences sp;
    /**
     * Created with the activity; the DAO constructor relaxes the StrictMode thread policy, which
     * is what lets login() make its network call on the main thread.
     */
    DAO dao = new DAO();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        etUserName = (EditText) findViewById(R.id.etUserName);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etVehicleCode = (EditText) findViewById(R.id.etVehicleCode);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        String username = etUserName.getText().toString().trim();
        // The password is not trimmed, so surrounding spaces count as part of it. The user name
        // and vehicle code are trimmed, so a vehicle code of one space counts as empty.
        String password = etPassword.getText().toString();
        String vehiclecode = etVehicleCode.getText().toString().trim();
        if (username.isEmpty() || password.isEmpty() || vehiclecode.isEmpty()) {
            Toast.makeText(this, R.string.login_empty_field, Toast.LENGTH_LONG).show();
            return;
        }
        // Driver id, driver name, vehicle id, vehicle code; empty when refused.
        List<String> login = dao.vehicleLogin(username, password, vehiclecode);
        // DAO returns an empty list for a refusal and also for an unreachable server or an
        // unreadable answer, so this one toast covers all three cases; values after the fourth are
        // ignored.
        if (login.size() < 4) {
            Toast.makeText(this, R.string.login_refused, Toast.LENGTH_LONG).show();
            return;
        }
        // The first and third values must parse as decimal ints. apply() updates the in-memory
        // values at once, so the MainActivity started next already sees them.
        sp.edit()
                .putInt("driverid", Integer.parseInt(login.get(0)))
                .putString("drivername", login.get(1))
                .putInt("vehicleid", Integer.parseInt(login.get(2)))
                .putString("vehiclecode", login.get(3))
                .apply();
        Toast.makeText(this, R.string.login_success, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(VehicleLoginActivity.this, MainActivity.class));
        finish();
    }
}
