/*
 * Holds a piece of text with a type, where typeA, typeP and typeH give the type values; index
 * stays 0 when the two-argument constructor is used.
 */
package com.telvera.android.stepsapp.objects;

public class RedemptionText {

	public static final String typeA = "a";
	public static final String typeP = "p";
	public static final String typeH = "h";

	public String type;
	public String text;
	public int index;

	public RedemptionText(String type, String text) {

		this.type = type;
		this.text = text;
	}

	public RedemptionText(String type, String text, int index) {

		this.type = type;
		this.text = text;
		this.index = index;
	}
}
