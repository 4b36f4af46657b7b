/*
 * Shows a full-screen, frameless dialog that loads the URL from its arguments into a WebView,
 * hides the page behind a progress bar until loading is complete, and closes when the close view
 * is tapped. The URL is read from the arguments in onCreate and saved in onSaveInstanceState. When
 * a saved state exists, onActivityCreated takes the URL from that state before it starts the load.
 */
package co.touchlab.android.onesecondeveryday;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class WebViewDialogFragment extends DialogFragment implements View.OnClickListener
{

    public static final String TAG = WebViewDialogFragment.class.getSimpleName();
    /**
     * Key the caller must set in the fragment's arguments Bundle.
     */
    public static final String ARGS_URL = "ARGS_URL";

    private static final String URL_VALUE = "url_value";

    String url;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle or this throws.
        url = getArguments().getString(ARGS_URL);
        super.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_OSE_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_fragment_terms, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (url != null)
        {
            outState.putString(URL_VALUE, url);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        View root = getView();
        if (savedInstanceState != null)
        {
            // A restored value replaces the argument URL. If url was null when the state was
            // saved, the key is absent and this sets url back to null.
            url = savedInstanceState.getString(URL_VALUE);
        }

        root.findViewById(R.id.close).setOnClickListener(this);

        final ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progress);
        final WebView webView = (WebView) root.findViewById(R.id.webView);
        // The load starts first. The WebView then stays GONE and the spinner visible until the
        // chrome client reports progress 100.
        webView.loadUrl(url);
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(new WebChromeClient()
        {

            // Show the page only once it has fully loaded
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                if (newProgress == 100)
                {
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        dismiss();
    }
}
