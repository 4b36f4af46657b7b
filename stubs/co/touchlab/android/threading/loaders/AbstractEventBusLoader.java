/*
 * Stand-in for the maker's threading library (co.touchlab.android.threading.loaders.AbstractEventBusLoader):
 * a small working replacement written from its callers.
 */
package co.touchlab.android.threading.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import de.greenrobot.event.EventBus;

/**
 * A support Loader that runs findContent in the background (null on error, after handleError),
 * keeps the last result, and is registered on its EventBus while started, so subclasses' onEvent
 * methods may call onContentChanged().
 */
public abstract class AbstractEventBusLoader<D> extends AsyncTaskLoader<D>
{
    private final EventBus eventBus;
    private D data;

    public AbstractEventBusLoader(Context context)
    {
        this(context, EventBus.getDefault());
    }

    public AbstractEventBusLoader(Context context, EventBus eventBus)
    {
        super(context);
        this.eventBus = eventBus;
    }

    protected abstract D findContent() throws Exception;

    protected abstract boolean handleError(Exception e);

    @Override
    public D loadInBackground()
    {
        try
        {
            return findContent();
        }
        catch (Exception e)
        {
            handleError(e);
            return null;
        }
    }

    @Override
    public void deliverResult(D result)
    {
        if (isReset())
        {
            return;
        }
        data = result;
        if (isStarted())
        {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading()
    {
        if (!eventBus.isRegistered(this))
        {
            eventBus.register(this);
        }
        if (data != null)
        {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null)
        {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        onStopLoading();
        data = null;
        if (eventBus.isRegistered(this))
        {
            eventBus.unregister(this);
        }
    }
}
