/*
 * Shows the paired tablet's children in a list, refreshes the list by polling the tablet every
 * five seconds, and sends bonus-time and lock commands to the tablet. onCreate binds the views,
 * list and buttons, then reads the pairing (IP, port, token) from the piko_pairing preferences.
 * Only when both IP and token exist does it create a NetworkSyncClient and start polling. Each
 * poll result refills the children list that the adapter shows and sets isConnected, which gates
 * the command buttons. Scanning a pairing QR code overwrites the stored pairing, replaces the
 * client and restarts polling.
 */
package com.rensalor.parent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensalor.parent.adapter.ChildAdapter;
import com.rensalor.parent.model.ChildSummary;
import com.rensalor.parent.ws.NetworkSyncClient;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DashboardActivity extends AppCompatActivity {
    private static final String TAG = "DashboardActivity";
    /**
     * Delay in milliseconds before the poll runnable runs again; the next run is scheduled right
     * after the fetch call returns, not when its callback arrives.
     */
    private static final int POLL_INTERVAL_MS = 5000; // 5 seconds
    
    private RecyclerView rvChildren;
    private TextView tvStatus;
    private TextView tvLastSync;
    private Button btnAddTime;
    private Button btnLockNow;
    private Button btnSettings;
    private Button btnQRConnect;
    
    /**
     * Bound to the main looper, so every poll run, and each fetchDashboardData call it makes,
     * starts on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single scheduled poll loop, kept so that startPolling and onDestroy can remove it from
     * the handler.
     */
    private Runnable pollRunnable;
    /**
     * Stays null while the pairing is incomplete; the command methods never reach it then, because
     * isConnected only becomes true in a callback from this client.
     */
    private NetworkSyncClient syncClient;
    
    // Tablet connection info (loaded from SharedPreferences or QR scan)
    private String tabletIp;
    /**
     * Token from preferences or a scanned QR code; while it or tabletIp is null, initSyncClient
     * refuses to build a client.
     */
    private String authToken;
    
    private ChildAdapter adapter;
    /**
     * Handed to ChildAdapter once at setup; each poll clears and refills this same list rather
     * than replacing it, then notifies the adapter.
     */
    private List<ChildSummary> children = new ArrayList<>();
    /**
     * True only after the latest poll succeeded and false after an error or before any poll;
     * addBonusTime and lockTabletNow refuse to send while it is false.
     */
    private boolean isConnected = false;
    
    /**
     * Only logs the tablet id and IP from TABLET_INFO broadcasts and changes no pairing state; it
     * is registered in onResume and unregistered in onPause.
     */
    private BroadcastReceiver tabletInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.rensalor.parent.TABLET_INFO".equals(intent.getAction())) {
                String tabletId = intent.getStringExtra("tablet_id");
                String ip = intent.getStringExtra("ip");
                Log.d(TAG, "Tablet info: " + tabletId + " at " + ip);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        // Order matters: views must be bound before the adapter and listeners use them, and
        // loadPairingInfo must fill the fields before initSyncClient checks them.
        initViews();
        setupRecyclerView();
        setupButtons();
        // Load tablet connection info from SharedPreferences
        loadPairingInfo();
        // May write the "Not paired" status text, so tvStatus must already be bound.
        initSyncClient();
    }

    private void initViews() {
        rvChildren = findViewById(R.id.rvChildren);
        tvStatus = findViewById(R.id.tvStatus);
        tvLastSync = findViewById(R.id.tvLastSync);
        btnAddTime = findViewById(R.id.btnAddTime);
        btnLockNow = findViewById(R.id.btnLockNow);
        btnSettings = findViewById(R.id.btnSettings);
        btnQRConnect = findViewById(R.id.btnQRConnect);
    }

    private void setupRecyclerView() {
        adapter = new ChildAdapter(children);
        rvChildren.setLayoutManager(new LinearLayoutManager(this));
        rvChildren.setAdapter(adapter);
    }

    private void setupButtons() {
        // 15 minutes becomes 15 * 60 * 1000 = 900000 ms inside addBonusTime.
        btnAddTime.setOnClickListener(v -> addBonusTime(15)); // +15 minutes
        btnLockNow.setOnClickListener(v -> lockTabletNow());
        btnSettings.setOnClickListener(v -> openSettings());
        btnQRConnect.setOnClickListener(v -> scanQR());
    }

    private void loadPairingInfo() {
        // Same preference file and keys that MainActivity.savePairing and handleQRScanResult
        // write.
        SharedPreferences prefs = getSharedPreferences("piko_pairing", MODE_PRIVATE);
        tabletIp = prefs.getString("tablet_ip", null);
        // This port is only logged here; initSyncClient reads it again, with the same default of
        // 9120.
        int port = prefs.getInt("tablet_port", 9120);
        authToken = prefs.getString("pair_token", null);
        // The IP and port are logged but the token never is; a missing IP also prints as ***.
        Log.d(TAG, "Loaded pairing: ip=" + (tabletIp == null ? "***" : tabletIp) + ", port=" + port + ", token=***");
        
        // If not found, log that setup is needed
        if (tabletIp == null || authToken == null) {
            Log.w(TAG, "No paired tablet found - show setup");
        }
    }
    
    private void initSyncClient() {
        // Without both values no client is created and polling never starts, so isConnected stays
        // false and the buttons only show a toast.
        if (tabletIp == null || authToken == null) {
            Log.w(TAG, "Cannot initialize sync client - missing tablet info or token");
            tvStatus.setText("Not paired - scan QR code");
            return;
        }
        
        SharedPreferences prefs = getSharedPreferences("piko_pairing", MODE_PRIVATE);
        int port = prefs.getInt("tablet_port", 9120);
        // The port falls back to 9120 when none was stored.
        syncClient = new NetworkSyncClient(this, tabletIp, port, authToken);
        startPolling();
    }
    
    private void startPolling() {
        // Stop any previous polling loop before starting a new one
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
        }
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run reads the syncClient field afresh, so after a re-pair the loop talks to
                // the new client.
                syncClient.fetchDashboardData(new NetworkSyncClient.SyncCallback() {
                    @Override
                    public void onSuccess(List<ChildSummary> updatedChildren) {
                        // Clears and refills the same list the adapter was built with, so the
                        // adapter keeps showing it after the refresh.
                        children.clear();
                        children.addAll(updatedChildren);
                        adapter.notifyDataSetChanged();
                        
                        // The status views and isConnected change inside runOnUiThread, so they
                        // update on the main thread whatever thread delivers the callback.
                        runOnUiThread(() -> {
                            tvStatus.setText("Connected");
                            tvStatus.setTextColor(getResources().getColor(R.color.secondary));
                            // Formats the current time as hours, minutes and seconds on a 24-hour
                            // clock, for example 14:05:09.
                            String timeStr = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
                            tvLastSync.setText("Last sync: " + timeStr);
                            isConnected = true;
                        });
                    }
                    
                    @Override
                    public void onError(String error) {
                        // An error shows "Not connected" and blocks commands until the next
                        // success; the loop itself keeps running.
                        runOnUiThread(() -> {
                            tvStatus.setText("Not connected");
                            tvStatus.setTextColor(getResources().getColor(R.color.error));
                            isConnected = false;
                        });
                    }
                });
                
                // Reposting itself makes the loop; it continues until removeCallbacks in
                // startPolling or onDestroy stops it.
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        };
        
        // The first poll is queued without delay; later ones follow every POLL_INTERVAL_MS.
        handler.post(pollRunnable);
    }
    
    private void addBonusTime(int minutes) {
        // Checks only the outcome of the last poll; if the tablet became unreachable since then,
        // the failure comes back through onError.
        if (!isConnected) {
            Toast.makeText(this, "Tablet not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The 1000L makes the product long, for example 15 * 60 * 1000L = 900000.
        long durationMs = minutes * 60 * 1000L;
        syncClient.sendBonusTime(durationMs, new NetworkSyncClient.CommandCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> Toast.makeText(DashboardActivity.this, 
                    "+" + minutes + " minutes added", Toast.LENGTH_SHORT).show());
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(DashboardActivity.this, 
                    "Failed: " + error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void lockTabletNow() {
        if (!isConnected) {
            Toast.makeText(this, "Tablet not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Sends the lock request with the reason string "parent_request"; the toast only confirms
        // that the command was accepted.
        syncClient.sendLockRequest("parent_request", new NetworkSyncClient.CommandCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> Toast.makeText(DashboardActivity.this, 
                    "Locking tablet...", Toast.LENGTH_SHORT).show());
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(DashboardActivity.this, 
                    "Failed: " + error, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private void scanQR() {
        // QR scanning for pairing with new tablet
        try {
            // Starts a ZXing scan with camera 0, no beep and no saved barcode image; the result
            // comes back through onActivityResult.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setPrompt("Scan Piko tablet QR code");
            integrator.setCameraId(0);
            integrator.setBeepEnabled(false);
            integrator.setBarcodeImageEnabled(false);
            integrator.initiateScan();
        } catch (Exception e) {
            // Any exception while starting the scanner is shown as a toast with its message rather
            // than crashing.
            Toast.makeText(this, "Scan QR: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground; this must stay paired with onPause, because
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(tabletInfoReceiver, new IntentFilter("com.rensalor.parent.TABLET_INFO"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(tabletInfoReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the poll loop so the handler stops running it against a destroyed activity, then
        // stops the client.
        if (handler != null && pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
        }
        if (syncClient != null) {
            syncClient.stop();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to the superclass; null contents mean the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Scan annulé", Toast.LENGTH_SHORT).show();
            } else {
                handleQRScanResult(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    private void handleQRScanResult(String content) {
        try {
            // Parse URI: piko://pair?ip=192.168.1.x&port=9120&token=xxx
            if (content.startsWith("piko://pair")) {
                Uri uri = Uri.parse(content);
                String ip = uri.getQueryParameter("ip");
                String portStr = uri.getQueryParameter("port");
                String token = uri.getQueryParameter("token");
                
                // Validate parameters
                if (ip == null || ip.isEmpty()) {
                    Toast.makeText(this, "QR invalide: IP manquant", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                if (token == null || token.isEmpty()) {
                    Toast.makeText(this, "QR invalide: token manquant", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Falls back to 9120 when the port is absent, not numeric or outside 1 to 65535,
                // for example port=70000 gives 9120.
                int port = 9120;
                if (portStr != null && !portStr.isEmpty()) {
                    try {
                        int p = Integer.parseInt(portStr);
                        if (p >= 1 && p <= 65535) {
                            port = p;
                        }
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Invalid port in QR: " + portStr);
                    }
                }
                
                // Save pairing info
                tabletIp = ip;
                authToken = token;
                // Saved under the keys loadPairingInfo reads, so the pairing survives a restart.
                SharedPreferences prefs = getSharedPreferences("piko_pairing", MODE_PRIVATE);
                prefs.edit()
                    .putString("tablet_ip", ip)
                    .putInt("tablet_port", port)
                    .putString("pair_token", token)
                    .apply();
                
                // Reinitialize sync client
                if (syncClient != null) {
                    // The old client is stopped before being replaced; startPolling then cancels
                    // the previous loop and starts one that uses the new client.
                    syncClient.stop();
                }
                syncClient = new NetworkSyncClient(this, ip, port, authToken);
                startPolling();
                
                Toast.makeText(this, "Tablet connecté: " + ip + ":" + port, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Code QR invalide", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception while parsing or re-pairing is logged and shown as a toast rather than
            // crashing the activity.
            Log.e(TAG, "Error scanning QR", e);
            Toast.makeText(this, "Erreur scan: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
