package lordavia.rndgroup.com.lordavia.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

/**
 * Keeps the last known location in the settings ("lat", "lon") for the events sent to Eva, and
 * "gps_available" "true" while it requests updates. Without permission or an enabled provider it
 * stores "false" and stops. It restarts itself unless a start with the extra "PRivet" asked for
 * the stop.
 */
public class GPSService extends Service implements LocationListener {

    private static final long MIN_TIME = 60000;

    private AnalyticsApplication application;
    private LocationManager locationManager;
    private boolean stopWanted;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = (AnalyticsApplication) getApplication();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("PRivet")) {
            stopWanted = true;
        } else {
            requestLocation();
        }
        return START_STICKY;
    }

    private void requestLocation() {
        String provider = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
        }
        if (provider != null) {
            locationManager.requestLocationUpdates(provider, MIN_TIME, 0, this);
            application.settingsDAO.updateSetting("gps_available", "true");
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) onLocationChanged(last);
        } else {
            application.settingsDAO.updateSetting("gps_available", "false");
            stopWanted = true;
            stopSelf();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        application.settingsDAO.updateSetting("lat", String.valueOf(location.getLatitude()));
        application.settingsDAO.updateSetting("lon", String.valueOf(location.getLongitude()));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        locationManager.removeUpdates(this);
        requestLocation();
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
        if (!stopWanted) {
            startService(new Intent(this, GPSService.class));
        }
    }
}
