/*
 * Runs the app once against a TabletStub that reads stubs/children.csv, and prints what the
 * dashboard shows to standard output. It opens MainActivity with a pairing link, accepts the
 * confirmation dialog when one appears, and builds DashboardActivity from the intent that
 * MainActivity started. It then waits until the status is set and every adapter item has a
 * laid-out row, and prints the status, the last-sync line and each card's texts joined by " | ".
 * The -Dport and -Dlink system properties override the port and the link.
 */
package com.rensalor.parent;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;

import tablet.TabletStub;

/**
 * Starts the app against the tablet stand-in and prints what the dashboard shows (README). Its
 * name matches none of surefire's test patterns: only -Dtest=LaunchApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // Integer.getInteger reads a system property, not an environment variable; without -Dport
        // the fixed port 9120 is used, unlike the free port the other tests take.
        int port = Integer.getInteger("port", 9120);
        TabletStub tablet = TabletStub.start(port, "demo-token", Path.of("stubs/children.csv"));
        try {
            String link = System.getProperty("link", Tablet.link(tablet, "demo-token"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            // A rejected link can finish without showing a dialog, so the button is pressed only
            // when a dialog exists.
            if (ShadowDialog.getLatestDialog() != null) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            Tablet.waitFor(() -> true);
            // A null intent means MainActivity started no activity, which is the sign that the
            // link was refused.
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next == null) {
                System.out.println("The app closed without opening the dashboard: the link was refused.");
                return;
            }
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
            RecyclerView list = dashboard.findViewById(R.id.rvChildren);
            Tablet.waitFor(() -> !Tablet.text(dashboard, R.id.tvStatus).isEmpty()
                && list.getChildCount() == list.getAdapter().getItemCount());
            System.out.println("Status: " + Tablet.text(dashboard, R.id.tvStatus));
            System.out.println(Tablet.text(dashboard, R.id.tvLastSync));
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup card = (ViewGroup) list.getChildAt(i);
                StringBuilder texts = new StringBuilder("Card:");
                for (int j = 0; j < card.getChildCount(); j++) {
                    // Every direct child of a card's root must be a TextView; any other view type
                    // there throws ClassCastException.
                    texts.append(j == 0 ? " " : " | ").append(((TextView) card.getChildAt(j)).getText());
                }
                System.out.println(texts);
            }
        } finally {
            tablet.stop();
        }
    }
}
