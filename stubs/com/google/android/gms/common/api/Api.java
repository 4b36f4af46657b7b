// Stand-in for Google Play services' Api: a small working replacement written from its callers.
// It only names an API added to a GoogleApiClient (Drive.API, LocationServices.API).
package com.google.android.gms.common.api;

public final class Api
{
    private final String name;

    public Api(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
