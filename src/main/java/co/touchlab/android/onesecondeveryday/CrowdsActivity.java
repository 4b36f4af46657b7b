/*
 * Shows the crowds page in a JavaScript-enabled WebView. The URL comes from the
 * crowds.tagboard.url system property, or from a fixed default when the property is not set. The
 * progress bar stays up until the page finishes or reports an error, and the finished page's title
 * becomes the action bar title. Back walks the web history before leaving. The activity also
 * handles callbacks from the crowd list, which open ChallengesActivity, and from the secret code
 * dialog. A code is checked against the server in the background, the dialog is told the result,
 * and on success a GetSecretCrowdCommand is queued.
 */
package co.touchlab.android.onesecondeveryday;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import co.touchlab.android.onesecondeveryday.log.TouchlabLog;
import co.touchlab.android.onesecondeveryday.network.QueueClient;
import co.touchlab.android.onesecondeveryday.superbus.GetSecretCrowdCommand;
import co.touchlab.android.onesecondeveryday.tasks.persisted.PersistedTaskQueueFactory;

import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

/**
 * Crowds screen
 */

public class CrowdsActivity extends BaseSecondaryActivity implements CrowdsListFragment.CrowdListener, EnterSecretCodeDialog.CodeEnteredListener
{

	public static final String FRAGMENT_TAG = "fragment";


	/**
	 * Views
	 */
	private View mProgressBar;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_crowds);
		super.getWindow().setBackgroundDrawableResource(R.drawable.bg_window_crowds);
		initActionBar();

		loadWebView();
	}


	/**
	 * The client is attached before loadUrl so that the first load already reports finish and
	 * error callbacks.
	 */
	private void loadWebView()
	{
		mProgressBar = findViewById(R.id.progress_bar);
		mWebView = (WebView) findViewById(R.id.web_view);

		WebSettings webSettings = mWebView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient()
		{

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Passes -1 as the icon, as the plain initActionBar does.
				initActionBar(view.getTitle(), -1);
				hideProgressBar();
			}

			/**
			 * WebView network calls return errors on these callbacks, so we will handle them to provide good user-feedback.
			 */
			@TargetApi(23)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				super.onReceivedError(view, request, error);
				handleError();
			}

			// The older signature, used by platforms before the request-based callback; both paths
			// end in handleError.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				handleError();
			}

			// Hides the spinner and shows a long toast; the WebView keeps whatever it displayed.
			private void handleError()
			{
				hideProgressBar();
				Toast.makeText(CrowdsActivity.this, R.string.standard_network_error, Toast.LENGTH_LONG).show();
			}

		});

		showProgressBar();
		mWebView.loadUrl(System.getProperty("crowds.tagboard.url", "http://127.0.0.1:8765/v1/tagboard.html"));
	}

	private void showProgressBar()
	{
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar()
	{
		mProgressBar.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes only the back key. With no web history it calls finish() directly, so the
		// transition set in onBackPressed is not applied.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:

					if (mWebView != null && mWebView.canGoBack())
					{
						mWebView.goBack();
					}
					else
					{
						finish();
					}

					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	private void initActionBar()
	{
		initActionBar(getString(R.string.crowds), -1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_crowds, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home goes through onBackPressed so it gets the same transition; every item returns true,
		// marking it handled.
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Applied after super.onBackPressed, which has already called finish, so it sets the
		// closing animation.
		super.overridePendingTransition(R.anim.nudge_in_from_left, R.anim.slide_out_to_right);
	}

	/**
	 * Picks the slide direction from the inverse_anim flag; it only takes effect when called right
	 * after startActivity or finish.
	 */
	public void queueTransitions()
	{
		boolean inverse = getResources().getBoolean(R.bool.inverse_anim);
		if (inverse)
		{
			overridePendingTransition(R.anim.slide_in_from_top, android.R.anim.fade_out);
		}
		else
		{
			overridePendingTransition(R.anim.slide_in_from_bot, android.R.anim.fade_out);
		}
	}

	@Override
	public void onCrowdClicked(String brand, String brandLogoUrl, int crowdId)
	{
		// Records the crowd id and app version for analytics before opening that crowd's
		// challenges.
		TouchlabLog.sendAnalytics(this, "Crowds", "Click_Crowd_" + crowdId, String.valueOf(OseApplication.version), null);
		startActivity(ChallengesActivity.getLaunchIntent(this, brand, brandLogoUrl, crowdId));
		overridePendingTransition(R.anim.slide_in_from_right_dcel, R.anim.nudge_out_to_left);
	}

	public static Intent getLaunchIntent(Context context){
		return new Intent(context, CrowdsActivity.class);
	}

	@Override
	public void codeEntered(final String code)
	{
		// The network check runs off the main thread, and its result is applied back on the main
		// thread in onPostExecute.
		new AsyncTask<Void, Void, Boolean>() {

			public static final String PARAM_CODE = "secretCode";

			@Override
			protected Boolean doInBackground(Void... params)
			{
				QueueClient httpClient = new QueueClient(getString(R.string.crowds_url));
				// A 10000 ms connection timeout, which is 10 seconds.
				httpClient.setConnectionTimeout(10000);

				HttpResponse httpResponse = httpClient.get("secretCrowd",
						new ParameterMap().add(PARAM_CODE, code));

				// A 200 counts as success and a 404 or a null response as failure; every other
				// status also counts as success.
				return (httpResponse != null && httpResponse.getStatus() != 404);
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				super.onPostExecute(success);

				if (!isCancelled())
				{
					// The dialog is found by tag because it may have been recreated or dismissed
					// while the request ran; if it is gone, only the queueing below happens.
					EnterSecretCodeDialog frag = (EnterSecretCodeDialog) getSupportFragmentManager().findFragmentByTag(EnterSecretCodeDialog.TAG);
					if (frag != null)
					{
						frag.updateViews(success);
					}

					if (success)
					{
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								// Queued from a new thread so the persisted task queue is not
								// touched on the main thread.
								PersistedTaskQueueFactory.getInstance(getApplicationContext())
										.execute(new GetSecretCrowdCommand(code));
							}
						}).start();
					}
				}
			}
		}.execute();
	}
}
