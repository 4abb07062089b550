/*
 * Shows the CCTV cameras that the server returns for the user, optionally narrowed to one group.
 * onCreate takes a starting group id from the "groupid" extra, where 0 means all groups. setupPage
 * fetches the list. On success, selectGroup decides whether the group-change button and header
 * become active, and refreshList rebuilds the rows. Tapping a row opens ViewCCTVActivity with that
 * camera's original JSON. Changing the group through the dialog updates _currentGroupId and the
 * subtitle and then rebuilds the list.
 */
package com.leaf.app.cctv;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.cctv.object.CameraSource;

import java.util.ArrayList;

public class CCTVListActivity extends LeafActivity
{
    private LinearLayout parent;
    private ArrayList<CameraSource> cctvArray;
    /**
     * 0 shows every camera. A positive value shows only cameras whose groupid equals it.
     */
    private int _currentGroupId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_linearlayout);
        cctvArray = new ArrayList<CameraSource>();
        parent = (LinearLayout) findViewById(R.id.mainContent);

        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.cctv, R.string.all_groups);
        // Runs before any cameras are loaded, so the subtitle comes from the local group table
        // rather than from the camera list.
        setCurrentGroupId(getIntent().getIntExtra("groupid", 0));

        __delaySetupPage();
    }

    @Override
    protected void setupPage()
    {
        API.postAsyncWithRetryButton(
            ctx,
            "user/get-cctv.php",
            null,
            new API.APIResponseHandler() {
                @Override
                public void processResponse(API.APIResponse response) {
                    // The response can arrive after the activity has finished, and then nothing is
                    // touched.
                    if ((ctx == null) || (finished)) { return; }
                    if (response.ok()) {
                        cctvArray = CameraSource.fromJsonArray(ctx, response.array);
                        // Called without a dialog. It returns true whenever at least one camera
                        // exists, and it may switch to the only group.
                        if (selectGroup(false)) {
                            // There are groups to choose from, so allow changing group
                            __setupTopImageButton(1, R.drawable.icon_change_group, new View.OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    selectGroup(true);
                                }
                            });
                            __setupHeaderClickable(new View.OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    selectGroup(true);
                                }
                            });
                        }

                        refreshList();
                    }
                    else {
                        // A failed request shows the error, and dismissing it closes the screen.
                        response.popupError(ctx, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                }
            }
        );
    }

    private void refreshList()
    {
        // The list is rebuilt from scratch each time, so repeated calls never duplicate rows.
        parent.removeAllViews();

        if (cctvArray.size() > 0)
        {
            for (int i = 0; i < cctvArray.size(); i++)
            {
                final CameraSource cameraSource = cctvArray.get(i);
                // Filters by group only when a group is chosen.
                if ((_currentGroupId > 0) && (cameraSource.groupid != _currentGroupId))
                {
                    continue;
                }

                final TextAndThumbnailView layout = new TextAndThumbnailView(ctx, parent);
                // Private cameras show the localized "private" label in place of their group name.
                String subtitle = cameraSource.is_private ? ("" + getString(R.string.private_)) : ("" + cameraSource.groupname);
                layout.setText(cameraSource.name, subtitle, null);
                layout.setBorderBtm(true);

                layout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(ctx, ViewCCTVActivity.class);
                        // The raw JSON is passed on, and ViewCCTVActivity parses it again.
                        intent.putExtra("json", cameraSource.oriJsonString);
                        startActivity(intent);
                    }
                });

                parent.addView(layout.toView());
            }
        }

        // The placeholder covers both an empty list and a filter that matched no camera.
        if (parent.getChildCount() == 0)
        {
            __addNoneAtTheMomentTextView(parent);
        }
    }

    private void setCurrentGroupId(int _id)
    {
        _currentGroupId = _id;
        // Id 0 is the "all groups" choice, so it has no row to look up in the group table.
        if (_id == 0)
        {
            __updateWindowSubtitle(getString(R.string.all_groups));
        }
        else
        {
            __updateWindowSubtitle(DB.getGroupName(ctx, _currentGroupId));
        }
    }

    private boolean selectGroup(boolean manualSelect)
    {
        if (cctvArray.size() > 0)
        {
            // Collects distinct group ids in first-seen order. Example: cameras in groups 5, 7, 5
            // give [5, 7].
            ArrayList <Integer> groupIds = new ArrayList<Integer>();
            for (int i = 0; i < cctvArray.size(); i++)
            {
                CameraSource tmp = cctvArray.get(i);
                if (!groupIds.contains(tmp.groupid))
                {
                    groupIds.add(tmp.groupid);
                }
            }

            if (groupIds.size() > 0)
            {
                // Reads the resource string appspecific_welcome_activity_using_grid; the value "0"
                // sets multipleECNbuild.
                final boolean multipleECNbuild = getString(R.string.appspecific_welcome_activity_using_grid).equals("0");

                // Example: with multipleECNbuild set and every camera in group 5, the screen
                // switches to group 5 even if the intent asked for 0.
                if (multipleECNbuild && (groupIds.size() == 1))
                {
                    // there is only 1 group in the list. Automatically select it
                    setCurrentGroupId(groupIds.get(0));
                }

                if (manualSelect)
                {
                    // The listener redraws only when the picked id differs from the current one.
                    UI.showSelectGroupDialog(ctx, _currentGroupId, groupIds, false, true, null, true, false, new UI.GroupChangedListener() {
                        @Override
                        public void newGroupId(int newId)
                        {
                            if (newId != _currentGroupId)
                            {
                                setCurrentGroupId(newId);
                                refreshList();
                            }
                        }
                    });
                }

                // True tells setupPage to wire up the change-group button and the clickable
                // header.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (resumeCount > 1)
        {
        }
    }

    @Override
    public void onBackPressed()
    {
        // A false result from the shared back handling consumes the press, and the activity stays
        // open.
        if (!__onBackPressedBehaviors()) { return; }
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
