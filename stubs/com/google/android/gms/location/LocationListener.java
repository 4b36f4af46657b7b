// Stand-in for Google Play services' location LocationListener: a small working replacement written from its callers.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener
{
    void onLocationChanged(Location location);
}
