/*
 * Shows bookable items as large photo cards with a name, a group name and a money icon when a
 * deposit or fee applies. setCurrentGroupId narrows what is shown without changing the data: rows
 * from other groups are drawn as blank views, and the group name is hidden because every visible
 * row shares it. Photos are fetched asynchronously for each position. onBitmapLoaded stores each
 * one in facilityPhotoBitmap and redraws, so the next getView for that position displays it.
 */
package com.leaf.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.app.obj.FacilityItem;
import com.leaf.app.util.F;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

import java.util.LinkedHashMap;
import java.util.List;

public class FacilityItemArrayAdapter extends com.leaf.common.adapter.MyArrayAdapter<FacilityItem> {
	
	/**
	 * Decoded card photos keyed by adapter position, the same value passed to the load calls in
	 * getView.
	 */
	private LinkedHashMap<Integer, Bitmap> facilityPhotoBitmap;
	/**
	 * Zero means no filter; a positive id shows only items whose groupid equals it.
	 */
	private int currentGroupId = 0;
	
	public FacilityItemArrayAdapter(Context context, int resource){
		super(context, resource);
		
		facilityPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
	}
	
	public FacilityItemArrayAdapter(Context context, int resource, List<FacilityItem> objects){
		super(context, resource, objects);
		
		facilityPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
	}
	
	@Override
	protected void onBitmapLoaded(String tag, int position, Bitmap bm){
		if(tag.equals("bigphoto")){
			if(facilityPhotoBitmap==null) facilityPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
			facilityPhotoBitmap.put(position, bm);
		}else{
			F.log("onBitmapLoaded type "+tag);
		}
		
		Activity activity = (Activity)getContext();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Redraws at once so rows are hidden or shown for the new group.
	 */
	public void setCurrentGroupId(int groupid){
		currentGroupId = groupid;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		final FacilityItem obj = getItem(position);
		
		final MyImageView imageView;
		View theView;
		BigPhotoViewHolderItem viewHolder;

		// A row outside the chosen group gets a freshly inflated blank layout that is not given a
		// holder tag here, so it is never reused as a card below.
		if(currentGroupId>0 && currentGroupId!=obj.groupid){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			theView = inflater.inflate(R.layout.layout_blank, parent, false);
			return theView;
		}
		
		if(convertView==null || convertView.getTag()==null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			int layoutid = R.layout.infl_bigphoto_text_item;
			theView = inflater.inflate(layoutid, parent, false);
			viewHolder = new BigPhotoViewHolderItem(theView);
			
			theView.setTag(viewHolder);
		}else{
			theView = convertView;
			viewHolder = (BigPhotoViewHolderItem)convertView.getTag();
		}
		
		final Activity context = (Activity)getContext();
		// Photos are requested at full screen width by 210dp, the same height the image view is
		// set to below.
		int cellHeight = LeafUI.convertDpToPx(context, 210);
		int cellWidth = LeafUI.getScreenWidth(context);
		
		viewHolder.text.setText(obj.eqpname);
		if(currentGroupId>0){
			viewHolder.text2.setVisibility(View.GONE);
		}else{
			viewHolder.text2.setVisibility(View.VISIBLE);
			viewHolder.text2.setText(obj.groupname);
		}
		
		// The price area appears only when the deposit or the fee is above zero.
		if(obj.deposit>0 || obj.fee>0){
			viewHolder.attrRL.setVisibility(View.VISIBLE);
			viewHolder.moneyimg.setVisibility(View.VISIBLE);
			int iconsizepx = LeafUI.convertDpToPx(context, 20);
			viewHolder.moneyimg.filterColor = Color.WHITE;
			viewHolder.moneyimg.setupResourcePhoto(R.drawable.icon_money, iconsizepx, iconsizepx);
		}else{
			viewHolder.attrRL.setVisibility(View.GONE);
		}

		imageView = viewHolder.img;
		imageView.getLayoutParams().height = cellHeight;
		// Load option passed to both loaders, chosen by API level.
		final int options = F.api11above()? 0 : 2;
		
		if(facilityPhotoBitmap!=null && facilityPhotoBitmap.containsKey(position)){
			imageView.post(new Runnable(){
	          	@Override
	        	public void run(){
	    			imageView.setImageBitmap(facilityPhotoBitmap.get(position));
	    			imageView.setVisibility(View.VISIBLE);
	          	}
	     	});
		}else{
			// Until a photo arrives the view is INVISIBLE, so it keeps its space. An item without
			// a URL loads a bundled drawable instead.
			if(obj.imageurl.length()>0){
				imageView.setVisibility(View.INVISIBLE);
				loadUrlImageToCacheAsync("bigphoto", position, obj.imageurl, "fac-", cellWidth, cellHeight, R.drawable.leaf001, options);
			}else{
				imageView.setVisibility(View.INVISIBLE);
				loadResourceImageAsync("bigphoto", position, R.drawable.leaf001, cellWidth, cellHeight, options);
			}
		}
		
		return theView;
	}
	
	
}
