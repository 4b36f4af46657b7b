// Stand-in for Google Play services' GoogleApiClient: a small working replacement written from its callers.
// Sign-in is plain: connecting always picks the one account named by the system property "gms.account"
// (default "user@localhost"). An empty value means no account: connecting then fails with SIGN_IN_REQUIRED.
// Connection callbacks and results are delivered on the main looper, as Play services does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
    public static final String ACCOUNT_PROPERTY = "gms.account";
    public static final String DEFAULT_ACCOUNT = "user@localhost";

    public interface ConnectionCallbacks
    {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addScope(Scope scope)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback)
        {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private volatile String accountName;

    private GoogleApiClient(Builder builder)
    {
        context = builder.context;
        callbacks = new ArrayList<ConnectionCallbacks>(builder.callbacks);
        failedListeners = new ArrayList<OnConnectionFailedListener>(builder.failedListeners);
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * The signed-in account, or the configured one before the first connect. Stand-in helper: the
     * Drive stand-in keeps one store per account.
     */
    public String getAccountName()
    {
        String account = accountName;
        return account != null ? account : System.getProperty(ACCOUNT_PROPERTY, DEFAULT_ACCOUNT);
    }

    public void connect()
    {
        blockingConnect();
    }

    /**
     * Answers at once; registered callbacks are also told, on the main looper.
     */
    public ConnectionResult blockingConnect()
    {
        String account = System.getProperty(ACCOUNT_PROPERTY, DEFAULT_ACCOUNT);
        final ConnectionResult result;
        if (account.trim().length() == 0)
        {
            connected = false;
            result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
        }
        else
        {
            accountName = account;
            connected = true;
            result = new ConnectionResult(ConnectionResult.SUCCESS);
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (result.isSuccess())
                {
                    // Nothing is reported when the client was disconnected before the callback ran.
                    if (connected)
                    {
                        for (ConnectionCallbacks callback : callbacks)
                        {
                            callback.onConnected(null);
                        }
                    }
                }
                else
                {
                    for (OnConnectionFailedListener listener : failedListeners)
                    {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
        return result;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isConnecting()
    {
        return false;
    }

    public void disconnect()
    {
        connected = false;
    }

    /**
     * Forgets the account and connects again, which picks the configured account again. The
     * returned result's callback is delivered on the main looper.
     */
    public PendingResult<Status> clearDefaultAccountAndReconnect()
    {
        accountName = null;
        connected = false;
        ConnectionResult result = blockingConnect();
        return new PendingResult<Status>(result.isSuccess() ? Status.RESULT_SUCCESS : new Status(result.getErrorCode()));
    }
}
