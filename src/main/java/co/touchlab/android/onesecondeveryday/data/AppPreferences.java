/*
 * Wraps the app's default SharedPreferences in a process-wide singleton with typed getters and
 * setters for reminders, video size, sync state, banners, storage location and user identity.
 * Writes go through apply(), so later reads on the same instance see them before they reach disk.
 * Several values are derived rather than read back as stored: the video width follows the stored
 * height, the user app id is generated on first read, and the daily banner index resets when the
 * stored day-of-year differs from today.
 */
package co.touchlab.android.onesecondeveryday.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import co.touchlab.android.onesecondeveryday.OseApplication;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;

import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class AppPreferences {
  public static final String PREF_FIRST_LAUNCH = "first_launch";
  public static final String SUPER_SECONDS = "super_seconds";
  /**
   * Built lazily by getInstance. The constructor is private, so every caller shares this one
   * object.
   */
  private static AppPreferences INSTANCE;
  private final SharedPreferences mSp;

  public static final String LAST_BANNER_DAY_OF_YEAR = "LAST_BANNER_DAY_OF_YEAR";
  public static final String LAST_BANNER_ID = "LAST_BANNER_ID";
  public static final String DAILY_BANNER_INDEX = "DAILY_BANNER_INDEX";
  private static final String LAST_ANALYTICS_VERSION = "LAST_ANALYTICS_VERSION";
  private static final String INIT_SYNC_COMPLETE = "INIT_SYNC_COMPLETE";

  public static final String PREF_REMINDER = "free_reminder";
  public static final String PREF_HAS_CLIP = "has_clip";
  public static final String PREF_DRIVE_COUNT = "remind_drive_count";
  public static final String PREF_MORNING = "rem_morning";
  public static final String PREF_MIDDAY = "rem_midday";
  public static final String PREF_EVENING = "rem_evening";
  public static final String PREF_NIGHT = "rem_night";
  public static final String PREF_LATE = "rem_late";
  public static final String PREF_BIWEEKLY = "rem_crowds_biweekly";
  public static final String PREF_SHOW_CROWDS_INTRO = "prefs_crowds_into";
  public static final String PREF_CROWDS_SYNC = "crowds_sync";
  public static final String PREF_IS_FIRST = "is_first_time";
  public static final String PREF_TUTORIAL = "tutorial";
  public static final String PREF_WIFI_SYNC_ONLY = "wifi_sync_only";
  public static final String PREF_SAW_COMP_TOOLTIP = "saw_comp_tooltip";
  public static final String PREF_HAS_SCRUBBED = "has_scrubbed";
  public static final String CROWDS_PARTNERED = "crowds_partnered";
  public static final String LOCAL_PORT_DONE = "local_port_done";
  public static final String PREF_FIXED_MATERIAL_END_VIDEO =
      "PREF_FIXED_MATERIAL_VIDEO_END2";
  public static final String PREF_AREA = "pref_area";
  private static final String PREF_SHOW_BANNER = "PREF_SHOW_BANNER";
  public static final String PREF_DISABLE_TRACKING = "PREF_DISABLE_TRACKING";
  public static final String PREF_AGREED_TO_PRIVACY = "PREF_AGREED_TO_PRIVACY";
  public static final String PREF_CLEAN_ORPHANS = "clean_orphans2";
  public static final String PREF_CROWDS_NOTIFY_EMAIL = "notify_crowds_email";
  private static final String PREF_ADVANCED_CLIPPER = "PREF_ADVANCED_CLIPPER";
  private static final String PREF_VIDEO_HEIGHT = "PREF_VIDEO_HEIGHT";
  private static final String PREF_EMAIL = "PREF_EMAIL";
  private static final String PREF_EMAIL_CONFIRMED = "PREF_EMAIL_CONFIRMED";
  private static final String PREF_EXTERNAL_LOCATION = "PREF_EXTERNAL_LOCATION";
  private static final String PREF_BLOCK_QESETTINGS_DIALOG = "PREF_BLOCK_QESETTINGS_DIALOG";
  private static final String PREF_EXO_CLIPPER = "PREF_EXO_CLIPPER";
  private static final String PREF_NATIVE_COMPILE = "PREF_NATIVE_COPILE";
  private static final String PREF_NATIVE_PROCESSING = "PREF_NATIVE_PROCESSING";
  private static final String PREF_FIX_GREEN_LINE = "PREF_FIX_GREEN_LINE";
  private final String GOOGLE_ACCOUNT_NAME_KEY = "google_account_name";
  private static final String LATEST_CLIP_TIME = "LATEST_CLIP_TIME";
  private static final String PREF_SDCARD_PATH = "PREF_SDCARD_PATH";
  private static final String USER_APP_ID = "USER_APP_ID";
  private static final String PREF_LAST_SYNC_TIME = "PREF_LAST_SYNC_TIME";
  private static final String PREF_LAST_TIMELINE_NAME = "PREF_LAST_TIMELINE_NAME";
  private static final String PREF_LAST_APP_VERSION = "PREF_LAST_APP_VERSION";
  private static final String PREF_LAST_MIGRATION_MESSAGE_ID = "PREF_LAST_MIGRATION_MESSAGE_ID";

  /**
   * Synchronized so concurrent first calls cannot build two instances. The context is used only on
   * the first call, and later calls ignore it.
   */
  public static synchronized AppPreferences getInstance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new AppPreferences(context);
      // Empty preferences mean this is the first launch
      if (INSTANCE.getPrefs().getAll().size() < 1) {
        INSTANCE.setFirstLaunch(System.currentTimeMillis());
      }
    }

    return INSTANCE;
  }

  private AppPreferences(Context context) {
    mSp = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public boolean isReminderMorning() {
    // All time-slot reminder flags default to false when unset.
    return mSp.getBoolean(PREF_MORNING, false);
  }

  public boolean isReminderMidday(){
    return mSp.getBoolean(PREF_MIDDAY, false);
  }

  public boolean isReminderEvening(){
    return mSp.getBoolean(PREF_EVENING, false);
  }

  public boolean isReminderNight(){
    return mSp.getBoolean(PREF_NIGHT, false);
  }

  public boolean isReminderLate(){
    return mSp.getBoolean(PREF_LATE, false);
  }

  public boolean isReminderBiweekly(){
    return mSp.getBoolean(PREF_BIWEEKLY, false);
  }

  public boolean useNativeProcessing() {
    return mSp.getBoolean(PREF_NATIVE_PROCESSING, false);
  }

  public void setNativeProcessing(boolean b) {
    mSp.edit().putBoolean(PREF_NATIVE_PROCESSING, b).apply();
  }

  public void setFixGreenLine(boolean shouldFixGreenLine) {
    mSp.edit().putBoolean(PREF_FIX_GREEN_LINE, shouldFixGreenLine).apply();
  }

  public boolean shouldFixGreenLine() {
    return mSp.getBoolean(PREF_FIX_GREEN_LINE, false);
  }

  public boolean isInitSyncComplete() {
    return mSp.getBoolean(INIT_SYNC_COMPLETE, false);
  }

  public void setInitSyncComplete(boolean b) {
    mSp.edit().putBoolean(INIT_SYNC_COMPLETE, b).apply();
  }

  public void setCleanOrphans(boolean val) {
    SharedPreferences.Editor editor = mSp.edit();
    editor.putBoolean(PREF_CLEAN_ORPHANS, val);
    editor.apply();
  }

  public String getVideoSize() {
    // Returns the height alone as text, e.g. "1080" or "720", not a width-by-height pair.
    return Integer.toString(getVideoHeight());
  }

  public int getVideoWidth() {
    // Derived from the height: 1080 gives 1920, and any other height, such as 720, gives 1280.
    return isVideoHighRes() ? 1920 : 1280;
  }

  public int getVideoHeight() {
    // Below Lollipop the stored value is ignored and 720 is forced, so setHighRes(true) has no
    // effect there. From Lollipop on, an unset height defaults to 1080.
    return (lessThanVersion(Build.VERSION_CODES.LOLLIPOP)) ? 720 : mSp.getInt(
        PREF_VIDEO_HEIGHT, 1080);
  }

  public void setHighRes(boolean highRes) {
    // Only the height is stored; getVideoWidth and isVideoHighRes are computed from it.
    mSp.edit().putInt(PREF_VIDEO_HEIGHT, highRes ? 1080 : 720).apply();
  }

  public boolean isVideoHighRes() {
    return getVideoHeight() == 1080;
  }

  public String getSignInAccountName() {
    return mSp.getString(GOOGLE_ACCOUNT_NAME_KEY, null);
  }

  public boolean isShowingReminder() {
    // Defaults to true, so the reminder shows until stopReminder writes false.
    return mSp.getBoolean(PREF_REMINDER, true);
  }

  public void stopReminder() {
    mSp.edit().putBoolean(PREF_REMINDER, false).apply();
  }

  @SuppressLint("CommitPrefEdits")
  public void applyPreference(String pref, boolean bVal) {
    SharedPreferences.Editor editor = mSp.edit();
    editor.putBoolean(pref, bVal);
    editor.apply();
  }

  @SuppressLint("CommitPrefEdits")
  public void applyPreference(String pref, int iVal) {
    SharedPreferences.Editor editor = mSp.edit();
    editor.putInt(pref, iVal);
    editor.apply();
  }

  public SharedPreferences getPrefs() {
    return mSp;
  }

  public int getDrivePopupCount() {
    return mSp.getInt(PREF_DRIVE_COUNT, 0);
  }

  public void updateDriveReminderCount() {
    // Runs two separate applies: the has-clip flag is cleared, then the popup count is read and
    // incremented, e.g. 2 becomes 3.
    this.applyPreference(PREF_HAS_CLIP, false);
    this.applyPreference(PREF_DRIVE_COUNT, getDrivePopupCount() + 1);
  }

  private void updateLastSyncPullTimestampLocal(long ts,
                                                SharedPreferences.Editor prefEditor) {
    // Only stages the value in the caller's editor; nothing persists until that caller applies or
    // commits it.
    prefEditor.putLong(LAST_SYNC_PULL_MODIFIED_DATE_KEY, ts);
  }

  private static final String
      LAST_SYNC_PULL_MODIFIED_DATE_KEY =
      "last_sync_marker";

  public boolean hasScrubbed() {
    return mSp.getBoolean(PREF_HAS_SCRUBBED, false);
  }

  public void setHasScrubbed() {
    mSp.edit().putBoolean(PREF_HAS_SCRUBBED, true).apply();
  }

  public boolean hasSeenCompTooltip() {
    return mSp.getBoolean(PREF_SAW_COMP_TOOLTIP, false);
  }

  private void setFirstLaunch(long l) {
    SharedPreferences.Editor editor = mSp.edit();
    editor.putLong(PREF_FIRST_LAUNCH, l);
    editor.apply();
  }

  public boolean isFirstTime() {
    // Defaults to true until setNoLongerFirstTime stores false.
    return mSp.getBoolean(PREF_IS_FIRST, true);
  }

  public void setNoLongerFirstTime() {
    applyPreference(PREF_IS_FIRST, false);
  }

  public void setCrowdsSync(boolean downloaded) {
    mSp.edit().putBoolean(PREF_CROWDS_SYNC, downloaded).apply();
  }

  public boolean getCrowdsSync() {
    return mSp.getBoolean(PREF_CROWDS_SYNC, false);
  }

  public void setShowIntroScreen(boolean showIntroScreen) {
    mSp.edit().putBoolean(PREF_SHOW_CROWDS_INTRO, showIntroScreen).apply();
  }

  public boolean isShowIntroScreen() {
    return mSp.getBoolean(PREF_SHOW_CROWDS_INTRO, true);
  }

  public void setCrowdsPartnered(String s) {
    mSp.edit().putString(CROWDS_PARTNERED, s).apply();
  }

  public boolean isSuper() {
    return mSp.getBoolean(SUPER_SECONDS, false);
  }

  public void setLocalPortDone() {
    mSp.edit().putBoolean(LOCAL_PORT_DONE, true).apply();
  }

  public boolean isLocalPortDone() {
    return mSp.getBoolean(LOCAL_PORT_DONE, false);
  }

  public String getUserAppId() {

    // The first read creates a random UUID and stores it, so later calls return the same id until
    // the preferences are cleared.
    String ret = mSp.getString(USER_APP_ID, null);
    if (ret == null) {
      ret = UUID.randomUUID().toString();
      mSp.edit().putString(USER_APP_ID, ret).apply();
    }

    return ret;
  }

  public String getShortUserAppId() {
    // Takes the first five characters of the app id; StringUtils.left returns the whole string if
    // it is shorter.
    return StringUtils.left(getUserAppId(), 5);
  }

  public boolean isWifiOnly() {
    return mSp.getBoolean(PREF_WIFI_SYNC_ONLY, false);
  }

  public void setWifiOnly(boolean checked) {
    mSp.edit().putBoolean(PREF_WIFI_SYNC_ONLY, checked).apply();
  }

  public Day getLatestClipDay() {
    // The stored text is parsed by DayHelper. When nothing is stored, the fixed default string is
    // parsed instead.
    String dayString = mSp.getString(LATEST_CLIP_TIME, "20150101");
    return DayHelper.fromString(dayString);
  }

  public void setLatestClipTime(Day latestDay) {
    Day alreadyLatest = getLatestClipDay();
    // The stored day only moves forward: a day equal to or earlier than the stored one is ignored,
    // so the value acts as a running maximum.
    if (latestDay.compareTo(alreadyLatest) > 0) {
      mSp.edit().putString(LATEST_CLIP_TIME, DayHelper.fromDay(latestDay)).apply();
    }
  }

  public void setLastBannerDayOfYear() {
    // Stores today's day-of-year from the device calendar (1 to 366). The year is not kept.
    mSp.edit().putInt(LAST_BANNER_DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).apply();
  }

  public int getLastBannerDayOfYear() {
    return mSp.getInt(LAST_BANNER_DAY_OF_YEAR, -1);
  }

  /**
   * Returns the stored index only when the saved banner day matches today; otherwise it returns 1,
   * including when no day is saved (-1). Example: saved day 40 and today 41 returns 1 even if
   * index 3 was stored. Because only day-of-year is compared, the same day in another year also
   * matches.
   */
  public int getDailyBannerIndex() {
    int lastCheck = getLastBannerDayOfYear();
    int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

    if (today == lastCheck) {
      return mSp.getInt(DAILY_BANNER_INDEX, 1);
    }

    return 1;
  }

  public void setDailyBannerIndex(int index) {
    mSp.edit().putInt(DAILY_BANNER_INDEX, index).apply();
  }

  public int getLastBannerSeenId() {
    return mSp.getInt(LAST_BANNER_ID, 0);
  }

  public void setLastBannerSeenId(int id) {
    mSp.edit().putInt(LAST_BANNER_ID, id).apply();
  }

  public static boolean lessThanVersion(int checkVersion) {
    // Strictly less than, so a device running exactly checkVersion returns false.
    return Build.VERSION.SDK_INT < checkVersion;
  }

  public static boolean greaterThanOrEqualToVersion(int checkVersion) {
    return Build.VERSION.SDK_INT >= checkVersion;
  }

  public void setLastAnalyticsVersion() {
    mSp.edit().putInt(LAST_ANALYTICS_VERSION, OseApplication.version).apply();
  }

  public boolean hasSentAnalyticsForThisVersion() {
    int lastAnalyticsVersion = mSp.getInt(LAST_ANALYTICS_VERSION, -1);
    // An unset value reads as -1. The result is true once the stored version is at least the
    // running app version, e.g. stored 12 and running 12 gives true, while stored 11 gives false.
    return lastAnalyticsVersion >= OseApplication.version;
  }

  public void setUseExternalStorage(boolean useExternalStorage) {
    mSp.edit().putBoolean(PREF_EXTERNAL_LOCATION, useExternalStorage).apply();
  }

  public boolean shouldUseExternalStorage() {
    return mSp.getBoolean(PREF_EXTERNAL_LOCATION, false);
  }

  public void setLastSDCardPath(String lastSDCardPath) {
    mSp.edit().putString(PREF_SDCARD_PATH, lastSDCardPath).apply();
  }

  public String getSDCardPath() {
    // Returns an empty string, not null, when no path has been saved.
    return mSp.getString(PREF_SDCARD_PATH, "");
  }

  public void setUserEmail(String s) {
    mSp.edit().putString(PREF_EMAIL, s).apply();
  }

  public String getUserEmail() {
    return mSp.getString(PREF_EMAIL, null);
  }

  public void setUserEmailConfirmed() {
    mSp.edit().putBoolean(PREF_EMAIL_CONFIRMED, true).apply();
  }

  public boolean getUserEmailConfirmed() {
    return mSp.getBoolean(PREF_EMAIL_CONFIRMED, false);
  }

  public boolean getIsShowBanner() {
    return mSp.getBoolean(PREF_SHOW_BANNER, true);
  }

  public void setShowBanner(boolean isShowBanner) {
    mSp.edit().putBoolean(PREF_SHOW_BANNER, isShowBanner).apply();
  }

  public boolean isDecodingSettingsDialogBlocked() {
    return mSp.getBoolean(PREF_BLOCK_QESETTINGS_DIALOG, false);
  }

  public void setDecodingSettingsDialogBlocked(boolean isBlocked) {
    mSp.edit().putBoolean(PREF_BLOCK_QESETTINGS_DIALOG, isBlocked).apply();
  }

  public void saveLastSyncTime(long time) {
    mSp.edit().putLong(PREF_LAST_SYNC_TIME, time).apply();
  }

  public long getLastSyncTime() {
    // -1 means no sync time has been recorded.
    return mSp.getLong(PREF_LAST_SYNC_TIME, -1);
  }

  public void setLastTimelineName(String timelineName) {
    mSp.edit().putString(PREF_LAST_TIMELINE_NAME, timelineName).apply();
  }

  public String getLastTimelineName() {
    return mSp.getString(PREF_LAST_TIMELINE_NAME, null);
  }

  public int getLastAppVersion() {
    // 0 means no app version has been recorded.
    return mSp.getInt(PREF_LAST_APP_VERSION, 0);
  }

  public void setLastAppVersion(int version) {
    mSp.edit().putInt(PREF_LAST_APP_VERSION, version).apply();
  }

  public String getLastMigrationMessageId() {
    String id = mSp.getString(PREF_LAST_MIGRATION_MESSAGE_ID, "");
    // This guard means callers always get a non-null string.
    if (id == null) {
      id = "";
    }
    return id;
  }

  public void setLastMigrationMessageId(String messageId) {
    mSp.edit().putString(PREF_LAST_MIGRATION_MESSAGE_ID, messageId).apply();
  }
}
