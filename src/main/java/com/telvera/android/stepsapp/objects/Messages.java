/*
 * Holds one chat message: its text, time, a type string, sender and receiver ids and names, and
 * whether it is the current user's. Only the image URL has a setter.
 */
package com.telvera.android.stepsapp.objects;

import java.util.Date;

public class Messages {

	private String type;
	private String content;
	private Date time;
	private String receiver_id;
	private String user_id;
	private boolean isMine;
	private String sender_name;
	private String receiver_name;
	private String imageURL;

	/**
	 * isMine arrives as a Boolean and is unboxed, so a null argument throws NullPointerException;
	 * imageURL stays null until setImageURL is called.
	 */
	public Messages(String content,Date time, String receiver_id, String user_id,
			Boolean isMine, String type, String sender_name, String receiver_name) {

		this.type = type;
		this.content = content;
		this.time = time;
		this.receiver_id = receiver_id;
		this.user_id = user_id;
		this.isMine = isMine;
		this.sender_name = sender_name;
		this.receiver_name = receiver_name;
	}

	public void setImageURL(String url) {
		this.imageURL = url;
	}

	public String getType() {
		return type;
	}

	public String getReceiver() {
		return receiver_id;
	}

	/**
	 * Returns user_id.
	 */
	public String getSender() {
		return user_id;
	}

	public String getSender_name() {
		return sender_name;
	}

	public String getReceiver_name() {
		return receiver_name;
	}

	public String getMessage() {
		return content;
	}

	public boolean isMine() {
		return isMine;
	}

	public Date getDate() {
		return time;
	}

	public String getImageURL() {
		return imageURL;
	}
}
