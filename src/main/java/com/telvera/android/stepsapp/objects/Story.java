/*
 * Base type for playable story items, holding a file path, a duration and state flags;
 * StoryContainer drives its subclasses through play, stop and pause.
 */
package com.telvera.android.stepsapp.objects;

import android.app.Activity;
import android.util.LruCache;

public abstract class Story {

	protected String filePath;
	protected int duration;
	/**
	 * Boxed and null until a subclass sets them; StoryContainer tests isPlaying directly.
	 */
	protected Boolean isReady;
	protected Boolean isPlaying;
	protected Activity parent;
	protected int STOP_PLAYING = 1;
	protected int MOVE_TO_NEXT = 2;

	public int getDuration() {
		return duration;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public abstract boolean isPlaying();

	public abstract void play();

	public abstract void play(LruCache cache);

	public abstract void stop(int type);

	public abstract void pause();
}
