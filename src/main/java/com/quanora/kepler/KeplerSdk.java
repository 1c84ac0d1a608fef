package com.quanora.kepler;

import android.content.Context;

import com.quanora.kepler.internal.Validate;

/**
 * Holds the application context that the SDK's parts work in; set by sdkInitialize.
 */
public final class KeplerSdk {
    private static volatile Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        Validate.notNull(context, "context");
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static Context getApplicationContext() {
        Validate.sdkInitialized();
        return applicationContext;
    }
}
