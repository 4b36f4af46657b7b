/*
 * An event-bus loader base whose findContent is final and only delegates to findFSContent, so
 * subclasses supply a file-system read rather than overriding the loader's own hook.
 */
package co.touchlab.android.onesecondeveryday.tasks.loaders;

import android.content.Context;

import co.touchlab.android.threading.loaders.AbstractEventBusLoader;

import de.greenrobot.event.EventBus;

public abstract class AbstractFSLoader<D> extends AbstractEventBusLoader<D>
{


    public AbstractFSLoader(Context context)
    {
        super(context);
    }

    public AbstractFSLoader(Context context, EventBus eventBus)
    {
        super(context, eventBus);
    }

    @Override
    protected final D findContent() throws Exception
    {
        return findFSContent();
    }

    /**
     * Declared without throws, so implementations must handle checked exceptions themselves.
     */
    protected abstract D findFSContent();
}
