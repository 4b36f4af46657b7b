/*
 * Runs a fixed tutorial in a ViewPager with Next and Skip controls, then marks it as seen in the
 * default shared preferences. It then sends the user to PrivacyActivity, or to
 * GoogleDriveLoginActivity when launched from login. Each page is a TutorialFragment that gets its
 * Tutorial as a Parcelable argument. Back and Next move one page at a time, and Next on the last
 * page ends the tutorial just as Skip does.
 */
package co.touchlab.android.onesecondeveryday;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends FragmentActivity{
  /**
   * Page count for the pager and the last-page test. It must not exceed the size of
   * buildTutorials, since getItem indexes that list by position.
   */
  public static final int        TUTORIAL_COUNT = 3;
  /**
   * Intent extra; when true and privacy was already accepted, ending the tutorial opens the Drive
   * login screen.
   */
  public static final String FROM_LOGIN = "FROM_LOGIN";

  private ViewPager mViewPager;
  private Button nextButton;

  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);

    initViews();
  }

  @Override
  protected void onStart(){
    super.onStart();
  }

  public void initViews(){
    setContentView(R.layout.activity_tutorial);

    mViewPager = (ViewPager)findViewById(R.id.pager);
    mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Do nothing
      }

      @Override
      public void onPageSelected(int position) {
        TouchlabLog.ua(TutorialActivity.class, "onPageSelected - " + position);
      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // Do nothing
      }
    });

    nextButton = (Button)findViewById(R.id.next_button);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onNextPressed(v);
      }
    });

    View skipButton = findViewById(R.id.skip);
    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        endTutorial();
      }
    });
  }

  public void endTutorial() {
    // The flag is written on a background thread, and navigation below does not wait for it to
    // finish.
    updatePreferences();
    boolean hasAgreedToPrivacy =
      PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREF_AGREED_TO_PRIVACY", false);
    // An unaccepted privacy agreement always leads to PrivacyActivity, whatever FROM_LOGIN says;
    // both branches close the tutorial.
    if(!hasAgreedToPrivacy){
      startActivity(new Intent(this, PrivacyActivity.class));
      finish();
    } else {
      if(getIntent().getBooleanExtra(FROM_LOGIN,false)){
        startActivity(new Intent(this, GoogleDriveLoginActivity.class));
      }

      finish();
    }
  }

  public void updatePreferences(){
    new Thread(new Runnable() {
      @Override public void run() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this);
        // Writes only when the flag is not already true; commit is synchronous, which is
        // acceptable on this worker thread.
        if(!prefs.getBoolean("tutorial", false)){
          SharedPreferences.Editor editor = prefs.edit();
          editor.putBoolean("tutorial", true);
          editor.commit();
        }
      }
    }).start();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState){
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onBackPressed() {
    // Back on the first page leaves the activity; on any other page it goes back one page.
    if(isFirstPage())
      super.onBackPressed();
    else
      mViewPager.setCurrentItem(getCurrent()-1);
  }


  public void onNextPressed(View v) {
    // With 3 pages the last index is 2, so Next on page 2 ends the tutorial, and on pages 0 and 1
    // it advances.
    if(isLastPage())
      endTutorial();
    else{
      mViewPager.setCurrentItem(getCurrent()+1);
    }
  }



  private boolean isLastPage() {
    return getCurrent() == TUTORIAL_COUNT-1;
  }

  private boolean isFirstPage() {
    return getCurrent() == 0;
  }

  private int getCurrent() {
    return mViewPager.getCurrentItem();
  }


  public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Rebuilds the whole list and picks the entry for this position; FragmentPagerAdapter calls
      // getItem only when that page's fragment does not exist yet.
      Fragment fragment = new TutorialFragment();
      List<Tutorial> tutorials = Tutorial.buildTutorials();
      Tutorial tutorial = tutorials.get(position);
      Bundle args = new Bundle();
      args.putParcelable("tutorial", tutorial);
      fragment.setArguments(args);
      return fragment;
    }

    @Override
    public int getCount() {
      return TUTORIAL_COUNT;
    }
  }

  /**
   * Resource ids for one tutorial page. The Parcel constructor must read fields in the same order
   * writeToParcel writes them: index, header, bottomText.
   */
  public static class Tutorial implements Parcelable{

    int index;
    int header;
    int bottomText;
    int background;


    boolean isTooltip;

    public Tutorial() {
    }

    public Tutorial(int index, int header, int image, int bottomText, int background, boolean isTooltip) {
      this.index = index;
      this.header = header;
      this.bottomText = bottomText;
      this.isTooltip = isTooltip;
      this.background = background;
    }

    static List<Tutorial> buildTutorials(){
      List<Tutorial> tuts = new ArrayList<Tutorial>();
      tuts.add(new Tutorial(0, R.string.tutorial_zero_title, R.drawable.tutorial_0, R.string.tutorial_zero_text, R.drawable.tutorial_bg_1, false));
      tuts.add(new Tutorial(2, R.string.tutorial_two_title, R.drawable.tutorial_2, R.string.tutorial_two_text, R.drawable.tutorial_bg_3, false));
      tuts.add(new Tutorial(3, R.string.tutorial_three_title, R.drawable.tutorial_3, R.string.tutorial_three_text, R.drawable.tutorial_bg_4, false));

      return tuts;
    }

    /**
     * Reads back in writeToParcel's order; changing one without the other shifts the values.
     */
    protected Tutorial(Parcel in){
      index = in.readInt();
      header = in.readInt();
      bottomText = in.readInt();
    }

    @Override
    public int describeContents(){
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
      dest.writeInt(index);
      dest.writeInt(header);
      dest.writeInt(bottomText);
    }

    public static final Parcelable.Creator<Tutorial> CREATOR = new Parcelable.Creator<Tutorial>(){
      @Override
      public Tutorial createFromParcel(Parcel in){
        return new Tutorial(in);
      }

      @Override
      public Tutorial[] newArray(int size){
        return new Tutorial[size];
      }
    };
  }
}
