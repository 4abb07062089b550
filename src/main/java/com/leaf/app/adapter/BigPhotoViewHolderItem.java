/*
 * Looks up the child views of one inflated big-photo row once by id, so the adapter can reuse them
 * through the row's tag instead of searching on every getView.
 */
package com.leaf.app.adapter;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;

public class BigPhotoViewHolderItem {
	public RelativeLayout attrRL;
	public RelativeLayout belowphotoRL;
	public TextView lefttext;
	public TextView righttext;	
	public MyImageView cartimg;
	public TextView cartcnt;
	public MyImageView favimg;
	public MyImageView moneyimg;
	public MyImageView img;
	public RelativeLayout mainRL;	
	public TextView text;
	public TextView text2;
	public TextView lefttext2;
	public View centerline;
			
	/**
	 * Each cast assumes the layout declares that view type. findViewById returns null for an id
	 * the layout lacks, leaving that field null.
	 */
	public BigPhotoViewHolderItem(View view) {
		attrRL = (RelativeLayout) view.findViewById(R.id.attrRL);
		belowphotoRL = (RelativeLayout) view.findViewById(R.id.belowphotoRL);
		lefttext = (TextView) view.findViewById(R.id.lefttext);
		righttext = (TextView) view.findViewById(R.id.righttext);
		cartimg = (MyImageView) view.findViewById(R.id.cartimg);
		cartcnt = (TextView) view.findViewById(R.id.cartcnt);
		favimg = (MyImageView) view.findViewById(R.id.favimg);
		moneyimg = (MyImageView) view.findViewById(R.id.moneyimg);
		img = (MyImageView) view.findViewById(R.id.img);
		mainRL = (RelativeLayout) view.findViewById(R.id.mainRL);			
		text = (TextView) view.findViewById(R.id.text);	
		text2 = (TextView) view.findViewById(R.id.text2);
		lefttext2 = (TextView) view.findViewById(R.id.lefttext2);
		centerline = (View) view.findViewById(R.id.centerline);
	}
}
