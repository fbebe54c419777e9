/*
 * Drives DashboardActivity under Robolectric against a TabletStub, which is started on a free
 * loopback port before each test and stopped after it. A test either stores a pairing through
 * Tablet.pair before building the activity, or stores none to see the unpaired state. The network
 * client answers on its worker thread, so each check uses Tablet.waitFor to run the main looper
 * until the status text, the list or the latest toast reaches the expected value. The tests cover
 * the rendered cards, refused and unreachable tablets, the add-time and lock commands, QR pairing
 * results and the tablet-info broadcast.
 */
package com.rensalor.parent;

import static com.rensalor.parent.Tablet.TOKEN;
import static com.rensalor.parent.Tablet.text;
import static com.rensalor.parent.Tablet.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tablet.TabletStub;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * The application context shares its SharedPreferences with the activity under test, so a
     * pairing stored here is the one the dashboard reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TabletStub tablet;

    @Before
    public void startTablet() throws Exception {
        tablet = Tablet.start();
    }

    /**
     * wrongTokenOrTabletDownShowsNotConnected stops the tablet itself, so stop is called a second
     * time here for that test.
     */
    @After
    public void stopTablet() {
        tablet.stop();
    }

    /**
     * A null token stores nothing, which leaves the dashboard unpaired, because Robolectric resets
     * shared preferences between tests.
     */
    private DashboardActivity open(String token) {
        if (token != null) {
            Tablet.pair(context, tablet.port(), token);
        }
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    private DashboardActivity openConnected() {
        DashboardActivity dashboard = open(TOKEN);
        // The fetch is answered on the network worker, so the main looper has to be run for the
        // status change to arrive.
        waitFor(() -> "Connected".equals(text(dashboard, R.id.tvStatus)));
        return dashboard;
    }

    @Test
    @Config(qualifiers = "h1000dp") // room for both children's cards
    public void pairedDashboardShowsEachChildFromTheTablet() {
        DashboardActivity dashboard = openConnected();
        // The regex checks only the shape of the time, two digits in each of three fields, not its
        // value.
        assertTrue(text(dashboard, R.id.tvLastSync).matches("Last sync: \\d\\d:\\d\\d:\\d\\d"));
        RecyclerView list = dashboard.findViewById(R.id.rvChildren);
        // getChildCount counts rows that have been laid out, not adapter items, so the taller
        // screen is needed for both cards to appear.
        waitFor(() -> list.getChildCount() == 2);
        View emma = list.getChildAt(0);
        assertEquals("Emma", text(emma, R.id.tvName));
        // These are formatMinutes results: "1h 35min" comes from 95 minutes and "9h 00min" from
        // 540.
        assertEquals("Today: 1h 35min", text(emma, R.id.tvToday));
        assertEquals("This week: 9h 00min", text(emma, R.id.tvWeekly));
        assertEquals("Apps used: 6", text(emma, R.id.tvAppsUsed));
        // The category title is shown exactly as the tablet sent it, in lower case.
        assertEquals("reading", text(emma, R.id.tvCategoryTitle));
        assertEquals("Reading: 0h 40min", text(emma, R.id.tvReading));
        assertEquals("Creative: 0h 20min", text(emma, R.id.tvCreative));
        assertEquals("Lucas", text(list.getChildAt(1), R.id.tvName));
    }

    @Test
    public void wrongTokenOrTabletDownShowsNotConnected() {
        // First the tablet answers with a refusal for the wrong token, then it is not reachable at
        // all; both cases must end in the same status.
        DashboardActivity refused = open("wrong");
        waitFor(() -> "Not connected".equals(text(refused, R.id.tvStatus)));
        tablet.stop();
        DashboardActivity down = open(TOKEN);
        waitFor(() -> "Not connected".equals(text(down, R.id.tvStatus)));
    }

    @Test
    public void addTimeSendsFifteenMinutes() {
        openConnected().findViewById(R.id.btnAddTime).performClick();
        waitFor(() -> "+15 minutes added".equals(ShadowToast.getTextOfLatestToast()));
        // 15 minutes × 60 s × 1000 ms = 900000 ms, as added to the tablet's running bonus total.
        assertEquals(900_000, tablet.bonusTotalMs);
    }

    @Test
    public void commandsWithoutConnectionSendNothing() {
        DashboardActivity dashboard = open(null);
        dashboard.findViewById(R.id.btnAddTime).performClick();
        // The toast is checked without waiting, so the expected "Tablet not connected" toast must
        // be shown during the click itself.
        assertEquals("Tablet not connected", ShadowToast.getTextOfLatestToast());
        dashboard.findViewById(R.id.btnLockNow).performClick();
        // Runs the main looper once so that anything the lock click posted has run before the
        // tablet's state is checked.
        waitFor(() -> true);
        assertEquals(0, tablet.bonusTotalMs);
        assertNull(tablet.lockReason);
    }

    @Test
    public void lockNowLocksTheTablet() {
        openConnected().findViewById(R.id.btnLockNow).performClick();
        waitFor(() -> "Locking tablet...".equals(ShadowToast.getTextOfLatestToast()));
        // The reason string sent by the lock button is the one the tablet must record.
        assertEquals("parent_request", tablet.lockReason);
    }

    @Test
    public void scannedPairingCodeStoresAndPollsTheNewTablet() {
        DashboardActivity dashboard = open(null);
        dashboard.findViewById(R.id.btnQRConnect).performClick();
        // The QR button must start ZXing's CaptureActivity for a result with IntentIntegrator's
        // request code.
        ShadowActivity.IntentForResult scan = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The scanned text comes back in the SCAN_RESULT extra, as a pairing link holding this
        // tablet's port and the test token.
        shadowOf(dashboard).receiveResult(scan.intent, Activity.RESULT_OK,
            new Intent().putExtra("SCAN_RESULT", Tablet.link(tablet, TOKEN)));
        // The token is already stored when the result has been received, before any wait for the
        // fetch.
        assertEquals(TOKEN, context.getSharedPreferences("piko_pairing", 0).getString("pair_token", null));
        waitFor(() -> "Connected".equals(text(dashboard, R.id.tvStatus)));
        assertEquals(2, ((RecyclerView) dashboard.findViewById(R.id.rvChildren)).getAdapter().getItemCount());
    }

    @Test
    public void badOrCancelledScansShowTheirToasts() {
        DashboardActivity dashboard = open(null);
        dashboard.findViewById(R.id.btnQRConnect).performClick();
        Intent scan = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // Each row pairs a scan text with its expected toast: a link without an ip, a link without
        // a token, and text that is no pairing link at all.
        String[][] cases = {
            {"piko://pair?port=9120&token=t", "QR invalide: IP manquant"},
            {"piko://pair?ip=127.0.0.1", "QR invalide: token manquant"},
            {"hello", "Code QR invalide"},
        };
        for (String[] c : cases) {
            shadowOf(dashboard).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", c[0]));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // A cancelled scan returns no data intent at all.
        shadowOf(dashboard).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Scan annulé", ShadowToast.getTextOfLatestToast());
        // None of the rejected or cancelled scans may have stored anything.
        assertTrue(context.getSharedPreferences("piko_pairing", 0).getAll().isEmpty());
    }

    @Test
    public void tabletInfoIsLoggedWhileInFront() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The broadcast carries the tablet_id and ip extras that make up the expected log line.
        Intent info = new Intent("com.rensalor.parent.TABLET_INFO").putExtra("tablet_id", "tab-1").putExtra("ip", "127.0.0.1");
        context.sendBroadcast(info);
        waitFor(() -> true);
        // After pause the second broadcast must produce no log line, so the test expects exactly
        // one matching line in all.
        controller.pause();
        context.sendBroadcast(info);
        waitFor(() -> true);
        assertEquals(1, ShadowLog.getLogsForTag("DashboardActivity").stream()
            .filter(log -> log.msg.equals("Tablet info: tab-1 at 127.0.0.1")).count());
    }
}
