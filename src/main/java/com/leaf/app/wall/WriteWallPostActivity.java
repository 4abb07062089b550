/*
 * Composes a wall post from text plus up to maxPhotoCnt photos and uploads it to
 * wall/write-wall.php. Tapping add-photo offers gallery or camera; the result comes back through
 * onActivityResult and a confirm-photo screen. The confirmed image is resized into
 * currentImageFile, and gotImageSuccess records its name and shows a removable thumbnail.
 * imageFilenames holds bare names of files in F.TEMP_FOLDER_PATH, and submit rebuilds paths from
 * them. currentImageFile is kept in the saved instance state, so its path survives the activity
 * being recreated while the camera is open.
 */
package com.leaf.app.wall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class WriteWallPostActivity  extends LeafActivity {
	/**
	 * Set true after a successful upload; nothing here resets it to false.
	 */
	public static boolean justPostedWallPost = false;
	public int groupid = 0;
	private ArrayList<String> imageFilenames;
	private File currentImageFile;
	/**
	 * Defaults to 10 and can be overridden by the "max_photo" intent extra.
	 */
	private int maxPhotoCnt = 10;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_write_wallpost);
		
		__setSideMenuAndBackBtn(false, true);
  		__setupWindowTitle( R.string.wall );
		
		groupid = getIntent().getIntExtra("groupid", 0);
		maxPhotoCnt = getIntent().getIntExtra("max_photo", maxPhotoCnt );
		
		// start with no attached images
		imageFilenames = new ArrayList<>();
		// Restores the photo target path saved in onSaveInstanceState, so a camera result arriving
		// after recreation still finds its file.
		if (savedInstanceState != null && savedInstanceState.getString("currentImageFile") != null) {
			currentImageFile = new File(savedInstanceState.getString("currentImageFile"));
		}
		__setupTopTextButton(1, getString(R.string.post), submitClicked );
		
		__delaySetupPage();
	}
	
	@Override
	protected  void setupPage() {
		
		findViewById(R.id.addtv).setOnClickListener(new View.OnClickListener() {		// setup the add-photo button
			public void onClick(View v) {
				// The limit is checked against recorded names; refreshAddPhotoBtn also hides this
				// button once the thumbnail count reaches it.
				if (imageFilenames.size() >= maxPhotoCnt) {
					LeafUI.showMessageBox(ctx, R.string.sorry, R.string.max_num_exceeded, null);
					return;
				}
				
				//- have the user select a photo
				String[] phototypes = new String[]{
					getString(R.string.choose_photo),
					getString(R.string.take_photo),
				};
				// Entries line up by index with phototypes and imgs: index 0 is gallery, index 1
				// is camera.
				Runnable[] r = new Runnable[]{
					new Runnable(){
						public void run() {
							// The gallery path also needs a fresh currentImageFile, because the
							// confirmed photo is resized and saved into it.
							currentImageFile = getNewTempCameraFile();
							__getGalleryPhoto();
						}
					},
					new Runnable(){
						public void run() {		
							currentImageFile = getNewTempCameraFile();
							__getCameraPhoto(currentImageFile);
						}
					},
				};
				int[] imgs = new int[]{
					R.drawable.select_gallery,
					R.drawable.select_camera,
				};
				UI.showSelectionDialog( ctx, null, phototypes, r, imgs);
			}
		});
		
	}
	
	private File getNewTempCameraFile() {
		// Seconds-based name; for example, userid 42 at 5000 ms gives "wp42_5.jpg".
		String filename = "wp" + Settings.userid + "_" + (System.currentTimeMillis()/1000) + ".jpg";
        File file = new File( F.TEMP_FOLDER_PATH, filename );
		return file;
	}
	
	
	//===============================================
	// Handling activity results
	//===============================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnFromActivityIntent) { // result of the gallery or camera photo request
		super.onActivityResult( requestCode, resultCode, returnFromActivityIntent);
		
		// Request code 2888 is handled as a gallery pick and 1888 as a camera shot; any other code
		// or a non-OK result is ignored.
		if ( requestCode == 2888 && resultCode == Activity.RESULT_OK) { //gallery activity result success
			//-- copy the chosen photo from the returned content into a temp file
			final File tempfile = new File(F.TEMP_FOLDER_PATH + "tempgalleryphoto.jpg"); 
			// The picked content is copied to a fixed name, tempgalleryphoto.jpg, which each pick
			// overwrites.
			copyActivityResultGalleryContentToTempFile(returnFromActivityIntent, tempfile);
			
			if (tempfile.exists()) { //...and bring up the Confirm Photo activity for a confirmation first
				F.openConfirmPhotoActivity(ctx, tempfile.getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback(){
					public void OnCallback(File finalphoto) {		
						// The resized output goes to currentImageFile, so the attached file always
						// carries the "wp…" name rather than the temp gallery name.
						UI.resizeJpegPhotoAndResave(finalphoto, currentImageFile, 600 );
						gotImageSuccess();
					}
				}, new Runnable(){
					// Cancelling the confirmation leaves the attached list unchanged.
					public void run() { //do nothing

					}
				});
			} else {
				F.toast( ctx, R.string.invalidrequest);
			}
		}else if ( requestCode ==  1888 && resultCode == Activity.RESULT_OK) { //camera photo
			//-- and bring up the Confirm Photo activity for a confirmation first
			F.openConfirmPhotoActivity(ctx, currentImageFile.getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback(){
				public void OnCallback(File finalphoto) {		
					UI.resizeJpegPhotoAndResave(finalphoto, currentImageFile, 600 );
					gotImageSuccess();
				}
			}, new Runnable(){
				public void run() { //do nothing

				}
			});
		}
	}
	
	private void gotImageSuccess() {
		// A name is recorded only if the resize actually produced the file.
		if ( currentImageFile.exists() ) {
			imageFilenames.add( currentImageFile.getName() );
			addPhotoView( currentImageFile );
			
			
		}
	}
	
	private void addPhotoView( File photofile ) {
		final LinearLayout parent = (LinearLayout)findViewById(R.id.photoLL);
		final File f = photofile;
		
		// Thumbnails are 100dp squares, converted to pixels.
		final int s = LeafUI.convertDpToPx(ctx, 100);
		final View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_one_attached_photo, parent, false);
		MyImageView mimg = (MyImageView)v.findViewById(R.id.img);
		mimg.setupFilePhoto( photofile.getAbsolutePath(), 0, s, s);
		mimg.setVisibility(View.VISIBLE);
		
		mimg.setOnClickListener( new View.OnClickListener(){
			public void onClick(View v){
				F.openViewPhotoActivity_WebPhoto( ctx, "", f );
			}
		});
		
		v.findViewById(R.id.x).setOnClickListener( new View.OnClickListener(){
			public void onClick(View view){
				// Removal drops the name, deletes the file and the view, then refreshes so the add
				// button can reappear.
				imageFilenames.remove(f.getName());
				f.delete(); //assume it's always just in temp folder
				parent.removeView(v);
				refreshAddPhotoBtn();
			}
		});
		
		parent.addView(v);
		refreshAddPhotoBtn();
	}
	
	private void refreshAddPhotoBtn() { //hide once the max photo count is reached
		// The child count stays in step with imageFilenames because every add and remove changes
		// both.
		int ccnt = ((LinearLayout)findViewById(R.id.photoLL)).getChildCount();
		if (ccnt >= maxPhotoCnt ) {
			findViewById(R.id.addtv).setVisibility(View.GONE);
		}else{
			findViewById(R.id.addtv).setVisibility(View.VISIBLE);
		}
	}
	
	private View.OnClickListener submitClicked = new View.OnClickListener(){
		public void onClick(View v) {
			// A post needs text or at least one photo; with neither, a message box is shown
			// instead.
			if ( __getText(R.id.contentET).length() <= 0 && (imageFilenames == null || imageFilenames.size() <= 0) )  {
				LeafUI.showMessageBox( ctx, R.string.sorry, R.string.all_fields_required, null );			
			
			}else{
				
				HashMap<String,String> datapairs = new HashMap<String,String>();
				datapairs.put("userid", Settings.userid + "");
				datapairs.put("sessionid", Settings.sessionid);
				datapairs.put("groupid", groupid + "");
				datapairs.put("message", __getText(R.id.contentET));
				// The joined names are sent alongside the files, and each file goes in an
				// "images[]" part.
				datapairs.put("image_filename", F.joinList(imageFilenames) );
				
				//-- add files
				ArrayList<LeafHttp.UploadFileInfo> uploadfiles = new ArrayList<LeafHttp.UploadFileInfo>();
				if ( imageFilenames.size() > 0) {
					for (String fname : imageFilenames) {
						// The path is rebuilt the same way getNewTempCameraFile built it.
						File f = new File( F.TEMP_FOLDER_PATH + fname );
						uploadfiles.add(new LeafHttp.UploadFileInfo( f, "images[]", "image/jpeg"));
					}
				}
				
				__showLoadingIndicator(false);
				API.uploadAsync( ctx, "wall/write-wall.php", datapairs, uploadfiles, new API.APIResponseHandler(){
					public void processResponse( API.APIResponse resp ) {
						if (ctx == null) return;
						__hideLoadingIndicator();
						
						if (resp.ok()) {
							if ( imageFilenames.size() > 0) {
								for (String fname : imageFilenames) { //rename each file on success
									File f2 = new File( F.TEMP_FOLDER_PATH + fname );
									// Uploaded files move into the cache with a "wall-" prefix,
									// e.g. wp42_5.jpg becomes cache/wall-wp42_5.jpg.
									f2.renameTo(new File(ctx.getCacheDir(), "wall-" + f2.getName()));
								}
							}
							justPostedWallPost = true;
							onBackPressed();
						}else{
							// Status -4 shows the invalid-photo message with resp.string_2
							// appended, e.g. "(#3)"; any other failure uses the response's own
							// error popup.
							if (resp.statusCode(-4)) {
								//-- invalid photo
								String s = resp.string_2;
								LeafUI.showMessageBox(ctx, getString(R.string.error), getString(R.string.invalid_photo) + " (#" + s + ")", null );
															  
							}else{
								resp.popupError(ctx);
							}
							
						}
					}
				}, null);
			}
		}
	};

	//===============================================
	// Event methods for controlling UI and Activity states
	//===============================================

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentImageFile != null) {
            // Saves the pending photo path so onCreate can restore it.
            outState.putString("currentImageFile", currentImageFile.getAbsolutePath());
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed () {

    	// A false result means the base behaviors consumed the back press.
    	if ( __onBackPressedBehaviors() == false ) return;
    	
		super.onBackPressed();
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
