/*
 * Talks to the paired tablet over HTTP with JSON at http://ip:port, sending the pairing token as
 * "Authorization: Bearer <token>" with every request:
 *   GET  /api/dashboard  answers {"children": [{"name", "todayMinutes", "weekMinutes", "appsUsed",
 *                        "mainCategory", "readingMinutes", "creativeMinutes"}, ...]}
 *   POST /api/bonus      {"durationMs": n} adds bonus time
 *   POST /api/lock       {"reason": "..."} locks the tablet
 * Requests run one at a time on a worker thread; every callback arrives on the main thread. Any
 * failure (no connection, a timeout, an answer other than 2xx, JSON that can't be read) reaches
 * onError with a short message. After stop() nothing more is sent or delivered.
 */
package com.rensalor.parent.ws;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.rensalor.parent.model.ChildSummary;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Each instance is fixed to one address and one token. Its executor cannot be restarted after
 * stop(), so a new pairing needs a new instance.
 */
public class NetworkSyncClient {
    private static final String TAG = "NetworkSyncClient";
    /**
     * Applied separately to connecting and to reading, so one request can take up to about ten
     * seconds before it fails.
     */
    private static final int TIMEOUT_MS = 5000;

    public interface SyncCallback {
        void onSuccess(List<ChildSummary> children);
        void onError(String error);
    }

    public interface CommandCallback {
        void onSuccess();
        void onError(String error);
    }

    /**
     * Lets a request lambda throw any Exception, so IOException from send and JSONException from
     * parsing both reach the single catch in submit.
     */
    private interface Request {
        void run() throws Exception;
    }

    private final Handler mainHandler;
    private final String baseUrl;
    private final String token;
    /**
     * A single thread runs requests in the order they were submitted; a dashboard fetch queued
     * behind a slow command waits for it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because stop() runs on the caller's thread, while the check in deliver runs on the
     * main thread.
     */
    private volatile boolean stopped = false;

    public NetworkSyncClient(Context context, String ip, int port, String token) {
        // deliver posts here, so callbacks run on the main thread whichever thread made the
        // request.
        this.mainHandler = new Handler(context.getMainLooper());
        // An IPv6 address goes in brackets inside a URL.
        this.baseUrl = "http://" + (ip.contains(":") ? "[" + ip + "]" : ip) + ":" + port;
        this.token = token;
    }

    public void fetchDashboardData(SyncCallback callback) {
        submit(() -> {
            // getJSONArray, getString and getInt throw on a missing key or a wrong type, so one
            // malformed child fails the whole fetch through onError, and no partial list is
            // delivered.
            JSONArray items = new JSONObject(send("GET", "/api/dashboard", null)).getJSONArray("children");
            List<ChildSummary> children = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject c = items.getJSONObject(i);
                children.add(new ChildSummary(c.getString("name"), c.getInt("todayMinutes"),
                    c.getInt("weekMinutes"), c.getInt("appsUsed"), c.getString("mainCategory"),
                    c.getInt("readingMinutes"), c.getInt("creativeMinutes")));
            }
            // The list is built entirely on the worker, and only the finished list is passed to
            // the main thread.
            deliver(() -> callback.onSuccess(children));
        }, callback::onError);
    }

    public void sendBonusTime(long durationMs, CommandCallback callback) {
        submit(() -> {
            // Fifteen minutes is sent as 900000. The answer body is read and dropped, because any
            // 2xx answer counts as success.
            send("POST", "/api/bonus", new JSONObject().put("durationMs", durationMs));
            deliver(callback::onSuccess);
        }, callback::onError);
    }

    public void sendLockRequest(String reason, CommandCallback callback) {
        submit(() -> {
            send("POST", "/api/lock", new JSONObject().put("reason", reason));
            deliver(callback::onSuccess);
        }, callback::onError);
    }

    public void stop() {
        // The flag is set first, so that any result already queued on the main thread is dropped
        // by deliver. shutdownNow then interrupts the worker and discards requests that have not
        // started yet.
        stopped = true;
        worker.shutdownNow();
    }

    private void submit(Request request, Consumer<String> onError) {
        if (stopped) {
            return;
        }
        worker.execute(() -> {
            try {
                request.run();
            } catch (Exception e) {
                // Some exceptions carry no message; the class's simple name is used instead, so
                // onError never receives null.
                String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                Log.w(TAG, "Request to " + baseUrl + " failed: " + message);
                // Errors also go through deliver, so a client that has been stopped reports
                // neither success nor failure.
                deliver(() -> onError.accept(message));
            }
        });
    }

    private void deliver(Runnable callback) {
        mainHandler.post(() -> {
            // Checked when the post runs, not when it was made, so a result that was posted before
            // stop() but runs after it is dropped.
            if (!stopped) {
                callback.run();
            }
        });
    }

    private String send(String method, String path, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                // setDoOutput must come before getOutputStream. Only the POST commands have a
                // body; the GET sends none.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode throws IOException when the tablet cannot be reached. Any code
            // outside 200 to 299 becomes a message such as "HTTP 401" for a wrong token, and that
            // message is what onError receives.
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, n);
                }
            }
            // The answer is decoded as UTF-8 whatever charset it declares.
            return answer.toString("UTF-8");
        } finally {
            // In finally, so the connection is released on success, on an HTTP error and on a read
            // failure.
            conn.disconnect();
        }
    }
}
