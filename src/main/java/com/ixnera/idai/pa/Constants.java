package com.ixnera.idai.pa;

import android.content.Context;
import android.provider.Settings;

public class Constants {

    /**
     * The device's Android id, which the backend takes as part of the user id.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
