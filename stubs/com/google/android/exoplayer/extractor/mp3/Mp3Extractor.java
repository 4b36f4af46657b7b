/*
 * Stand-in for ExoPlayer 1's com.google.android.exoplayer.extractor.mp3.Mp3Extractor: a plain stand-in that
 * only names the MP3 container (no parsing here).
 */
package com.google.android.exoplayer.extractor.mp3;

import com.google.android.exoplayer.extractor.Extractor;

public final class Mp3Extractor implements Extractor
{
}
