/*
 * Turns crowds JSON from the server into Crowd and Challenge records and stores them. loadCrowds
 * saves the splash text, parses every crowd with its challenges, and saves each crowd. It merges
 * each parsed challenge into any stored row with the same id and saves it, then passes the reply's
 * challenges and crowds to the query helpers' deletion calls. loadSecretCrowd does the same saving
 * for one crowd object that carries a secret code, with no deletion step. SQL and JSON errors are
 * rethrown as RuntimeException.
 */
package co.touchlab.android.onesecondeveryday.network;

import android.content.Context;

import co.touchlab.android.onesecondeveryday.data.AppPreferences;
import co.touchlab.android.onesecondeveryday.data.orm.Challenge;
import co.touchlab.android.onesecondeveryday.data.orm.ChallengeQueryHelper;
import co.touchlab.android.onesecondeveryday.data.orm.Crowd;
import co.touchlab.android.onesecondeveryday.data.orm.CrowdQueryHelper;
import co.touchlab.android.onesecondeveryday.util.JSONHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrowdsHelper
{

    /**
     * A missing splashText field makes getString throw JSONException, which surfaces as a
     * RuntimeException before anything is saved.
     */
    public static void loadCrowds(Context context, JSONObject crowdsReply) throws IOException
    {
        try
        {

            AppPreferences appPreferences = AppPreferences.getInstance(context);

            String partneredBy = crowdsReply.getString("splashText");
            appPreferences.setCrowdsPartnered(partneredBy);

            List<CrowdsHelper.CrowdItem> crowdItems = CrowdsHelper.parseCrowds(crowdsReply);

            List<Crowd> crowds = new ArrayList<>();

            // Each crowd is saved before its challenges, which point back at it through
            // challenge.crowd.
            for(CrowdsHelper.CrowdItem ci : crowdItems)
            {
                Crowd crowd = ci.crowd;

                CrowdQueryHelper.saveCrowd(context, crowd);

                crowds.add(crowd);

                for(Challenge tempChallenge : ci.challenges)
                {

                    Challenge challenge = copyChallengeData(context, tempChallenge, crowd);

                    ChallengeQueryHelper.saveChallenge(context, challenge);
                }

                // Called once per crowd with that crowd's parsed challenges and its localId; when
                // the reply has no challenges for the crowd, the list is empty.
                ChallengeQueryHelper.deleteForCrowdNoLongerInServer(context, ci.challenges, crowd.localId);

            }


            // Runs once after the loop with every crowd from the reply; when the reply has no
            // crowds array, the list passed is empty.
            CrowdQueryHelper.deleteNoLongerInServer(context, crowds);
        }
        catch(SQLException e)
        {
            throw new RuntimeException(e);
        }
        catch(JSONException e)
        {
           throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the stored challenge by the server id and overwrites the fields listed below from
     * the parsed copy. An existing row is updated in place, and any field not copied here keeps
     * its stored value; a new Challenge is used when none is found.
     */
    private static Challenge copyChallengeData(Context context, Challenge tempChallenge, Crowd crowd) throws SQLException
    {
        Challenge challenge = ChallengeQueryHelper.findChallengeForId(context, tempChallenge.localId);

        if(challenge == null)
            challenge = new Challenge();

        // Every listed field is overwritten, even ones the JSON omitted; those carry whatever
        // default a fresh Challenge has, not the stored value.
        challenge.crowd = crowd;
        challenge.displayOrder = tempChallenge.displayOrder;
        challenge.localId = tempChallenge.localId;
        challenge.background = tempChallenge.background;
        challenge.compiledVideoPath = tempChallenge.compiledVideoPath;
        challenge.contentEnd = tempChallenge.contentEnd;
        challenge.contentStart = tempChallenge.contentStart;
        challenge.description = tempChallenge.description;
        challenge.enabled = tempChallenge.enabled;
        challenge.ends = tempChallenge.ends;
        challenge.name = tempChallenge.name;
        challenge.start = tempChallenge.start;
        challenge.topText = tempChallenge.topText;
        challenge.tosText = tempChallenge.tosText;
        challenge.tosUrl = tempChallenge.tosUrl;
        challenge.teaserVideoPath = tempChallenge.teaserVideoPath;
        challenge.multiSubmission = tempChallenge.multiSubmission;
        challenge.freestyleSubmission = tempChallenge.freestyleSubmission;
        return challenge;
    }

    /**
     * Returns an empty list when crowds is missing or JSON null. Each array element must be a JSON
     * object, or the cast throws ClassCastException, which neither catch block in this class
     * handles.
     */
    public static List<CrowdsHelper.CrowdItem> parseCrowds(JSONObject crowdsReply) throws JSONException
    {
        List<CrowdsHelper.CrowdItem> crowds = new ArrayList<>();
        if(!crowdsReply.isNull("crowds"))
        {
            JSONArray jsonArray = crowdsReply.getJSONArray("crowds");
            int size2 = jsonArray.length();
            for(int i = 0; i < size2; i++)
            {
                JSONObject next = (JSONObject) jsonArray.get(i);
                CrowdsHelper.CrowdItem crowd = new CrowdsHelper.CrowdItem();
                crowd.crowd = fillCrowdBaseInfo(next);
                crowd.challenges = getChallenges(next);
                crowds.add(crowd);
            }
        }

        return crowds;
    }

    /**
     * Returns an empty list when challenges is missing or null; elements must be JSON objects for
     * the same cast reason as in parseCrowds.
     */
    private static List<Challenge> getChallenges(JSONObject next) throws JSONException
    {
        List<Challenge> challenges = new ArrayList<Challenge>();
        if(!next.isNull("challenges"))
        {
            JSONArray media = next.getJSONArray("challenges");

            int size3 = media.length();

            for(int j = 0; j < size3; j++)
            {
                JSONObject mediaJSONObject = (JSONObject) media.get(j);

                Challenge challenge = fillChallengeBaseInfo(mediaJSONObject);

                challenges.add(challenge);
            }
        }
        return challenges;
    }

    /**
     * id, displayOrder and active are required, because getInt and getBoolean throw JSONException
     * when the key is absent. The optional flags, dates and URLs are set only when their key is
     * present; otherwise the field keeps the default of a new Challenge.
     */
    private static Challenge fillChallengeBaseInfo(JSONObject mediaJSONObject) throws JSONException
    {
        Challenge challenge = new Challenge();
        challenge.localId = mediaJSONObject.getInt("id");
        challenge.displayOrder = mediaJSONObject.getInt("displayOrder");
        challenge.background = JSONHelper.getNullableString(mediaJSONObject, "background");
        challenge.description = JSONHelper.getNullableString(mediaJSONObject, "description");
        challenge.enabled = mediaJSONObject.getBoolean("active");
        challenge.name = JSONHelper.getNullableString(mediaJSONObject, "name");
        challenge.topText = JSONHelper.getNullableString(mediaJSONObject, "topText");
        if(mediaJSONObject.has("multiSubmission"))
        {
            boolean multi = mediaJSONObject.getBoolean("multiSubmission");
            challenge.multiSubmission = multi;
        }
        if(mediaJSONObject.has("freestyleSubmission"))
        {
            boolean free = mediaJSONObject.getBoolean("freestyleSubmission");
            challenge.freestyleSubmission = free;
        }
        if(mediaJSONObject.has("ends"))
        {
            String ends = mediaJSONObject.getString("ends");
            long endsLong = convertFromStringToLong(ends);
            challenge.ends = endsLong;
        }
        if(mediaJSONObject.has("start"))
        {
            String start = mediaJSONObject.getString("start");
            long startLong = convertFromStringToLong(start);
            challenge.start = startLong;
        }
        if(mediaJSONObject.has("contentStart"))
        {
            String contentStart = mediaJSONObject.getString("contentStart");
            long contentStartLong = convertFromStringToLong(contentStart);
            challenge.contentStart = contentStartLong;
        }
        if(mediaJSONObject.has("contentEnd"))
        {
            String contentEnd = mediaJSONObject.getString("contentEnd");
            long contentEndLong = convertFromStringToLong(contentEnd);
            challenge.contentEnd = contentEndLong;
        }
        if(mediaJSONObject.has("videoUrl"))
            challenge.compiledVideoPath = JSONHelper.getNullableString(mediaJSONObject, "videoUrl");
        if(mediaJSONObject.has("tosUrl"))
            challenge.tosUrl = JSONHelper.getNullableString(mediaJSONObject, "tosUrl");
        if(mediaJSONObject.has("tosText"))
            challenge.tosText = JSONHelper.getNullableString(mediaJSONObject, "tosText");
        if(mediaJSONObject.has("teaserUrl"))
            challenge.teaserVideoPath = JSONHelper.getNullableString(mediaJSONObject, "teaserUrl");
        return challenge;
    }

    /**
     * Parses a yyyy-MM-dd date in the device's default time zone into epoch milliseconds at local
     * midnight; for example, "2015-01-02" in UTC gives 1420156800000. Any text after the date,
     * such as a time part, is ignored, and unparseable text becomes a RuntimeException.
     */
    private static long convertFromStringToLong(String dateAsString)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            return dateFormat.parse(dateAsString).getTime();
        }
        catch(ParseException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * id and displayOrder are required ints; secretCode is not read here and is set only by
     * loadSecretCrowd.
     */
    private static Crowd fillCrowdBaseInfo(JSONObject next) throws JSONException
    {
        Crowd crowd = new Crowd();
        crowd.localId = next.getInt("id");
        crowd.displayOrder = next.getInt("displayOrder");
        crowd.brand = JSONHelper.getNullableString(next, "brand");
        crowd.brandIcon = JSONHelper.getNullableString(next, "brandIcon");
        crowd.brandListImage = JSONHelper.getNullableString(next, "brandListImage");
        crowd.brandListImagePortrait = JSONHelper.getNullableString(next, "brandListImagePortrait");
        return crowd;
    }


    /**
     * Expects the crowd object itself, not a wrapper with a crowds array, and it must contain
     * secretCode. Nothing is deleted, so stored challenges of this crowd that the server no longer
     * lists remain.
     */
    public static void loadSecretCrowd(Context context, JSONObject next)
    {
        try
        {
            Crowd crowd = fillCrowdBaseInfo(next);
            crowd.secretCode = next.getString("secretCode");
            CrowdQueryHelper.saveCrowd(context, crowd);


            List<Challenge> challenges = getChallenges(next);

            for(Challenge tempChallenge : challenges)
            {
                Challenge challenge = copyChallengeData(context, tempChallenge, crowd);
                ChallengeQueryHelper.saveChallenge(context, challenge);
            }
        }
        catch(SQLException e)
        {
            throw new RuntimeException(e);
        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Pairs one parsed crowd with its parsed challenges; the initial empty list is replaced by
     * getChallenges' result in parseCrowds.
     */
    private static class CrowdItem
    {
        Crowd crowd;
        List<Challenge> challenges = new ArrayList<Challenge>();
    }
}
