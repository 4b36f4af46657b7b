// Stand-in for Google Play services' Drive SearchableField: a small working replacement written from its callers.
// The app only searches by title.
package com.google.android.gms.drive.query;

public final class SearchableField
{
    public static final SearchableField TITLE = new SearchableField();

    private SearchableField()
    {
    }
}
