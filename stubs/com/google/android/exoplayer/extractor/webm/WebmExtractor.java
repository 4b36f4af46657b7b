/*
 * Stand-in for ExoPlayer 1's com.google.android.exoplayer.extractor.webm.WebmExtractor: a plain stand-in that
 * only names the WebM container (no parsing here).
 */
package com.google.android.exoplayer.extractor.webm;

import com.google.android.exoplayer.extractor.Extractor;

public final class WebmExtractor implements Extractor
{
}
