/*
 * Stand-in for the analytics service's SDK (a remote service, not rebuilt): an event is recorded
 * in the log instead of being sent.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        Log.i("MobclickAgent", context.getPackageName() + " event " + eventId + " " + map);
    }
}
