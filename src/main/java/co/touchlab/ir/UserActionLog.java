/*
 * Records user actions (button and view clicks, long clicks, activity creation and resume) as
 * tagged entries through MemLog.ua. The nested listener bases log the click under a fixed name and
 * then pass the event to the subclass.
 */
package co.touchlab.ir;

import android.app.Activity;
import android.view.View;

public class UserActionLog {
    public static void buttonClicked(String buttonName){
        MemLog.getInstance();
        MemLog.ua("BUTTON_CLICK", "Button " + buttonName + " clicked");
    }

    public static void viewClicked(String viewName){
        MemLog.getInstance();
        MemLog.ua("CLICK", "View '" + viewName + "' clicked");
    }

    public static void viewLongClicked(String viewName){
        MemLog.getInstance();
        MemLog.ua("LONG_CLICK","View '" + viewName + "' long clicked");
    }

    public static void activityCreated(String name){
        MemLog.getInstance();
        MemLog.ua("ACTIVITY_CREATED","Activity " + name + " created");
    }

    public static void activityResumed(String name){
        MemLog.getInstance();
        MemLog.ua("ACTIVITY_RESUMED","Activity " + name + " resumed");
    }

    /**
     * Logs under the same entry used for activity creation, keyed by the simple class name.
     */
    public static void activityStarted(Activity activity){
        String name = pullClassName(activity);
        activityCreated(name);
    }

    public static void activityResumed(Activity activity){
        String name = pullClassName(activity);
        activityResumed(name);
    }

    /**
     * Keeps only the text after the last dot, e.g. "com.example.MainActivity" gives
     * "MainActivity"; a name without a dot is returned unchanged.
     */
    private static String pullClassName(Activity activity) {
        String className = activity.getClass().getName();
        int c = className.lastIndexOf('.');
        if(c > -1)
            className = className.substring(c + 1);
        return className;
    }

    public abstract static class OnClickListener implements View.OnClickListener {
        private String name;

        protected OnClickListener(String name){
            this.name = name;
        }

        /**
         * Final so no subclass can skip the log entry; the entry is written before onClickLogged
         * runs.
         */
        @Override
        public final void onClick(View v) {
            viewClicked(name);
            onClickLogged(v);
        }

        public abstract void onClickLogged(View v);
    }

    public abstract static class OnLongClickListener implements View.OnLongClickListener{
        private String name;

        protected OnLongClickListener(String name){
            this.name = name;
        }

        /**
         * Logs first, then returns the subclass result as the consumed flag.
         */
        @Override
        public final boolean onLongClick(View v) {
            viewLongClicked(name);
            return onLongClickLogged(v);
        }

        public abstract boolean onLongClickLogged(View view);
    }
}
