/*
 * Fills a photo grid from GridViewPhotoItem entries, loading each photo from its URL into the
 * cache with the "wall-" prefix and showing "+plusCount" on a cell when that count is positive.
 * The constructor builds cacheFiles in the same order as photoUrls, so a tap can open the full
 * viewer at the tapped index with both lists. Loaded bitmaps are kept per position in
 * wallPhotoBitmap; onBitmapLoaded stores each one and redraws the grid on the UI thread.
 */
package com.leaf.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GridViewPhotoArrayAdapter extends MyArrayAdapter<GridViewPhotoItem> {
	
	/**
	 * Bitmaps keyed by grid position, filled by onBitmapLoaded.
	 */
	private LinkedHashMap<Integer, Bitmap> wallPhotoBitmap;
	
	private int dp230;
	private ArrayList<String> photoUrls;
	private ArrayList<File> cacheFiles;
	
	public GridViewPhotoArrayAdapter(Context context, int resource, List<GridViewPhotoItem> objects, ArrayList<String> photoUrls){
		super(context, resource, objects);
		wallPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
		dp230 = UI.convertDpToPx(context, 230);
		this.photoUrls = photoUrls;
		this.cacheFiles = new ArrayList<File>();
		// Each cache file uses the same "wall-" prefix as the load call in getView, plus the file
		// name taken from the URL path. Index i here matches index i in photoUrls.
		for(int i=0;i<photoUrls.size();i++){
			String filename = LeafUtility.getFilenameFromPath(photoUrls.get(i));
			File cacheFile = new File(getContext().getCacheDir(), "wall-"+filename);
			cacheFiles.add(cacheFile);
		}
	}
	
	@Override
	protected void onBitmapLoaded(String tag, int position, Bitmap bm){
		if(tag.equals("wallphoto")){
			if(wallPhotoBitmap==null) wallPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
			wallPhotoBitmap.put(position, bm);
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
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		final GridViewPhotoItem obj = getItem(position);
		
		View theView;
		GridViewPhotoViewHolder viewHolder;
		
		if(convertView==null || convertView.getTag()==null){
			LayoutInflater inflater = LayoutInflater.from(getContext());
			int layoutid = R.layout.infl_gridview_imageview;
			theView = inflater.inflate(layoutid, parent, false);
			viewHolder = new GridViewPhotoViewHolder();
			viewHolder.image_view = (MyImageView)theView.findViewById(R.id.image_view);
			viewHolder.text_view = (TextView)theView.findViewById(R.id.text_view);
			
			theView.setTag(viewHolder);
		}else{
			theView = convertView;
			viewHolder = (GridViewPhotoViewHolder)convertView.getTag();
		}
		
		if(wallPhotoBitmap!=null && wallPhotoBitmap.containsKey(position)){
			// The tag records which URL the view currently shows. A redraw with the same photo
			// does not post setImageBitmap again, while a recycled view showing a different URL
			// gets the new bitmap.
			if(viewHolder.image_view.getTag()==null || !viewHolder.image_view.getTag().toString().equals(obj.getPhotoUrl())){
				viewHolder.image_view.setTag(obj.getPhotoUrl());
				viewHolder.image_view.post(new Runnable(){
					@Override
					public void run(){
						viewHolder.image_view.setVisibility(View.VISIBLE);
						viewHolder.image_view.setImageBitmap(wallPhotoBitmap.get(position));
					}
				});
			}
			viewHolder.image_view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// The viewer opens when there are several photos, or when the single photo's
					// cache file already exists.
					if(photoUrls.size()>1 || cacheFiles.get(0).exists()) {
						LeafUtility.openViewPhotoActivity_WebPhoto(getContext(), photoUrls, cacheFiles, position, true);
					}
				}
			});
		}else{
			// Clearing the tag makes the next cache hit post the bitmap even if the URL is
			// unchanged.
			viewHolder.image_view.setVisibility(View.INVISIBLE);
			viewHolder.image_view.setTag(null);
			loadUrlImageToCacheAsync("wallphoto", position, obj.getPhotoUrl(), "wall-", dp230, dp230, 0, 0);
		}
		
		// A positive plusCount shows a badge such as "+3"; otherwise the badge is GONE and takes
		// no space.
		if(obj.plusCount>0){
			viewHolder.text_view.setVisibility(View.VISIBLE);
			viewHolder.text_view.setText("+"+obj.plusCount);
		}else{
			viewHolder.text_view.setVisibility(View.GONE);
		}
		
		return theView;
	}
	
	
	/**
	 * Holds the two child views, looked up once for each inflated cell.
	 */
	public class GridViewPhotoViewHolder{
		public MyImageView image_view;
		public TextView text_view;
	}
	
}
