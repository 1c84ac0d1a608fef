/*
 * Receives the address array that LocationService broadcasts, saves its six slots under fixed keys
 * in the private "share_data" preferences, then stops LocationService so location updates end.
 */
package com.ixnera.idai.pa.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.SharedPreferencesCompat;

public class MainBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String[] address = intent.getStringArrayExtra("msg");
        // An intent without the "msg" array is ignored and leaves the service running.
        if (address != null) {
            SharedPreferences sp = context.getSharedPreferences("share_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            // Indices must follow LocationService's slot order; reading six slots needs an array
            // of at least six entries.
            edit.putString("Address_AdminArea", address[0]);
            edit.putString("Address_Locality", address[1]);
            edit.putString("Address_SubLocality", address[2]);
            edit.putString("Address_latitude", address[3]);
            edit.putString("Address_longitude", address[4]);
            edit.putString("Address_Thoroughfare", address[5]);
            // apply commits the edits in memory and writes to disk asynchronously, so onReceive
            // does not wait on storage.
            SharedPreferencesCompat.EditorCompat.getInstance().apply(edit);
            Intent intent2 = new Intent(context, LocationService.class);
            context.stopService(intent2);
        }
    }
}
