/*
 * Application entry point that sets up crash reporting, optional Flurry analytics, data migration,
 * typefaces and a thumbnail bitmap cache as the process starts. Two jobs run off the main thread:
 * copying the Ffmpeg files on a single-thread executor, and queueing crowd download and update
 * commands on a new thread. It also hands out shared objects to the rest of the app: the media
 * cache, the bitmap cache, a lock-guarded last location and a lazily built analytics Tracker.
 * getApplication casts any Context's application context to this class.
 */
package co.touchlab.android.onesecondeveryday;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.ffmpeg.Ffmpeg;
import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.superbus.DownloadCrowdsCommand;
import co.touchlab.android.onesecondeveryday.superbus.UpdateSecretCrowdsCommand;
import co.touchlab.android.onesecondeveryday.tasks.persisted.PersistedTaskQueueFactory;
import co.touchlab.android.onesecondeveryday.widget.OseTypeface;
import co.touchlab.android.threading.tasks.persisted.PersistedTaskQueue;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Main application class
 */
public class OseApplication extends MultiDexApplication implements FlurryAgentListener{

    public static final boolean BETA = true;
    private InMemoryMediaCache mediaCache;
    public static int version;

    private BitmapLruCache mCache;

    /**
     * The memory cache gets one twelfth of the heap through setMemoryCacheMaxSizeUsingHeapSize.
     */
    public static final float CACHE_HEAP_SIZE_RATIO = 1f / 12f;

    public OseApplication() {
        // The media cache is constructed here but only started in initCache, during onCreate.
        mediaCache = new InMemoryMediaCache(this);
    }

    /**
     * The single-thread executor runs submitted jobs one at a time, in order; onCreate uses it for
     * the Ffmpeg copy.
     */
    ExecutorService exe = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        // The preference defaults to true, so Flurry stays off until the preference has been
        // written as false, which PrivacyActivity does when its checkbox is left unchecked.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_DISABLE_TRACKING",true)) {
            registerFlurry();
        }

        TouchlabLog.i(OseApplication.class, "chips: " + Build.CPU_ABI + "/" + Build.CPU_ABI2);

        version = 0;
        // If the package lookup fails, version stays 0 and DataMigrator.migrate is not called.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
            DataMigrator.migrate(this, version);
        } catch (PackageManager.NameNotFoundException e) {
        }

        new OseTypeface(this);
        
        initCache();

        // Both identifiers come from AppPreferences, so crash reports carry the app user's full
        // and short ids.
        Crashlytics.setUserIdentifier(AppPreferences.getInstance(this).getUserAppId());
        Crashlytics.setUserName(AppPreferences.getInstance(this).getShortUserAppId());

        exe.execute(new Runnable() {
            @Override
            public void run() {
                copyFfmpeg();
            }
        });

        // The queue is fetched and fed on a separate thread, so any disk work it does on first
        // access stays off the main thread.
        new Thread() {
           @Override public void run() {
              PersistedTaskQueue persistedTaskQueue =
                      PersistedTaskQueueFactory.getInstance(OseApplication.this.getApplicationContext());
              persistedTaskQueue.execute(new DownloadCrowdsCommand());
              persistedTaskQueue.execute(new UpdateSecretCrowdsCommand());
           }
        }.start();
    }

    public void registerFlurry(){
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withListener(this)
                .withCaptureUncaughtExceptions(false)
                .build(this, "FLURRY_API_KEY_PLACEHOLDER");
    }

    private void initCache(){
        mediaCache.startup();

        // Thumbnails are kept on disk under a thumbs folder in the app cache directory; mkdirs is
        // a no-op if the folder already exists.
        File cacheLocation = new File(getCacheDir() + "/thumbs");
        cacheLocation.mkdirs();

        BitmapLruCache.Builder builder = new BitmapLruCache.Builder(this);

        // Bitmap recycling is disabled, so the cache never recycles bitmaps that views may still
        // be drawing.
        builder.setRecyclePolicy(BitmapLruCache.RecyclePolicy.DISABLED);

        builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize(CACHE_HEAP_SIZE_RATIO);

        builder.setDiskCacheEnabled(true).setDiskCacheLocation(cacheLocation);

        mCache = builder.build();
    }

    private void copyFfmpeg() {
        SharedPreferences prefs = AppPreferences.getInstance(this).getPrefs();

        boolean forceCopy = false;

        // The copy is forced only until the marker preference exists, which means on the first run
        // that reaches this code; after that, firstStartup gets false.
        if(!prefs.contains("PREF_FIXED_MATERIAL_VIDEO_END2")){
            forceCopy = true;
        }
        TouchlabLog.d(getClass(), "Forcing copy of video files: " + forceCopy);

        Ffmpeg.getInstance(this).firstStartup(forceCopy);
        // The marker is written after firstStartup returns, so a run that fails inside
        // firstStartup will force the copy again on the next start.
        prefs.edit().putBoolean("PREF_FIXED_MATERIAL_VIDEO_END2",true).apply();
    }

    public InMemoryMediaCache getMediaCache(){
        return mediaCache;
    }

    public BitmapLruCache getBitmapCache(){
        return mCache;
    }

    public static OseApplication getApplication(Context context){
        return (OseApplication) context.getApplicationContext();
    }

    private Location location;

    /**
     * Location reads and writes share this object's lock, so callers on different threads see the
     * latest value set.
     */
    public synchronized Location getLocation() {
        return location;
    }

    public synchronized void setLocation(Location location) {
        this.location = location;
    }

    private void triggerStrictMode() {

        // The thread policy logs disk and network access on the current thread. API 11 and later
        // also flash the screen, and the VM policy there also watches for leaked closeables.
        if (Build.VERSION.SDK_INT >= 9) {
            StrictMode.ThreadPolicy.Builder builder = new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog();

            if (Build.VERSION.SDK_INT >= 11) {
                builder.penaltyFlashScreen();
            }

            StrictMode.setThreadPolicy(builder.build());

            StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()

                    .penaltyLog();

            if (Build.VERSION.SDK_INT >= 11) {
                vmPolicyBuilder.detectLeakedClosableObjects();
            }

            StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }
    }

    private Tracker tracker;

    /**
     * The Tracker is built once from the global_tracker XML on first call; the lock prevents two
     * threads from creating it twice.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }

        return tracker;
    }

    @Override
    public void onSessionStarted() {
        TouchlabLog.d(getClass(),"Flurry session started");
    }
}
