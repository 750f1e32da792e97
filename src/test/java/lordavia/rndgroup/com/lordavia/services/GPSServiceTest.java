/*
 * Checks GPSService with fine location granted and the GPS provider enabled: a simulated fix ends
 * up as strings under lat, lon and gps_available in the app's settings store, where the analytics
 * events read them. Once the permission is denied, the next start writes gps_available as false
 * and the service stops itself.
 */
package lordavia.rndgroup.com.lordavia.services;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location the events carry comes from GPSService while location is permitted. */
@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {

    @Test
    public void storesTheLocationWhilePermittedAndStopsWithoutPermission() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class).create().startCommand(0, 1);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.75);
        location.setLongitude(37.62);
        shadowOf(locationManager).simulateLocation(location);
        // The location update is handled through the main looper, so it is idled before the
        // settings are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("55.75", app.settingsDAO.getSettingsValue("lat"));
        assertEquals("37.62", app.settingsDAO.getSettingsValue("lon"));
        assertEquals("true", app.settingsDAO.getSettingsValue("gps_available"));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is checked again on the next start, here with startId 2.
        gps.startCommand(0, 2);
        assertEquals("false", app.settingsDAO.getSettingsValue("gps_available"));
        assertTrue(shadowOf(gps.get()).isStoppedBySelf());
    }
}
