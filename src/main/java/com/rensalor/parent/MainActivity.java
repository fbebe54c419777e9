package com.rensalor.parent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Pattern;

/**
 * Main entry point for the parent app.
 * Handles deep links: piko://pair?ip=X.X.X.X&port=9120&token=xxx
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Matches on shape only: four dot-separated runs of one to three digits, or exactly eight
     * colon-separated groups of one to four hex digits, so a form with :: does not match.
     */
    private static final Pattern IP_PATTERN = Pattern.compile(
        "^(\\d{1,3}\\.){3}\\d{1,3}$|^([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$"
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Check if launched via deep link (piko://pair?...)
        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            Uri data = intent.getData();
            // Both the scheme and the host must match; any other data URI falls through to a
            // normal launch.
            if ("piko".equals(data.getScheme()) && "pair".equals(data.getHost())) {
                handlePairingLink(data);
                return;
            }
        }
        
        // Normal launch: go to dashboard
        launchDashboard();
    }
    
    private void handlePairingLink(Uri uri) {
        // Logs the link with its query stripped and a masked token appended, so the real token
        // never reaches the log.
        Log.d(TAG, "Handling pairing link: " + uri.buildUpon().clearQuery().toString() + "?token=***");
        
        String ip = uri.getQueryParameter("ip");
        String portStr = uri.getQueryParameter("port");
        String token = uri.getQueryParameter("token");
        
        // Validate IP
        if (ip == null || ip.isEmpty()) {
            Log.e(TAG, "Missing IP in pairing link");
            finish();
            return;
        }
        if (!IP_PATTERN.matcher(ip).matches()) {
            Log.e(TAG, "Invalid IP format: " + ip);
            finish();
            return;
        }
        
        // Validate token
        if (token == null || token.isEmpty()) {
            Log.e(TAG, "Missing token in pairing link");
            finish();
            return;
        }
        
        // Parse port (optional, default 9120)
        int port = 9120;
        // An empty or non-numeric value falls back to 9120 through NumberFormatException, and "0"
        // falls back through the range check; only a present value is logged.
        if (portStr != null) {
            try {
                int p = Integer.parseInt(portStr);
                if (p >= 1 && p <= 65535) {
                    port = p;
                } else {
                    Log.w(TAG, "Invalid port: " + p + ", using default 9120");
                }
            } catch (NumberFormatException e) {
                Log.w(TAG, "Invalid port format: " + portStr + ", using default 9120");
            }
        }
        
        // Ask the user before replacing the current pairing
        final int pairPort = port;
        // Pairing happens only on OK; Cancel or dismissing the dialog opens the dashboard with the
        // stored pairing unchanged.
        new AlertDialog.Builder(this)
            .setTitle("Pair with tablet")
            .setMessage("Connect this app to the tablet at " + ip + ":" + port + "?")
            .setPositiveButton(android.R.string.ok, (dialog, which) -> savePairing(ip, pairPort, token))
            .setNegativeButton(android.R.string.cancel, (dialog, which) -> launchDashboard())
            .setOnCancelListener(dialog -> launchDashboard())
            .show();
    }
    
    private void savePairing(String ip, int port, String token) {
        // Save to SharedPreferences: piko_pairing
        SharedPreferences prefs = getSharedPreferences("piko_pairing", MODE_PRIVATE);
        // apply writes to disk asynchronously, but getSharedPreferences returns the same
        // in-process instance, so the dashboard sees the new values immediately.
        prefs.edit()
            .putString("tablet_ip", ip)
            .putInt("tablet_port", port)
            .putString("pair_token", token)
            .apply();  // keys must match DashboardActivity
        
        Log.i(TAG, "Paired with tablet: " + ip + ":" + port);
        launchDashboard();
    }
    
    private void launchDashboard() {
        // Finishing afterwards keeps Back from returning to this routing screen.
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }
}
