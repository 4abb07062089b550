/*
 * Describes one entry of a side dropdown menu, with a title, an optional view tag, an icon from
 * either a drawable resource or a URL, and a click handler. toView inflates a new row view on each
 * call. A non-zero resource id takes precedence over the URL when both are set.
 */
package com.leaf.app.obj;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.app.util.F;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

public class RightSideMenuItem {
	/**
	 * An empty tag means toView sets no tag on the view.
	 */
	public String title = "", tag = "";
	public int imageResID = 0;
	public String iconUrl = "";
	public OnClickListener clicked;
	public RightSideMenuItem(String title, int imageResID, OnClickListener clicked){
		this.title = title;
		this.imageResID = imageResID;
	    this.clicked = clicked;
	}
	public RightSideMenuItem(String title, String iconUrl, OnClickListener clicked){
		this.title = title;
		this.iconUrl = iconUrl;
	    this.clicked = clicked;
	}

	public void setTag(String tag){
		this.tag = tag;
	}

	public void setTitle(String title){
		this.title = title;
	}

	public void setImageResID(int resId){
		this.imageResID = resId;
	}

	public View toView(Activity activity, ViewGroup parent) {
		return toView(activity, parent, 0);
	}

	/**
	 * load_priority controls how the resource icon loads: above 1 on API 11+ turns off async
	 * loading, and -1 forces the last setupResourcePhoto flag true even below API 11. The
	 * two-argument overload passes 0. Example: priority 2 on API 11+ gives runAsync false with the
	 * flag true.
	 */
	public View toView(Activity activity, ViewGroup parent, int load_priority) {
		// The icon is bounded to 20dp in both width and height.
		int smallImgMax = LeafUI.convertDpToPx(activity, 20);
		LayoutInflater inflater = LayoutInflater.from( activity.getBaseContext() );
		// Inflated against the parent for layout params but not attached; the caller adds the
		// view.
		View convertView = inflater.inflate(R.layout.infl_dropdown_item, parent, false);

		TextView text = (TextView)convertView.findViewById(R.id.text);
		text.setText(""+title);

		MyImageView img = (MyImageView)convertView.findViewById(R.id.img);
		if (imageResID != 0) {
			img.setVisibility(View.VISIBLE);
			img.runAsync = true;
			if (F.api11above()){
				if (load_priority > 1) {
					img.runAsync = false;
				}
			}

			img.setupResourcePhoto(imageResID, smallImgMax, smallImgMax, F.api11above() || load_priority == -1);
		} else if (iconUrl.length() > 0) {
			img.setVisibility(View.VISIBLE);
			img.filterColor = 0;
			img.runAsync = true;
			img.setupUrlPhoto_CacheOnly(iconUrl, 0, "rightsidemenu");
		}
		
		if (tag.length() > 0){
			convertView.setTag(tag);
		}
		// Without a listener the row is displayed but not clickable through this item.
		if (clicked != null){
			convertView.setOnClickListener(clicked);
		}
		return convertView;
	}

}
