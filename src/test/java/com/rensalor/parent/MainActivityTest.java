/*
 * Tests MainActivity as the entry point. It reads a pairing link from a VIEW intent, asks for
 * confirmation in an AlertDialog, stores the ip, port and token in the pairing preferences, then
 * finishes and starts DashboardActivity. The helpers open the activity with or without a link,
 * press a dialog button and run the main looper, and build the dashboard from the intent
 * MainActivity started, so that the dashboard's polling of the stored tablet can be checked.
 */
package com.rensalor.parent;

import static com.rensalor.parent.Tablet.TOKEN;
import static com.rensalor.parent.Tablet.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tablet.TabletStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SharedPreferences pairing =
        RuntimeEnvironment.getApplication().getSharedPreferences("piko_pairing", 0);

    private static MainActivity open(String link) {
        // A null intent stands for a start from the launcher with no link.
        Intent intent = link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The click's handling may post work to the main looper; idling once lets that work finish
        // before the preferences are read.
        Tablet.waitFor(() -> true);
    }

    /** The dashboard that MainActivity opened, after it finished. */
    private static DashboardActivity dashboardOpenedBy(MainActivity main) {
        // Checking isFinishing first shows that MainActivity closed itself as well as starting the
        // dashboard.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
    }

    @Test
    public void launcherOpensTheUnpairedDashboard() {
        assertEquals("Not paired - scan QR code", text(dashboardOpenedBy(open(null)), R.id.tvStatus));
    }

    @Test
    public void pairingLinkOkStoresThePairingAndTheDashboardPollsThatTablet() throws Exception {
        TabletStub tablet = Tablet.start();
        try {
            MainActivity main = open(Tablet.link(tablet, TOKEN));
            answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals("127.0.0.1", pairing.getString("tablet_ip", null));
            assertEquals(tablet.port(), pairing.getInt("tablet_port", 0));
            assertEquals(TOKEN, pairing.getString("pair_token", null));
            DashboardActivity dashboard = dashboardOpenedBy(main);
            Tablet.waitFor(() -> "Connected".equals(text(dashboard, R.id.tvStatus)));
        } finally {
            tablet.stop();
        }
    }

    @Test
    public void cancelOrDismissKeepsThePairing() {
        // commit writes synchronously, so the activity can already see the old token when it
        // opens.
        pairing.edit().putString("pair_token", "old").commit();
        MainActivity main = open("piko://pair?ip=127.0.0.1&port=9200&token=new");
        // Both the negative button and a cancel of the dialog must keep the old token and still
        // open the dashboard.
        answer(DialogInterface.BUTTON_NEGATIVE);
        dashboardOpenedBy(main);
        main = open("piko://pair?ip=127.0.0.1&port=9200&token=new");
        ShadowDialog.getLatestDialog().cancel();
        Tablet.waitFor(() -> true);
        dashboardOpenedBy(main);
        // Comparing the whole map shows that no ip or port key was added, not only that the token
        // kept its value.
        assertEquals("{pair_token=old}", pairing.getAll().toString());
    }

    @Test
    public void badIpOrMissingTokenFinishesWithNothingStored() {
        // "10.0.0" has only three parts, so it is no IPv4 address, and the second link has no
        // token; neither link may show a dialog or open the dashboard.
        for (String link : new String[] {"piko://pair?ip=10.0.0&token=t", "piko://pair?ip=127.0.0.1&port=9120"}) {
            MainActivity main = open(link);
            assertTrue(main.isFinishing());
            assertNull(shadowOf(main).getNextStartedActivity());
            assertNull(ShadowDialog.getLatestDialog());
        }
        assertTrue(pairing.getAll().isEmpty());
    }

    @Test
    public void badPortFallsBackTo9120() {
        // 70000 is above 65535, the largest TCP port, so the stored port is expected to fall back
        // to 9120.
        open("piko://pair?ip=127.0.0.1&port=70000&token=t");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(9120, pairing.getInt("tablet_port", 0));
    }
}
