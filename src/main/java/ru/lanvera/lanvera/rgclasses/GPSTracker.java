/*
 * Finds the device position through the GPS or network location provider and turns it into a city
 * name. checkGPS picks the provider and sets gpsEnabled. getMyLocation uses that provider to fill
 * the cached location and coordinates. The getters and getCurrentUserCity call getMyLocation again
 * only while no location is cached. Updates are requested just long enough to read a last known
 * fix and are then removed, so once cached, the Location is never replaced. Though it extends
 * Service, it is built directly with a Context, and onBind returns null.
 */
package ru.lanvera.lanvera.rgclasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ru.lanvera.lanvera.R;

public class GPSTracker extends Service implements LocationListener {

    private final Context context;

    private boolean gpsEnabled;

    /**
     * Minimum distance in meters and minimum time in milliseconds between updates, here 10 m and
     * 60000 ms.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPD = 10; // 10 meters
    private static final long MIN_TIME_BW_UPD = 1000 * 60 * 1; // 1 minute

    /**
     * Returned by getCurrentUserCity when only an English address line is available.
     */
    private static final String MOSCOW_RU = "Москва";
    private static final String SAINT_PETERSBURG_RU = "Санкт-Петербург";
    private static final String MOSCOW_ENG = "moscow";
    private static final String SAINT_PETERSBURG_ENG = "petersburg";

    private LocationManager locationManager;
    private Location location;

    private double latitude;
    private double longitude;

    private String provider;

    /**
     * Tries to read a location at once; with no provider on, or on any exception, location just
     * stays null.
     */
    public GPSTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager)context.getSystemService(LOCATION_SERVICE);
        getMyLocation();
    }

    /**
     * Sets only the coordinate fields, not the cached Location; the getters overwrite them from
     * that Location whenever one exists.
     */
    @Override
    public void onLocationChanged(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    /**
     * Recomputes gpsEnabled from the best enabled provider for empty criteria, whichever provider
     * changed.
     */
    @Override
    public void onProviderEnabled(String s) {
        Criteria crit = new Criteria();
        String best = this.locationManager.getBestProvider(crit, true);
        this.gpsEnabled = this.locationManager.isProviderEnabled(best);
    }

    @Override
    public void onProviderDisabled(String s) {
        Criteria crit = new Criteria();
        String best = this.locationManager.getBestProvider(crit, true);
        this.gpsEnabled = this.locationManager.isProviderEnabled(best);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Without a cached location this retries getMyLocation and returns the field, which stays 0.0
     * until some location is read.
     */
    public double getLatitude() {

        if (this.location != null) {
            latitude = this.location.getLatitude();
        } else {
            this.getMyLocation();
        }
        return latitude;
    }

    public double getLongitude() {

        if (this.location != null) {
            longitude = this.location.getLongitude();
        } else {
            this.getMyLocation();
        }
        return longitude;
    }

    /**
     * Returns the flag from the last checkGPS or provider callback, not a fresh check; the dialog
     * appears only when ask is true and the flag is false.
     */
    public boolean isEnabled(boolean ask, Activity act) {

        if (ask && !this.gpsEnabled) {
            this.showDialog(act);
        }

        return this.gpsEnabled;
    }

    public boolean isEnabled() {
        return this.gpsEnabled;
    }

    /**
     * The positive button opens the system location settings; the negative one only closes the
     * dialog.
     */
    private void showDialog(Activity act) {

        final Activity activity = act;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(activity.getString(R.string.gps_alert_title));
        alertDialog.setMessage(activity.getString(R.string.gps_alert_body));

        alertDialog.setPositiveButton("Настройки",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = alertDialog.show();
        alert.show();
    }

    public Location getLastKnowLocation() {

        if (this.location == null) {
            getMyLocation();
        }

        return this.location;
    }

    /**
     * Does nothing when no provider is enabled or a location is already cached. Example: GPS on
     * but without a fix makes getLastKnownLocation return null, so the provider flips to network
     * and its last fix is used; if both are null, location stays null and a later call tries
     * again.
     */
    public Location getMyLocation() {

        try {

            if (this.checkGPS()) {
                if (this.location == null) {
                    this.locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPD, MIN_DISTANCE_CHANGE_FOR_UPD, this);
                    Location lastKnown = this.locationManager.getLastKnownLocation(this.provider);

                    // Fall back to the other provider if the first one has no fix yet
                    if (lastKnown == null) {
                        // Reference comparison works here because provider only ever holds one of
                        // the two LocationManager constants.
                        this.provider = (this.provider == LocationManager.GPS_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
                        this.locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPD, MIN_DISTANCE_CHANGE_FOR_UPD, this);
                        lastKnown = this.locationManager.getLastKnownLocation(this.provider);
                    }

                    this.location = lastKnown;

                    if (this.location != null) {
                        this.latitude = this.location.getLatitude();
                        this.longitude = this.location.getLongitude();
                    }

                    // Removing the listener means updates are requested only for the span of this
                    // call.
                    this.locationManager.removeUpdates(this);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException when location permission is missing, is
            // printed, the listener is removed, and the cached location is returned, possibly null.
            e.printStackTrace();
            this.locationManager.removeUpdates(this);
        }

        return this.location;
    }

    /**
     * Prefers GPS, then network; when neither is on, provider is still set to GPS and false is
     * returned.
     */
    public Boolean checkGPS() {
        if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            this.provider = LocationManager.GPS_PROVIDER;
            this.gpsEnabled = true;
        } else if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            this.provider = LocationManager.NETWORK_PROVIDER;
            this.gpsEnabled = true;
        } else {
            this.provider = LocationManager.GPS_PROVIDER;
            this.gpsEnabled = false;
        }

        return this.gpsEnabled;
    }

    /**
     * Reverse-geocodes one address in a Russian locale and returns its locality. Failing that, an
     * address whose highest line index is 2 gives its first line, with English names mapped to the
     * constants above. No location, no address or an IOException yields an empty string.
     */
    public String getCurrentUserCity() {
        String city = "";

        if (this.location == null) {
            this.getMyLocation();
        }

        if (this.location != null) {
            Geocoder gcd = new Geocoder(this.context, new Locale("ru", "RU"));
            try {
                List<Address> addresses = gcd.getFromLocation(this.location.getLatitude(), this.location.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address addr = addresses.get(0);
                        if (addr.getLocality() != null) {
                            city = addr.getLocality();
                        } else {
                            if (addr.getMaxAddressLineIndex() == 2) {
                                city = addr.getAddressLine(0);
                                // Matching is a case-insensitive substring test with Petersburg
                                // checked first; for example "Moscow Oblast, Russia" gives
                                // MOSCOW_RU.
                                if (city.toLowerCase().contains(SAINT_PETERSBURG_ENG)) {
                                    city = SAINT_PETERSBURG_RU;
                                } else if (city.toLowerCase().contains(MOSCOW_ENG)) {
                                    city = MOSCOW_RU;
                                }
                            }
                        }
                    }
                Log.e("MSG", "city : " + city);
            } catch (IOException e1) {
                Log.e("MSG", "ERROR get city: " + e1.getMessage());
            }
        }

        return city;
    }

    /**
     * Unregisters this object from the location manager.
     */
    public void stopLookingLocation() {
        this.locationManager.removeUpdates(this);
    }
}
