/*
 * Installs a process-wide uncaught exception handler that sends an issue report for the crashing
 * exception, with extra parameters from an optional callback, and then passes the exception on to
 * whichever default handler was installed before it. The static installer only acts when the mode
 * stored in Prefs is active.
 */
package co.touchlab.ir.process;

import android.content.Context;

import co.touchlab.ir.IssueParam;
import co.touchlab.ir.IssueReporter;
import co.touchlab.ir.util.ExceptionCallBack;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.Prefs;

import java.util.List;

/**
 * Exception handler. This is added when Exception Monitoring is turned on
 */
public class AppMonitorDefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private ExceptionCallBack callBack;
    private Context context;
    /**
     * Handler that was the default before this one; it receives every exception after the report
     * attempt.
     */
    private Thread.UncaughtExceptionHandler defExHandler;

    public AppMonitorDefaultExceptionHandler(Context context, Thread.UncaughtExceptionHandler defExHandler,
                                             ExceptionCallBack callBack) {
        this.context = context;
        this.defExHandler = defExHandler;
        this.callBack = callBack;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            List<IssueParam> issueParamList = null;
            try {
                if(callBack != null)
                    issueParamList = callBack.exceptionTrigger(context);

                // The exception's class name is passed as the report's label, so a crash from a
                // NullPointerException is labelled "java.lang.NullPointerException".
                IssueReporter.sendIssueReport(context, false, ex.getClass().getName(), ex, issueParamList);
            } catch (Exception e) {
                InternalLog.logException(e);
            }
        } finally {
            // Sits in finally so the earlier handler still runs even if reporting throws something
            // the inner catch does not take, such as an Error.
            defExHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Set this up and add the handler
     */
    public static void replaceExceptionHandler(Context c, ExceptionCallBack callBack){
        if(Prefs.isModeActive(c)) {
            Thread.UncaughtExceptionHandler defExHandler = Thread.getDefaultUncaughtExceptionHandler();

            // Repeated calls would otherwise wrap this handler around itself and send each crash
            // report twice.
            if (!(defExHandler instanceof AppMonitorDefaultExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new AppMonitorDefaultExceptionHandler(c, defExHandler,
                        callBack));
            }
        }
    }
}
