package com.tortetor.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds where the device is: its most recent known location, named through the Geocoder. Needs
 * the location permission; without it, or with no known location, the callback's onFailed runs.
 */
public abstract class LocationFetcher {
    public interface Callback {
        void onFailed();

        /**
         * The names are null when the Geocoder has none for the place (or is not available); the
         * coordinates are always set.
         */
        void onLocation(float latitude, float longitude, String city, String subregion, String region, String country);
    }

    /** Geocoding may block on the network, so it runs off the calling thread. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks the location up and answers on a background thread; callers that touch views post to
     * the UI thread themselves.
     */
    public static void fetch(Callback callback) {
        Context context = TorteTor.getApplicationInstance();
        if (context == null || !hasLocationPermission(context)) {
            callback.onFailed();
            return;
        }
        Location location = lastKnownLocation(context);
        if (location == null) {
            callback.onFailed();
            return;
        }
        executor.execute(() -> describe(context, location, callback));
    }

    /** Where the device was last seen (its newest known fix); (0, 0) while it knows none. */
    public static LatLng getLastLocation() {
        Location location = lastKnownLocation(TorteTor.getApplicationInstance());
        return location == null ? new LatLng(0, 0) : new LatLng(location.getLatitude(), location.getLongitude());
    }

    /** The newest fix any enabled provider holds, or null. */
    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private static void describe(Context context, Location location, Callback callback) {
        String city = null, subregion = null, region = null, country = null;
        if (Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    city = address.getLocality();
                    subregion = address.getSubAdminArea();
                    region = address.getAdminArea();
                    country = address.getCountryName();
                }
            } catch (Exception e) {
                // No names: the coordinates are still reported.
            }
        }
        callback.onLocation((float) location.getLatitude(), (float) location.getLongitude(), city, subregion, region, country);
    }
}
