package com.telvera.android.stepsapp.objects;

/**
 * Orders coupons by points, smallest first: 50 against 200 gives -150, so the 50-point coupon
 * sorts ahead.
 */
public class Coupon implements Comparable<Coupon>{

	private long points;
	private String code;
	private String title;
	private String url;
	private String description;
	private String terms;
	private String notes;
	private String imageUrl;
	private boolean available;
	private String qr;

	/**
	 * Fields a constructor does not take stay null. This one leaves description, terms and notes
	 * unset.
	 */
	public Coupon(long points, String code, String title, String url, String imageUrl, boolean available, String qr) {

		this.points = points;
		this.code = code;
		this.title = title;
		this.url = url;
		this.imageUrl = imageUrl;
		this.available = available;
		this.qr = qr;
	}

	public Coupon(long points, String code, String title, String url,String description,
			String imageUrl, boolean available, String qr) {

		this.points = points;
		this.code = code;
		this.title = title;
		this.url = url;
		this.description = description;
		this.imageUrl = imageUrl;
		this.available = available;
		this.qr = qr;
	}

	public Coupon(long points, String code, String title, String url,String description,
			String terms, String imageUrl, boolean available, String qr) {

		this.points = points;
		this.code = code;
		this.title = title;
		this.url = url;
		this.description = description;
		this.terms = terms;
		this.imageUrl = imageUrl;
		this.available = available;
		this.qr = qr;
	}

	public Coupon(long points, String code, String title, String url,String description,
			String terms, String notes, String imageUrl, boolean available, String qr) {

		this.points = points;
		this.code = code;
		this.title = title;
		this.url = url;
		this.description = description;
		this.terms = terms;
		this.notes = notes;
		this.imageUrl = imageUrl;
		this.available = available;
		this.qr = qr;
	}

	/**
	 * Leaves every string null, points 0 and available false until the setters fill them.
	 */
	public Coupon() {};

	/**
	 * Each get/set pair maps to one field: P points, C code, L title, U url, H description, J
	 * terms, K notes, Q imageUrl, F available, Q2 qr.
	 */
	public long getP() {
		return points;
	}
	public void setP(long points) {
		this.points = points;
	}
	public String getC() {
		return code;
	}
	public void setC(String code) {
		this.code = code;
	}
	public String getL() {
		return title;
	}
	public void setL(String title) {
		this.title = title;
	}
	public String getU() {
		return url;
	}
	public void setU(String url) {
		this.url = url;
	}
	public String getH() {
		return description;
	}
	public void setH(String description) {
		this.description = description;
	}
	public String getJ() {
		return terms;
	}
	public void setJ(String terms) {
		this.terms = terms;
	}
	public String getK() {
		return notes;
	}
	public void setK(String notes) {
		this.notes = notes;
	}
	public String getQ() {
		return imageUrl;
	}
	public void setQ(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public boolean getF() {
		return available;
	}
	public void setF(boolean available) {
		this.available = available;
	}

	public String getQ2() {
		return this.qr;
	}

	public void setQ2(String qr) {
		this.qr = qr;
	}

	public int compareTo(Coupon anotherCoupon) {
	    long compareCoupon = anotherCoupon.getP();

	    // ascending order
	    return (int) (this.points - compareCoupon);
	}

	/**
	 * Only qr and points are printed.
	 */
	public String toString() {

		return "[ qr=" + qr + ", points=" + points + "]";
	}
}
