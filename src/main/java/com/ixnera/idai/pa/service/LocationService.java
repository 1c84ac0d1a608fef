/*
 * Background service that gets a location fix, reverse-geocodes it and broadcasts the address.
 * onStart checks location permission and registers for updates from the network provider, or GPS
 * if there is none. Each onLocationChanged hands the Location to an AsyncTask that geocodes it off
 * the main thread, fills a six-slot String array, broadcasts it as the "msg" extra of an "Address"
 * intent, and unregisters updates. MainBroadcastReceiver saves that array and stops the service,
 * and onDestroy removes updates once more.
 */
package com.ixnera.idai.pa.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationService extends Service implements LocationListener {
    /**
     * Set in onCreate, which runs before onStart, so onStart, onDestroy and the task can use it
     * without a null check.
     */
    private LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Continues if either fine or coarse permission is granted; only when both are denied does
        // it toast and return without registering, and the service does not stop itself.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "没有权限", Toast.LENGTH_SHORT).show();
            return;
        }
        // getProvider tests whether a provider exists on the device, not whether it is enabled.
        // minTime 0 and minDistance 0 ask for every update the chosen provider produces.
        if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
            // 优先使用网络定位，其次GPS
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } else if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } else {
            // Nothing is registered on this path, so no broadcast follows and the receiver will
            // not stop the service.
            Toast.makeText(this, "无法定位", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here covers a stop that happens before the background task removed
        // updates.
        locationManager.removeUpdates(this);
        Log.e("Service", "onDestroy() executed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported; the service only works when started.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Geocoding blocks, so it runs off the main thread; each fix starts its own task, so fixes
        // arriving before removal can each send a broadcast.
        new LocationAsy().execute(location);

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    private class LocationAsy extends AsyncTask<Location, Integer, String[]> {

        @Override
        protected String[] doInBackground(Location... locations) {
            Location location = locations[0];
            // Slots: 0 admin area, 1 locality, 2 sub-locality, 3 latitude, 4 longitude, 5
            // thoroughfare. If geocoding finds nothing or throws, every slot stays null and
            // nothing is broadcast.
            String[] addressStr = new String[6];
            double latitude = location.getLatitude();//获取纬度
            double longitude = location.getLongitude();//获取经度
            Geocoder geocoder = new Geocoder(LocationService.this, Locale.getDefault());

            try {
                // Asks for at most one address; an IOException from the geocoder skips straight to
                // the catch.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    Address address = addresses.get(0);
                    // Missing or empty parts fall back to fixed placeholder strings, so once an
                    // address is found, slots 0 to 2 and 5 are never null.
                    if (address.getAdminArea() == null || address.getAdminArea().isEmpty()) {
                        addressStr[0] = "上海市";
                    } else {
                        addressStr[0] = address.getAdminArea();
                    }
                    if (address.getLocality() == null || address.getLocality().isEmpty()) {
                        addressStr[1] = "上海市";
                    } else {
                        addressStr[1] = address.getLocality();
                    }
                    if (address.getSubLocality() == null || address.getSubLocality().equals("")) {
                        addressStr[2] = "上海市";
                    } else {
                        addressStr[2] = address.getSubLocality();
                    }

                    if (address.getThoroughfare() == null || address.getThoroughfare().equals("")) {
                        addressStr[5] = "中山公园";
                    } else {
                        addressStr[5] = address.getThoroughfare();
                    }
                    // Concatenation with "" uses Double.toString, e.g. latitude 31.2 becomes
                    // "31.2".
                    addressStr[3] = "" + latitude;
                    addressStr[4] = "" + longitude;

                    Intent intent = new Intent("Address");
                    intent.putExtra("msg", addressStr);
                    // Only receivers holding this permission get the intent; MainBroadcastReceiver
                    // reads the array back from the "msg" extra.
                    sendBroadcast(intent, "com.android.permission.wallace.pa.receiver");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Updates are removed after this fix whether or not geocoding succeeded, but only
            // while a location permission is still held.
            if (ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(LocationService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(LocationService.this);
            }
            return addressStr;
        }
    }
}
