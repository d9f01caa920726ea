package com.calranor.orion.pushnotifications;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Links the device to the Houston push service. Each request is an HTTP POST of a JSON object to
 * the base URL + "/" + an action (register, userdata/get, userdata/set, userdata/reset, segments).
 * The object holds productId, deviceUid, language, platform "Google" and, when given, accounts,
 * plus the action's own entries. A 200 answer's body is JSON; any other status is an error.
 * The system properties houston.url.prod and houston.url.staging, when set, replace the base URLs.
 */
public class HoustonManagerV2 {
    private static final String productionUrl = "https://houston.calranor.com/api/v2";
    private static final String stagingUrl = "https://houston-staging.calranor.com/api/v2";

    private static int timeoutMs = 10000;
    private static boolean debug = false;
    private String packageName = "";

    public void enableDebug(boolean enable) {
        debug = enable;
    }

    public void initialize(Activity activity) {
        packageName = activity.getPackageName();
    }

    /** The connect and read timeout of every Houston request. */
    public static void setTimeout(int ms) {
        timeoutMs = ms;
    }

    public void registerDevice(boolean isProd, int productId, String deviceUid, String token, String language,
                               PushNotificationsEvents events) throws Exception {
        registerDevice(isProd, productId, deviceUid, token, language, null, events);
    }

    /** Runs on a thread of its own, so the caller does not wait; the result goes to OnHoustonRegistrationFinished. */
    public void registerDevice(boolean isProd, int productId, String deviceUid, String token, String language,
                               HashMap<String, String> accounts, PushNotificationsEvents events) throws Exception {
        new Thread(new Request("register", isProd, productId, deviceUid, language, accounts, events) {
            @Override
            void addTo(JSONObject body) throws JSONException {
                body.put("token", token).put("packageName", packageName);
            }

            @Override
            void report(String answer, String error) {
                events.OnHoustonRegistrationFinished(error);
            }
        }).start();
    }

    static String post(boolean isProd, String action, JSONObject body) throws Exception {
        String base = isProd ? System.getProperty("houston.url.prod", productionUrl)
                             : System.getProperty("houston.url.staging", stagingUrl);
        URL url = new URL(base + "/" + action);
        if (debug) Logger.logInfo("Houston request " + url + ": " + body);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (debug) Logger.logInfo("Houston answer to " + action + ": HTTP " + status);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + status);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(answer);
            }
            if (debug) Logger.logInfo("Houston answer to " + action + ": " + answer);
            return answer.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * One Houston request: posts the device's fields with the request's own entries and reports the
     * answer's body with "" on success, or "" with a short error text.
     */
    abstract static class Request implements Runnable {
        private final String action;
        private final boolean isProd;
        private final int productId;
        private final String deviceUid;
        private final String language;
        private final HashMap<String, String> accounts;
        final PushNotificationsEvents events;

        Request(String action, boolean isProd, int productId, String deviceUid, String language,
                HashMap<String, String> accounts, PushNotificationsEvents events) {
            this.action = action;
            this.isProd = isProd;
            this.productId = productId;
            this.deviceUid = deviceUid;
            this.language = language;
            this.accounts = accounts;
            this.events = events;
        }

        void addTo(JSONObject body) throws JSONException {
        }

        abstract void report(String answer, String error);

        @Override
        public void run() {
            String answer = "";
            String error = "";
            try {
                JSONObject body = new JSONObject();
                body.put("productId", productId);
                body.put("deviceUid", deviceUid);
                body.put("language", language);
                body.put("platform", "Google");
                if (accounts != null) body.put("accounts", new JSONObject(accounts));
                addTo(body);
                answer = post(isProd, action, body);
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                Logger.logError("Houston " + action + " failed: " + error);
            }
            report(answer, error);
        }
    }
}
