package com.quanora.kepler.api;

import android.os.Bundle;

/**
 * The outcome of a loan application; exactly one method is called, on the main thread.
 */
public interface KeplerCallback {

    /**
     * The application was accepted.
     */
    void onCompleted(Bundle result);

    /**
     * The application failed; the bundle holds "code" (1001 for a missing or bad field) and "msg".
     */
    void onFailure(int retCode, Bundle flowData);

    /**
     * The flow ended at a node; the bundle's "data" is JSON of flag, msg, node_name and time.
     */
    void onExit(Bundle result);
}
