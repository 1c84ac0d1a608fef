/*
 * Guard checks. notNull throws NullPointerException naming the argument, and sdkInitialized throws
 * KeplerException until KeplerSdk has stored a context.
 */
package com.quanora.kepler.internal;

import com.quanora.kepler.KeplerSdk;
import com.quanora.kepler.exception.KeplerException;

public final class Validate {

    public static void notNull(Object arg, String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }

    public static void sdkInitialized() {
        if (!KeplerSdk.isInitialized()) {
            throw new KeplerException("The SDK has not been initialized, call KeplerSdk.sdkInitialize() first.");
        }
    }
}
