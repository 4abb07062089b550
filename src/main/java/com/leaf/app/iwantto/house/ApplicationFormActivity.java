/*
 * Lists the resident's digital application forms from the server, along with a "my submissions"
 * link and extra server-supplied pages, filtered by the selected group. onCreate reads the intent
 * extras, then refreshAPI fetches the forms, the submission URL and the extra pages into shared
 * fields, which refreshList turns into rows. The current group id is shared state:
 * setCurrentGroupId changes it and rebuilds the list, and each row's click handler reads it when
 * tapped. Tapping a form opens the feedback screen, looks up the resident's houses, or opens the
 * form URL in the internal browser.
 */
package com.leaf.app.iwantto.house;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.database.DB;
import com.leaf.app.obj.DigitalForm;
import com.leaf.app.obj.House;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing application forms, with a group picker shown once the server reports at least one
 * form.
 */
public class ApplicationFormActivity extends LeafActivity 
{
    private LinearLayout mainContent;
    private ArrayList<DigitalForm> formArray;
    /**
     * Zero means all groups. Other values hide forms from other groups and are appended to the
     * submission and extra-page URLs.
     */
    private int _currentGroupId = 0;
    private String submission_url;
    /**
     * Taken from the "theurl" extra and opened once, after a non-empty submission URL has arrived.
     */
    private String loadUrlWhenDone = "";
    /**
     * Each entry is expected to carry "url" and "title" strings; refreshList builds one row per
     * entry.
     */
    private JSONArray other_pages;
    
    // That's when the user opened one of the forms
    private boolean clickedNewForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linearlayout);

        mainContent = (LinearLayout)findViewById(R.id.mainContent);
        formArray = new ArrayList<>();

        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.submit_application_form, R.string.all_groups);

        loadUrlWhenDone = getIntent().getStringExtra("theurl");
        // Normalised to empty so the length check in refreshList cannot hit null.
        if ( loadUrlWhenDone == null ) loadUrlWhenDone = "";
        
        int id_digital_form = getIntent().getIntExtra("id_digital_form", 0);
        // Clears the notification tagged "digital_form_update" plus the id, e.g.
        // "digital_form_update12" for id 12.
        if ( id_digital_form > 0 ) NotifyManager.cancel(ctx, "digital_form_update" + id_digital_form);
        
        // Runs before any data has loaded, so the first list build finds no forms and shows only
        // the "none" text until the response arrives.
        setCurrentGroupId(getIntent().getIntExtra("groupid", 0));
        
        refreshAPI();
    }

    private void refreshAPI() 
    {
        // Clears the old rows so a reload does not show stale entries while the request is
        // pending.
        mainContent.removeAllViews();
        API.postAsyncWithRetryButton(ctx, "resident/digital-form.php", "get=1", new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse resp) {
                // If any of the three keys is missing, the JSONException skips the remaining
                // steps, including refreshList, so the earlier rows stay on screen.
                if ( resp.ok() ) try
                {
                    formArray = DigitalForm.fromJsonArray(resp.obj.getJSONArray("forms"));
                    submission_url = resp.obj.getString("submission_url");
                    other_pages = resp.obj.getJSONArray("other_pages");

                    // The change-group button and clickable header are only wired when selectGroup
                    // finds at least one form.
                    if ( selectGroup(false) ) {
                        __setupTopImageButton(1, R.drawable.icon_change_group, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectGroup(true);
                            }
                        });
                        __setupHeaderClickable(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectGroup(true);
                            }
                        });
                    }
                    refreshList();
                } catch (JSONException e) { e.printStackTrace(); }
            }
        });
        __delaySetupPage();
    }

    private void setCurrentGroupId(int id) {
        _currentGroupId = id;
        if ( _currentGroupId == 0 ) {
            __updateWindowSubtitle(getString(R.string.all_groups));
        } else {
            __updateWindowSubtitle(DB.getGroupName(ctx, _currentGroupId));
        }
        refreshList();
    }

    /**
     * Collects the distinct group ids in order of first appearance, e.g. forms in groups 3, 3, 7
     * give [3, 7]. When the grid string resource is "0" and only one group exists, that group is
     * selected automatically. Returns true whenever any form exists. The dialog opens only when
     * alwaysShow is true.
     */
    private boolean selectGroup(boolean alwaysShow) 
    {
        if ( formArray.size() > 0 ) {
            ArrayList<Integer> groupIds = new ArrayList<>();
            for ( int i = 0; i < formArray.size(); i++ ) {
                DigitalForm form = formArray.get(i);
                if ( ! groupIds.contains(form.id_group) ) groupIds.add(form.id_group);
            }
            if ( groupIds.size() > 0 ) {

                if ( getString(R.string.appspecific_welcome_activity_using_grid).equals("0") && groupIds.size() == 1 ) {
                    setCurrentGroupId(groupIds.get(0));
                }

                if ( alwaysShow ) {
                    UI.showSelectGroupDialog(ctx, _currentGroupId, groupIds, false, true, null, true, false, new UI.GroupChangedListener() {
                        @Override
                        public void newGroupId(int groupId) {
                            // Choosing the group that is already selected does not rebuild the
                            // list.
                            if ( groupId != _currentGroupId ) setCurrentGroupId(groupId);
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }

    private void refreshList() {

        mainContent.removeAllViews();

        // The submissions row appears only when the server returned a non-empty URL.
        if ( submission_url != null && submission_url.length() > 0 ) {
            TextAndThumbnailView v = new TextAndThumbnailView(ctx, mainContent);
            v.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
            v.hideLeftImageView();
            v.setCenterText(R.string.my_submissions);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The group is read when the row is tapped, so a URL ".../list.php?x=1" with
                    // group 4 opens ".../list.php?x=1&id_group=4".
                    String theurl = F.getCloudAppLoginUrl(ctx, submission_url + "&id_group=" + _currentGroupId);
                    F.openURLWithInternalBrowser(ctx, theurl);
                }
            });
            mainContent.addView(v.toView());

            // Cleared after opening so later rebuilds, such as a group change, do not open it
            // again. It stays pending while the submission URL is empty.
            if ( loadUrlWhenDone.length() > 0 ) {
                String loaded_url = F.getCloudAppLoginUrl(ctx, loadUrlWhenDone);
                F.openURLWithInternalBrowser(ctx, loaded_url);
                loadUrlWhenDone = "";
            }
        }
        
        if ( other_pages != null && other_pages.length() > 0 ) {
            // Each entry has its own try, so an entry missing "url" or "title" is skipped and the
            // others are still added.
            for ( int i = 0; i < other_pages.length(); i++ ) try {
                JSONObject jobj = other_pages.getJSONObject(i);
                final String url = jobj.getString("url");

                TextAndThumbnailView v = new TextAndThumbnailView(ctx, mainContent);
                v.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
                v.hideLeftImageView();
                v.setCenterText(jobj.getString("title"));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String theurl = F.getCloudAppLoginUrl(ctx, url + "&id_group=" + _currentGroupId);
                        F.openURLWithInternalBrowser(ctx, theurl);
                    }
                });
                mainContent.addView(v.toView());

            } catch (Exception e) { }
        }

        if ( formArray.size() > 0 ) {
            __addDarkGrayTitleTextView(mainContent, R.string.application_form);
            for ( int i = 0; i < formArray.size(); i++ ) {
                
                final DigitalForm df = formArray.get(i);
                // With a group selected, forms of other groups are skipped. The section title is
                // added even if every form is filtered out.
                if ( _currentGroupId > 0 && df.id_group != _currentGroupId ) continue;

                TextAndThumbnailView v = new TextAndThumbnailView(ctx, mainContent);
                // With one group selected, only the form name is shown. With all groups, the group
                // name appears as a second line.
                if ( _currentGroupId > 0 ) {
                    v.setCenterText(df.name);
                    v.viewHolder.centertext.setMaxLines(3);
                } else {
                    v.setText(df.name, df.group_name, null);
                    v.viewHolder.text.setMaxLines(3);
                }
                // The info icon appears only for forms with a description and shows it in a
                // message box.
                if ( df.description != null && df.description.length() > 0 ) {
                    v.getRightImageView().setupResourcePhoto(R.drawable.icon_info_circle);
                    int pd = LeafUI.convertDpToPx(ctx, 10);
                    v.getRightImageView().setPadding(pd, pd, pd, pd);
                    v.getRightImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LeafUI.showMessageBox(ctx, df.name, df.description, null);
                        }
                    });
                }
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // app_action is checked before form_url, so feedback and manage_resident
                        // forms never open their URL.
                        if ( df.app_action.equals("feedback") ) {
                            F.openWriteFeedbackActivity(ctx, df.id_group);
                        } else if ( df.app_action.equals("manage_resident") ) {
                            String postdata = "id_group=" + df.id_group;
                            __showLoadingIndicator(false);
                            API.postAsync(ctx, "resident/get-resident-settings.php", postdata, new API.APIResponseHandler() {
                                @Override
                                public void processResponse(API.APIResponse resp) {
                                    // The reply can arrive after the activity has finished, and
                                    // then nothing more is shown.
                                    if ( ctx == null || ctx.finished ) return;

                                    __hideLoadingIndicator();
                                    if ( resp.ok() ) try {
                                        JSONArray owners = resp.obj.getJSONArray("owner");

                                        // One house opens directly, several open a picker, and
                                        // none shows a "not available" toast.
                                        if ( owners.length() == 1 ) {
                                            House h = House.fromJsonObject(ctx, owners.getJSONObject(0));
                                            Intent intent = new Intent(ctx, OneHouseActivity.class);
                                            intent.putExtra("housejson", h.originaljson);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                            ctx.startActivity(intent);

                                        } else if ( owners.length() > 0 ) {
                                            String[] households = new String[owners.length()];
                                            Runnable[] actions = new Runnable[owners.length()];
                                            for ( int i = 0; i < owners.length(); i++ ) {
                                                final House h = House.fromJsonObject(ctx, owners.getJSONObject(i));
                                                // Picker labels use the unit id and group name, e.g.
                                                // "A-12, Block B", and the actions array is in the
                                                // same order.
                                                households[i] = h.unitid + ", " + h.groupName;
                                                actions[i] = new Runnable() {public void run() {
                                                    Intent intent = new Intent(ctx, OneHouseActivity.class);
                                                    intent.putExtra("housejson", h.originaljson);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                    ctx.startActivity(intent);
                                                }};
                                            }
                                            UI.showSelectionDialog(ctx, getString(R.string.please_select), households, actions);

                                        } else {
                                            LeafUtility.toast(ctx, R.string.not_available);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } else {
                                        resp.popupError(ctx);
                                    }
                                }
                            });
                            
                        } else if ( df.form_url.length() > 0 ) {
                            // Lets onResume reload the list once the user returns from the
                            // browser.
                            clickedNewForm = true;
                            String theurl = F.getCloudAppLoginUrl(ctx, df.form_url);
                            F.openURLWithInternalBrowser(ctx, theurl);
                        }
                    }
                });
                mainContent.addView(v.toView());
            }

        } else {
            // Also shown for the first build from onCreate, before the server has replied.
            __addNoneAtTheMomentTextView(mainContent);
        }

    }

    @Override
    protected void setupPage() 
    {}

    @Override 
    public void onResume() {
        super.onResume();
        // The reload happens when resumeCount is above 1 and the user opened a form while no
        // submission URL was set. The flag is then reset, so each opened form triggers at most one
        // reload.
        if ( resumeCount > 1 ) {
            if ( clickedNewForm && submission_url.length() == 0 ) refreshAPI();
            clickedNewForm = false;
        }
    }
    
    @Override
    public void onBackPressed() {
        // When the helper returns false, the press is consumed and the activity stays open.
        if ( ! __onBackPressedBehaviors() ) return;
        
        super.onBackPressed();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
