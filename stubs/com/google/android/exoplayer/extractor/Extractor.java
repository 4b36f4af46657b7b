/*
 * Stand-in for ExoPlayer 1's com.google.android.exoplayer.extractor.Extractor: a plain stand-in,
 * the common type of the container extractors the app picks (no parsing here).
 */
package com.google.android.exoplayer.extractor;

public interface Extractor
{
}
