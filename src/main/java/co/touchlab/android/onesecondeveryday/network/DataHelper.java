/*
 * Fetches crowd data from the crowds server with HTTP GET and applies the JSON reply to the
 * database. loadCrowdsData plugs a RunOp into runNetworkCall, which builds the client and lets the
 * op add params and configure the client. It then sends the request, checks for errors, parses the
 * body as a JSON object and passes it to the op inside performDbTransactionOrThrowRuntime.
 * loadSecretCrowd repeats these steps inline for one secret code. When the server answers 404 with
 * an empty body, it deletes the local crowd stored under that code.
 */
package co.touchlab.android.onesecondeveryday.network;

import android.content.Context;
import android.text.TextUtils;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.data.DatabaseHelper;
import co.touchlab.android.onesecondeveryday.data.orm.CrowdQueryHelper;
import co.touchlab.android.threading.errorcontrol.NetworkException;
import co.touchlab.android.threading.errorcontrol.SoftException;

import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DataHelper
{

    /**
     * Paths are relative to the crowds_url base the client is built with.
     */
    public static final String CROWDS_PATH = "crowds/v2";
    public static final String SAVE_PATH = "saveSubmission";
    public static final String SECRET_CROWD_PATH = "secretCrowd";
    public static final String PARAM_SECRET_CODE = "secretCode";

    public static void loadCrowdsData(final Context context) throws SoftException, Throwable
    {
        runNetworkCall(context, new RunOp()
        {
            @Override
            public void initClient(QueueClient client)
            {
            }

            @Override
            public String path()
            {
                return CROWDS_PATH;
            }

            @Override
            public void fillParams(ParameterMap params)
            {
            }

            @Override
            public void jsonReply(JSONObject reply) throws IOException, SQLException
            {
                CrowdsHelper.loadCrowds(context, reply);
            }
        });
    }

    /**
     * fillParams and initClient run before get, so anything an op sets applies to the request.
     * checkAndThrowError runs before the null check, so errors the client reports are thrown ahead
     * of the generic NetworkException.
     */
    private static void runNetworkCall(Context c, final RunOp op) throws SoftException, Throwable
    {
        QueueClient client = new QueueClient(c.getString(R.string.crowds_url));
        client.setConnectionTimeout(10000);

        ParameterMap params = client.newParams();
        op.fillParams(params);
        op.initClient(client);

        HttpResponse response = client.get(op.path(), params);

        client.checkAndThrowError();

        if(response == null)
            throw new NetworkException("No service/server not running");

        try
        {

            final String body = response.getBodyAsString();

            // nextValue returns whatever top-level value the body holds; an array or bare value
            // fails the cast, and both that and malformed JSON are rethrown as RuntimeException.
            final JSONObject reply = (JSONObject) new JSONTokener(body).nextValue();

            // All database writes done by jsonReply go through this one
            // performDbTransactionOrThrowRuntime call.
            DatabaseHelper.getInstance(c).performDbTransactionOrThrowRuntime(new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    op.jsonReply(reply);
                    return null;
                }
            }, "");

        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }
        catch(ClassCastException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same request steps as runNetworkCall, but it always sends the secretCode parameter and
     * branches on the body.
     */
    public static void loadSecretCrowd(final Context context, final String secretCode) throws SoftException, Throwable
    {
        QueueClient client = new QueueClient(context.getString(R.string.crowds_url));
        client.setConnectionTimeout(10000);

        ParameterMap params = client.newParams();
        params.add(PARAM_SECRET_CODE, secretCode);

        HttpResponse response = client.get(SECRET_CROWD_PATH, params);

        client.checkAndThrowError();

        if(response == null)
            throw new NetworkException("No service/server not running");

        try
        {
            final String body = response.getBodyAsString();


            // A non-empty body is parsed as the secret crowd object; an empty body with any status
            // other than 404 changes nothing locally.
            if(!TextUtils.isEmpty(body))
            {


                final JSONObject reply = (JSONObject) new JSONTokener(body).nextValue();

                DatabaseHelper.getInstance(context).performDbTransactionOrThrowRuntime(new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        CrowdsHelper.loadSecretCrowd(context, reply);
                        return null;
                    }
                }, "");

            }
            else if(TextUtils.isEmpty(body) && response.getStatus() == 404)
            {
                // This secret code is no good anymore

                DatabaseHelper.getInstance(context).performDbTransactionOrThrowRuntime(new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        // The crowd is found by the secret code the caller passed, since the empty
                        // reply carries no id.
                        CrowdQueryHelper.delete(context, secretCode);
                        return null;
                    }
                }, "");
            }
        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }
        catch(ClassCastException e)
        {
            throw new RuntimeException(e);
        }
    }


    /**
     * Callbacks for runNetworkCall: fillParams and initClient run before the request, path picks
     * the endpoint, and jsonReply receives the parsed object inside the database call and may
     * throw IOException or SQLException.
     */
    interface RunOp
    {
        void initClient(QueueClient client);

        String path();

        void fillParams(ParameterMap params);

        void jsonReply(JSONObject reply) throws IOException, SQLException;
    }
}
