/*
 * Lets the user review a photo before handing it back, optionally cropping, rotating, drawing on
 * or resetting it first. The caller sets the static okRun and cancelRun callbacks, then starts the
 * activity with the photo_path and can_draw_crop_rotate extras. onCreate copies the photo into a
 * working temp file, and every edit overwrites that file as a quality-100 JPEG. Cropping goes
 * through the cropper library and comes back in onActivityResult; drawing goes through
 * DrawPhotoActivity and comes back through its static callback. OK passes the working file to
 * okRun, Cancel runs cancelRun, and onDestroy clears both callbacks.
 */
package com.leaf.app.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

public class ConfirmPhotoActivity extends LeafActivity {

	/**
	 * Static so the caller can set it before starting the activity; it receives tempPhotoFile, the
	 * edited working copy, not the file at photo_path.
	 */
	public static FinalPhotoCallback okRun;
	public static Runnable cancelRun;

	/**
	 * Working copy that all edits overwrite; its path is fixed under F.TEMP_FOLDER_PATH and is
	 * shared by every instance of this activity.
	 */
	private File tempPhotoFile = new File(F.TEMP_FOLDER_PATH+"tempconfirmphoto.jpg");
	/**
	 * Separate copy handed to the cropper, so the working file stays unchanged until a crop result
	 * is saved back.
	 */
	private File tempPhotoFileToPassToCrop = new File(F.TEMP_FOLDER_PATH+"tempconfirmphoto_passon.jpg");

	/**
	 * Preview decode made in sizeReady, sampled to the view size and rotated per EXIF; Reset
	 * writes this bitmap back to the working file.
	 */
	private Bitmap originalBitmap;

	private boolean canDrawCropRotate;

	private MyImageView previewImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// storage permission is required, close the page without it
		if (!F.hasStoragePermission(ctx)){
			UI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.unable_to_perform_without_x_permission, getString(R.string.file_storage)), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ConfirmPhotoActivity.this.finish();
				}
			}, false);
			// Returning before setContentView means no layout, buttons or preview are set up; the
			// dialog's button finishes the activity.
			return;
		}

		String photoPath = getIntent().getStringExtra("photo_path");
		F.log("ConfirmPhotoActivity onCreate() photoPath="+photoPath);
		canDrawCropRotate = getIntent().getBooleanExtra("can_draw_crop_rotate", false);

		// reset both temp files
		if (tempPhotoFileToPassToCrop.exists()){
			tempPhotoFileToPassToCrop.delete();
		}
		// The working file is cleared so the copy below starts it from the current photo_path.
		tempPhotoFile.delete();
		F.copyFile(new File(photoPath), tempPhotoFile);

		setContentView(R.layout.layout_confirm_photo);

		__setSideMenuAndBackBtn(false, false);
		__setupWindowTitle(R.string.photo);
		__delaySetupPage();

		previewImg = (MyImageView) findViewById(R.id.previewImg);
		// The decode waits until the preview has a size, so the bitmap is sampled to the view's
		// width and height rather than decoded for the whole photo.
		UI.onSizeReady(ctx, previewImg, new LeafUI.SizeReadyCallback() {
			@Override
			public void sizeReady(View view) {
				int shortVal = previewImg.getWidth();
				int longVal = previewImg.getHeight();
				int sampleSize = 0;
				if (!F.api11above()){
					sampleSize = 4;
				}
				// Decodes only once per activity instance; any later size callback reuses the same
				// bitmap.
				if (originalBitmap == null){
					originalBitmap = LeafUI.decodeSampledBitmapFromFile(tempPhotoFile.getAbsolutePath(), shortVal, longVal, sampleSize);
					originalBitmap = LeafUI.rotateBitmapBasedOnExif(tempPhotoFile, originalBitmap);
				}
				previewImg.setImageBitmap(originalBitmap);
			}
		});
	}

	@Override
	protected void setupPage() {
		findViewById(R.id.okbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (okRun != null){
					okRun.OnCallback(tempPhotoFile);
				}
				previewImg.recycleAction();
				finish();
			}
		});
		findViewById(R.id.cancelbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cancelRun != null){
					cancelRun.run();
				}
				previewImg.recycleAction();
				finish();
			}
		});

		// The crop, draw and reset tools are wired only when the intent asked for them; otherwise
		// their row is hidden.
		if (!canDrawCropRotate){
			((View) findViewById(R.id.toolsLL)).setVisibility(View.GONE);
		}else{
			((View) findViewById(R.id.toolsLL)).setVisibility(View.VISIBLE);
			findViewById(R.id.cropRotateBtn).setOnClickListener(cropOrRotateOnClick);
			findViewById(R.id.drawBtn).setOnClickListener(drawOnClick);
			findViewById(R.id.resetBtn).setOnClickListener(resetOnClick);
		}

	}

	private View.OnClickListener cropOrRotateOnClick = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// Each crop starts from the current working file, so crops and drawings build on one
			// another.
			if (tempPhotoFileToPassToCrop.exists()){
				tempPhotoFileToPassToCrop.delete();
			}
			F.copyFile(tempPhotoFile, tempPhotoFileToPassToCrop);
			CropImage.activity(Uri.fromFile(tempPhotoFileToPassToCrop))
				.setAllowRotation(true)
				.setAllowFlipping(true)
				.setGuidelines(CropImageView.Guidelines.ON)
				.setInitialCropWindowPaddingRatio(0)
				.start(ctx);
		}
	};

	private View.OnClickListener drawOnClick = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// Drawing starts from the current working file, rotated per its EXIF before it reaches
			// the editor.
			Bitmap original = UI.getBitmapFromFilepath(tempPhotoFile);
			original = LeafUI.rotateBitmapBasedOnExif(tempPhotoFile, original);
			if (original == null){
				F.toast(ctx,R.string.error);
			}else{
				Intent intent = new Intent(ctx, DrawPhotoActivity.class);
				// The callback and bitmap are set after startActivity; setOriginalBitmap parks the
				// bitmap in a static field if DrawPhotoActivity's onCreate has not run yet, so
				// either order of arrival works.
				startActivity(intent);
				DrawPhotoActivity.okRun = new DrawPhotoActivity.FinalBitmapCallback(){
					@Override
					public void OnCallback(Bitmap finalBitmap) {
						// A null result from the editor is reported as failure (1) and a failed
						// JPEG write as failure (2), the same codes used after cropping.
						if (finalBitmap != null){
							tempPhotoFile.delete();
							if (!F.saveBitmapToJpegFile(finalBitmap, tempPhotoFile, 100)){
								F.toast(ctx,getString(R.string.failed_to_save)+" (2)");
							}else{
								F.toast(ctx,getString(R.string.saved));
								previewImg.setImageBitmap(finalBitmap);
							}
						}else{
							F.toast(ctx,getString(R.string.failed_to_save)+" (1)");
						}
					}
				};
				DrawPhotoActivity.setOriginalBitmap(original);
			}
		}
	};

	private View.OnClickListener resetOnClick = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// Reset overwrites the working file with originalBitmap, the sampled preview decode,
			// so the file then holds that decode rather than a byte copy of photo_path.
			tempPhotoFile.delete();
			if (!F.saveBitmapToJpegFile(originalBitmap, tempPhotoFile, 100)){
				F.toast(ctx,getString(R.string.failed_to_save)+" (2)");
			}else{
				F.toast(ctx,getString(R.string.reset)+" "+getString(R.string.success));
				previewImg.setImageBitmap(originalBitmap);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only cropper results are handled; a cancelled crop matches neither branch below and
		// leaves the working file unchanged.
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(intent);
			F.log("back from crop resultCode="+resultCode);
			if (resultCode == Activity.RESULT_OK && result.getUri() != null) {
				Uri resultUri = result.getUri();
				Bitmap cropped = UI.getBitmapFromFilepath(new File(resultUri.getPath()));
				// The rotation is read from the crop output's own EXIF, as the crop is already upright.
				cropped = LeafUI.rotateBitmapBasedOnExif(new File(resultUri.getPath()), cropped);
				if (cropped == null){
					F.toast(ctx,getString(R.string.failed_to_save)+" (1)");
				}else{
					tempPhotoFile.delete();
					if (!F.saveBitmapToJpegFile(cropped, tempPhotoFile, 100)){
						F.toast(ctx,getString(R.string.failed_to_save)+" (2)");
					}else{
						F.toast(ctx,getString(R.string.saved));
						previewImg.setImageBitmap(cropped);
					}
				}
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				Exception error = result.getError();
				error.printStackTrace();
				F.toast(ctx,R.string.error);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static callbacks keeps a later ConfirmPhotoActivity from calling this
		// caller's callbacks.
		okRun = null;
		cancelRun = null;
	}

	public interface FinalPhotoCallback {
		void OnCallback(File imageFile);
	}

}
