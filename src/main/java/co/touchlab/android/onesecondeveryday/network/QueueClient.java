package co.touchlab.android.onesecondeveryday.network;

import co.touchlab.android.threading.errorcontrol.NetworkException;

import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;

/**
 * BasicHttpClient for work run on task queues. The library hands a failed connection to its
 * handler and returns null, and returns an HTTP error status as a normal response. This client
 * remembers how the last request ended, so checkAndThrowError, called right after the request,
 * can turn a failure into an exception the queue understands: a NetworkException (retry later)
 * when the server could not be reached or answered 5xx, a plain RuntimeException (give up) when
 * it refused the request (4xx other than 404).
 */
public class QueueClient extends BasicHttpClient
{
    private HttpResponse mLastResponse;

    public QueueClient(String baseUrl)
    {
        super(baseUrl, new ErrorKeepingHandler());
    }

    @Override
    public HttpResponse execute(HttpRequest request)
    {
        mLastResponse = null;
        ((ErrorKeepingHandler) requestHandler).lastError = null;
        mLastResponse = super.execute(request);
        return mLastResponse;
    }

    public void checkAndThrowError() throws NetworkException
    {
        HttpRequestException error = ((ErrorKeepingHandler) requestHandler).lastError;
        HttpResponse response = error != null ? error.getHttpResponse() : mLastResponse;
        int status = response == null ? 0 : response.getStatus();
        // A 404 is an answer its callers read (DataHelper.loadSecretCrowd: the code is no good).
        if (status >= 400 && status < 500 && status != 404)
        {
            throw new RuntimeException("Request refused: HTTP " + status + " " + response.getUrl());
        }
        if (status >= 500)
        {
            throw new NetworkException("Server error: HTTP " + status + " " + response.getUrl());
        }
        if (error != null)
        {
            throw new NetworkException("Request failed: " + error.getCause());
        }
    }

    private static class ErrorKeepingHandler extends BasicRequestHandler
    {
        private HttpRequestException lastError;

        @Override
        public boolean onError(HttpRequestException e)
        {
            lastError = e;
            return true;
        }
    }
}
