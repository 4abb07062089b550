/*
 * Lists shared files by group as a navigable tree. It fetches every group with its files once,
 * then rebuilds the list from two navigation fields: the selected group id and the open folder.
 * Every click and every back step changes one of these and calls refreshUI. Photos and PDFs open
 * in in-app viewers and report the download to the server. Other files first get a request code
 * from the server and then open an external download URL.
 */
package com.leaf.app.iwantto;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.obj.GroupSharedFile;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.SharedFile;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedFilesActivity extends LeafActivity {

    /**
     * Replaced as a whole by each successful fetch. Each group holds its complete flat file list.
     */
    private ArrayList<GroupSharedFile> groupSharedFiles = new ArrayList<GroupSharedFile>();
    private SharedFile currentFolder;
    private LinearLayout mainContent;
    /**
     * 0 means no group is chosen yet. It comes from the "groupid" extra, which defaults to 0.
     */
    private int currentGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linearlayout);

        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(getString(R.string.shared_files_docs), getString(R.string.select_a_group));

        Intent intent = getIntent();
        currentGroupId = intent.getIntExtra("groupid", 0);

        mainContent = findViewById(R.id.mainContent);

        __delaySetupPage();
    }

    @Override
    protected void setupPage() {
        API.postAsyncWithRetryButton(ctx, "resident/file.php", "get=1", new API.APIResponseHandler() {
                    @Override
                    public void processResponse(API.APIResponse response) {
                        if (response.ok()) {
                            try {
                                JSONArray jfiles = response.obj.getJSONArray("files");
                                // refreshUI runs only after data arrives, so no partial list is
                                // ever drawn.
                                groupSharedFiles = GroupSharedFile.fromJsonArray(jfiles);
                                refreshUI();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        );
    }

    private void refreshUI() {
        // The whole list is rebuilt on each call; no rows are kept between views.
        mainContent.removeAllViews();

        if (currentGroupId == 0) //no selected group
        {
            if (groupSharedFiles.size() == 0) {
                __addNoneAtTheMomentTextView(mainContent);
                return;
            }
            // With exactly one group it is selected silently, so the group picker never appears
            // and the back row shows only inside folders.
            if (groupSharedFiles.size() == 1) {
                currentGroupId = groupSharedFiles.get(0).idGroup; //preselect the group
            } else {
                for (int i = 0; i < groupSharedFiles.size(); i++) {
                    final GroupSharedFile group = groupSharedFiles.get(i);
                    TextAndThumbnailView tvv = new TextAndThumbnailView(ctx, mainContent);
                    tvv.getLeftImageView().setupGroupPhoto(group.idGroup);
                    tvv.setCenterText(group.groupName);
                    tvv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After choosing, currentGroupId is non-zero, so the repeated
                            // refreshUI falls through to the file listing below.
                            currentGroupId = group.idGroup;
                            refreshUI();
                        }
                    });
                    mainContent.addView(tvv.toView());
                }
                __updateWindowSubtitle(getString(R.string.select_a_group));
                return;
            }
        }

        GroupSharedFile selectedGroup = null;
        for (int i = 0; i < groupSharedFiles.size(); i++) {
            if (groupSharedFiles.get(i).idGroup == currentGroupId) {
                selectedGroup = groupSharedFiles.get(i);
                break;
            }
        }
        // A group id from the intent that is not in the response closes the screen. For example,
        // groupid=7 with no group 7 returned.
        if (selectedGroup == null) {
            finish();
            return;
        }
        __updateWindowSubtitle(selectedGroup.groupName);

        // The back row appears inside a folder, or at a group's root when there are other groups
        // to return to. A single group at its root gets none.
        if (currentFolder != null || groupSharedFiles.size() > 1) {
            final TextAndThumbnailView tvv = new TextAndThumbnailView(ctx, mainContent);
            tvv.getLeftImageView().setupResourcePhoto(R.drawable.icon_left_up);
            tvv.setCenterText(getString(R.string.back_to_previous_folder));
            tvv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backToParentFolder();
                }
            });
            mainContent.addView(tvv.toView());
        }

        if(currentFolder == null) {
            for (int i = 0; i < selectedGroup.sharedFiles.size(); i++) {
                SharedFile file = selectedGroup.sharedFiles.get(i);
                // The root shows only items with parentIdFile 0; nested items are reached through
                // their folder's files list.
                if(file.parentIdFile == 0) appendFile(file);
            }
        }
        else {
            if(currentFolder.files != null && currentFolder.files.size() > 0) {
                for (int i = 0; i < currentFolder.files.size(); i++) {
                    SharedFile file = currentFolder.files.get(i);
                    appendFile(file);
                }
            }
            else {
                __addNoneAtTheMomentTextView(mainContent);
            }
        }
    }

    private void appendFile(SharedFile file) {
        final TextAndThumbnailView tvv = new TextAndThumbnailView(ctx, mainContent);
        if (file.isFolder) {
            tvv.setCenterText(file.displayName);
            tvv.getLeftImageView().setupResourcePhoto(R.drawable.icon_folder);
        } else {
            // The second line reads, for example, "PDF  ·  120KB" for extension "pdf" and sizeKb
            // 120.
            tvv.setText(file.displayName, file.extension.toUpperCase() + "  \u00B7  " + file.sizeKb + "KB", null);
            if (file.type != null && file.type.equals("photo"))
                tvv.getLeftImageView().setupResourcePhoto(R.drawable.select_gallery);
            else
                tvv.getLeftImageView().setupResourcePhoto(R.drawable.icon_document);
        }
        tvv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (file.isFolder) {
                    currentFolder = file;
                    refreshUI();
                } else {
                    // The string-first equals also handles a null type, which falls through to the
                    // other branches.
                    if ("photo".equals(file.type)) {
                        // The local copy is checked after the viewer is launched; downloading_now
                        // is "0" when it already exists and "1" otherwise.
                        File file_download = new File(F.TEMP_FOLDER_PATH + F.getFilenameFromPath(file.url));
                        F.openViewPhotoActivity_WebPhoto(ctx, file.url, file_download, file.canSaveShare,null);
                        API.postAsync(ctx, "resident/file.php", "downloaded_id_file=" + file.idFile + "&photo=1&downloading_now=" + (file_download.exists() ? "0" : "1"), null);
                    } else if (file.usePdfViewer) {
                        F.openViewPDFActivity(ctx, file.url, file.displayName, file.canSaveShare);
                        File jfile = null;
                        // The path checked depends on canSaveShare: the shared-files folder, or
                        // the cache directory with an "sf-" prefix.
                        if (file.canSaveShare)
                            jfile = new File(F.SHAREDFILE_FOLDER_PATH, F.getFilenameFromPath(file.url));
                        else
                            jfile = new File(ctx.getCacheDir(), "sf-" + F.getFilenameFromPath(file.url));
                        API.postAsync(ctx, "resident/file.php", "downloaded_id_file=" + file.idFile + "&pdf=1&downloading_now=" + (jfile.exists() ? "0" : "1"), null);
                    } else {
                        // Any other file type needs a one-time request_code from the server before
                        // the external URL can be built.
                        __showLoadingIndicator(false);
                        API.postAsync(ctx, "resident/file.php", "id_file=" + file.idFile, new API.APIResponseHandler() {
                            @Override
                            public void processResponse(API.APIResponse response) {
                                // The activity may have closed while the request was running, so
                                // the response is dropped then.
                                if (ctx == null || finished) return;
                                __hideLoadingIndicator();
                                if (response.ok()) {
                                    try {
                                        String request_code = response.obj.getString("request_code");
                                        LeafUtility.openExternalURL(ctx, ctx.getString(R.string.appspecific_cloud_api_url)
                                                + "resident/file.php?id_file=" + file.idFile
                                                + "&userid=" + Settings.userid
                                                + "&request_code=" + F.urlEncode(request_code)
                                                + "&appdevice=android&reqfrom=" + ctx.getString(R.string.appspecific_reqfrom)
                                        );
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (response.statusCode(2)) {
                                    LeafUI.showMessageBox(ctx, R.string.sorry, R.string.download_limit_exceeded_try_again, null);
                                } else {
                                    response.toastError(ctx);
                                }
                            }
                        });
                    }
                }
            }
        });
        mainContent.addView(tvv.toView());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Steps up one level and returns true when it did. Order: parent folder, then the group root
     * when the folder has parentIdFile 0, then the group list, but only when there are several
     * groups.
     */
    private boolean backToParentFolder() {
        if (currentFolder != null) {
            if (currentFolder.parentIdFile == 0) {
                currentFolder = null;
                refreshUI();
            } else {
                currentFolder = currentFolder.parentSharedFile;
                refreshUI();
            }
            return true;
        } else if (groupSharedFiles.size() > 1 && currentGroupId > 0) {
            currentGroupId = 0;
            refreshUI();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // When the shared back handling reports that it dealt with the press, nothing more
        // happens.
        if (!__onBackPressedBehaviors()) return;
        // The activity closes only when there is no folder or group level left to go back to.
        if (backToParentFolder()) return;
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
