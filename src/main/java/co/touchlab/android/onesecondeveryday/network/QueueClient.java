package co.touchlab.android.onesecondeveryday.network;

import co.touchlab.android.threading.errorcontrol.NetworkException;

import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.HttpRequestException;
import com.turbomanage.httpclient.HttpResponse;

/**
 * BasicHttpClient for work run on task queues. The library reports a failed request to its
 * handler and returns null; this client keeps that failure so checkAndThrowError, called right
 * after the request, can turn it into an exception the queue understands: a NetworkException
 * (retry later) when the server could not be reached or answered 5xx, a plain RuntimeException
 * (give up) when it refused the request.
 */
public class QueueClient extends BasicHttpClient
{
    public QueueClient(String baseUrl)
    {
        super(baseUrl, new ErrorKeepingHandler());
    }

    public void checkAndThrowError() throws NetworkException
    {
        ErrorKeepingHandler handler = (ErrorKeepingHandler) requestHandler;
        HttpRequestException error = handler.lastError;
        handler.lastError = null;
        if (error == null)
        {
            return;
        }
        HttpResponse response = error.getHttpResponse();
        if (response != null && response.getStatus() >= 400 && response.getStatus() < 500)
        {
            throw new RuntimeException("Request refused: " + response.getStatus() + " " + response.getUrl(), error);
        }
        throw new NetworkException("Request failed: " + (response == null ? error.getCause() : response.getStatus() + " " + response.getUrl()));
    }

    private static class ErrorKeepingHandler extends BasicRequestHandler
    {
        private volatile HttpRequestException lastError;

        @Override
        public boolean onError(HttpRequestException e)
        {
            lastError = e;
            return true;
        }
    }
}
