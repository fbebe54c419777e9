/*
 * Lets the user toggle three boolean settings (developer mode, notifications and guest mode)
 * stored in piko_parent_prefs. onCreate binds the views, shows the stored values and only then
 * attaches listeners. That order matters, because setChecked would fire any listener already
 * attached and trigger a save. Every toggle rewrites all three values, while the export and import
 * buttons only show a toast.
 */
package com.rensalor.parent;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Écran de paramètres pour l'application Piko Parent
 * Permet de configurer les préférences de contrôle parental
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * A separate file from piko_pairing; nothing in this screen reads or changes the tablet
     * pairing.
     */
    private static final String PREFS_NAME = "piko_parent_prefs";
    private static final String KEY_DEV_MODE = "dev_mode";
    private static final String KEY_NOTIFICATIONS = "notifications";
    private static final String KEY_GUEST_MODE = "guest_mode";

    private Switch switchDevMode;
    private Switch switchNotifications;
    private Switch switchGuestMode;
    private Button btnExportData;
    private Button btnImportData;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        initViews();
        loadPreferences();
        setupListeners();
    }

    private void initViews() {
        switchDevMode = findViewById(R.id.switchDevMode);
        switchNotifications = findViewById(R.id.switchNotifications);
        switchGuestMode = findViewById(R.id.switchGuestMode);
        btnExportData = findViewById(R.id.btnExportData);
        btnImportData = findViewById(R.id.btnImportData);
    }

    private void loadPreferences() {
        switchDevMode.setChecked(prefs.getBoolean(KEY_DEV_MODE, false));
        // Notifications default to on and the other two settings to off when nothing has been
        // saved yet.
        switchNotifications.setChecked(prefs.getBoolean(KEY_NOTIFICATIONS, true));
        switchGuestMode.setChecked(prefs.getBoolean(KEY_GUEST_MODE, false));
    }

    private void savePreferences() {
        // Writes all three from the current switch states, so any single change saves the whole
        // set.
        prefs.edit()
            .putBoolean(KEY_DEV_MODE, switchDevMode.isChecked())
            .putBoolean(KEY_NOTIFICATIONS, switchNotifications.isChecked())
            .putBoolean(KEY_GUEST_MODE, switchGuestMode.isChecked())
            .apply();
    }

    private void setupListeners() {
        switchDevMode.setOnCheckedChangeListener((v, isChecked) -> savePreferences());
        switchNotifications.setOnCheckedChangeListener((v, isChecked) -> savePreferences());
        switchGuestMode.setOnCheckedChangeListener((v, isChecked) -> savePreferences());

        // No data is read or written here; both buttons only display a message.
        btnExportData.setOnClickListener(v -> {
            Toast.makeText(this, "Export simulé - données sauvegardées", Toast.LENGTH_SHORT).show();
        });

        btnImportData.setOnClickListener(v -> {
            Toast.makeText(this, "Import simulé - données restaurées", Toast.LENGTH_SHORT).show();
        });
    }
}
