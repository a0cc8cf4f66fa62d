package com.telvera.android.stepsapp.activities;

import android.net.Uri;

import com.telvera.android.stepsapp.objects.StoryListener;

/**
 * One picture or video of a story in StepStoryTestActivity: a local file (filePath, uriPath null)
 * or an online one (filePath "", uriPath its download URL), with its type, its duration in ms and,
 * for local files, the user's name and the time text. Values are set only by the constructors.
 */
public class Item {

	private String filePath;
	private Uri uriPath;
	private String type;
	private boolean isOnline;
	private int duration;
	private String name;
	private String time;

	private StoryListener onCompleteListener;

	public Item(String filePath, Uri uriPath, String type, boolean isOnline, int duration) {
		this.filePath = filePath;
		this.uriPath = uriPath;
		this.type = type;
		this.isOnline = isOnline;
		this.duration = duration;
	}

	public Item(String filePath, Uri uriPath, String type, boolean isOnline, int duration, String name, String time) {
		this(filePath, uriPath, type, isOnline, duration);
		this.name = name;
		this.time = time;
	}

	public String getFilePath() {
		return filePath;
	}

	public Uri getUriPath() {
		return uriPath;
	}

	public String getType() {
		return type;
	}

	public boolean getIsOnline() {
		return isOnline;
	}

	public int getDuration() {
		return duration;
	}

	public String getName() {
		return name;
	}

	public String getTime() {
		return time;
	}

}
