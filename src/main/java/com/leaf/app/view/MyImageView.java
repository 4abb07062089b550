/*
 * Extends the common image view with two more sources: a user's profile photo by uid and a group
 * photo by gid. A setup method stores the source type, the id as text and the target size in
 * inherited fields, tags the view, and then calls regenerate. The overridden _regenerate builds a
 * task that fetches the bitmap through UI. It submits the task to tpe when runAsync is set, or
 * runs it inline, and the task posts the display step back to the UI thread. The one-argument
 * setups wait for layout when the view has no width yet.
 */
package com.leaf.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.leaf.app.util.UI;
import com.leaf.common.LeafUI;

// an async loaded image view that adds profile photo and group photo sources
public class MyImageView extends com.leaf.common.view.MyImageView {

	private int bitmapCache;

	public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyImageView(Context context) {
		super(context);
	}

	/**
	 * The two string constants join the inherited source types; _regenerate matches sourceType
	 * against them with equals.
	 */
	protected class SourceType extends com.leaf.common.view.MyImageView.SourceType {
		public static final String PROFILEPHOTO = "profilephoto"; // profile pic, scalable
		public static final String GROUPPHOTO = "groupphoto"; // group pic, scalable

		protected SourceType() {
			super();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}

	public void setupProfilePhoto(final int uid){
		// Ids of zero or below leave the view unchanged.
		if (uid <= 0){
			return;
		}
		// getWidth is 0 before layout, so the call is retried from the size-ready callback, which
		// then supplies the measured width.
		int w = this.getWidth();
		if (w == 0){
			// try again once the view has been measured
			LeafUI.onSizeReady(ctx, this, new LeafUI.SizeReadyCallback(){
				@Override
				public void sizeReady(View view) {
					MyImageView.this.setupProfilePhoto(uid);
				}
			});
		}else{
			setupProfilePhoto(uid,w);
		}
	}

	public void setupProfilePhoto(int uid, int widthDp){
		setupCount++;
		// The tag is "pp" followed by the uid, e.g. pp42, and profile photos always use a square
		// widthDp by widthDp size.
		this.setTag("pp"+uid);
		canRegenerate = true;
		sourceType = SourceType.PROFILEPHOTO;
		sourceContent = ""+uid;
		widthPx = widthDp;
		heightPx = widthDp;
		regenerate();
	}

	public void setupGroupPhoto(final int gid){
		int w = this.getWidth();
		if (w == 0){
			// try again once the view has been measured
			LeafUI.onSizeReady(ctx, this, new LeafUI.SizeReadyCallback(){
				@Override
				public void sizeReady(View view) {
					MyImageView.this.setupGroupPhoto(gid);
				}
			});
		}else{
			setupGroupPhoto(gid,w);
		}
	}
	public void setupGroupPhoto(int gid, int widthDp){
		setupGroupPhoto(gid, widthDp, widthDp, true);
	}
	public void setupGroupPhoto(int gid, int widthDp, int heightDp, boolean isSymmetrical){
		setupCount++;
		this.setTag("gp"+gid);
		canRegenerate = true;
		sourceType = SourceType.GROUPPHOTO;
		sourceContent = ""+gid;
		widthPx = widthDp;
		heightPx = heightDp;
		// With isSymmetrical false, the fields are set but nothing loads until regenerate is
		// called.
		if (isSymmetrical){
			regenerate();
		}
	}

	@Override
	public void regenerate() {
		super.regenerate();
	}


	@Override
	protected void _regenerate() {
		if (sourceType == null){
			return;
		}

        if (sourceType.equals(SourceType.PROFILEPHOTO)){
        	Runnable task = new Runnable() {
            	Bitmap bmp;
				@Override
				public void run() {
					// sourceContent holds the id as text, set by the setup methods, so parseInt
					// reads it back.
					int uid = Integer.parseInt(sourceContent);
					bmp = UI.getProfilePhotoBitmap(getContext(), uid, widthPx, false, true);
					if (bmp != null){
						// A null fetch posts nothing and leaves the view as it was; if showing the
						// bitmap throws, autoIncreaseSampleAddAndRegenerate takes over.
						post(new Runnable() {
							@Override
							public void run() {
								try {
									recycleAction(); // make sure recycled before report loaded
									setVisibility(View.VISIBLE);
									setImageBitmap(bmp);
									loadedAction();
								}catch(Exception e){
									autoIncreaseSampleAddAndRegenerate();
								}
							}
						});
					}
				}
            };
            if (runAsync){
            	tpe.submit(task);
            }else{
            	task.run();
            }
        }else if (sourceType.equals(SourceType.GROUPPHOTO)){
        	Runnable task = new Runnable() {
            	Bitmap bmp;
				@Override
				public void run() {
					int gid = Integer.parseInt(sourceContent);
					// Symmetry is derived from the stored size: 100 by 100 fetches a symmetrical
					// photo, while 100 by 60 does not.
					boolean isSymmetrical = (widthPx == heightPx);
					bmp = UI.getGroupPhotoBitmap(ctx, gid, widthPx, heightPx, isSymmetrical, true);
					if (bmp != null){
						post(new Runnable() {
							@Override
							public void run() {
								try {
									recycleAction(); // make sure recycled before report loaded
									setVisibility(View.VISIBLE);
									setImageBitmap(bmp);
									loadedAction();
								}catch(Exception e){
									autoIncreaseSampleAddAndRegenerate();
								}
							}
						});
					}
				}
            };
            if (runAsync){
            	tpe.submit(task);
            }else{
            	task.run();
            }
        }

		// Runs for every source type, after the task has been submitted or has finished inline.
		super._regenerate();
	}

}
