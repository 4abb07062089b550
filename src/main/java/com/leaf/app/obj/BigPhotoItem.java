/*
 * Plain holder for one large photo entry: an image URL or resource id, plus four display texts.
 */
package com.leaf.app.obj;

public class BigPhotoItem {
	public String url;
	public String mainText1;
	public String mainText2;
	public String bottomTextLeft;
	public String bottomTextRight;
	public int resourceId;
}
