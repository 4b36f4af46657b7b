package uk.co.senab.bitmapcache;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
