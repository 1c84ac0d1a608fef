package com.quanora.kepler.plugin;

import android.content.Context;

import java.io.File;

public final class APPluginUtils {

    /**
     * Where the downloaded file of the named module is installed.
     */
    public static File getInstallPath(Context context, String modulesName) {
        return new File(context.getDir("kepler_plugins", Context.MODE_PRIVATE), modulesName + ".apk");
    }
}
