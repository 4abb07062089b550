package com.leaf.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.app.news.IntroNewsActivity;
import com.leaf.app.news.NewsListActivity;
import com.leaf.app.news.WriteNewsActivity;
import com.leaf.app.obj.DbAnnouncement;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.viewholder.TextAndThumbnailViewHolderItem;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementArrayAdapter extends MyArrayAdapter<DbAnnouncement> {
	private String newstype;
	private int inflViewResourceId;
	private LinkedHashMap<Integer, Bitmap> newsPhotoBitmap;
	private int dp30;
	private LinkedHashMap<String, JSONArray> listFormatJsonArrayCache = new LinkedHashMap<String, JSONArray>();
	
	public AnnouncementArrayAdapter(Context context, int inflViewResourceId) {
		super(context, inflViewResourceId);
		this.inflViewResourceId = inflViewResourceId;
		newsPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
		dp30 = LeafUI.convertDpToPx(context, 30);
	}	
	
	public AnnouncementArrayAdapter(Context context, int inflViewResourceId, List<DbAnnouncement> objects) {
		super(context, inflViewResourceId, objects);
		this.inflViewResourceId = inflViewResourceId;
		newsPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
		dp30 = LeafUI.convertDpToPx(context, 30);
	}	

	
	public void setNewstype(String newstype) {
		this.newstype = newstype;
	}
	
	@Override
	protected void onBitmapLoaded(String type, int index, Bitmap bm) {
		if (type.equals("newsphoto")) {
			if (newsPhotoBitmap == null) 
				newsPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
			newsPhotoBitmap.put(index,  bm);
		} else {
			F.log("onBitmapLoaded type " + type);
		}
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {					
				AnnouncementArrayAdapter.this.notifyDataSetChanged();					
			}										
        });		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {		
		final DbAnnouncement obj = getItem(position);		
		
		View inflview;
		TextAndThumbnailViewHolderItem viewHolder;
		if (convertView == null || convertView.getTag() == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			inflview = inflater.inflate(inflViewResourceId, parent, false);
			viewHolder = new TextAndThumbnailViewHolderItem(inflview);
			inflview.setTag(viewHolder);
		} else {
			inflview = convertView;
			viewHolder = (TextAndThumbnailViewHolderItem) inflview.getTag();
		}
		
		JSONArray listFormatJsonArray = null;
		String listFormat = null;
		if (obj.group != null) {			
			if (listFormatJsonArrayCache.containsKey(obj.group.groupid + newstype)) {
				listFormatJsonArray = listFormatJsonArrayCache.get(obj.group.groupid + newstype);
			} else {
				if (newstype.equals("news")) {
					listFormat = obj.group.news_list_display_format;
				} else if (newstype.equals("notice")) {
					listFormat = obj.group.notice_list_display_format;
				} else if (obj.is_feedback_module == 1) {
					listFormat = "";
					if (obj.group.feedback_list_display_formats.length() > 0) {
						try {
							JSONObject js = new JSONObject(obj.group.feedback_list_display_formats);
							listFormat = js.optString(newstype);
							if (listFormat.length() <= 0) listFormat = "";
						} catch (JSONException e) {
							e.printStackTrace();
						}				
					}
					if (listFormat.length() == 0) {
						if (obj.group.feedback_list_display_format_old.length() > 0) {
							listFormat = obj.group.feedback_list_display_format_old;
						}
					}
				}
				if (listFormat != null && listFormat.length() > 0) {
					try {
						listFormatJsonArray = new JSONArray(listFormat);
						if (listFormatJsonArray.length() == 0) 
							listFormatJsonArray = null;					
					} catch (Exception e) {
						F.log("problematic listformat=" + listFormat);
						e.printStackTrace();
					} 
				}
				listFormatJsonArrayCache.put(obj.group.groupid + newstype, listFormatJsonArray);
			}
		}
		
		TextAndThumbnailView tti = new TextAndThumbnailView(getContext(), inflview, viewHolder);
		boolean isDraft = false;
		if (obj.sent == 0) isDraft = true;		
		
		String text = obj.getTitlePlusLabel(getContext());
		String subtext = "";
		if (obj.group != null) subtext = obj.group.groupname;		
		
		String topRightText = obj.date_Smart;
		if (obj.newstype.equals("notice")) {				
			String toNoticeStr = "";
			if (obj.notice_touserid == Settings.userid) toNoticeStr = getContext().getString(R.string.personal_notice_to_you);
			else toNoticeStr = String.format(getContext().getString(R.string.personal_notice_to_x), obj.notice_tousername);
			subtext = toNoticeStr + "\n" + subtext;
			
		} else if (obj.is_feedback_module == 1) {
			String line2str = getContext().getString(R.string.status) + ": " + obj.getFeedback_status_translated(getContext(), true);					
			if (obj.feedback_severity.length() > 0)
				line2str += " , " + getContext().getString(R.string.severity) + ": " + obj.getFeedback_severity_translated(getContext());
			subtext = line2str + "\n" + subtext;
			
		} else if (obj.newstype.equals("news") && getContext().getPackageName().equals("com.leaf.ewcommunity") && F.api23above()) {
			tti.getLeftImageView().setForeground(null);
		}
		
		String[] lines = obj.getCustomDisplayLines(getContext(), listFormatJsonArray);
		String image_filename = "photo";
		if (lines[0] !=  null) image_filename = lines[0];
		if (lines[1] != null) text = lines[1];
		if (lines[2] != null) subtext = lines[2];
		String subtext2 = null;
		if (lines[3] != null) subtext2 = lines[3];
		
		if (lines[4] != null) topRightText = lines[4];
		
		String boxright = null;
		String boxbgcolor = null;
		String boxrightcolor = null;								
		
		if (lines.length >= 6 && lines[5] != null) {	// 6th line: right box text, background color, text color separated by "::"
			int cnt = 0;
			String[] boxrightarr = lines[5].split("::");
			for (String bstr : boxrightarr) {
				if (cnt == 0)
					boxright = bstr;								
				else if (cnt == 1) {
					if (bstr.contains("%feedback_priority_bg_color%")) {
						boxbgcolor = bstr.replace("%feedback_priority_bg_color%", obj.getFeedbackPriorityBackgroundColorRGB());		
						boxbgcolor = boxbgcolor.replace("#", "");
					} else {
						boxbgcolor = bstr;																	
					}
				}
				else if (cnt == 2) {
					boxrightcolor = bstr;
					boxrightcolor = boxrightcolor.replace("#", "");
				}
				cnt++;
			}					
		}			
		
		boolean isUnread = false;
		if (obj.read == 0) isUnread = true;
		
		String unreadRightText = null;		
		if (obj.group_chat_enabled == 1 && obj.unreadChatCountCache > 0) {
			
			subtext2 = subtext2 == null ? "" : subtext2;			
			subtext2 += obj.unreadChatCountCache + " " + getContext().getString(R.string.unread_chat);
			unreadRightText = (obj.unreadChatCountCache + " " + getContext().getString(R.string.unread_chat));
		} 				
		
		tti.setText(text, subtext, subtext2);
						
		tti.setBorderBtm(true);
		
		if (obj.label != null && obj.label.length() > 0 && obj.label_color != null && obj.label_color.length() >= 7 && obj.label_color.startsWith("#")) {
			try {
				int textcolor = Color.parseColor(obj.label_color);		
				UI.textviewSetColor(tti.viewHolder.text, obj.label, textcolor);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (obj.is_pinned == 1) {
			tti.getTopLeftCornerImageView().setupResourcePhoto(R.drawable.icon_pinned_topleft);
		} else {
			tti.hideTopLeftCornerImageView();
		}
		
		String filename;
		
		if (obj.announcementid == Integer.MAX_VALUE) {	// dummy intro item
			tti.setTopRightMiniText("");

			if (newsPhotoBitmap != null && newsPhotoBitmap.containsKey(obj.announcementid)) {
				tti.getLeftImageView().post(new Runnable() {
					public void run() {
						tti.getLeftImageView().setImageBitmap(newsPhotoBitmap.get(obj.announcementid));
						tti.getLeftImageView().setVisibility(View.VISIBLE);	
					}
				});				
			} else {
				loadResourceImageAsync("newsphoto", obj.announcementid, R.drawable.ic_launcher, dp30, dp30, 0);
			}
			
			tti.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), IntroNewsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);								
					getContext().startActivity(intent);
				}
			});
			
		} else {
			tti.setTopRightMiniText(topRightText);
			
			final boolean draft = isDraft;
			tti.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					if (draft) {
						Intent intent = new Intent(getContext(), WriteNewsActivity.class);						
						intent.putExtra("draft_announcementid", obj.announcementid);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);								
						getContext().startActivity(intent);
						
					} else {								
						F.openNewsActivity(getContext(), obj.announcementid);
					}
				}
			});
			
			if (!newstype.equals("work_order")) {
				tti.toView().setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						UI.showSelectionDialog((Activity) getContext(), getContext().getString(R.string.actions), new String[] {
								getContext().getString(obj.deleted == 0 ? R.string.remove_from_list : R.string.restore) }, new Runnable[] {
								new Runnable() { public void run() {
									LeafUI.showPrompt(getContext(), R.string.confirmation, R.string.are_you_sure, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (obj.deleted == 0) {
												obj.delete(getContext());
												F.toast(getContext(), R.string.removed);
											} else {
												obj.undelete(getContext());
												F.toast(getContext(), R.string.restored);
											}
											((NewsListActivity) getContext()).refreshList(false, true);
										}									
									}, null);
								}
							} });	
							return false;
						}
				});
			}

			
			if (image_filename.length() <= 0) { 	// text only
				tti.hideLeftImageView();
						
			} else if (newsPhotoBitmap != null && newsPhotoBitmap.containsKey(obj.announcementid)) {
				tti.getLeftImageView().post(new Runnable() {
					public void run() {
						tti.getLeftImageView().setImageBitmap(newsPhotoBitmap.get(obj.announcementid));
						tti.getLeftImageView().setVisibility(View.VISIBLE);	
					}
				});				
						
			} else if (obj.notice_touserid <= 0) {
				if (obj.images_filename.length() > 0 || obj.list_icon_url.length() > 0 || image_filename.startsWith("http")) {
					String url = "";
					filename = "";
					boolean isLocalResource = true;
					if (obj.images_filename.length() > 0) {
						filename = LeafUtility.splitStringToArrayList(obj.images_filename).get(0);
						url = getContext().getString(R.string.appspecific_cloud_upload_url) + "announcementphotos/" + filename;
					}
				
					if (image_filename.startsWith("http") ) {
						filename = F.getFilenameFromPath(image_filename);								
						url = image_filename;
						isLocalResource = false;
					}
					if (obj.list_icon_url.length() > 0)  {
						filename = F.getFilenameFromPath(obj.list_icon_url);								
						url = obj.list_icon_url;
						isLocalResource = false;
					}
						
					File file = new File(F.ANNOUNCEMENTPHOTO_FOLDER_PATH + filename);
					if (!file.exists() && isLocalResource) {
						// show the group photo until the uploaded photo is downloaded
						loadGroupPhotoThumbnailAsync("newsphoto", obj.announcementid, obj.togroupid, dp30, dp30);
						synchronized (AnnouncementArrayAdapter.this) { imageDownloadStarted.remove(Integer.valueOf(obj.announcementid)); }
					}
										
					loadUrlImageToFileAsync("newsphoto", obj.announcementid, url, file, dp30, dp30, R.drawable.no_group_photo_big, 0);
						
				} else {
					loadGroupPhotoThumbnailAsync("newsphoto", obj.announcementid, obj.togroupid, dp30, dp30);										
				}
						
			} else {
				loadUserPhotoThumbnailAsync("newsphoto", obj.announcementid, obj.notice_touserid, dp30, dp30);										
			}		
		}
				
		boolean showRedDot = false;
		if (isUnread) showRedDot = true; 
		if (newstype.equals("notice") && obj.notice_touserid != Settings.userid) showRedDot = false;
		
		if (obj.group_chat_enabled == 1 && obj.unreadChatCountCache > 0) {
			showRedDot = true;
			boxright = obj.unreadChatCountCache + "";				
		}			
		
		tti.setRightBoxText(boxright);		
		if (boxbgcolor != null) {
			try {tti.viewHolder.boxright.setBackgroundColor(Color.parseColor("#"+boxbgcolor)); } catch (Exception e) {}
		}
		if (boxrightcolor != null) {
			try { tti.viewHolder.boxright.setTextColor(Color.parseColor("#"+boxrightcolor)); } catch (Exception e) {}
		}
		
		// unread marker: red dot on the right for ewcommunity, left marker otherwise
		if (getContext().getPackageName().equals("com.leaf.ewcommunity")) {
			if (showRedDot) {
				tti.viewHolder.imgright.setVisibility(View.VISIBLE);
				tti.viewHolder.imgright.setupResourcePhoto(R.drawable.red_dot);
			} else { 
				tti.viewHolder.imgright.recycle();
				tti.viewHolder.imgright.setVisibility(View.GONE);			
			}	
			
		} else {		
			tti.showLeftMarker(showRedDot);
		}
		
		if (isDraft)
			tti.showLeftMarkerRed(true);
		
		if (unreadRightText != null) {
			UI.textviewSetColor(tti.viewHolder.text3, unreadRightText, getContext().getResources().getColor(R.color.appPrimaryColor2));
		}
					
		if (obj.notice_touserid > 0)
			tti.viewHolder.text2.setSingleLine(false);

		return tti.toView();
	}

}
