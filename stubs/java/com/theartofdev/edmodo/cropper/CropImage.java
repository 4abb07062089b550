// Stand-in for the Android Image Cropper library (com.theartofdev.edmodo:android-image-cropper, not
// served): starts CropImageActivity for an image Uri and reads back its result (the Uri of the
// cropped JPEG, or the error).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE", EXTRA_ROTATE = "CROP_IMAGE_EXTRA_ROTATE",
            EXTRA_FLIP = "CROP_IMAGE_EXTRA_FLIP", EXTRA_GUIDELINES = "CROP_IMAGE_EXTRA_GUIDELINES",
            EXTRA_PADDING = "CROP_IMAGE_EXTRA_PADDING", EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT",
            EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT), (Exception) data.getSerializableExtra(EXTRA_ERROR));
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri uri) {
            intent.putExtra(EXTRA_SOURCE, uri);
        }

        public ActivityBuilder setAllowRotation(boolean allow) {
            intent.putExtra(EXTRA_ROTATE, allow);
            return this;
        }

        public ActivityBuilder setAllowFlipping(boolean allow) {
            intent.putExtra(EXTRA_FLIP, allow);
            return this;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            return this;
        }

        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            intent.putExtra(EXTRA_PADDING, ratio);
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(intent).setClass(activity, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /**
     * Holds only the cropped image Uri and the error in this stub; the library's result also
     * carries the original Uri, the crop rectangle and the rotation.
     */
    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
