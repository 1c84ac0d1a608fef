/*
 * Drives LocationService under Robolectric's shadow LocationManager. Each test grants permissions
 * and enables or removes providers, then starts the service, either from the intent MainActivity
 * starts or directly. assertFixStored feeds one simulated fix and checks that the address and
 * coordinates reach SPUtil preferences, and that the service then stops itself and drops its
 * location request. DeviceGeocoder stands in for Geocoder across the class through @Config. The
 * toast test shows what happens when a permission or a provider is missing.
 */
package com.ixnera.idai.pa.service;

import static com.ixnera.idai.pa.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.ixnera.idai.pa.ui.MainActivity;
import com.ixnera.idai.pa.utils.SPUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationServiceTest.DeviceGeocoder.class)
public class LocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /**
     * The device's geocoder: the address it knows for every fix.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so a test can set it before the service asks for the fix's address; every lookup
         * returns this list whatever the coordinates.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private void startService(Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, which is where the
        // service asks for updates.
        Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
    }

    private void assertFixStored(String provider) {
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("广东省");
        address.setLocality("深圳市");
        DeviceGeocoder.addresses = Collections.singletonList(address);
        // The service must have registered exactly one request on the expected provider before any
        // fix arrives.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(provider).size());
        Location fix = new Location(provider);
        fix.setLatitude(22.54);
        fix.setLongitude(114.06);
        shadowOf(locationManager).simulateLocation(fix);
        // Polls while idling the main looper, because the stored address appears only after the
        // fix is handled.
        await(() -> !SPUtil.get(app, "Address_Thoroughfare", "").isEmpty());
        // The geocoder's address sets only the admin area and locality, so the expected
        // sub-locality and thoroughfare come from the service itself. The coordinates are stored
        // as the strings of the fix's doubles.
        String[][] stored = {{"Address_AdminArea", "广东省"}, {"Address_Locality", "深圳市"},
                {"Address_SubLocality", "上海市"}, {"Address_latitude", "22.54"}, {"Address_longitude", "114.06"},
                {"Address_Thoroughfare", "中山公园"}};
        for (String[] value : stored) {
            assertEquals(value[1], SPUtil.get(app, value[0], ""));
        }
        // After one fix the service stops itself and removes its request, so it handles a single
        // fix per start.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(locationManager).getLocationRequests(provider).isEmpty());
    }

    @Test
    public void mainActivityStartsTheServiceAndItsFixIsStored() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Starting MainActivity is what launches the service here; the intent it started is
        // replayed on the service.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        startService(started);
        assertFixStored(LocationManager.NETWORK_PROVIDER);
    }

    @Test
    public void withOnlyGpsTheFixComesFromGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the network provider gone and only coarse permission granted, the service must fall
        // back to GPS.
        shadowOf(locationManager).removeProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startService(new Intent(app, LocationService.class));
        assertFixStored(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void stoppedBeforeAFixItStopsListening() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Destroying the service before any fix must still remove its pending request.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1).destroy();
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void withoutPermissionOrProviderItSaysSo() {
        // With no permission granted the toast says there is no permission; with permission but
        // neither provider it says locating is impossible.
        startService(new Intent(app, LocationService.class));
        assertEquals("没有权限", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).removeProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(locationManager).removeProvider(LocationManager.GPS_PROVIDER);
        startService(new Intent(app, LocationService.class));
        assertEquals("无法定位", ShadowToast.getTextOfLatestToast());
    }
}
