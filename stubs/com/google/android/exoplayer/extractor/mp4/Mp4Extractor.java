/*
 * Stand-in for ExoPlayer 1's com.google.android.exoplayer.extractor.mp4.Mp4Extractor: a plain stand-in that
 * only names the MP4 container (no parsing here).
 */
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.extractor.Extractor;

public final class Mp4Extractor implements Extractor
{
}
