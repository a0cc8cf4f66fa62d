package com.telvera.android.stepsapp.objects;

/**
 * Holds the listener a story screen implements for its status bar (StepStoryActivity). The bar
 * that drives a story screen is StoriesProgressView, which calls the same three methods, so only
 * the interface is needed here.
 */
public class StoryStatusView {

	public interface UserInteractionListener {
		void onNext();

		void onPrev();

		void onComplete();
	}
}
