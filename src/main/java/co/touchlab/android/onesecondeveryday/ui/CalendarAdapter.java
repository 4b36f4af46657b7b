/*
 * Grid adapter that shows one cell per DayShell, with thumbnail, day or month label, processing
 * spinner, selection mark and delete icon. getView binds a row to a day string. If the day's
 * details are not loaded yet and a local folder exists, it queues a LoadCalendarDayDetailTask;
 * when that task arrives on the event bus, applyData looks up whichever visible row now holds that
 * day and fills it. Rows are found by scanning allViews, so each day string must belong to at most
 * one row at a time. SectionIndexer support groups items by the first four digits of their ids.
 * The constructor registers with the event bus and builds a private Picasso, and cleanup undoes
 * both.
 */
package co.touchlab.android.onesecondeveryday.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import co.touchlab.android.onesecondeveryday.R;
import co.touchlab.android.onesecondeveryday.storage.DayShell;
import co.touchlab.android.onesecondeveryday.tasks.AbstractClipMakerTask;
import co.touchlab.android.onesecondeveryday.tasks.LoadCalendarDayDetailTask;
import co.touchlab.android.onesecondeveryday.tasks.data.Day;
import co.touchlab.android.onesecondeveryday.tasks.data.Timeline;
import co.touchlab.android.onesecondeveryday.tasks.queries.ProcessingQuery;
import co.touchlab.android.onesecondeveryday.tasks.utils.DayHelper;
import co.touchlab.android.onesecondeveryday.util.StringUtils;
import co.touchlab.android.threading.eventbus.EventBusExt;
import co.touchlab.android.threading.tasks.TaskQueue;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CalendarAdapter extends BaseAdapter implements SectionIndexer {
    private final Context context;
    private final Picasso picassoInstance;
    /**
     * Kept so clearPicassoCache can empty the memory cache of this adapter's own Picasso instance.
     */
    private final LruCache lruCache;
    List<DayShell> items;
    /**
     * Running scale animators, keyed by the hashCode of a row's thumbContainer. The field is
     * static, and each constructor replaces it.
     */
    public static SparseArray<Animator> mAnimators;
    /**
     * Used as a set: key and value are both the position. Once a position is recorded it never
     * animates again, and nothing here removes entries, not even setItems.
     */
    private SparseIntArray mAnimatedPositions;
    private int mColumns;
    private int mColumnWidth;
    /**
     * Every row view this adapter has inflated. applyData, getDayViewFromAllViews and
     * viewHasDriveFolder all search it by dayString.
     */
    private Set<View> allViews;
    /**
     * Filled by getSections and null until it first runs; the section lookups read it.
     */
    private DateSection[] dateSectionArray;
    /**
     * Selection bounds as adapter positions; -1 means not set.
     */
    int mStartSelection = -1;
    int mEndSelection = -1;
    private static final int ANIMATION_DURATION = 500;
    /**
     * Upper bound for entrance animations. It starts at the last index, so every position can
     * animate, and animateView lowers it.
     */
    private int mLastAnimatedPosition;
    private Timeline timeline;

    public CalendarAdapter(Context context, Timeline timeline, List<DayShell> items){
        lruCache = new LruCache(context);
        picassoInstance = new Picasso.Builder(context.getApplicationContext())
                .memoryCache(lruCache)
                .build();

        mAnimatedPositions = new SparseIntArray();
        allViews = new HashSet<View>();
        this.context = context;
        this.timeline = timeline;
        // A null list becomes an empty one, so getCount and the loops never see null. Otherwise
        // the adapter keeps the caller's list object itself.
        if(items == null){
            items = new ArrayList<DayShell>();
        }
        this.items = items;

        getThumbDimens(context);
        mAnimators = new SparseArray<Animator>();
        //Animate all
        mLastAnimatedPosition = items.size() - 1;
        EventBusExt.getDefault().register(this);
    }

    public void cleanup()
    {
        EventBusExt.getDefault().unregister(this);
        picassoInstance.shutdown();
    }

    private void getThumbDimens(Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        mColumns = resources.getInteger(R.integer.calendar_grid_columns);
        // Integer division. On a 1080 px wide screen with 7 columns this gives 154, which
        // animateView uses for the pivot.
        mColumnWidth = (displayMetrics.widthPixels / mColumns);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder sh;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_calendar, null);

            sh = new ViewHolder(convertView);
            convertView.setTag(sh);
            allViews.add(convertView);
        } else {
            sh = (ViewHolder) convertView.getTag();
            // A recycled row may still have a scale animation running. Ending it, with its
            // listener removed, stops it from repainting this row once the row shows another day.
            clearAnimator(sh.thumbContainer.hashCode());
        }

        // applyData reads this back for selection and animation, since it finds the row by day and
        // not by position.
        sh.position = position;

        DayShell dayShell = getItem(position);
        // A recycled row may still name this day: only this row shows it now, so applyData and
        // later loads find this row and not a stale one.
        for (View other : allViews)
        {
            ViewHolder otherHolder = (ViewHolder) other.getTag();
            if (other != convertView && StringUtils.equals(otherHolder.dayString, dayShell.dayTitle))
            {
                otherHolder.dayString = null;
            }
        }
        // From here on this row is the only one that getDayViewFromAllViews can match for this
        // day.
        sh.dayString = dayShell.dayTitle;

        // Without loaded details, the cell is drawn at once from a Day parsed from the title. If
        // the day has a local folder, the details load on the "AsyncDay" queue, and
        // onEventMainThread redraws the cell when they arrive.
        if(dayShell.dayLoaded == null){
            if(dayShell.localFolder != null){
                TaskQueue taskQueue = TaskQueue.loadQueue(context, "AsyncDay", false);
                taskQueue.execute(new LoadCalendarDayDetailTask(dayShell));
            }
            applyData(DayHelper.fromString(dayShell.dayTitle));
        }else{
            applyData(dayShell.dayLoaded);
        }

        return convertView;
    }

    /**
     * Fills the visible row that currently holds this day, not a row passed in. An async result
     * that arrives after scrolling therefore lands on the right row, or on none at all.
     */
    public void applyData(Day day){
        View realView = getDayViewFromAllViews(day);
        if(realView != null){
            ViewHolder holder = (ViewHolder) realView.getTag();
            // isDayPorting also shows or hides the porting indicator. While a day is porting,
            // everything else in the row is left as it was.
            if (!isDayPorting(holder, day)) {
                ProcessingQuery processingQuery = new ProcessingQuery(DayHelper.fromDay(day), timeline);
                // The query on the clipper queue sets processingQuery.dayProcessing, and the lines
                // below read it right after the call returns.
                AbstractClipMakerTask.loadClipperQueue(context).query(processingQuery);
                boolean hasThumbnail = fillThumbnail(day, holder, realView, processingQuery.dayProcessing);
                fillText(day, holder, processingQuery.dayProcessing);

                // The delete icon shows only in manage mode, for a day that has a clip and is not
                // being processed.
                if (!processingQuery.dayProcessing && mIsManaging && day.hasClip)
                {
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.deleteIcon.setVisibility(View.GONE);
                }

                handleSelection(holder.position, holder);

                holder.processing.setVisibility(processingQuery.dayProcessing ? View.VISIBLE : View.GONE);

                animateView(holder.position, holder.thumbContainer, realView, hasThumbnail);
            }
        }
    }

    public View getDayViewFromAllViews(Day day){
        View ret = null;

        String dayString = DayHelper.fromDay(day);
        Iterator<View> viewIterator = allViews.iterator();
        while(viewIterator.hasNext()){
            View next = viewIterator.next();
            ViewHolder holder = (ViewHolder) next.getTag();
            // Only a visible row counts. A hidden row that still holds the day string is skipped.
            if (StringUtils.equals(holder.dayString, dayString) && next.getVisibility() == View.VISIBLE) {
                ret = next;
                break;
            }
        }

        return ret;
    }

    /**
     * Checks the first row bound to this day, visible or not, and looks up its DayShell by the
     * position stored in that row. Returns false when no row holds the day.
     */
    public boolean viewHasDriveFolder(Day day){
        boolean ret = false;

        String dayString = DayHelper.fromDay(day);
        for (View next : allViews)
        {
            ViewHolder holder = (ViewHolder) next.getTag();
            if (StringUtils.equals(holder.dayString, dayString))
            {
                DayShell dayShell = getItem(holder.position);
                if (dayShell.localFolder != null)
                {
                    ret = true;
                }
                break;
            }
        }

        return ret;
    }

    public void clearPicassoCache(){
        if(picassoInstance != null){
            lruCache.clear();
        }
    }

    /**
     * The event bus delivers this on the main thread when a LoadCalendarDayDetailTask event is
     * posted; the redraw uses the task's loaded day.
     */
    public void onEventMainThread(LoadCalendarDayDetailTask event){
        applyData(event.day);
    }

    /**
     * The first lines reset every indicator, because the row may be recycled from another day. The
     * return value is true only in the branch for videos without a thumbnail, and the Picasso
     * branch returns false.
     */
    private boolean fillThumbnail(final Day day, final ViewHolder holder, final View realView, boolean processing) {
        boolean hasThumbnail = false;
        realView.setBackgroundResource(R.color.material_gray);
        holder.imageIndicator.setVisibility(View.GONE);
        holder.videoIndicator.setVisibility(View.GONE);
        holder.thumbnail.setImageDrawable(null);
        holder.overlay.setVisibility(View.GONE);
        holder.thumbnailPathUrl = null;

        if (!processing && day.hasThumb && day.hasClip) {
            // A placeholder stays until Picasso's load of thumb.jpg from timeline/<day string>/
            // replaces it.
            holder.thumbnail.setImageResource(R.drawable.ic_action_clip_gray);
            holder.overlay.setVisibility(View.VISIBLE);
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            picassoInstance.
                    load(new File(timeline.getDirectoryPath() + File.separator + DayHelper.fromDay(day) + File.separator + "thumb.jpg"))
                    .into(holder.thumbnail);
        }
        else{
            picassoInstance.
                cancelRequest(holder.thumbnail);
            holder.overlay.setVisibility(View.GONE);

            if (!processing && (day.hasVideos)) {
                hasThumbnail = true;
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.videoIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.thumbnail.setImageBitmap(null);
                if (!processing && day.hasImages) {
                    holder.imageIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        if (DayHelper.isToday(day))
        {
            holder.todayMarker.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.todayMarker.setVisibility(View.GONE);
        }

        return hasThumbnail;
    }

    @Override
    public Object[] getSections()
    {
        // Assumes items are ordered, so that equal year prefixes sit next to each other. A new
        // section starts each time the four-digit id prefix changes. For example, ids starting
        // with 2014, 2014, 2015 give sections "2014" at 0 and "2015" at 2.
        List<DateSection> dateSections = new ArrayList<DateSection>();
        String lastStr = null;
        int index = 0;
        for (DayShell item : items)
        {
            String tmp = org.apache.commons.lang3.StringUtils.left(Integer.toString(item.getId()), 4);
            if (lastStr == null || !lastStr.equals(tmp))
            {
                lastStr = tmp;
                dateSections.add(new DateSection(tmp, index));
            }
            index++;
        }

        // Keeps the array for getPositionForSection and getSectionForPosition.
        dateSectionArray = new DateSection[dateSections.size()];
        return dateSections.toArray(dateSectionArray);
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {
        // Gives 0 when getSections has not run or there is only one section. Otherwise it indexes
        // the array directly, so sectionIndex must be in range.
        return dateSectionArray != null && dateSectionArray.length > 1 ? dateSectionArray[sectionIndex].position : 0;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        // Returns the last section whose start is at or before position.
        int ret = 0;
        if (dateSectionArray != null)
        {
            int index = 0;
            for (DateSection dateSection : dateSectionArray)
            {
                // With sections starting at 0 and 40, position 39 returns 0 and position 40
                // returns 1. A position past every start falls through to the last section.
                if (dateSection.position > position)
                {
                    return Math.max(index - 1, 0);
                }
                index++;
            }

            ret = dateSectionArray.length - 1;
        }

        return ret;
    }

    private void fillText(Day day, ViewHolder holder, boolean processing) {
        // The first of a month shows month and year instead of weekday and date, except while the
        // day is being processed.
        if (day.day == 1 && !processing) {
            holder.firstContainer.setVisibility(View.VISIBLE);
            holder.regContainer.setVisibility(View.GONE);

            holder.month.setText(DayHelper.getMonthAbbr(day));
            holder.year.setText(String.valueOf(day.year));
        } else {
            holder.firstContainer.setVisibility(View.GONE);
            holder.regContainer.setVisibility(View.VISIBLE);

            holder.dayOfWeek.setText(DayHelper.getDayOfWeekAbbr(day));
            holder.dayOfMonth.setText(String.valueOf(day.day));
        }
    }

    /**
     * Holds a row's view lookups, made once at inflation. dayString ties the row to the day it
     * shows, and position is its last bound adapter position.
     */
    static class ViewHolder {
        public FrameLayout thumbContainer;
        public String dayString;
        public ImageView portIndicator;

        //        Reg
        public ViewGroup regContainer;
        TextView dayOfWeek;
        TextView dayOfMonth;

        //        First
        public ViewGroup firstContainer;
        TextView month;
        TextView year;

        // Main
        ImageView thumbnail;
        View overlay;
        ImageView videoIndicator;
        ImageView imageIndicator;

//        Progress
        ProgressBar processing;

        ImageView selector;

        ImageView deleteIcon;

        String thumbnailPathUrl;
        int position;
        private View todayMarker;

        ViewHolder(View parent)
        {
            regContainer = (ViewGroup) parent.findViewById(R.id.cal_reg_container);
            firstContainer = (ViewGroup) parent.findViewById(R.id.cal_first_container);

            dayOfWeek = (TextView) parent.findViewById(R.id.cal_day);
            dayOfMonth = (TextView) parent.findViewById(R.id.cal_date);
            month = (TextView) parent.findViewById(R.id.cal_month);
            year = (TextView) parent.findViewById(R.id.cal_year);
            thumbnail = (ImageView) parent.findViewById(R.id.cal_thumbnail);
            overlay = parent.findViewById(R.id.overlay);
            videoIndicator = (ImageView) parent.findViewById(R.id.cal_indicator);
            portIndicator = (ImageView) parent.findViewById(R.id.porting_indicator);
            imageIndicator = (ImageView) parent.findViewById(R.id.cal_img_indicator);
            processing = (ProgressBar) parent.findViewById(R.id.progress);
            selector = (ImageView) parent.findViewById(R.id.cal_selector);
            deleteIcon = (ImageView) parent.findViewById(R.id.cal_delete);
            thumbContainer = (FrameLayout) parent.findViewById(R.id.cal_thumb_container);
            todayMarker = parent.findViewById(R.id.today_marker);
        }
    }

    /**
     * A fast-scroll section. toString is the label shown, and position is the index of the first
     * item of that year.
     */
    public static class DateSection
    {
        public final String year;
        public final int position;

        public DateSection(String year, int position)
        {
            this.year = year;
            this.position = position;
        }

        @Override
        public String toString()
        {
            return year;
        }
    }

    private void handleSelection(int position, ViewHolder holder) {
        // With start 3 and end -1, only position 3 is marked. With start 3 and end 8, positions 3
        // through 8 are marked.
        if (mStartSelection >= 0
                && position >= mStartSelection
                && (position == mStartSelection || position <= mEndSelection)) {
            holder.selector.setVisibility(View.VISIBLE);
        } else {
            holder.selector.setVisibility(View.GONE);
        }
    }

    /**
     * Each position goes through here once. Later binds only set the background when hasThumb is
     * true. For a new position in a middle column, the column count is subtracted first; with 7
     * columns, position 10 is checked as 3 and position 14 stays 14. Position 0 and anything at or
     * above mLastAnimatedPosition never animate. A first-column animPos lowers that bound.
     */
    private void animateView(int position, View view, View row, boolean hasThumb) {
        if (mAnimatedPositions.indexOfKey(position) >= 0) {
            if (hasThumb) {
                row.setBackgroundResource(R.color.material_gray);
            }
        } else {
            mAnimatedPositions.put(position, position);
            int animPos = position;
            boolean isFirst = animPos % mColumns == 0;
            if (!isFirst) {
                animPos -= mColumns;
            }

            if (animPos < mLastAnimatedPosition && animPos > 0 && hasThumb) {
                // Pivot at half the column width, so the cell grows horizontally from its center.
                view.setPivotX(mColumnWidth / 2);
                final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f).setDuration(ANIMATION_DURATION);
                final View finalRow = row;
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the scale-in finishes, the row background is set to the same gray
                        // that fillThumbnail applied.
                        finalRow.setBackgroundResource(R.color.material_gray);
                    }
                });
                animator.start();
                // Stored by container hash, so clearAnimator can end it when the row is recycled.
                mAnimators.put(view.hashCode(), animator);
                if (animPos % mColumns == 0) mLastAnimatedPosition = animPos;
            }
        }
    }

    private void clearAnimator(int hashCode) {
        Animator animator = mAnimators.get(hashCode);
        if (animator != null) {
            // Listeners are removed before end(), so ending does not fire onAnimationEnd and
            // repaint a row that now shows another day; end() snaps the scale to 1.
            animator.removeAllListeners();
            animator.end();
        }
        mAnimators.remove(hashCode);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public List<DayShell> getItems() {
        return items;
    }

    @Override
    public DayShell getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return (position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return (position >= 0 && position < items.size()) ? items.get(position).getId() : 0;
    }

    /**
     * Keeps the new list object itself and resets the animation bound to its last index. Positions
     * already animated stay in mAnimatedPositions.
     */
    public void setItems(List<DayShell> keys) {
        items = keys;
        mLastAnimatedPosition = keys.size() - 1;
        notifyDataSetChanged();
    }

    public void setSelection(int startSelection, int endSelection) {
        setStartSelection(startSelection);
        setEndSelection(endSelection);
        notifyDataSetChanged();
    }

    public int getStartSelection() {
        return mStartSelection;
    }

    public void setStartSelection(int startSelection) {
        mStartSelection = startSelection;
    }

    public boolean hasStartSelection() {
        return mStartSelection >= 0;
    }

    public int getEndSelection() {
        return mEndSelection;
    }

    public void setEndSelection(int endSelection) {
        mEndSelection = endSelection;
    }

    public boolean hasEndSelection() {
        // An end selection counts only when a start is also set.
        return mStartSelection >= 0 && mEndSelection >= 0;
    }

    public void clearSelected() {
        setSelection(-1, -1);
        notifyDataSetChanged();
    }

    public void clear() {
        // Empties the list object the adapter holds, which is the one the caller passed in or set.
        items.clear();
        notifyDataSetChanged();
    }

    public synchronized String getSelectionString() {
        StringBuilder builder = new StringBuilder();
        Calendar calendar = new GregorianCalendar();
        if (hasStartSelection()) {
            // The id is parsed as the digit form with a 0-based month, which matches what
            // Calendar.set expects. Output is "start" or "start - end" in the sDateFormat pattern.
            Day startDate = DayHelper.fromInt(getItem(getStartSelection()).getId());
            calendar.set(startDate.year, startDate.month, startDate.day);
            String startDateStr = sDateFormat.format(calendar.getTime());
            builder.append(startDateStr);
            if (hasEndSelection()) {
                builder.append(" - ");
                Day endDate = DayHelper.fromInt(getItem(getEndSelection()).getId());
                calendar.set(endDate.year, endDate.month, endDate.day);
                String endDateStr = sDateFormat.format(calendar.getTime());
                builder.append(endDateStr);
            }
        }
        return builder.toString();
    }

    /**
     * Uses the default locale; it is static, so every adapter instance shares it.
     */
    public static final SimpleDateFormat sDateFormat = new SimpleDateFormat("MMM d, yyyy");
    private boolean mIsManaging;

    public boolean isManaging() {
        return mIsManaging;
    }

    public void startManaging() {
        mIsManaging = true;
        notifyDataSetChanged();
    }

    public void stopManaging() {
        // Notifies only when the mode actually changes.
        if (mIsManaging) {
            mIsManaging = false;
            notifyDataSetChanged();
        }
    }


    /**
     * Besides returning the flag, this shows or hides the porting indicator on the row. When
     * porting, it starts a fade in and out that repeats until clearAnimation stops it.
     */
    public Boolean isDayPorting(ViewHolder holder, Day day) {
        if (day.porting) {
            holder.portIndicator.setVisibility(View.VISIBLE);
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500); //You can manage the blinking time with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            holder.portIndicator.startAnimation(anim);
        } else {
            holder.portIndicator.setVisibility(View.GONE);
            holder.portIndicator.clearAnimation();
        }
        return day.porting;
    }
}
