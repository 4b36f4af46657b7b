// Stand-in for Google Play services' FusedLocationProviderApi: a small working replacement written from its callers.
// Backed by the platform LocationManager: the newest last-known fix of the enabled providers, and updates from
// every enabled provider delivered on the main looper. Without location permission it answers null / an error.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi
{
    FusedLocationProviderApi()
    {
    }

    public Location getLastLocation(GoogleApiClient client)
    {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try
        {
            for (String provider : manager.getProviders(true))
            {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime()))
                {
                    best = location;
                }
            }
        }
        catch (SecurityException e)
        {
            return null;
        }
        return best;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener)
    {
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener relay = new android.location.LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                listener.onLocationChanged(location);
            }
        };
        try
        {
            for (String provider : manager.getProviders(true))
            {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, relay, Looper.getMainLooper());
            }
        }
        catch (SecurityException e)
        {
            return new PendingResult<Status>(Status.RESULT_ERROR);
        }
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}
