/*
 * Stand-in for ExoPlayer 1's com.google.android.exoplayer.extractor.ts.AdtsExtractor: a plain stand-in that
 * only names the ADTS container (no parsing here).
 */
package com.google.android.exoplayer.extractor.ts;

import com.google.android.exoplayer.extractor.Extractor;

public final class AdtsExtractor implements Extractor
{
}
