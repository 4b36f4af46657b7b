/*
 * ORMLite row for one challenge that belongs to a crowd, with its schedule, media paths, location,
 * terms text and submission flags. The columns from clipDate onward are added to older databases
 * by DatabaseHelper.onUpgrade.
 */
package co.touchlab.android.onesecondeveryday.data.orm;

import com.j256.ormlite.field.DatabaseField;

public class Challenge
{
	public static final String CHALLENGE_ID = "challenge_id";

	/**
	 * Marked id=true rather than generated, so the value set before saving is the key that
	 * createOrUpdate matches on.
	 */
	@DatabaseField(id=true) public Integer localId;

	/**
	 * Stored as the crowd_id column that the query helpers filter on; foreignAutoRefresh loads the
	 * full Crowd whenever a challenge is read.
	 */
	@DatabaseField(foreign=true, foreignAutoRefresh=true) public Crowd crowd;
	@DatabaseField public String name;
	@DatabaseField public String description;
	@DatabaseField public Long start;
	@DatabaseField public Long ends;
	@DatabaseField public Long contentStart;
	@DatabaseField public Long contentEnd;
	@DatabaseField public String background;
	@DatabaseField public String compiledVideoPath;
	@DatabaseField public boolean enabled = false;
	@DatabaseField public String localClipPath;
	@DatabaseField public Double latitude;
	@DatabaseField public Double longitude;
	@DatabaseField public String tosText;
	@DatabaseField public String tosUrl;
	@DatabaseField public String topText;
	@DatabaseField public String emailAddress;
	@DatabaseField public int displayOrder;
	@DatabaseField public boolean hasVideoSubmitted;
	@DatabaseField public Long clipDate;
	@DatabaseField public String teaserVideoPath;
	@DatabaseField public String tags;
	@DatabaseField public boolean multiSubmission;
	@DatabaseField public boolean freestyleSubmission;


	@Override
	public String toString()
	{
		return "Challenge [localId=" + localId + ", name=" + name + ", description=" + description + ", mediaPath=" + localClipPath + "]";
	}

	public String getStringRepresentation()
	{
		// Needs crowd to be set; crowd 3 and challenge 7 give "3_7".
		return crowd.localId+"_"+localId;
	}


}
