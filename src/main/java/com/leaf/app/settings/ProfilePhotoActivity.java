/*
 * Lets the signed-in user view, replace, rotate or delete either their profile photo or their face
 * photo, on two tabs or in one fixed mode. The shown photo is a local JPEG named from an optional
 * "fp" prefix plus the user id. It is shown only when the users table holds an md5 that is neither
 * empty nor "0", and a missing file is downloaded first. New camera or gallery photos go through a
 * confirm screen and are resized into one shared temp file. That file is uploaded, then renamed
 * into place, and the returned md5 is stored. Rotation asks the server to rotate its copy and then
 * downloads the result with SyncProfilePhotoTask. The isWorking flag, changed only through
 * setWorking together with the loading indicator, blocks taps while a request runs and makes back
 * ask before quitting.
 */
package com.leaf.app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.main.LeafApplication;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePhotoActivity extends LeafActivity implements View.OnClickListener  {
    /**
     * Pixel size of 200dp, set in onCreate before setupPage, since refreshPhotoAndUI decodes the
     * photo down to this width and height.
     */
    int dp200;
    private boolean isWorking = false;
    /**
     * Chooses the md5 column, the "fp" file prefix and the photomode request value, which is the
     * enum name lowercased, e.g. "facephoto".
     */
    private Tab currentTab;
    private enum Tab {
        ProfilePhoto,
        FacePhoto
    }

    /**
     * Bitmap shown in the image view; it is recycled before being replaced and again in onDestroy.
     */
    private Bitmap photoBitmap;
    /**
     * Builds a new File each call, but always for the same path, so camera capture, resize output,
     * upload and retry all share one file.
     */
    private File getTempCameraFile(){
        return new File(F.PROFILEPHOTO_FOLDER_PATH+".temp.jpg");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profilephoto);
        currentTab = Tab.ProfilePhoto;
        //UI
        __setSideMenuAndBackBtn(false, true);
        //TITLE
        //check intent, will invoke in singlemode
        String singlemode = getIntent().getStringExtra("singlemode");
        // A "singlemode" extra hides the tabs and locks the screen to one photo; any value other
        // than "facephoto" selects the profile photo.
        if(singlemode!=null){
            findViewById(R.id.tabs).setVisibility(View.GONE);
            if(singlemode.equals("facephoto")){
                currentTab = Tab.FacePhoto;
                __setupWindowTitle( getString(R.string.facephoto));
            }else{
                currentTab = Tab.ProfilePhoto;
                __setupWindowTitle( getString(R.string.profilephoto));
            }
        }else{
            __setupWindowTitle(getString(R.string.change_photo));
        }
        dp200 = LeafUI.convertDpToPx(ctx, 200);
        setupPage();
    }

    @Override
    protected void setupPage() {
        //Tabs
        findViewById(R.id.profilephototab).setOnClickListener(this);
        findViewById(R.id.facephototab).setOnClickListener(this);
        // Draws the current tab's state once; later tab clicks and server replies call
        // refreshPhotoAndUI again.
        refreshPhotoAndUI();
        //btns
        findViewById(R.id.camerabtn).setOnClickListener(this);
        findViewById(R.id.gallerybtn).setOnClickListener(this);
        findViewById(R.id.deletebtn).setOnClickListener(this);
        findViewById(R.id.rotateleftbtn).setOnClickListener(this);
        findViewById(R.id.rotaterightbtn).setOnClickListener(this);
    }

    /**
     * Rebuilds the tab, buttons, description and image for currentTab. Face photos cannot come
     * from the gallery or be rotated here, so those buttons are hidden and the camera button's
     * weight becomes 2 instead of 1.
     */
    private void refreshPhotoAndUI() {
        String finalMsg = getString(R.string.profilephoto_visible_to_all);
        String photo_md5_field = "profile_photo_md5";
        String jpgprefix = "";
        if(currentTab == Tab.ProfilePhoto){
            UI.setTabSelected(ctx, R.id.facephototab, false);
            UI.setTabSelected(ctx, R.id.profilephototab, true);
            findViewById(R.id.gallerybtn).setVisibility(View.VISIBLE);
            findViewById(R.id.rotateleftbtn).setVisibility(View.VISIBLE);
            findViewById(R.id.rotaterightbtn).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) findViewById(R.id.camerabtn).getLayoutParams());
            layoutParams.weight = 1;
        }else{
            finalMsg = getString(R.string.facephoto_visible_to_sec);
            // When this setting is 1, a hint about face recognition is put above the visibility
            // note.
            if(Settings.settings_show_upload_face_photo==1){
                finalMsg = getString(R.string.upload_face_photo_to_enable_face_recognition_function)
                        + "\n"
                        + finalMsg;
            }
            UI.setTabSelected(ctx, R.id.facephototab, true);
            UI.setTabSelected(ctx, R.id.profilephototab, false);
            photo_md5_field = "face_photo_md5";
            jpgprefix = "fp";
            findViewById(R.id.rotateleftbtn).setVisibility(View.INVISIBLE);
            findViewById(R.id.rotaterightbtn).setVisibility(View.INVISIBLE);
            findViewById(R.id.gallerybtn).setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) findViewById(R.id.camerabtn).getLayoutParams());
            layoutParams.weight = 2;
        }
        ((TextView)findViewById(R.id.desc)).setText(finalMsg);
        // The stored md5 says whether the server has a photo; the delete handler writes "0" to
        // mark that none exists.
        String md5 = DB.getInstance(ctx).queryDBFor1Item("SELECT " + photo_md5_field + " FROM users WHERE userid = " + Settings.userid);
        F.log("md5=" + md5);
        // An empty md5 or "0" shows the no-photo view and hides the photo controls.
        if(md5.length()>0 && !md5.equals("0")){
            final File file = new File(F.PROFILEPHOTO_FOLDER_PATH + jpgprefix + Settings.userid + ".jpg");
            if (file.exists()) {
                F.log("file exists");
                //load
                if(photoBitmap!=null)
                    photoBitmap.recycle();
                photoBitmap = LeafUI.decodeSampledBitmapFromFile(F.PROFILEPHOTO_FOLDER_PATH + jpgprefix + Settings.userid + ".jpg", dp200, dp200);
                ((ImageView) findViewById(R.id.img)).setImageBitmap(photoBitmap);
                // Tapping the photo opens the full-size local file, not the downsampled bitmap.
                findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        F.openViewPhotoActivity_WebPhoto(ctx, "", file);
                    }
                });
            } else {
                F.log("file not exists");
                //need to download the photo first
                __showLoadingIndicator(false);
                // The server file name joins prefix, user id and md5, e.g. face tab, user 42 gives
                // "profilephotos/fp42_" + md5 + ".jpg".
                final String url = ctx.getString(R.string.appspecific_cloud_upload_url) + "profilephotos/" + jpgprefix + Settings.userid + "_" + md5 + ".jpg";
                // On success the method runs again, now finds the file and decodes it. On failure
                // only an error box is shown, with no retry.
                Runnable run1 = new Runnable() {
                    @Override
                    public void run() {
                        __hideLoadingIndicator();
                        refreshPhotoAndUI();
                    }
                };
                Runnable run2 = new Runnable() {
                    @Override
                    public void run() {
                        __hideLoadingIndicator();
                        LeafUI.showMessageBox(ctx, R.string.error, R.string.download_fail, null);
                    }
                };
                LeafHttp.downloadFileAsync(ctx, url, file, null, run1, run2);
            }
            // The photo views are made visible at once, even while a download is still running.
            findViewById(R.id.img).setVisibility(View.VISIBLE);
            findViewById(R.id.nophoto).setVisibility(View.GONE);
            findViewById(R.id.hasphotoLL).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.img).setVisibility(View.GONE);
            findViewById(R.id.nophoto).setVisibility(View.VISIBLE);
            findViewById(R.id.hasphotoLL).setVisibility(View.GONE);
        }
        // Any refresh hides the retry button that a failed upload may have shown.
        findViewById(R.id.retrybtn).setVisibility(View.GONE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears the busy flag set when the camera or gallery was opened, whether or not a photo
        // came back.
        setWorking(false);
        // 2888: image from gallery
        if(requestCode==2888){
            if (resultCode == RESULT_OK ) {
                // The picked gallery content is copied into a temp file and sent to the confirm
                // screen. The confirmed result is resized into the temp camera file, with a limit
                // of 300, and then uploaded.
                final File file = new File(F.TEMP_FOLDER_PATH+ "tempgalleryphoto.jpg");
                copyActivityResultGalleryContentToTempFile(data, file);
                if(file.exists()){
                    int limit = 300;
                    // The second runnable runs if confirmation is cancelled; it does nothing, so
                    // nothing is uploaded.
                    F.openConfirmPhotoActivity(ctx, file.getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback() {
                        @Override
                        public void OnCallback(File finalFile) {
                            UI.resizeJpegPhotoAndResave(finalFile, getTempCameraFile(), limit);
                            gotImageSuccess();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else {
                    // Shown when copying the gallery result produced no file.
                    F.toast(ctx, R.string.invalidrequest);
                }
            }
        // 1888: image from camera
        } else if(requestCode==1888){
            if(resultCode == RESULT_OK){
                int limit = 300;
                // The camera has already written to the temp file. The confirmed result is resized
                // back into that same path before upload.
                F.openConfirmPhotoActivity(ctx, getTempCameraFile().getAbsolutePath(), new ConfirmPhotoActivity.FinalPhotoCallback() {
                    @Override
                    public void OnCallback(File finalFile) {
                        UI.resizeJpegPhotoAndResave(finalFile, getTempCameraFile(), limit);
                        gotImageSuccess();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Uploads the temp file as the current tab's photo. It returns quietly if the file is missing,
     * so a stale retry or an empty capture sends nothing.
     */
    private void gotImageSuccess(){
        if(!getTempCameraFile().exists())
            return;
        findViewById(R.id.retrybtn).setVisibility(View.GONE);

        setWorking(true);
        LeafUtility.toast(ctx, R.string.uploading);
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("photomode", currentTab.toString().toLowerCase());
        ArrayList<LeafHttp.UploadFileInfo> list = new ArrayList<>();
        list.add(new LeafHttp.UploadFileInfo(getTempCameraFile(), "file", "image/jpeg"));
        // The reply goes to uploadPhotoResponse, which clears the busy flag set just above.
        API.uploadAsync(ctx, "user/change-profile-photo.php", params, list, uploadPhotoResponse(), null);
    }

    /**
     * Callers set the busy flag first. The server rotates its stored copy and replies with a new
     * URL and md5, which rotatePhotoResponse downloads.
     */
    private void rotate(String direction){
        LeafUtility.toast(ctx, R.string.rotating);
        API.postAsync(ctx, "user/rotate-profile-photo.php", "photomode=" + currentTab.toString().toLowerCase() + "&direction="+direction, rotatePhotoResponse());
    }


    /**
     * Keeps the flag and the loading indicator in step; every busy path ends in one of the
     * response handlers or tasks calling this with false.
     */
    private void setWorking(boolean isBusy){
        this.isWorking = isBusy;
        if(this.isWorking){
            __showLoadingIndicator(false);
        }else{
            __hideLoadingIndicator();
        }
    }
    /**
     * Busy is cleared and then set again at once on success, because the rotated file still has to
     * be downloaded before the screen is done.
     */
    private API.APIResponseHandler rotatePhotoResponse(){
        return   new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                // A null ctx means the screen is gone, so the reply is dropped.
                if(ctx==null)
                    return;
                setWorking(false);
                if(response.ok()){
                    try {
                        //Extract data.
                        JSONObject obj = response.obj;
                        String downloadurl = obj.getString("url");
                        String md5 = obj.getString("md5");
                        setWorking(true);
                        SyncProfilePhotoTask t = new SyncProfilePhotoTask(downloadurl, md5);
                        // On API 11 and above the task runs on the thread pool executor instead of
                        // the default execute.
                        if(F.api11above())
                            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            t.execute();
                    } catch (JSONException ex) {
                        // Reached when the reply lacks "url" or "md5".
                        LeafUI.showMessageBox(ctx, getString(R.string.error), getString(R.string.invalidrequest), null);
                        ex.printStackTrace();
                    }
                } else {
                    response.popupError(ctx);
                }
            }
        };
    }
    /**
     * The column and file prefix are read from currentTab when the reply arrives. Tab clicks are
     * ignored while busy, so this is still the tab the delete came from.
     */
    private API.APIResponseHandler deletePhotoResponse(){
        return new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                if(ctx==null)
                    return;
                setWorking(false);
                if(response.ok()){
                    //update
                    String jpgprefix = "";
                    String md5_field = "profile_photo_md5";
                    if(currentTab == Tab.FacePhoto){
                        md5_field = "face_photo_md5";
                        jpgprefix = "fp";
                    }
                    // Writing "0" makes refreshPhotoAndUI show the no-photo view even if the local
                    // file is still there.
                    DB.getInstance(ctx).executeWithTransaction("UPDATE users SET " + md5_field + " = '0' WHERE userid = " + Settings.userid);
                    //delete old file
                    new File(F.PROFILEPHOTO_FOLDER_PATH + jpgprefix + Settings.userid + ".jpg").delete();
                    LeafUtility.toast(ctx, R.string.deleted);
                    refreshPhotoAndUI();
                } else {
                    response.popupError(ctx);
                }
            }
        };
    }
    /**
     * A good reply must carry the new md5 in string_2 with exactly 32 characters, the length of a
     * hex md5. Only then is the temp file renamed over the final photo and the md5 stored.
     */
    private API.APIResponseHandler uploadPhotoResponse(){
        return new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response) {
                if(ctx==null)
                    return;
                setWorking(false);
                if(response.ok()){
                    //get md5 and update
                    String jpgprefix = "";
                    String md5_field = "profile_photo_md5";
                    if(currentTab == Tab.FacePhoto){
                        md5_field = "face_photo_md5";
                        jpgprefix = "fp";
                    }
                    String md5 = response.string_2;
                    if(md5.length()==32) {
                        //success
                        //rename tempFile to new file
                        File newFile = new File(F.PROFILEPHOTO_FOLDER_PATH + jpgprefix + Settings.userid + ".jpg");
                        getTempCameraFile().renameTo(newFile);
                        DB.getInstance(ctx).executeWithTransaction("UPDATE users SET " + md5_field + " = " + DatabaseUtils.sqlEscapeString(md5) + " WHERE userid = " + Settings.userid);
                        LeafUtility.toast(ctx, R.string.success);
                        refreshPhotoAndUI();
                    } else {
                        LeafUI.showMessageBox(ctx, getString(R.string.error), getString(R.string.invalidrequest), null);
                    }

                } else if(response.statusCode(-2)){
                    LeafUI.showMessageBox(ctx, getString(R.string.error), getString(R.string.invalid_photo), null);
                } else if(response.statusCode(-3)){
                    LeafUI.showMessageBox(ctx, getString(R.string.error), getString(R.string.nophoto), null);
                } else {
                    response.popupError(ctx);
                    findViewById(R.id.retrybtn).setVisibility(View.VISIBLE);
                    findViewById(R.id.retrybtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            findViewById(R.id.retrybtn).setVisibility(View.GONE);
                            gotImageSuccess();
                        }
                    });
                }
            }
        };
    }


    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        // If the shared back handling returns false, it has handled the press and this screen
        // stays.
        if(!__onBackPressedBehaviors())
            return;
        // While a request runs, leaving needs confirming; "no" has a null listener and simply
        // keeps the screen.
        if (isWorking) {
            LeafUI.showPrompt(ctx, getString(R.string.confirmation), getString(R.string.confirm_quit_still_working), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exit();
                }
            }, null);
        } else {
            exit();
        }
    }
    /**
     * Outside SDK mode the app keeps its own activity stack, so this screen is popped from it
     * before the default back runs.
     */
    private void exit() {
        if (!LeafAppSDKManager.getIsSdkMode()) {
            ((LeafApplication) getApplicationContext()).popActivity(this);
        }
        super.onBackPressed();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(photoBitmap!=null)
            photoBitmap.recycle();
    }

    @Override
    public void onClick(View v) {
        // Each branch does nothing while busy; tapping the tab already shown is also ignored, so
        // no refresh or download runs for it.
        if (v.getId() == R.id.profilephototab) {
            if(isWorking)
                return;
            if(currentTab==Tab.ProfilePhoto)
                return;
            currentTab = Tab.ProfilePhoto;
            refreshPhotoAndUI();
        } else if (v.getId() == R.id.facephototab) {
            if(isWorking)
                return;
            if(currentTab==Tab.FacePhoto)
                return;
            currentTab = Tab.FacePhoto;
            refreshPhotoAndUI();
        } else if (v.getId() == R.id.camerabtn) {
            //for facephoto, show prompt
            if(isWorking)
                return;
            // The face tab first shows how to take a clear face photo, and the camera opens only
            // after the dialog is dismissed.
            if(currentTab==Tab.FacePhoto){
                UI.showMessageBox(ctx, R.string.facephoto, R.string.take_clear_photo_of_face, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The runnable sets the busy flag, which onActivityResult clears.
                        __getCameraPhoto(getTempCameraFile(), new Runnable() {
                            @Override
                            public void run() {
                                setWorking(true);
                            }
                        });
                    }
                }, false);
            }else {
                __getCameraPhoto(getTempCameraFile(), new Runnable() {
                    @Override
                    public void run() {
                        setWorking(true);
                    }
                });
            }
        } else if (v.getId() == R.id.gallerybtn) {
            if(isWorking)
                return;
            //openGallery
            __getGalleryPhoto();
            // Busy is set right after the gallery opens; onActivityResult clears it.
            setWorking(true);
        } else if (v.getId() == R.id.deletebtn) {
            if(isWorking)
                return;
            // Deleting needs confirming; the busy flag and request start only on the delete
            // choice.
            LeafUI.showPrompt(ctx, getString(R.string.confirmation), getString(R.string.confirm_delete), getString(R.string.delete), getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setWorking(true);
                    LeafUtility.toast(ctx, R.string.deleting);
                    API.postAsync(ctx, "user/remove-profile-photo.php", "photomode=" + currentTab.toString().toLowerCase(), deletePhotoResponse());
                }
            }, null);
        }else if(v.getId()==R.id.rotateleftbtn){
            if(isWorking)
                return;
            setWorking(true);
            rotate("left");
        }else if(v.getId()==R.id.rotaterightbtn){
            if(isWorking)
                return;
            setWorking(true);
            rotate("right");
        }
    }

    //Downloads a photo to the temp file, then uploads it
    private class DownloadProfilePhotoAndUploadTask extends AsyncTask<Void, Void, Boolean> {
        String url;
        /**
         * Downloads a file from url into the temp camera file on a background thread. On success
         * it uploads it exactly as gotImageSuccess does, and its reply goes through
         * uploadPhotoResponse.
         */
        public DownloadProfilePhotoAndUploadTask(String url){
            this.url = url;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            return LeafHttp.downloadFile(this.url, getTempCameraFile());
        }
        @Override
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
            if(ctx==null)
                return;
            // Busy is cleared and set again when the upload starts, so the indicator stays through
            // both steps.
            setWorking(false);
            if(result) {
                if (ctx == null)
                    return;
                setWorking(true);
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("photomode", currentTab.toString().toLowerCase());
                ArrayList<LeafHttp.UploadFileInfo> list = new ArrayList<>();
                list.add(new LeafHttp.UploadFileInfo(getTempCameraFile(), "file", "image/jpeg"));
                API.uploadAsync(ctx, "user/change-profile-photo.php", params, list, uploadPhotoResponse(), null);
            }else{
                if(ctx==null)
                    return;
                // A failed download shows an error and uploads nothing.
                LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.error), null);
            }
        }
    }
    //Sync task
    private class SyncProfilePhotoTask extends AsyncTask<Void, Void, Boolean> {
        String url;
        String md5;
        File realFile;
        String jpgprefix = "";
        String fieldname = "";
        /**
         * The target file and md5 column come from currentTab when the task is built, not when it
         * finishes.
         */
        public SyncProfilePhotoTask(String url, String md5){
            this.url = url;
            this.md5 = md5;
            jpgprefix = "";
            fieldname = "profile_photo_md5";
            if(currentTab == Tab.FacePhoto) {
                jpgprefix = "fp";
                fieldname = "face_photo_md5";
            }
            this.realFile = new File(F.PROFILEPHOTO_FOLDER_PATH + jpgprefix + Settings.userid + ".jpg");
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Downloads straight over the shown photo file instead of a temp file.
            return LeafHttp.downloadFile(this.url, this.realFile);
        }
        @Override
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
            if(ctx==null)
                return;
            setWorking(false);
            if(result){
                LeafUtility.toast(ctx, R.string.success);
                // The new md5 is stored only after a good download, so on failure the old md5
                // stays in the table.
                DB.getInstance(ctx).executeWithTransaction("UPDATE users SET "+fieldname+" = " + DatabaseUtils.sqlEscapeString(this.md5) + " WHERE userid = " + Settings.userid);
                if(ctx!=null)
                    refreshPhotoAndUI();
            }else{
                if(ctx==null)
                    return;
                LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.error), null);
            }
        }
    }
}
