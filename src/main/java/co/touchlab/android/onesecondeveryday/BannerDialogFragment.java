/*
 * Shows a dialog built from a LoadBannerTask.BannerResponse that is passed in as a serialized
 * fragment argument. createFragment stores the response, and onCreateView reads it back to load
 * the banner and button images from the files directory. onClick reads the response again to
 * choose what a tap opens, then dismisses the dialog. An image view gets the click listener only
 * after its file was opened and read without an IOException.
 */
package co.touchlab.android.onesecondeveryday;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The daily banner: the banner image and its button image, both saved by LoadBannerTask in the
 * files directory. A tap on either opens the banner's link, or else the challenge of its crowd.
 */
public class BannerDialogFragment extends DialogFragment implements View.OnClickListener
{
    public static final String TAG = "BannerDialogFragment";
    private static final String RESPONSE_ARG = "response";

    /**
     * The response is stored in the arguments Bundle so the system can rebuild the fragment with
     * it. getResponse reads it back each time it is needed.
     */
    public static BannerDialogFragment createFragment(LoadBannerTask.BannerResponse response)
    {
        BannerDialogFragment fragment = new BannerDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(RESPONSE_ARG, response);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for the no-title style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LoadBannerTask.BannerResponse response = getResponse();
        View view = inflater.inflate(R.layout.dialog_banner, container, false);
        showImage((ImageView) view.findViewById(R.id.banner_image), response.banner);
        showImage((ImageView) view.findViewById(R.id.banner_button), response.button);
        return view;
    }

    private LoadBannerTask.BannerResponse getResponse()
    {
        return (LoadBannerTask.BannerResponse) getArguments().getSerializable(RESPONSE_ARG);
    }

    /**
     * An image that was not downloaded leaves its view hidden.
     */
    private void showImage(ImageView imageView, String fileName)
    {
        // A null name and a name with no regular file behind it end the same way: the view is
        // hidden and gets no listener, so nothing invisible can be tapped.
        File file = fileName == null ? null : new File(getActivity().getFilesDir(), fileName);
        if(file == null || !file.isFile())
        {
            imageView.setVisibility(View.GONE);
            return;
        }
        try
        {
            // Read through a stream that is closed here: decodeFile's own close fails under the
            // JVM host.
            FileInputStream in = new FileInputStream(file);
            try
            {
                imageView.setImageBitmap(BitmapFactory.decodeStream(in));
            }
            finally
            {
                in.close();
            }
        }
        catch(IOException e)
        {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        LoadBannerTask.BannerResponse response = getResponse();
        // directUrl comes before the crowd, so a response with both opens the URL. A response with
        // neither launches nothing, and the dialog just closes.
        if(response.directUrl != null)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.directUrl)));
        }
        else if(response.crowdId > 0)
        {
            Intent intent = ChallengesActivity.getLaunchIntent(getActivity(), null, null, response.crowdId);
            // For example, crowdId 7 with challengeId 0 opens ChallengesActivity for crowd 7 with
            // no challenge_id extra.
            if(response.challengeId > 0)
            {
                intent.putExtra("challenge_id", response.challengeId);
            }
            startActivity(intent);
        }
        // Runs on every tap, whether or not an activity was started.
        dismiss();
    }
}
