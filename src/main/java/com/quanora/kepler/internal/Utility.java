/*
 * Null-safe static helpers. The scheme checks are case-insensitive and return false for null, and
 * the equality test treats two nulls as equal.
 */
package com.quanora.kepler.internal;

import android.net.Uri;

public final class Utility {

    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isContentUri(Uri uri) {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }

    public static <T> boolean areObjectsEqual(T a, T b) {
        return a == null ? b == null : a.equals(b);
    }
}
