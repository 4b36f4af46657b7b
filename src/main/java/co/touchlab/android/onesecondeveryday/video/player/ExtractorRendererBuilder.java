/*
 * Keeps the context, user agent, uri, debug text view and extractor given at construction in final
 * fields, and declares no methods of its own.
 */
package co.touchlab.android.onesecondeveryday.video.player;

import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.exoplayer.extractor.Extractor;

/**
 * A renderer builder for a single file read with the given container extractor.
 */
public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {
    private final Context context;
    private final String userAgent;
    private final Uri uri;
    private final TextView debugTextView;
    private final Extractor extractor;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri, TextView debugTextView,
            Extractor extractor) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
        this.debugTextView = debugTextView;
        this.extractor = extractor;
    }
}
