/*
 * Holds one redemption's URL, message, details, location, points, datePure and qr as public
 * fields, all filled by the constructor.
 */
package com.telvera.android.stepsapp.objects;

public class RedemptionDetails {

	public String url;
	public String message;
	public String details;
	public String location;
	public long points;
	public long datePure;
	public String qr;

	public RedemptionDetails(String url, String message, String details, String location,
			 long points, long datePure, String qr) {

		this.url = url;
		this.message = message;
		this.details = details;
		this.location = location;
		this.points = points;
		this.datePure = datePure;
		this.qr = qr;
	}
}
