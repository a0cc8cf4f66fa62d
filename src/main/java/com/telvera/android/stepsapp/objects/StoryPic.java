package com.telvera.android.stepsapp.objects;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one picture for 5000 ms, counts it down with a Timer in 1000 ms steps, then stops and
 * reports MOVE_TO_NEXT.
 */
public class StoryPic extends Story {

	private String TAG = "Story";
	private ImageView imageView;
	private Bitmap picture;
	/**
	 * Hides Story.parent; only this field is set.
	 */
	private Activity parent;
	private TimerTask task;
	private Timer timer;
	private boolean timerAlive;

	public StoryPic(ImageView imageView, String filePath, Activity parent) {

		this.parent = parent;
		this.timerAlive = false;
		this.imageView = imageView;

		// duration must stay a multiple of 1000. Otherwise it steps past 0 and never stops.
		task = new TimerTask() {

			@Override
			public void run() {
				// show the image for 5sec, then stop and move to the next story
				duration = duration - 1000;
				Log.d(TAG, "inside pic, " + duration + " ms left+");
				if (duration == 0) {

					cancel();
					stop(MOVE_TO_NEXT);
				}
			}
		};

		this.filePath = filePath;
		duration = 5000;
		isReady = false;
		isPlaying = false;
	}

	public StoryPic(Bitmap picture, String filePath, ImageView imageView, Activity parent) {

		this.parent = parent;
		this.timerAlive = false;
		this.imageView = imageView;

		task = new TimerTask() {
			
			@Override
			public void run() {
				// show the image for 5sec, then stop and move to the next story
				duration = duration - 1000;
				Log.d(TAG, "inside pic, " + duration + " ms left+");
				if (duration == 0) {

					cancel();
					stop(MOVE_TO_NEXT);
				}
			}
		};

		this.picture = picture;
		this.filePath = filePath;
		duration = 5000;
		isReady = false;
		isPlaying = false;
	}

	public void play() {

		Log.d(TAG, "playing picture");
		parent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				imageView.setVisibility(View.VISIBLE);
			}
		});

		// A cancelled Timer cannot schedule again, so a new one is made each time.
		if (timerAlive) {

			timer.cancel();
			Log.d(TAG, "removed " + timer.purge() + " timer tasks");
		}
		duration = 5000;
		timer = new Timer();
		timerAlive = true;
		isPlaying = true;
		Bitmap bitmap = BitmapFactory.decodeFile(filePath); // load the picture file from its path

		imageView.setImageBitmap(bitmap);

		// The first tick fires at once, so duration hits 0 after about 4 s: 4000, 3000, 2000,
		// 1000, 0. A TimerTask can be scheduled only once, so each play schedules a new one that
		// runs task.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				task.run();
			}
		}, 0, 1000);
	}

	public void play(LruCache cache) {

		Log.d(TAG, "playing file " + filePath + " timer is alive? " + timerAlive);
		// Evicting first leaves only this picture in the shared cache, under "pic", or nothing when
		// the file cannot be decoded.
		cache.evictAll();
		Bitmap bitmap = BitmapFactory.decodeFile(filePath); // load the picture file from its path
		Log.d(TAG, "bm is null " + ( bitmap == null) + " file path is " + filePath);

		if (bitmap != null) {
			cache.put("pic", bitmap);
		}

		parent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				imageView.setImageBitmap((Bitmap) cache.get("pic"));
				imageView.setVisibility(View.VISIBLE);
				imageView.bringToFront();
			}
		});
		
		// Reset before scheduling. The first tick comes after 1000 ms, so 0 is reached at about 5
		// s.
		duration = 5000;
		if (timerAlive) {
			timer.cancel();
		}
		timer = new Timer();
		timerAlive = true;
		isPlaying = true;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// show the image for 5sec, then stop and move to the next story
				duration = duration - 1000;
				Log.d(TAG, "StoryPic timer: " + duration);
				if (duration == 0) {
					stop(MOVE_TO_NEXT);
				}
			}
		}, 1000, 1000);
	}

	public void load() {
		isReady = true;
	}

	/**
	 * Only MOVE_TO_NEXT notifies the listener, which must be set by then.
	 */
	public void stop(int type) {

		if (timerAlive) {
			timer.cancel();
			timer.purge();
		}
		parent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				imageView.setVisibility(View.GONE);
			}
		});

		isPlaying = false;
		timerAlive = false;
		if (type == MOVE_TO_NEXT) {
			onCompleteListener.onStoryComplete(type);
		}
	}

	/**
	 * Resets only the countdown; no timer is scheduled.
	 */
	public void restart() {
		duration = 5000;
	}

	private StoryListener onCompleteListener;

	public void setOnCompleteListener(StoryListener listener) {
		onCompleteListener = listener;
	}

	@Override
	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * Leaves timerAlive true, so either play method restarts the countdown from 5000 ms.
	 */
	@Override
	public void pause() {

		isPlaying = false;
		if (timerAlive) {

			timer.cancel();
			timer.purge();
		}
		parent.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				imageView.setVisibility(View.GONE);
			}
		});
	}
}
