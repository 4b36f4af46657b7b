// Stand-in for Google Play services' Drive Filters: a small working replacement written from its callers.
// eq is an exact title match, contains a substring match.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filters
{
    private Filters()
    {
    }

    public static Filter eq(SearchableField field, final String value)
    {
        return new Filter()
        {
            @Override
            public boolean matches(Metadata metadata)
            {
                return value.equals(metadata.getTitle());
            }
        };
    }

    public static Filter contains(SearchableField field, final String value)
    {
        return new Filter()
        {
            @Override
            public boolean matches(Metadata metadata)
            {
                return metadata.getTitle() != null && metadata.getTitle().contains(value);
            }
        };
    }
}
