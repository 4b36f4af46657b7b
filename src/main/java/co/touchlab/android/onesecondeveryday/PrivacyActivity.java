/*
 * First-run privacy screen that records consent and the user's tracking choice, then moves on to
 * Google Drive login. onCreate makes the two legal text views' links clickable and strips their
 * underlines. The agree button writes both preferences, registers Flurry at once if tracking was
 * not declined, starts the login activity and finishes. Back presses are swallowed, so agreeing is
 * the only way forward from this screen.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class PrivacyActivity extends Activity {
   private CheckBox mUsageDataCheckbox;

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.privacy_activity);

      // When checked, this box means the user declines usage tracking; its state is written as
      // PREF_DISABLE_TRACKING.
      mUsageDataCheckbox = (CheckBox)findViewById(R.id.usage_data_checkbox);

      // Make links clickable and get rid of underlines
      setupLinks((TextView)findViewById(R.id.by_tapping_agree_view));
      setupLinks((TextView)findViewById(R.id.privacy_3rd_bullet_text));
   }

   private void setupLinks(TextView textView) {
      // Let link be clickable and strip underlines
      textView.setMovementMethod(LinkMovementMethod.getInstance());
      PrivacyActivity.stripUnderlines(textView);
   }

   public void onAgreeButtonClick(View view) {
      saveAgreedToPrivacyFlag();// Remember user has agreed to policy
      saveDisableTrackingFlag(); // Save flag for disabling usage tracking

      // OseApplication.onCreate only registers Flurry at process start, so a user who allows
      // tracking gets it registered here without a restart.
      if (!mUsageDataCheckbox.isChecked()) {
         // If user not checked disable tracking, register Flurry now
         OseApplication.getApplication(this).registerFlurry();
      }

      // finish removes this screen from the back stack, so backing out of the login screen does
      // not return here.
      startActivity(new Intent(this, GoogleDriveLoginActivity.class));
      finish();
   }

   private void saveAgreedToPrivacyFlag() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

      final SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("PREF_AGREED_TO_PRIVACY",true);
      editor.apply();
   }

   private void saveDisableTrackingFlag() {
      final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("PREF_DISABLE_TRACKING",mUsageDataCheckbox.isChecked());
      editor.apply();
   }

   public static void stripUnderlines(TextView textView) {
      // The text must already be a Spannable, or this cast throws ClassCastException.
      Spannable s = (Spannable)textView.getText();
      URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
      // Each URLSpan is replaced by a URLSpanNoUnderline over the same start and end, so links
      // keep their targets and ranges but lose the underline.
      for (URLSpan span: spans) {
         int start = s.getSpanStart(span);
         int end = s.getSpanEnd(span);
         s.removeSpan(span);
         span = new URLSpanNoUnderline(span.getURL());
         s.setSpan(span, start, end, 0);
      }
      textView.setText(s);
   }

   private static class URLSpanNoUnderline extends URLSpan {
      URLSpanNoUnderline(String url) {
         super(url);
      }

      @Override
      public void updateDrawState(TextPaint ds) {
         super.updateDrawState(ds);
         // Underline is turned off after the parent sets its link styling, so the link colour
         // stays and only the underline goes.
         ds.setUnderlineText(false);
      }
   }

   @Override public void onBackPressed() {
      // Don't allow the user to back out of the activity
   }
}
