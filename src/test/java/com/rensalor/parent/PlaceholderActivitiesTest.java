/*
 * Checks the two placeholder screens: LoginActivity goes straight on to DashboardActivity and
 * finishes, while QrScanActivity finishes on creation without starting anything.
 */
package com.rensalor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceholderActivitiesTest {
    @Test
    public void loginOpensTheDashboardAndFinishes() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Robolectric records the started intent on the shadow instead of launching the activity,
        // so only its target class is checked.
        assertEquals(DashboardActivity.class.getName(),
            shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void qrScanClosesAtOnce() {
        QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        assertTrue(scan.isFinishing());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }
}
