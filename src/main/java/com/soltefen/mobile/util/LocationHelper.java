/*
 * Reads the device's most recent cached position, only when fine-location permission is granted,
 * and copies its coordinates into a DeviceInfo. fetchLocation walks the enabled providers in the
 * order LocationManager returns them and returns the first non-null last-known fix. It never
 * requests a fresh fix, so the result may be stale or absent. fillLocation leaves deviceInfo
 * untouched when no location is found.
 */
package com.soltefen.mobile.util;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.soltefen.mobile.logging.LogFactory;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.payload.DeviceInfo;
import com.soltefen.mobile.viewelement.PermissionHandler;

import java.util.List;

public class LocationHelper {

    public final Logger logger = LogFactory.getLogger(LocationHelper.class);

    @SuppressWarnings("MissingPermission")
    public final Location fetchLocation(Context context, PermissionHandler permissionHandler) {
        // The permission is checked before LocationManager is touched, because
        // getLastKnownLocation requires it.
        if (!permissionHandler.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            logger.log('i', "Application doesn't have %S permission", Manifest.permission.ACCESS_FINE_LOCATION);
            return null;
        }
        logger.log('i', "Application has %s permission, fetching location info.", Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are listed, so a disabled GPS provider is never queried.
        List<String> providerList = locationManager.getProviders(true /* enabledOnly */);
        if (providerList == null || providerList.size()==0) {
            logger.log('w', "No enabled providers, location info won't be fetched");
            return null;
        }

        Location l;
        for (String provider : providerList) {
            // The passive provider is skipped, and only fixes cached by other providers are used.
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }

            l = locationManager.getLastKnownLocation(provider);
            if (l != null) {
                logger.log('i', "Fetched location object %s using provider %s", l, provider);
                return l;
            }
        }
        logger.log('w', "Failed to fetched location object");
        return null;
    }

    public void fillLocation(DeviceInfo deviceInfo, Context context, PermissionHandler permissionHandler) {
        Location location = fetchLocation(context, permissionHandler);
        if (location != null){
            deviceInfo.setLongitude(location.getLongitude());
            deviceInfo.setLatitude(location.getLatitude());
        }
    }
}
