package com.telvera.android.stepsapp.objects;

/**
 * enum of message send statuses
 */

public enum MessageSendStatus {
	/**
	 * Declaration order fixes ordinal(), so add new states at the end rather than in between.
	 */
	None,
	Sending,
	Uploading,
	Sent,
	Delivered,
	Failed
}
