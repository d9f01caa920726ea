/*
 * Runs one HTTP exchange built from a uri, a method, header pairs, a timeout and an optional
 * payload, then hands everything back through a single callback. The callback and state values are
 * never read here, only passed back so the receiver can match the answer to its request. The whole
 * exchange, callback included, happens on the thread that calls run, so a caller that must not
 * block starts it on a thread of its own.
 */
package com.calranor.privacycore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Performs one request of NetworkRequest and calls events.OnResponseReceived exactly once: with the
 * status code, the body (the error stream's for 4xx and 5xx) and the response headers, or, when no
 * answer comes, with code 0 and the exception's message as data.
 */
public class NetworkRequestExecutor implements Runnable {
    private final boolean              debugLog;
    private final NetworkRequestEvents events;
    private final long                 callback;
    private final long                 state;
    private final String               uri;
    private final String               method;
    private final String[]             request_headers;
    /**
     * Seconds, multiplied by 1000 for both timeouts, so 5 gives 5000 ms. Zero means no timeout for
     * HttpURLConnection, and a negative value throws inside the try and is reported with code 0.
     */
    private final int                  timeout_in_seconds;
    private final String               payload;

    public NetworkRequestExecutor(boolean debugLog, NetworkRequestEvents events, long callback, long state, String uri,
                                  String method, String[] request_headers, int timeout_in_seconds, String payload) {
        this.debugLog           = debugLog;
        this.events             = events;
        this.callback           = callback;
        this.state              = state;
        this.uri                = uri;
        this.method             = method;
        this.request_headers    = request_headers;
        this.timeout_in_seconds = timeout_in_seconds;
        this.payload            = payload;
    }

    @Override
    public void run() {
        Logger.logVerbose(debugLog, "[NetworkRequestExecutor] " + method + " " + uri);
        // Stays 0 unless getResponseCode returns. If reading the headers or body fails afterwards,
        // the real status is reported with the exception's message as data.
        int      responseCode = 0;
        // Both the try and the catch assign it, as Java's definite-assignment rule requires before
        // the callback reads it.
        String   data;
        // An empty array, not null, is reported when no headers were read.
        String[] responseHeaders = new String[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout_in_seconds * 1000);
            connection.setReadTimeout(timeout_in_seconds * 1000);
            if (request_headers != null) {
                // name, value pairs in turn; an odd trailing entry is skipped
                for (int i = 0; i < request_headers.length - 1; i += 2) {
                    connection.setRequestProperty(request_headers[i], request_headers[i + 1]);
                }
            }
            // A null or empty payload sends no body and leaves doOutput off.
            if (payload != null && !payload.isEmpty()) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();

            List<String> headers = new ArrayList<>();
            // Each value gets its own copy of the name, so a header with values a and b adds name,
            // a, name, b.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line is listed under a null name.
                if (header.getKey() == null) continue;
                for (String value : header.getValue()) {
                    headers.add(header.getKey());
                    headers.add(value);
                }
            }
            responseHeaders = headers.toArray(new String[0]);

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Statuses of 400 and above read the error stream, which can be null when there is no
            // body. Try-with-resources skips closing a null resource, and the null check leaves
            // data as "".
            try (InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in != null) in.transferTo(body);
            }
            data = body.toString(StandardCharsets.UTF_8.name());
            Logger.logVerbose(debugLog, "[NetworkRequestExecutor] " + responseCode + " " + data);
        } catch (Exception e) {
            // A null message becomes the text "null" through String.valueOf.
            data = String.valueOf(e.getMessage());
            Logger.logError(debugLog, "[NetworkRequestExecutor] " + uri + " failed: " + data);
        } finally {
            if (connection != null) connection.disconnect();
        }
        // Placed after the finally block, so it runs on success and failure alike, after the
        // connection is released.
        events.OnResponseReceived(callback, state, responseCode, data, responseHeaders);
    }
}
