// Stand-in for Google Play services' Drive ExecutionOptions: a small working replacement written from its callers.
// The local store finishes every action at once, so there is nothing to notify; the option is only kept.
package com.google.android.gms.drive;

public final class ExecutionOptions
{
    private final boolean notifyOnCompletion;

    private ExecutionOptions(boolean notifyOnCompletion)
    {
        this.notifyOnCompletion = notifyOnCompletion;
    }

    public static class Builder
    {
        private boolean notifyOnCompletion;

        public Builder setNotifyOnCompletion(boolean notify)
        {
            notifyOnCompletion = notify;
            return this;
        }

        public ExecutionOptions build()
        {
            return new ExecutionOptions(notifyOnCompletion);
        }
    }
}
