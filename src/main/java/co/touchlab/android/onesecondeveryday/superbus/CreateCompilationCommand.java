/*
 * A queued superbus command that builds a compilation for a timeline and day range and reports the
 * result through a system notification. Constructing it with arguments first records a pending
 * Compilation, holding the timeline name and formatted dates, on the application. callCommand runs
 * CompileVideos.combineVideos and posts one of three notifications: success, no days, or failed.
 * Every notification uses one id, so each replaces the last. On success the notification opens the
 * video player with a back stack to the compilations screen; from Jelly Bean on it adds share and
 * optional rating actions. A local ACTION_COMPILATION_CREATED broadcast is also sent.
 */
package co.touchlab.android.onesecondeveryday.superbus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import co.touchlab.android.onesecondeveryday.CompilationsActivity;
import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.VideoPlayerActivity;
import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.Compilation;
import co.touchlab.android.onesecondeveryday.data.DmyDate;
import co.touchlab.android.onesecondeveryday.data.orm.Timeline;
import co.touchlab.android.onesecondeveryday.util.SharingHelper;
import co.touchlab.android.superbus.Command;
import co.touchlab.android.superbus.PermanentException;
import co.touchlab.android.superbus.TransientException;
import co.touchlab.android.superbus.provider.sqlite.SqliteCommand;
import co.touchlab.ir.IssueReporter;

import java.text.SimpleDateFormat;

/**
 * Command to combine videos and save to storage.
 *
 */
public class CreateCompilationCommand extends SqliteCommand
{
    /**
     * Every notification from this class uses this id, so a new one replaces the previous one and
     * clearCompilationNotification removes whichever is showing.
     */
    public static final int COMPILATION_COMPLETE_NOTIFICATION = 3737373;
    /**
     * Action set on the local broadcast sent after a successful compilation.
     */
    public static final String ACTION_COMPILATION_CREATED = "comp_created";

    /**
     * Day representations read by DmyDate.dmyDateFromRepresentation; combineVideos treats start as
     * inclusive and end as exclusive.
     */
    int start;
    int end;
    Timeline timeline;
    boolean uploadClips;


    /**
     * Pattern is month abbreviation, two-digit day and four-digit year, in the default locale.
     * SimpleDateFormat is not thread-safe, and this shared instance is used only by the
     * constructor.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM dd yyyy");


    public CreateCompilationCommand()
    {
        super();
        setPriority(15);
    }


    public CreateCompilationCommand(final Context context, Timeline timeline, final int start, final int end,
                                    final boolean uploadClips)
    {
        this();
        this.timeline = timeline;
        this.start = start;
        this.end = end;
        this.uploadClips = uploadClips;

        // The placeholder is set on the application at construction, before the command runs. It
        // holds only the timeline name and the formatted start and end days, and end is formatted
        // from the exclusive bound.
        Compilation compilation = new Compilation();
        compilation.timeline = timeline.name;
        compilation.startDay = sDateFormat.format(DmyDate.dmyDateFromRepresentation(start).getCalendar().getTime());
        compilation.endDay = sDateFormat.format(DmyDate.dmyDateFromRepresentation(end).getCalendar().getTime());
        OseApplication.getApplication(context).setPendingCompilation(compilation);
    }


    @Override
    public String logSummary()
    {
        return "Compilate them videos.";
    }


    @Override
    public boolean same(Command command)
    {
        // Returns false for any command, so no two of these ever compare as the same.
        return false;
    }


    @Override
    public void callCommand(Context context) throws TransientException, PermanentException
    {
        Compilation compilation = null;
        // Any exception from combineVideos, including SQL and IO failures, is wrapped as a
        // PermanentException and never as a TransientException.
        try
        {
            compilation = CompileVideos.combineVideos(context, timeline, start, end, uploadClips);
        }
        catch (Exception e)
        {
            throw new PermanentException(e);
        }

        // Three outcomes: a null compilation means failure, a null file path means there were no
        // days to join, and anything else is a success.
        if (compilation != null)
        {
            if (compilation.fileAbsPath != null)
            {
                updateSuccessfulNotification(compilation, context);
            }
            else
            {
                updateBlankCompilationNotification(compilation, context);
            }
        }
        else
        {
            updateFailedNotification(context);
        }
    }


    /**
     * Plain notification with no content intent or auto-cancel; ticker is used as both title and
     * ticker text.
     */
    public static void notify(String ticker, String compilationError, Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder.setContentTitle(ticker).setTicker(ticker).setContentText(compilationError)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.nf_ose_white_large))
                .setSmallIcon(R.drawable.ic_stat_main);

        notificationManager.notify(COMPILATION_COMPLETE_NOTIFICATION, notificationBuilder.build());
    }


    public static void clearCompilationNotification(Context c)
    {
        NotificationManager notificationManager = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(COMPILATION_COMPLETE_NOTIFICATION);
    }


    private void updateBlankCompilationNotification(Compilation compilation, Context context)
    {
        String s = context.getString(R.string.no_days_to_concat);
        notify(s, s, context);
    }


    private void updateFailedNotification(Context context)
    {
        String s = context.getString(R.string.compilation_failed);
        notify(s, s, context);
    }


    /**
     * Cancels any earlier notification under the shared id, builds a tappable one, and then
     * broadcasts to the UI.
     */
    private void updateSuccessfulNotification(Compilation compilation, Context context)
    {
        Log.i("CreateCompilationCommand", "updateSuccessfulNotification compilation = " + compilation.toString());

        String compilationName = compilation.startDay + " - " + compilation.endDay;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(COMPILATION_COMPLETE_NOTIFICATION);
        Intent compIntent = new Intent(context, VideoPlayerActivity.class);

        // The compilation uri is set as the intent data so the player opens that video; title and
        // icon go in as extras.
        compIntent.setData(compilation.uri);
        compIntent.putExtra("title", compilationName);
        compIntent.putExtra("icon", R.drawable.ic_compilations);

        PendingIntent contentIntent;
        // Tries a back stack to CompilationsActivity first; on any exception it falls back to a
        // plain activity PendingIntent with no flags.
        try
        {
            // Use the compat back stack for proper back navigation
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(CompilationsActivity.class);
            taskStackBuilder.addNextIntent(compIntent);
            // FLAG_ONE_SHOT lets this PendingIntent fire once; FLAG_UPDATE_CURRENT replaces extras
            // of a matching existing one.
            contentIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        catch (Exception e)
        {
            // Use normal intent
            contentIntent = PendingIntent.getActivity(context, 0, compIntent, 0);
        }

        // The "complete" string becomes the title and ticker, and tickerStr becomes the content
        // text.
        String compilationError = context.getString(R.string.compilation_complete);
        String tickerStr = context.getString(R.string.compilation_touch, compilationName);

        int iconId = R.drawable.ic_stat_main;
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.nf_ose_white_large);

        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setContentTitle(compilationError)
                .setTicker(compilationError)
                .setContentText(tickerStr)
                .setSmallIcon(iconId)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setContentIntent(contentIntent).setLargeIcon(largeIcon);

        Notification notification;

        // Actions and the big-picture style are used only from Jelly Bean on; older versions get
        // the basic notification from getNotification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            // The rating action is a clone of compIntent with the SHOW_RATINGS_SCREEN extra.
            // Request codes 0, 2213 and 1212 keep the content, rating and share PendingIntents
            // distinct.
            if(AppPreferences.getInstance(context).isShowingReminder())
            {
                Intent ratingIntent = (Intent)compIntent.clone();
                ratingIntent.putExtra("SHOW_RATINGS_SCREEN", true);

                PendingIntent ratingDirectPendingIntent = PendingIntent.getActivity(context, 2213, ratingIntent,
                        0);

                notificationBuilder.addAction(R.drawable.ic_action_star,
                        context.getString(R.string.rate_1se), ratingDirectPendingIntent);
            }

            Intent shareIntent = SharingHelper.createShareVideoChooser(context, compilation.uri);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent sharePendingIntent = PendingIntent.getActivity(context, 1212, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.addAction(R.drawable.ic_action_share,
                    context.getString(R.string.share), sharePendingIntent);

            // The thumbnail is looked up by compilation.id in MediaStore; if none is found, the
            // notification is built without the big picture.
            Bitmap thumbBitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                    compilation.id, MediaStore.Images.Thumbnails.MINI_KIND, null);

            if (thumbBitmap == null)
            {
                notification = notificationBuilder.build();
            }
            else
            {
                notification = new Notification.BigPictureStyle(notificationBuilder).setSummaryText(tickerStr).
                        bigPicture(thumbBitmap).build();
            }
        }
        else
        {
            notification = notificationBuilder.getNotification();
        }

        notificationManager.notify(COMPILATION_COMPLETE_NOTIFICATION, notification);

        /* notify UI */
        Intent intent = (Intent) compIntent.clone();
        intent.setAction(ACTION_COMPILATION_CREATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * After the superclass handling, posts the failure notification and sends an issue report with
     * the exception.
     */
    @Override
    public void onPermanentError(Context context, PermanentException e)
    {
        super.onPermanentError(context, e);
        updateFailedNotification(context);

        IssueReporter.sendIssueReport(context, true, "CreateCompilationCommand failed", e, OseApplication.createIssueParams(context));
        e.printStackTrace();
    }
}
