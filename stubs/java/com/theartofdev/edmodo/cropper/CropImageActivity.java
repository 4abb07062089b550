// Stand-in for the Android Image Cropper library's crop screen (not served): shows the image in a
// CropImageView with Rotate/Flip (when allowed), Cancel and Crop; Crop writes the cropped part as a
// JPEG in the cache folder and returns its Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {
    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Bitmap bitmap = null;
        try (InputStream is = getContentResolver().openInputStream((Uri) in.getParcelableExtra(CropImage.EXTRA_SOURCE))) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            fail(e);
            return;
        }
        if (bitmap == null) {
            fail(new IOException("Cannot decode the image"));
            return;
        }
        cropView = new CropImageView(this);
        String guidelines = in.getStringExtra(CropImage.EXTRA_GUIDELINES);
        if (guidelines != null) cropView.setGuidelines(CropImageView.Guidelines.valueOf(guidelines));
        cropView.setInitialCropWindowPaddingRatio(in.getFloatExtra(CropImage.EXTRA_PADDING, 0.1f));
        cropView.setImageBitmap(bitmap);

        LinearLayout bar = new LinearLayout(this);
        addButton(bar, "Cancel", v -> finish());
        if (in.getBooleanExtra(CropImage.EXTRA_ROTATE, true)) addButton(bar, "Rotate", v -> cropView.rotateImage(90));
        if (in.getBooleanExtra(CropImage.EXTRA_FLIP, true)) addButton(bar, "Flip", v -> cropView.flipImageHorizontally());
        addButton(bar, "Crop", v -> crop());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropView, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    private void addButton(LinearLayout bar, String text, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(click);
        bar.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
    }

    private void crop() {
        // Always a timestamped JPEG at quality 90 in the cache folder here, since this stub's
        // builder has no setters for output Uri, format or size, which the library's builder
        // offers.
        File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream os = new FileOutputStream(out)) {
            if (!cropView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, os)) throw new IOException("Cannot write " + out);
        } catch (Exception e) {
            fail(e);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(out)));
        finish();
    }

    private void fail(Exception e) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
        finish();
    }
}
