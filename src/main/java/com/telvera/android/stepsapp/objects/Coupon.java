package com.telvera.android.stepsapp.objects;

/**
 * Orders coupons by points, smallest first: 50 against 200 gives -150, so the 50-point coupon
 * sorts ahead.
 */
public class Coupon implements Comparable<Coupon>{

	private long points;
	private String category;
	private String title;
	private String url;
	private String image1;
	private String image2;
	private String image3;
	private String redemptionType;
	private boolean featured;
	private String key;

	/**
	 * Fields a constructor does not take stay null. This one leaves image1, image2 and image3
	 * unset.
	 */
	public Coupon(long points, String category, String title, String url, String redemptionType, boolean featured, String key) {

		this.points = points;
		this.category = category;
		this.title = title;
		this.url = url;
		this.redemptionType = redemptionType;
		this.featured = featured;
		this.key = key;
	}

	public Coupon(long points, String category, String title, String url,String image1,
			String redemptionType, boolean featured, String key) {

		this.points = points;
		this.category = category;
		this.title = title;
		this.url = url;
		this.image1 = image1;
		this.redemptionType = redemptionType;
		this.featured = featured;
		this.key = key;
	}

	public Coupon(long points, String category, String title, String url,String image1,
			String image2, String redemptionType, boolean featured, String key) {

		this.points = points;
		this.category = category;
		this.title = title;
		this.url = url;
		this.image1 = image1;
		this.image2 = image2;
		this.redemptionType = redemptionType;
		this.featured = featured;
		this.key = key;
	}

	public Coupon(long points, String category, String title, String url,String image1,
			String image2, String image3, String redemptionType, boolean featured, String key) {

		this.points = points;
		this.category = category;
		this.title = title;
		this.url = url;
		this.image1 = image1;
		this.image2 = image2;
		this.image3 = image3;
		this.redemptionType = redemptionType;
		this.featured = featured;
		this.key = key;
	}

	/**
	 * Leaves every string null, points 0 and featured false until the setters fill them.
	 */
	public Coupon() {};

	/**
	 * Each get/set pair maps to one field: P points, C category, L title, U url, H image1, J
	 * image2, K image3, Q redemptionType, F featured, Q2 key.
	 */
	public long getP() {
		return points;
	}
	public void setP(long points) {
		this.points = points;
	}
	public String getC() {
		return category;
	}
	public void setC(String category) {
		this.category = category;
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
		return image1;
	}
	public void setH(String image1) {
		this.image1 = image1;
	}
	public String getJ() {
		return image2;
	}
	public void setJ(String image2) {
		this.image2 = image2;
	}
	public String getK() {
		return image3;
	}
	public void setK(String image3) {
		this.image3 = image3;
	}
	public String getQ() {
		return redemptionType;
	}
	public void setQ(String redemptionType) {
		this.redemptionType = redemptionType;
	}
	public boolean getF() {
		return featured;
	}
	public void setF(boolean featured) {
		this.featured = featured;
	}

	public String getQ2() {
		return this.key;
	}

	public void setQ2(String key) {
		this.key = key;
	}

	public int compareTo(Coupon anotherCoupon) {
	    long compareCoupon = anotherCoupon.getP();

	    // ascending order
	    return (int) (this.points - compareCoupon);
	}

	/**
	 * Only the key, labelled qr, and the points are printed.
	 */
	public String toString() {

		return "[ qr=" + key + ", points=" + points + "]";
	}
}
