// Stand-in for Google Play services' Drive query Filter: a small working replacement written from its callers.
// A test on one item's metadata, made by Filters.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter
{
    boolean matches(Metadata metadata);
}
