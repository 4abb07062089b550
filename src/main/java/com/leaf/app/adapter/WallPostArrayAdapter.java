/*
 * Binds wall posts to list rows. Each row shows the author photo, a name line with an optional
 * group link, the date, a message with a five-line preview, moderation buttons, an image grid, a
 * like count and button, and the newest comments. Rows are reused through a holder kept in the
 * view's tag, so most branches reset what an earlier post may have set. Actions are sent through
 * API.postAsync, and their replies edit the post list and adapter of the parent WallActivity.
 * setParentWallActivity must be called before rows are bound, because getView reads ctx
 * throughout.
 */
package com.leaf.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.leaf.app.obj.WallPost;
import com.leaf.app.obj.WallPostComment;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.wall.WallActivity;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class WallPostArrayAdapter extends MyArrayAdapter<WallPost> {
	
	/**
	 * Parent activity. It supplies the wall type and key, the shared post list with its adapter,
	 * the subtitle text and the reply views.
	 */
	private WallActivity ctx;
    /**
     * Number of newest comments drawn inline under a post. When a post has more than this, a
     * view-all link is added above them.
     */
    private final int maxCommentsCnt = 3;
    /**
     * Pixel sizes converted from density-independent units once, at construction. dp40 is the
     * width and height requested for author thumbnails.
     */
    private int dp40, dp170, dp350, dp530;
    /**
     * Author photos keyed by user id. onBitmapLoaded fills it and getView reads it. Insertion
     * order is kept, and nothing in this class trims it.
     */
    private LinkedHashMap<Integer, Bitmap> userPhotoBitmap;

	public WallPostArrayAdapter(final Context context, final int textViewResourceId) {
		super(context, textViewResourceId);
        
        dp40 = LeafUI.convertDpToPx(getContext(), 40);
        dp170 = LeafUI.convertDpToPx(getContext(), 170);
        dp530 = LeafUI.convertDpToPx(getContext(), 530);
        dp350 = LeafUI.convertDpToPx(getContext(), 350);
        
        userPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
	}

	public WallPostArrayAdapter(final Context context, final int textViewResourceId, final List<WallPost> objects) {
		super(context, textViewResourceId, objects);

        dp40 = LeafUI.convertDpToPx(getContext(), 40);
        dp170 = LeafUI.convertDpToPx(getContext(), 170);
        dp530 = LeafUI.convertDpToPx(getContext(), 530);
        dp350 = LeafUI.convertDpToPx(getContext(), 350);
        
        userPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
	}
	
	/**
	 * getView and most click handlers dereference ctx without a null check, so this must run
	 * before the adapter gets rows.
	 */
	public void setParentWallActivity(WallActivity ctx) {
		this.ctx = ctx;
	}

	/**
	 * Handles a finished image load. Only the "userphoto" type is cached, under the id given to
	 * the load; any other type is only logged. The refresh is queued on the UI thread, which
	 * requires the adapter's context to be an Activity.
	 */
	@Override
	protected void onBitmapLoaded(String imgType, int id, Bitmap bitmapResult) {
		if (imgType.equals("userphoto")) {
            // Recreates the cache if it is null, so the put below cannot fail.
            if (userPhotoBitmap == null) {
                userPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
            }
            userPhotoBitmap.put(id, bitmapResult); 
		}
		else {
			F.log("onBitmapLoaded type " + imgType);
		}
		
	    ((Activity) getContext()).runOnUiThread(new Runnable() {
	         public void run() {
	        	 notifyDataSetChanged();
	         }
	    });
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final WallPost wallPost = getItem(position);
        
        View v = null;
        final WallPostViewHolderItem holder;
        
        // A recycled view that has no holder tag is treated as new and inflated again.
        if (convertView==null || convertView.getTag()==null) {
			final LayoutInflater infl = LayoutInflater.from(getContext());
        	v = infl.inflate(R.layout.infl_wallpost_item, parent, false);
        	holder = new WallPostViewHolderItem(v);   
            v.setTag(holder);
        }
        else {
        	v = convertView;
            holder = (WallPostViewHolderItem) v.getTag();
        }
        
        // Reset on every bind because rows are reused.
        holder.mainRL.setBackgroundColor(Color.WHITE);
		
        // On a cache miss, the image and click handler are cleared so a reused row does not show
        // another author. The load's callback caches the photo and refreshes the list, and the
        // next bind then takes the cached branch.
        if (userPhotoBitmap==null || userPhotoBitmap.containsKey(wallPost.userid)==false) {
            holder.userimg.setImageBitmap(null);
            holder.userimg.setOnClickListener(null);
        	loadUserPhotoThumbnailAsync("userphoto", wallPost.userid, wallPost.userid, dp40, dp40);
        }
        else {
        	holder.userimg.post(new Runnable() {
        		@Override
        		public void run() {
	              	holder.userimg.setImageBitmap(userPhotoBitmap.get(wallPost.userid));
        		}
        	});
        	holder.userimg.setOnClickListener(new OnClickListener() {
        		@Override
				public void onClick(View v) {
        			// Tapping does nothing when the wall on screen is already this author's
        			// profile.
        			if (ctx.wallType == WallActivity.Type.Profile && wallPost.userid == ctx.keyValue) {
        				return;
        			}
        			F.openUserWallActivity(ctx, wallPost.userid);
				}
        	});
        }

        String name = wallPost.name;
        
		// A post in a group gets a triangle arrow and the group name after the author. When the
		// current wall's key equals the group id, the activity's subtitle text is used instead of
		// group_name.
		if (wallPost.groupid > 0) {
			name += "  \u25b6  ";
			if (wallPost.groupid == ctx.keyValue) {
				name += ctx.__getWindowSubtitleText();
			}
			else {
				name += wallPost.group_name;			
			}
		}
        holder.nametv.setText(name);
		
		// Only the group_name text inside the name line becomes a link. LinkMovementMethod lets
		// the span receive taps, and the transparent highlight hides the press colour. group_name
		// must not be null here.
		if (wallPost.group_name.length() > 0) {
			LeafUI.textviewMakeClickable(holder.nametv, wallPost.group_name, new OnClickListener() {
				public void onClick(View v) {
					F.openGroupWallActivity(ctx, wallPost.groupid);
				}
			});
	        holder.nametv.setMovementMethod(LinkMovementMethod.getInstance());
	        holder.nametv.setHighlightColor(Color.TRANSPARENT);
			LeafUI.textviewSetColor(holder.nametv, wallPost.group_name, Color.BLACK);
		}
		

        holder.datetv.setText(wallPost.date);
        
        // An is_approved value of -1 shows the moderation row, where approve sends 1 and reject
        // sends 0. Without approvable, the buttons are INVISIBLE and keep their space, while the
        // whole row is GONE for other values.
        if (wallPost.is_approved == -1) {
        	holder.wallModerationRL.setVisibility(View.VISIBLE);
        	if (wallPost.approvable) {
        		holder.approvebtn.setVisibility(View.VISIBLE);
        		holder.rejectbtn.setVisibility(View.VISIBLE);
        		holder.approvebtn.setOnClickListener(new OnClickListener() {
  				  	public void onClick(View v) {
  				  		moderation(position, wallPost.wallpostid, 1);
  				  	}
        		});
        		holder.rejectbtn.setOnClickListener(new OnClickListener() {
  				  	public void onClick(View v) {
  				  		moderation(position, wallPost.wallpostid, 0);
  				  	}
        		});
        	}
        	else {
        		holder.approvebtn.setVisibility(View.INVISIBLE);
        		holder.rejectbtn.setVisibility(View.INVISIBLE);      		
        	}
        }
        else {
        	holder.wallModerationRL.setVisibility(View.GONE);
        }
        
        // Hidden on every bind. The size callback below shows it again once the measured text
        // exceeds 5 lines, and tags it "active". The tag and the 5-line preview are reset here too.
        holder.seemoretv.setVisibility(View.GONE);
        holder.seemoretv.setTag(null);
        holder.msgtv.setMaxLines(5);
        
        if (wallPost.message.length() > 0) {
        	holder.msgtv.setText(wallPost.message);
        	holder.msgtv.setVisibility(View.VISIBLE);
        }
        else {
        	holder.msgtv.setVisibility(View.GONE);
        }
        
        // Taps toggle between five lines and the full text. They are ignored until the size
        // callback has tagged seemoretv, so short messages never expand.
        holder.msgtv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
		        if (holder.seemoretv.getTag()==null) return;

				TextView tv = (TextView)view;
				// A limit of five or less means collapsed, so the text expands and the link hides.
				// Otherwise the text collapses back to five lines and the link shows again.
				if (tv.getMaxLines() <= 5) {
					tv.setMaxLines(Integer.MAX_VALUE);
					holder.seemoretv.setVisibility(View.GONE);
				}
				else {
					tv.setMaxLines(5);
					holder.seemoretv.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The line count is known only after layout, so the check waits until the view has a
		// measured size.
		LeafUI.onSizeReady(ctx, holder.msgtv, new LeafUI.SizeReadyCallback() {
			@Override
			public void sizeReady(View view) {
				TextView tv = (TextView)view;
				if (tv.getLineCount() > 5) {
					holder.seemoretv.setVisibility(View.VISIBLE);
					holder.seemoretv.setTag("active");
				}
			}
		});
		
        // The options menu holds a single delete entry.
        if (wallPost.deletable) {		
            holder.optionimg.setVisibility(View.VISIBLE);
            holder.optionimg.setOnClickListener(new OnClickListener() {
	            @Override
				public void onClick(View arg) {
	                String items[] = new String[] { ctx.getString(R.string.delete) };
	                Runnable callbacks[] = new Runnable[] {
	                        new Runnable() {
	                            public void run() {
	                                String dataString1 = "wallpostid="+wallPost.wallpostid+"&replyid=0";
	                    			API.postAsync(ctx, "wall/delete-wallpost.php", dataString1, new API.APIResponseHandler() {
		                                public void processResponse(API.APIResponse response) {
		                                    // ctx is checked again because the reply arrives after
		                                    // the tap.
		                                    if (ctx==null) return;
		                                    if (response.ok()) {
		                                        LeafUtility.toast(ctx, R.string.deleted);
		                                        // On success, the first post with the same id is
		                                        // removed from the activity's list and the
		                                        // activity's adapter redraws. On failure, only the
		                                        // error toast is shown.
		                                        for (int i = 0; i < ctx.wallpostArray.size(); i++) {
		                                			if (ctx.wallpostArray.get(i).wallpostid == wallPost.wallpostid) {
		                                				ctx.wallpostArray.remove(i);
		                                				break;
		                                			}
		                                        }
		                                        ctx.itemArrayAdapter.notifyDataSetChanged();            
		                                    }
		                                    else {
		                                        response.toastError(ctx);
		                                    }
		                                }
	                                });
	                            }
	                        }
	                };
	                int icons[] = new int[] { R.drawable.icon_delete };
	                UI.showSelectionDialog(ctx, null, items, callbacks, icons);
	            }
            });
        }
        else {
        	holder.optionimg.setVisibility(View.GONE);
        }

        if (wallPost.thumburls.size() > 0) {     
        	
        	// A single image spans both columns. With more images, each cell starts one column
        	// wide.
        	int colSpan = wallPost.thumburls.size() == 1 ? 2 : 1;  // For one image set span full
        	// For example, a screen width of 1080 gives (1080-76)/2 = 502. The grid height is then
        	// 502 for two images, 1506 for three, and 1004 for one or for four and more.
        	int bigCellSize = (UI.getScreenWidth(ctx)-76)/2;

        	if (wallPost.thumburls.size() == 2) {
        		holder.wallImageGridView.getLayoutParams().height = bigCellSize;
        	}
        	else if (wallPost.thumburls.size() == 3) {
        		holder.wallImageGridView.getLayoutParams().height = bigCellSize*3;
        	}
        	else if (wallPost.thumburls.size() == 1 || wallPost.thumburls.size() >= 4) {
        		holder.wallImageGridView.getLayoutParams().height = bigCellSize*2;
        	}
        	
            // thumbs receives every URL, while itemsObj receives cells for the first four only.
            ArrayList<String> thumbs = new ArrayList<String>();
            ArrayList<GridViewPhotoItem> itemsObj = new ArrayList<GridViewPhotoItem>();
          
            for (int i =0; i < wallPost.thumburls.size(); i++) {
            	thumbs.add(wallPost.thumburls.get(i));
            	
            	// Only the first four images get a grid cell
            	if (i >= 4) continue;
            	
            	// rowSpan copies colSpan, so cells are square: 2x2 for a single image and 1x1
            	// otherwise. With exactly three images, the third becomes 2x2.
            	int rowSpan = colSpan;
            	if (wallPost.thumburls.size() == 3 && i == 2) {
            		colSpan = 2;
            		rowSpan = 2;
            	}
            	
            	// Last item has counter
            	if (i == 3) {
                	// The fourth cell carries the number of images not shown. Seven images give
                	// 7-4 = 3, and exactly four give 0.
                	int moreCount = 0;
                	if (wallPost.thumburls.size() > 4) {
                		moreCount = wallPost.thumburls.size()-4;
                	}
                	itemsObj.add(new GridViewPhotoItem(colSpan, rowSpan, i, wallPost.thumburls.get(i), moreCount));
            	}
            	else  {
            		itemsObj.add(new GridViewPhotoItem(colSpan, rowSpan, i, wallPost.thumburls.get(i), 0));
            	}
            }

            holder.wallImageGridView.setVisibility(View.VISIBLE);
            
            // The joined URL list is stored in the grid's tag. A rebind with the same images keeps
            // the existing adapter, and different images rebuild it.
            String newTag = F.joinList(wallPost.thumburls);
            
        	// Reload grid if not already
        	if (holder.wallImageGridView.getTag()==null || !holder.wallImageGridView.getTag().toString().equals(newTag)) {
            	holder.wallImageGridView.setTag(newTag);

            	GridViewPhotoArrayAdapter gridViewAdapter = new GridViewPhotoArrayAdapter(ctx, R.layout.infl_gridview_imageview, itemsObj, thumbs);
            	AsymmetricGridViewAdapter asymmetricAdapter = new AsymmetricGridViewAdapter(ctx, holder.wallImageGridView, gridViewAdapter);
            	holder.wallImageGridView.setAdapter(asymmetricAdapter);
        	}
        }
        else {
            // Dismiss any old images
            if (holder.wallImageGridView.getAdapter()!=null) {
            	((GridViewPhotoArrayAdapter)((AsymmetricGridViewAdapter)holder.wallImageGridView.getAdapter()).getWrappedAdapter()).clear();
            }
            // The position tag replaces the URL tag, so a later post with images no longer matches
            // it and rebuilds the grid.
            holder.wallImageGridView.setTag(position);
        	holder.wallImageGridView.setVisibility(View.GONE);
        }
        
        // The count is shown only when positive. Tapping it lists the user ids in like_id_user.
        if (wallPost.likecount > 0) {
        	holder.likecnttv.setVisibility(View.VISIBLE);
        	holder.likecntimg.setVisibility(View.VISIBLE);
        	holder.likecnttv.setText(wallPost.likecount + "");
        	holder.likecnttv.setOnClickListener(new OnClickListener() {
        		public void onClick(View v) {
        			UI.showUsersListDialog(ctx, String.format(ctx.getString(R.string.x_likes), wallPost.likecount + ""), wallPost.like_id_user);
        		}
        	});
        }
        else {
        	holder.likecnttv.setVisibility(View.GONE);
        	holder.likecntimg.setVisibility(View.GONE);
            holder.likecnttv.setOnClickListener(null);
        }
        
	    // The button is drawn black and white while the post is not liked.
	    LeafUI.setImageButtonBlackAndWhite(holder.likebtn, wallPost.liked ? false : true);
        holder.likebtn.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View view){
        		// The item is fetched again by position at tap time, not taken from the bind.
        		final WallPost item = getItem(position);
            	
            	// Optimistic update: the flag, the count and the current user's id in like_id_user
            	// change before the request, and notifyDataSetChanged redraws. Integer.valueOf
            	// makes the list call remove(Object), so the id value is removed rather than an
            	// index.
            	final boolean like = item.liked ? false : true;
            	final int oldlikecnt = item.likecount;
            	final int newlikecount = oldlikecnt + (like ? +1 : -1);

            	// Set new like, and update view
            	item.liked = like;
            	item.likecount = newlikecount;
            	if (like) {
            		item.like_id_user.add(Settings.userid);
            	}
            	else {
            		item.like_id_user.remove(Integer.valueOf(Settings.userid));
            	}
                notifyDataSetChanged();
                
                // Update back due to error
                final Runnable reset = new Runnable() { public void run() {	
                    LeafUI.setImageButtonBlackAndWhite(holder.likebtn, like);
                    final WallPost item = getItem(position);
                    item.liked = !like;
	            	item.likecount = oldlikecnt;     
	                if (like == false) {
	                	item.like_id_user.add(Settings.userid);
	                }
	            	else {
	                	item.like_id_user.remove(Integer.valueOf(Settings.userid));
	            	}
	                notifyDataSetChanged();	       
                }};
                                     
                // like=1 likes the post and like=0 unlikes it.
                String dataString1 = "like="+(like ? "1":"0")+"&wallpostid="+item.wallpostid;

      			API.postAsync(ctx, "wall/like-wallpost.php", dataString1, new API.APIResponseHandler() {
                        public void processResponse(API.APIResponse response) {
                            if (ctx==null) return;
                            if (!response.ok()) {
                                response.toastError(ctx);
                                reset.run();
        	                }
                        }
                });
            }
        });
        
        /**
         * 
         * Reply section    
         * 
         */ 
        
        Object oldTag = holder.replyLL.getTag();
        
        // The tag joins the post id and the comment list's hash code, so id 12 with hash 345 gives
        // "12345". Comment views are rebuilt only when that string changes.
        if (oldTag==null || !oldTag.toString().equals(wallPost.wallpostid + "" + wallPost.commentsArray.hashCode())) {
            holder.replyLL.removeAllViews();
            holder.replyLL.setTag(wallPost.wallpostid + "" + wallPost.commentsArray.hashCode());

            if (wallPost.commentsArray.size() > 0) {		
                if (wallPost.commentsArray.size() > maxCommentsCnt) {
                	ctx.__addCenterTextView(holder.replyLL, 
                			String.format(ctx.getString(R.string.view_all_x_comments),  wallPost.commentsArray.size() + ""), "viewall", true)
                			.setOnClickListener(new OnClickListener() {
                                public void onClick(View arg0) {
                                    ctx.show_reply_dialog(wallPost);
                                }
                            });
                }

                // Selects the newest maxCommentsCnt comments. Five comments give fromIdx 2 and
                // toIdx 5, so indices 2 to 4 are drawn. Two comments give indices 0 and 1.
                int fromIdx = Math.max(0, wallPost.commentsArray.size()- maxCommentsCnt);
                int toIdx = Math.min(wallPost.commentsArray.size(), fromIdx + maxCommentsCnt);
                if (toIdx > fromIdx) {
                    for (int i = fromIdx; i < toIdx; i++) {
                      WallPostComment reply = wallPost.commentsArray.get(i);
                      holder.replyLL.addView(ctx.generateReplyView(holder.replyLL, reply, false));
                    }
                }
            }
        }
		          
        // The reply dialog opens only when the post accepts replies or already has comments.
        holder.replytv.setOnClickListener(new OnClickListener() {
            @Override
			public void onClick(View arg0) {
	            if  (wallPost.replyable || wallPost.commentsArray.size() > 0) {
	                ctx.show_reply_dialog(wallPost);
	            }
            }
        });
        
        // Set hint
        if (wallPost.replyable) {
    		holder.replytv.setText(R.string.write_comment);
        }
        else if (wallPost.commentsArray.size() > 0) {
        	holder.replytv.setText(R.string.view_comments);
        }
        else {
        	holder.replytv.setText("");
        }

        return v;
	}
	
	  /**
	   * Sends an approve (1) or reject (0) decision for one post. Nothing happens if the activity
	   * is missing or finished, and a loading indicator shows while the request runs. position is
	   * accepted but not read.
	   */
	  private void moderation(final int position, final int wallpostid, final int is_approved) {
		  if (ctx==null || ctx.finished) return;
		  
          ctx.__showLoadingIndicator(false);
		  
		  String dataString = "wallpostid="+wallpostid+"&is_approved="+is_approved;            	
		  API.postAsync(ctx, "wall/approve-wallpost.php", dataString, new API.APIResponseHandler() {
              public void processResponse(API.APIResponse response) {
            	  // The activity may have finished while the request ran, so it is checked again
            	  // before any UI is touched.
            	  if (ctx==null || ctx.finished) {
                      return;
                  }

            	  // The indicator is hidden before the result is checked, so both the success and
            	  // error paths clear it.
            	  ctx.__hideLoadingIndicator();
            	  
                  if (response.ok()) {
                      LeafUtility.toast(ctx, is_approved ==1 ? R.string.approved : R.string.rejected);
                      
                      // A rejected post is removed from the activity's list by id. An approved one
                      // is updated in this adapter, found by id.
                      if (is_approved != 1) {
                    	  for (int i = 0; i < ctx.wallpostArray.size(); i++) {
                  			if (ctx.wallpostArray.get(i).wallpostid == wallpostid) {
                  				ctx.wallpostArray.remove(i);
                  				break;
                  			}
                          }
                      }
                      else {
                    	  // Approval is written to this adapter's own item, found by scanning
                    	  // getCount and getItem.
                    	  for (int i = 0; i < getCount(); i++) {
                    		  WallPost item = getItem(i);
                    		  if (item.wallpostid == wallpostid) {
                    			  item.is_approved = is_approved;
                    			  break;
                    		  }
                    	  }
                      }
                      
                      // Refreshes the activity's adapter, which redraws the row without the
                      // moderation bar or drops the rejected post.
                      ctx.itemArrayAdapter.notifyDataSetChanged();
                  }
	              else {
	                  response.toastError(ctx);
	              }
              }
	      });
	  }
}
