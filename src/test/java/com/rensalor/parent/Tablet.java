package com.rensalor.parent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import tablet.TabletStub;

/** Test support: the tablet stand-in on a free loopback port, and waiting on the main looper. */
final class Tablet {
    static final String TOKEN = "test-token";

    private Tablet() {}

    static TabletStub start() throws IOException {
        return TabletStub.start(0, TOKEN, Path.of("stubs/children.csv"));
    }

    static String link(TabletStub tablet, String token) {
        return "piko://pair?ip=127.0.0.1&port=" + tablet.port() + "&token=" + token;
    }

    /** Stores a pairing as MainActivity does. */
    static void pair(Context context, int port, String token) {
        context.getSharedPreferences("piko_pairing", Context.MODE_PRIVATE).edit()
            .putString("tablet_ip", "127.0.0.1").putInt("tablet_port", port).putString("pair_token", token)
            .commit();
    }

    static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Runs the main looper a frame at a time, so that views lay out, until done: ten seconds at most. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
