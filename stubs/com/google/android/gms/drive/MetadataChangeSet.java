// Stand-in for Google Play services' Drive MetadataChangeSet: a small working replacement written from its callers.
// Only the title is ever set.
package com.google.android.gms.drive;

public final class MetadataChangeSet
{
    final String title;

    private MetadataChangeSet(String title)
    {
        this.title = title;
    }

    public static class Builder
    {
        private String title;

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public MetadataChangeSet build()
        {
            return new MetadataChangeSet(title);
        }
    }
}
