/*
 * Plays a list of Story items in order as one Story, sharing a bitmap LruCache sized to an eighth
 * of the maximum heap. After addStory calls, start() plays item 0. next() and prev() pause the
 * current item, move index, play the new item with the shared cache and update the
 * StoriesProgressView on the UI thread. currentStory is null until start() finds an item, so play,
 * pause, next, prev and stopCurrentitem need start() first.
 */
package com.telvera.android.stepsapp.objects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.util.ArrayList;

import jp.shts.android.storiesprogressview.StoriesProgressView;

public class StoryContainer extends Story {

	private ArrayList<Story> stories;
	private LruCache<String, Bitmap> cache;
	private Story currentStory;
	private Story storyDuration;
	/**
	 * Measured in kilobytes: a 256 MB heap gives 262144, so cacheSize is 32768. It is declared
	 * before cacheSize so that initializer can use it.
	 */
	private int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

	// Use 1/8th of the available memory for this memory cache.
	private int cacheSize = maxMemory / 8;
	private StoryListener onCompleteListener;
	private int index;
	private String TAG = "StoryContainer";
	private StoriesProgressView storiesProgressView;

	public StoryContainer(Activity parent, StoriesProgressView storiesProgressView) {

		this.parent = parent;
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		cache = new LruCache<String, Bitmap>(cacheSize) {

			// A 1080x1920 ARGB_8888 bitmap has 8294400 bytes, so it counts 8100 toward that limit.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};

		Log.d(TAG, "cache max size is " + cache.maxSize());
		this.storiesProgressView = storiesProgressView;
		currentStory = null;
		// An index of -1 means nothing has started yet.
		index = -1;
		stories = new ArrayList<>();
		isPlaying = false;
	}

	public int getTotalStoryDuration() {

		int numberStories = stories.size();
		int durationStories = 0;
		for(int i = 0; i < numberStories; ++i) {

			durationStories += stories.get(i).getDuration();
		}

		return durationStories;
	}

	/**
	 * Durations come in the same order as stories; progressPrev copies them into a long[].
	 */
	public int[] getStoryDurations() {

		int numberStories = stories.size();
		int[] storyDurations = new int[numberStories];
		for(int i = 0; i < numberStories; ++i) {

			storyDurations[i] = stories.get(i).getDuration();
		}

		return storyDurations;
	}

	public Story getCurrentItem() {
		return currentStory;
	}

	public void setOnCompleteListener(StoryListener listener) {
		isPlaying = false;
		onCompleteListener = listener;
	}

	/**
	 * MOVE_TO_NEXT goes to the current item. STOP_PLAYING drops all cached bitmaps and items and
	 * tells the listener. Any other value only clears isPlaying.
	 */
	public void stop(int type) {

		isPlaying = false;
		if (type == MOVE_TO_NEXT) {

			currentStory.stop(type);
		}

		if (type == STOP_PLAYING) {

			cache.evictAll();
			stories.clear();
			onCompleteListener.onStoryComplete(type);
		}
	}

	public void play() {

		isPlaying = true;
		Log.d(TAG, "StoryContainer play() playing file " + currentStory.getFilePath());
		currentStory.play();
	}

	@Override
	public void play(LruCache cache) {

		isPlaying = true;
		Log.d(TAG, "StoryContainer play() playing file " + currentStory.getFilePath());
		currentStory.play(this.cache);
	}

	public void addStory(Story story) {
		stories.add(story);
	}

	public void stopCurrentitem() {
		Log.d(TAG, "stop playing file " + currentStory.getFilePath());
		currentStory.stop(STOP_PLAYING);
		isPlaying = false;
	}

	public void next() {

		Log.d(TAG, "container next()");
		// With 3 items, calls at index 0 and 1 advance. The call at index 2 instead pauses the
		// item and reports STOP_PLAYING to the listener.
		if (index == stories.size() - 1) {

			Log.d(TAG, "container finished playback all files");
			currentStory.pause();
			onCompleteListener.onStoryComplete(STOP_PLAYING);
		} else {

			if (currentStory.isPlaying) {

				currentStory.pause();
			}
			++index;
			currentStory = stories.get(index);
			Log.d(TAG, "playing file " + currentStory.getFilePath());
			currentStory.play(this.cache);
			progressNext();
			showProgressbar();
		}
	}

	public void prev() {

		Log.d(TAG, "container prev()");
		//if its first in list, then there is no prev
		if (index == 0) {

			Log.d(TAG, "first in container");
		} else {

			if (currentStory.isPlaying) {

				currentStory.pause();
			}

			--index;
			currentStory = stories.get(index);

			Log.d(TAG, "playing file " + currentStory.getFilePath());
			currentStory.play(this.cache);
			progressPrev();
			showProgressbar();
		}
	}

	public Story get(int i) {
		return stories.get(i);
	}

	public void emptyContainer() {

		stories.clear();
		Log.d(TAG, "stories length " + stories.size());
	}

	/**
	 * On an empty list it only logs, leaving index at -1.
	 */
	public void start() {

		if (stories.size() > 0) {

			Log.d(TAG, "container start()");
			index = 0;
			isPlaying = true;
			currentStory = get(0);
			Log.d(TAG, "playing file " + currentStory.getFilePath());
			currentStory.play(this.cache);
			showProgressbar();
		} else {

			Log.d(TAG, "no files to play");
		}
	}

	private void showProgressbar() {

		// Views are changed through runOnUiThread, here and in both progress helpers.
		parent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				storiesProgressView.bringToFront();
			}
		});
	}

	private void progressNext() {

		Log.d(TAG, "StoriesProgressView.skip()");
		parent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				storiesProgressView.startStories(index);
			}
		});
	}

	/**
	 * Rebuilds the progress view for a step back: it is destroyed, given the count and durations
	 * again, then restarted at index.
	 */
	private void progressPrev() {

		Log.d(TAG, "StoriesProgressView.reverse()");
		parent.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				storiesProgressView.pause();
				storiesProgressView.destroy();
				long[] convertedDurations = new long[getStoryDurations().length];
				for(int i = 0; i < getStoryDurations().length; ++i) {

					convertedDurations[i] = getStoryDurations()[i];
				}
				storiesProgressView.setStoriesCount(stories.size());
				storiesProgressView.setStoriesCountWithDurations(convertedDurations);
				// parent must implement StoriesProgressView.StoriesListener, or this cast throws
				// ClassCastException.
				storiesProgressView.setStoriesListener((StoriesProgressView.StoriesListener) parent);
				storiesProgressView.startStories();
				storiesProgressView.startStories(index);
			}
		});

	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public int size() {
		return stories.size();
	}

	/**
	 * Leaves the container's isPlaying flag unchanged.
	 */
	public void pause() {
		currentStory.pause();
	}
}
