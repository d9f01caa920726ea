/*
 * Queues requests onto one background thread, where NetworkRequestExecutor runs them one at a time
 * in submission order. One overload serves native callers: it passes the opaque callback and state
 * numbers through and routes the result to the native OnResponseReceived, so the MxPrivacyCore
 * library loaded by the constructor must provide that method. The other overload serves Java
 * callers with a NetworkRequestEvents handler and 0 for both numbers.
 */
package com.calranor.privacycore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkRequest {
    // ============================================================================= //
    // Members
    // ============================================================================= //
    private final ExecutorService executor           = Executors.newSingleThreadExecutor();
    private       boolean         debugLog       = true;                   // Logger knobs

    // ============================================================================= //
    // Ctor
    // ============================================================================= //
    public NetworkRequest() {
        Logger.logVerbose(debugLog, "NetworkRequest()");

        // Loading here, before any request can complete, lets the native OnResponseReceived
        // resolve when a response comes back.
        System.loadLibrary("MxPrivacyCore");
    }

    // ============================================================================= //
    // Perform network request functions
    // ============================================================================= //
    public void ExecuteRequest(long   callback
                              ,long   state
                              ,String uri
                              ,String method
                              ,String[] request_headers
                              ,int timeout_in_seconds
                              ,String payload) {
        Logger.logVerbose(debugLog, "ExecuteRequest");

        // debugLog is copied when the request is submitted, so a later SetDebugLog does not change
        // requests already queued.
        executor.execute(new NetworkRequestExecutor(debugLog, this::OnResponseReceived, callback, state, uri, method, request_headers, timeout_in_seconds, payload));
    }


    // ============================================================================= //
    // Execute request in Java only
    // ============================================================================= //
    public void ExecuteRequest(String uri
                              ,String method
                              ,NetworkRequestEvents callback
                              ,String[] request_headers
                              ,int timeout_in_seconds
                              ,String payload) {
        Logger.logVerbose(debugLog, "ExecuteRequest (Java)");

        // Both numbers are 0 here, because only the native route carries them back.
        executor.execute(new NetworkRequestExecutor(debugLog, callback, 0,0, uri, method, request_headers, timeout_in_seconds, payload));
    }


    // ============================================================================= //
    // Callbacks
    // ============================================================================= //
    native public void OnResponseReceived(long      callback
                                         ,long      state
                                         ,int       responseCode
                                         ,String    data
                                         ,String[]  response_headers
                                         );


    // ============================================================================= //
    // Debug
    // ============================================================================= //
    public void SetDebugLog(boolean onOff) {
        // Only requests submitted after this call see the new value.
        debugLog = onOff;
    }

    // ============================================================================= //
}
