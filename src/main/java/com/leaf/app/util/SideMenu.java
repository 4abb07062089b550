package com.leaf.app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.chat.ChatListActivity;
import com.leaf.app.emergency.EmergencyButtonActivity;
import com.leaf.app.iwantto.IWantToActivity;
import com.leaf.app.news.NewsListActivity;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.NotificationCountResult;
import com.leaf.app.obj.SideMenuItem;
import com.leaf.app.search.AddFriendActivity;
import com.leaf.app.settings.SettingsActivity;
import com.leaf.app.store.StoresActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

import java.io.File;
import java.util.ArrayList;

/**
 * The left side menu of a screen (in the window title's sidemenu_sv): the user's photo, then one
 * row per main screen, with unread counts on chat, news and friends.
 */
public class SideMenu {

    /**
     * Scroll position of the menu that tablets keep open in landscape, carried from screen to
     * screen; -1 for none.
     */
    public static int landscapeMenuLastYPos = -1;

    private final LeafActivity ctx;
    private final ArrayList<SideMenuItem> items = new ArrayList<>();
    private final SideMenuItem chatItem, newsItem, friendsItem;
    private String shownRows;
    private String shownPhoto;

    public SideMenu(LeafActivity ctx) {
        this.ctx = ctx;
        View.OnClickListener home = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(SideMenu.this.ctx, WelcomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                SideMenu.this.ctx.startActivity(i);
            }
        };
        items.add(new SideMenuItem(R.string.home, SideMenuItem.TypeNormal, home));
        items.add(chatItem = new SideMenuItem(R.string.chat, SideMenuItem.TypeRightIndicator, "0", open(ChatListActivity.class)));
        items.add(newsItem = new SideMenuItem(R.string.news, SideMenuItem.TypeRightIndicator, "0", open(NewsListActivity.class)));
        items.add(new SideMenuItem(R.string.iwantto, SideMenuItem.TypeNormal, open(IWantToActivity.class)));
        items.add(friendsItem = new SideMenuItem(R.string.friends, SideMenuItem.TypeRightIndicator, "0", open(AddFriendActivity.class)));
        SideMenuItem stores = new SideMenuItem(R.string.stores, SideMenuItem.TypeNormal, open(StoresActivity.class));
        stores.visibility_callback = new SideMenuItem.BooleanShowCallback() {
            public boolean onResult() { return Settings.enable_stores == 1; }
        };
        items.add(stores);
        SideMenuItem emergency = new SideMenuItem(R.string.emergency, SideMenuItem.TypeNormal, open(EmergencyButtonActivity.class));
        emergency.visibility_callback = new SideMenuItem.BooleanShowCallback() {
            public boolean onResult() { return Settings.enable_emergency == 1; }
        };
        items.add(emergency);
        items.add(new SideMenuItem(R.string.settings, SideMenuItem.TypeNormal, open(SettingsActivity.class)));
        refreshMenuIndicator();
    }

    private View.OnClickListener open(final Class<?> cls) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                F.openActivity(ctx, cls);
            }
        };
    }

    public static int getWidthDp(Context c) {
        return LeafUI.isTablet(c) ? 320 : 280;
    }

    private boolean shown(SideMenuItem item) {
        return (!item.adminOnly || F.isAdmin()) && (item.visibility_callback == null || item.visibility_callback.onResult());
    }

    /**
     * Rebuilds the rows below the photo when the rows to show or their counts changed.
     */
    public void updateSideMenuUIIfNeeded() {
        ScrollView sv = (ScrollView) ctx.findViewById(R.id.sidemenu_sv);
        if (sv == null) return;
        StringBuilder rows = new StringBuilder();
        for (SideMenuItem item : items) {
            if (shown(item)) rows.append(item.titleResID).append(':').append(item.indicatorNum).append(',');
        }
        if (rows.toString().equals(shownRows)) return;
        shownRows = rows.toString();

        ViewGroup ll = (ViewGroup) sv.getChildAt(0);
        while (ll.getChildCount() > 1) ll.removeViewAt(1);
        for (final SideMenuItem item : items) {
            if (!shown(item)) continue;
            View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_side_menu_item, ll, false);
            TextView tv = (TextView) v.findViewById(R.id.text);
            String title = ctx.getString(item.titleResID);
            if (item.type == SideMenuItem.TypeRightIndicator && item.indicatorNum > 0) title += " (" + item.indicatorNum + ")";
            tv.setText(title);
            if (item.type == SideMenuItem.TypeHeading) {
                tv.setTypeface(null, Typeface.BOLD);
                v.setClickable(false);
            } else {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeUnlessAlwaysShown();
                        if (item.clicked != null) item.clicked.onClick(view);
                    }
                });
            }
            if (item.type == SideMenuItem.TypeRightImg && item.imageResID != 0) {
                MyImageView img = (MyImageView) v.findViewById(R.id.img);
                img.setupResourcePhoto(item.imageResID);
                img.setVisibility(View.VISIBLE);
                img.setOnClickListener(item.imageClicked);
            }
            ll.addView(v);
        }
    }

    private void closeUnlessAlwaysShown() {
        View sv = ctx.findViewById(R.id.sidemenu_sv);
        if (sv.getTag() == null || !sv.getTag().toString().equals("alwaysshown")) ctx.__showSideMenu(false, true);
    }

    /**
     * Shows the user's photo, again only when the user or the photo file changed. A tap opens the
     * user's profile.
     */
    public void refreshProfilePhotoIfNeeded() {
        MyImageView iv = (MyImageView) ctx.findViewById(R.id.sidemenu_profilephoto);
        if (iv == null || Settings.userid <= 0) return;
        File f = UI.getProfilePhotoCacheFile(ctx, Settings.userid);
        String photo = Settings.userid + ":" + f.lastModified();
        if (photo.equals(shownPhoto)) return;
        shownPhoto = photo;
        iv.setupProfilePhoto(Settings.userid);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeUnlessAlwaysShown();
                F.openUserWallActivity(ctx, Settings.userid);
            }
        });
    }

    public void refreshMenuIndicator() {
        NotificationCountResult counts = NotifyManager.getNotificationCountResult(ctx, 0);
        chatItem.setIndicatorNum(counts.totalChatCount);
        newsItem.setIndicatorNum(counts.totalNewsCount_AllGroup);
        friendsItem.setIndicatorNum(counts.totalFriendRequestCount);
        updateSideMenuUIIfNeeded();
    }

    public void saveLandscapeScrollPosition() {
        View sv = ctx.findViewById(R.id.sidemenu_sv);
        if (sv != null && sv.getTag() != null && sv.getTag().toString().equals("alwaysshown")) landscapeMenuLastYPos = sv.getScrollY();
    }

    public void restoreLandscapeScrollPosition() {
        final View sv = ctx.findViewById(R.id.sidemenu_sv);
        if (sv == null || landscapeMenuLastYPos < 0 || sv.getTag() == null || !sv.getTag().toString().equals("alwaysshown")) return;
        sv.post(new Runnable() {
            public void run() {
                sv.scrollTo(0, landscapeMenuLastYPos);
            }
        });
    }
}
