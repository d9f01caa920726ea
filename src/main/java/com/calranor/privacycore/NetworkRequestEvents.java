package com.calranor.privacycore;

/**
 * Receives the answer to a request of NetworkRequest. NetworkRequest's native OnResponseReceived
 * serves it for the native library; a Java caller implements it. response_headers holds name,
 * value pairs in turn.
 */
public interface NetworkRequestEvents {
    void OnResponseReceived(long callback, long state, int responseCode, String data, String[] response_headers);
}
