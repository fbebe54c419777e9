/*
 * Checks NetworkSyncClient's error path and its stop() path against a TabletStub; every callback
 * outcome is recorded in one list, as "ok" or as the error message.
 */
package com.rensalor.parent;

import static org.junit.Assert.assertEquals;

import com.rensalor.parent.ws.NetworkSyncClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tablet.TabletStub;

@RunWith(RobolectricTestRunner.class)
public class NetworkSyncClientTest {
    private final List<String> results = new ArrayList<>();
    private final NetworkSyncClient.CommandCallback record = new NetworkSyncClient.CommandCallback() {
        @Override
        public void onSuccess() {
            results.add("ok");
        }

        @Override
        public void onError(String error) {
            results.add(error);
        }
    };

    @Test
    public void refusedCommandReachesOnErrorAndNothingIsDeliveredAfterStop() throws Exception {
        TabletStub tablet = Tablet.start();
        try {
            NetworkSyncClient refused = new NetworkSyncClient(RuntimeEnvironment.getApplication(), "127.0.0.1", tablet.port(), "wrong");
            refused.sendLockRequest("parent_request", record);
            Tablet.waitFor(() -> !results.isEmpty());
            // A wrong token is answered with 401, which send turns into "HTTP 401", and the tablet
            // must not have recorded a lock.
            assertEquals(List.of("HTTP 401"), results);
            assertEquals(null, tablet.lockReason);

            NetworkSyncClient stopped = new NetworkSyncClient(RuntimeEnvironment.getApplication(), "127.0.0.1", tablet.port(), Tablet.TOKEN);
            stopped.sendLockRequest("parent_request", record);
            stopped.stop();
            // The sleep gives the worker time to finish or abandon the request, and the looper run
            // after it executes anything that was posted; the list must still hold only the first
            // result.
            Thread.sleep(500);
            Tablet.waitFor(() -> true);
            assertEquals(List.of("HTTP 401"), results);
        } finally {
            tablet.stop();
        }
    }
}
