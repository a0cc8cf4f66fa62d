/*
 * StoryContainer calls it with STOP_PLAYING when playback ends or stops.
 */
package com.telvera.android.stepsapp.objects;

public interface StoryListener {
	void onStoryComplete(int type);
}
