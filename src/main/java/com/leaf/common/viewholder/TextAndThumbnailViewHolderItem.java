/*
 * Looks up each child view of a single item layout by resource id, once, in the constructor, and
 * keeps the references in public fields. Callers can then fill in the texts, images, button and
 * checkbox without searching the view tree again.
 */
package com.leaf.common.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.leaf.common.R;
import com.leaf.common.view.MyImageView;

public class TextAndThumbnailViewHolderItem {
	
	public TextView centertext, text, text2, text3, centerrighttext, date, boxright, boxleft;
	public MyImageView imgright, img, imgTopLeftCorner;
	public View borderbtm, leftMarker;
	public Button btnright;
	public CheckBox checkbox;
	
	/**
	 * Any field whose id is absent under v stays null, because findViewById returns null. Callers
	 * must null-check fields that a given layout may lack.
	 */
	public TextAndThumbnailViewHolderItem(View v) {
		centertext = (TextView) v.findViewById(R.id.centertext);
		text = (TextView) v.findViewById(R.id.text);
		text2 = (TextView) v.findViewById(R.id.text2);
		text3 = (TextView) v.findViewById(R.id.text3);
		centerrighttext = (TextView) v.findViewById(R.id.centerrighttext);
		date = (TextView) v.findViewById(R.id.date);
		boxright = (TextView) v.findViewById(R.id.boxright);
		boxleft = (TextView) v.findViewById(R.id.boxleft);
		
		// A cast throws ClassCastException if the id belongs to a view of another type.
		imgright = (MyImageView) v.findViewById(R.id.imgright);
		img = (MyImageView) v.findViewById(R.id.img);
		imgTopLeftCorner = (MyImageView) v.findViewById(R.id.imgTopLeftCorner);
		
		borderbtm = (View) v.findViewById(R.id.borderbtm);
		leftMarker = v.findViewById(R.id.leftMarker);
		
		btnright = (Button) v.findViewById(R.id.btnright);
		checkbox = (CheckBox) v.findViewById(R.id.checkbox);
	}

}
