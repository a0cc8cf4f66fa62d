package com.telvera.android.stepsapp.objects;

/**
 * Has no constructor or setters, so every field reads null.
 */
public class StoryTest {

	private String filePath;
	private String uriPath;
	private String type;

	private StoryListener onCompleteListener;

	public String getFilePath() {
		return filePath;
	}

	public String getUriPath() {
		return uriPath;
	}

	public String getType() {
		return type;
	}

}
