/*
 * Static wrappers that send named analytics events to Flurry, some with a map of string
 * parameters. Event and parameter names are private constants, so callers only pick a method and
 * pass a type, count or orientation. Timeline types are reported as "Classic" or "Freestyle"
 * through getValueForType. Compilation types expand into type, snippet and preset parameters built
 * by buildCompilationMap, which the start and success events share. Every parameter value is a
 * string, so numbers are converted with String.valueOf before logging.
 */
package co.touchlab.android.onesecondeveryday.util;

import android.support.annotation.NonNull;

import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper
{
    /**
     * Chooses which parameter set buildCompilationMap adds: Year, Month and Custom report as
     * Classic, and Freestyle reports as Freestyle.
     */
    public enum CompilationType {Year, Month, Custom, Freestyle}
    public static final String  VALUE_PHOTO                    = "Photo";
    public static final String  VALUE_VIDEO                    = "Video";
    private static final String TIMELINE_CREATED               = "Timeline Created";
    private static final String BANNER_SELECTED = "Banner Selected";
    private static final String BANNER_SEEN = "Banner Seen";
    private static final String USER_OPENED_TIMELINES          = "User Opened Timelines";
    private static final String USER_HITS_MASH_BUTTON          = "User Hits Mash Button";
    private static final String USER_CREATES_MASH_SUCCESSFULLY = "User Creates Mash Successfully";
    private static final String USER_STARTS_MASH_PROCESS       = "User Starts Mash Process";
    private static final String SETTINGS_VISITED = "Settings Visited";
    private static final String CROWDS_VISITED = "Crowds Visited";
    private static final String CROWD_SECOND_SUBMITTED = "Crowd Second Submitted";
    private static final String PARAM_COUNT                    = "Count";
    private static final String PARAM_DIRECTION                = "Direction";
    private static final String PARAM_TYPE                     = "Type";
    private static final String PARAM_PRESET                   = "Preset";
    private static final String PARAM_SNIPPETS                 = "Snippets";
    private static final String PARAM_SIZE_IN_GB               = "Size in GB";
    private static final String DIARY_FIRST_ENTRY              = "Diary First Entry";
    private static final String DIARY_EDITED              = "Diary Edited";
    private static final String GIF_SHARED             = "GIF Shared";
    private static final String GIF_CREATED             = "GIF created";
    private static final String TOTAL_SNIPPETS = "Total Snippets in All Timelines";
    private static final String STORAGE_USED = "Storage used";
    private static final String SNIPPET_CREATED = "Snippet Created";
    private static final String MASHED_VIDEO_SHARED = "Mashed Video Shared";
    private static final String USER_WATCHES_MASHED_VIDEO = "User Watches Mashed Video in App";
    private static final String USER_RECORDS_VIDEO_FROM_APP = "User Records Video from App";
    private static final String SNIPPET_SELECTED_FROM_RECORDED = "Snippet Selected from Recorded Video";
    private static final String SUPER_SECOND_CREATED = "Super Second Created";
    private static final String SUPER_SECOND_SELECTED = "Super Second Selected";
    private static final String FLUX_USED = "Flux Used";

    /**
     * Parameter key for the orientation label that logSnippet derives.
     */
    private static final String PARAM_SCREEN_ORIENTATION = "SCREEN_ORIENTATION";
    private static final String VALUE_CALENDAR                 = "Classic";
    private static final String VALUE_FREESTYLE                = "Freestyle";
    private static final String VALUE_FORWARD                  = "Forward";
    private static final String VALUE_PRESET                   = "Preset";
    private static final String VALUE_ALL                      = "All";
    private static final String VALUE_MONTH                    = "This Month";
    private static final String VALUE_YEAR                     = "This Year";
    private static final String VALUE_CUSTOM                   = "Custom";

    /**
     * Only orientation 1 is reported as Portrait; every other value, such as 0 or 2, is logged as
     * Landscape.
     */
    public static void logSnippet(Timeline.Type type, int orientation){

        String rotation = (orientation == 1) ? "Portrait" : "Landscape";

        Map<String, String> map = new HashMap<>();
        map.put( PARAM_TYPE, getValueForType(type) );
        map.put( PARAM_SCREEN_ORIENTATION, rotation);
        FlurryAgent.logEvent( SNIPPET_CREATED, map );
    }

    /**
     * Anything other than Calendar, null included, is reported as Freestyle.
     */
    private static String getValueForType(Timeline.Type type){
        return type == Timeline.Type.Calendar ? VALUE_CALENDAR: VALUE_FREESTYLE;
    }

    public static void logBannerSelected(){
        FlurryAgent.logEvent(BANNER_SELECTED);
    }

    public static void logBannerSeen(){
        FlurryAgent.logEvent(BANNER_SEEN);
    }

    /**
     * Sends only the Type parameter, mapped through getValueForType.
     */
    public static void logTimelineCreated(Timeline.Type type){
        Map<String, String> map = new HashMap<>();
        map.put( PARAM_TYPE,  getValueForType(type));
        FlurryAgent.logEvent( TIMELINE_CREATED, map );
    }

    public static void logOpenedTimelines(){
        FlurryAgent.logEvent( USER_OPENED_TIMELINES );
    }

    public static void logCompilationButtonPressed() {
        FlurryAgent.logEvent( USER_HITS_MASH_BUTTON );
    }

    /**
     * Start and success events carry identical parameters, so the two can be matched per
     * compilation type and clip count.
     */
    public static void logCompilationStart(CompilationType type, int clipCount){
        Map<String, String> map = buildCompilationMap( type, clipCount );
        FlurryAgent.logEvent( USER_STARTS_MASH_PROCESS, map );
    }

    public static void logCompilationSuccess(CompilationType type, int clipCount) {
        Map<String, String> map = buildCompilationMap( type, clipCount );
        FlurryAgent.logEvent( USER_CREATES_MASH_SUCCESSFULLY, map );
    }

    /**
     * Count and Direction=Forward are always present; e.g. Month with 42 clips gives Count "42",
     * Direction "Forward", Type "Classic", Snippets "Preset" and Preset "This Month". Custom and
     * Freestyle get no Preset key, and a null type throws NullPointerException at the switch.
     */
    @NonNull
    public static Map<String, String> buildCompilationMap(CompilationType type, int clipCount){
        Map<String, String> map = new HashMap<>();
        map.put( PARAM_COUNT, String.valueOf( clipCount ) );
        map.put( PARAM_DIRECTION, VALUE_FORWARD );
        switch( type ){
            case Year:
                map.put( PARAM_TYPE, VALUE_CALENDAR);
                map.put( PARAM_SNIPPETS, VALUE_PRESET);
                map.put( PARAM_PRESET, VALUE_YEAR );
                break;
            case Month:
                map.put( PARAM_TYPE, VALUE_CALENDAR);
                map.put( PARAM_SNIPPETS, VALUE_PRESET);
                map.put( PARAM_PRESET, VALUE_MONTH );
                break;
            case Custom:
                map.put( PARAM_TYPE, VALUE_CALENDAR);
                map.put( PARAM_SNIPPETS, VALUE_CUSTOM);
                break;
            case Freestyle:
                map.put( PARAM_TYPE, VALUE_FREESTYLE );
                map.put( PARAM_SNIPPETS, VALUE_ALL );
                break;
        }
        map.put( PARAM_COUNT, String.valueOf( clipCount ) );
        return map;
    }

    /**
     * These events are sent by name alone, with no parameters.
     */
    public static void logShare(){
        FlurryAgent.logEvent( MASHED_VIDEO_SHARED );
    }

    public static void logWatchedMashedVideo(){
        FlurryAgent.logEvent( USER_WATCHES_MASHED_VIDEO );
    }

    public static void logRecordVideoFromApp(){
        FlurryAgent.logEvent( USER_RECORDS_VIDEO_FROM_APP );
    }

    public static void logSnippetFromAppRecord(){
        FlurryAgent.logEvent( SNIPPET_SELECTED_FROM_RECORDED);
    }

    public static void logStorageUsed(float sizeInGb){
    }

    /**
     * The count is sent as a decimal string; e.g. 250 becomes "250".
     */
    public static void logTotalSnippets(int count){
        Map<String, String> map = new HashMap<>();
        map.put( PARAM_COUNT, String.valueOf( count ) );
        FlurryAgent.logEvent( TOTAL_SNIPPETS, map );
    }

    public static void logCrowdsVisited(){
        FlurryAgent.logEvent( CROWDS_VISITED );
    }

    public static void logCrowdSecondSubmitted(){
        FlurryAgent.logEvent(CROWD_SECOND_SUBMITTED);
    }

    public static void logSettingsVisited(){
        FlurryAgent.logEvent( SETTINGS_VISITED );
    }

    /**
     * The caller's string is passed through unchanged as the Type value.
     */
    public static void logFluxUsed(String type){
        Map<String, String> map = new HashMap<>();
        map.put( PARAM_TYPE, type );
        FlurryAgent.logEvent( FLUX_USED, map );
    }

    public static void logSuperSecondSelected(){
        FlurryAgent.logEvent(SUPER_SECOND_SELECTED);
    }

    public static void logSuperSecondCreated(){
        FlurryAgent.logEvent(SUPER_SECOND_CREATED);
    }
}
