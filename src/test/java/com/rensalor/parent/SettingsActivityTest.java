/*
 * Checks that the dashboard's settings button opens SettingsActivity, that the three switches
 * start from their defaults, that each toggle is written to preferences at once and shown again by
 * a new instance, and that the export and import buttons only raise toasts.
 */
package com.rensalor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static boolean checked(SettingsActivity settings, int id) {
        // The layout must declare these ids as Switch views, or the cast fails.
        return ((Switch) settings.findViewById(id)).isChecked();
    }

    @Test
    public void dashboardSettingsButtonOpensSettings() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(),
            shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchesAreSavedAndShownAgain() {
        SettingsActivity settings = open();
        // The defaults with empty preferences: developer mode off, notifications on, guest mode
        // off.
        assertFalse(checked(settings, R.id.switchDevMode));
        assertTrue(checked(settings, R.id.switchNotifications));
        assertFalse(checked(settings, R.id.switchGuestMode));

        // performClick toggles a Switch and fires its listener, so each change must be saved
        // without any separate save step.
        settings.findViewById(R.id.switchDevMode).performClick();
        settings.findViewById(R.id.switchNotifications).performClick();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("piko_parent_prefs", 0);
        // Each fallback is the opposite of the expected value, so every assertion proves the key
        // was really written; guest_mode, never touched, must have been stored as false.
        assertTrue(prefs.getBoolean("dev_mode", false));
        assertFalse(prefs.getBoolean("notifications", true));
        assertFalse(prefs.getBoolean("guest_mode", true));

        // A fresh instance can only show the toggled state by reading it back from preferences.
        SettingsActivity again = open();
        assertTrue(checked(again, R.id.switchDevMode));
        assertFalse(checked(again, R.id.switchNotifications));
        assertFalse(checked(again, R.id.switchGuestMode));
    }

    @Test
    public void exportAndImportShowTheirToasts() {
        SettingsActivity settings = open();
        settings.findViewById(R.id.btnExportData).performClick();
        // Only the toast text is checked; nothing here looks at stored files or data.
        assertEquals("Export simulé - données sauvegardées", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.btnImportData).performClick();
        assertEquals("Import simulé - données restaurées", ShadowToast.getTextOfLatestToast());
    }
}
