/*
 * Shows a list of rows, each with a tall photo and text, and loads each photo asynchronously under
 * the tag "bigphoto" with the row position as its index. getView shows a photo already in the
 * small in-memory map, and otherwise starts a load from a URL or a resource. onBitmapLoaded stores
 * the result under that index and refreshes the list on the UI thread. The refresh makes getView
 * run again and find the photo. The context must be an Activity because both methods cast it to
 * one.
 */
package com.leaf.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.app.obj.BigPhotoItem;
import com.leaf.app.util.F;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BigPhotoArrayAdapter extends com.leaf.common.adapter.MyArrayAdapter<BigPhotoItem> {
	/**
	 * The photos decoded last, at most 12, so scrolling a long list doesn't keep every one. An
	 * older photo is decoded again from the file cache when its row is shown.
	 */
	private LinkedHashMap<Integer, Bitmap> photoBitmap;
	/**
	 * Passed to the URL loader as the cache key prefix; the two-argument constructor leaves it
	 * null.
	 */
	private String cachePrefix;

	/**
	 * The map keeps insertion order, so the 13th distinct index evicts the index stored first, and
	 * putting an existing index again does not move it.
	 */
	private static LinkedHashMap<Integer, Bitmap> newPhotoBitmapCache() {
		return new LinkedHashMap<Integer, Bitmap>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
				return size() > 12;
			}
		};
	}
	
	public BigPhotoArrayAdapter(Context context, int resource) {
		super(context, resource);
		photoBitmap = newPhotoBitmapCache();
	}
	
	public BigPhotoArrayAdapter(Context context, int resource, List<BigPhotoItem> objects, String cachePrefix) {
		super(context, resource, objects);
		this.cachePrefix = cachePrefix;
		photoBitmap = newPhotoBitmapCache();
	}
	
	@Override
	protected void onBitmapLoaded(String type, int index, Bitmap bm) {
		if (type.equals("bigphoto")) {
			if (photoBitmap == null)
				photoBitmap = newPhotoBitmapCache();
			photoBitmap.put(index,  bm);
		} else {
			F.log("onBitmapLoaded type " + type);
		}
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {					
				BigPhotoArrayAdapter.this.notifyDataSetChanged();					
			}										
        });		
	}
		
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		final BigPhotoItem item = getItem(position);		
		
		View inflview;
		BigPhotoViewHolderItem viewHolder;
		
		// A recycled view without a holder tag is inflated again rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			inflview = LayoutInflater.from(getContext()).inflate(R.layout.infl_bigphoto_text_item, parent, false);
			viewHolder = new BigPhotoViewHolderItem(inflview);
			inflview.setTag(viewHolder);
		} else {
			inflview = convertView;
			viewHolder = (BigPhotoViewHolderItem) inflview.getTag();
		}
		
		Activity a = (Activity) getContext();
		// Every photo is 210dp tall and screen-width wide, and that size is passed to each load
		// request.
		int photoSizeYInDp = 210;
		int photoSizeYInPx = LeafUI.convertDpToPx(a, photoSizeYInDp);
		int photoSizeX = LeafUI.getScreenWidth(a);
		
		viewHolder.text.setText(item.mainText1);		
		viewHolder.text2.setVisibility(View.VISIBLE);		
		viewHolder.text2.setText(item.mainText2);
		
		viewHolder.attrRL.setVisibility(View.GONE);
		
		boolean belowPhotoBarShown = false;
		// The bar below the photo shows when either bottom text is non-empty, and is hidden when
		// both are null or empty.
		if (item.bottomTextLeft != null && item.bottomTextLeft.length() > 0) {
			viewHolder.lefttext.setText(item.bottomTextLeft);
			belowPhotoBarShown = true;
		}
		if (item.bottomTextRight != null && item.bottomTextRight.length() > 0) {
			viewHolder.righttext.setText(item.bottomTextRight);
			belowPhotoBarShown = true;
		}
		viewHolder.belowphotoRL.setVisibility(belowPhotoBarShown ? View.VISIBLE : View.GONE);
		
		final MyImageView riv = viewHolder.img;
		riv.getLayoutParams().height = photoSizeYInPx;
		
		// image load flag: 2 on pre-API 11 devices, 0 otherwise
		int flag;
		if (!F.api11above())
			flag = 2;
		else
			flag = 0;
		
		if (photoBitmap != null && photoBitmap.containsKey(position)) {
			final int fposition = position;
			// Posted so the bitmap is set after the view is laid out with its new height.
			riv.post(new Runnable() {
				public void run() {
					riv.setImageBitmap(photoBitmap.get(fposition));
					riv.setVisibility(View.VISIBLE);	
				}
			});				
		} else {
			if (item.url != null && item.url.length() > 0) {
				riv.setVisibility(View.INVISIBLE);
				loadUrlImageToCacheAsync("bigphoto", position, item.url, cachePrefix, photoSizeX, photoSizeYInPx, 0, flag);
			} else if (item.resourceId > 0) {
				riv.setVisibility(View.INVISIBLE);
				loadResourceImageAsync("bigphoto", position, item.resourceId, photoSizeX, photoSizeYInPx, flag);
			} else {
				riv.setVisibility(View.INVISIBLE);
				loadResourceImageAsync("bigphoto", position, 0, photoSizeX, photoSizeYInPx, flag);
			}
		}

		return inflview;
	}

}
