/*
 * Base Android activity that the app's screens extend. It supplies the shared title bar, a left
 * side menu that slides or is pinned on tablets, top text and image buttons, and lifecycle
 * handling. onCreate applies the forced locale, loads settings, colours the status bar, closes the
 * screen when the user is not signed in, and locks phones to portrait. A subclass configures the
 * flags and side-menu options first, then calls __setupWindowTitle, which inflates the title bar
 * into the R.id.root FrameLayout; most other helpers look up views that exist only after that.
 * onResume/onPause regenerate and recycle image views and register a thumbnail broadcast receiver,
 * which onDestroy unregisters along with unbinding drawables.
 */
package com.leaf.app.obj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.akexorcist.screenshotdetection.ScreenshotDetectionDelegate;
import com.leaf.app.WelcomeActivity;
import com.leaf.app.main.LeafApplication;
import com.leaf.app.service.PanicRingService;
import com.leaf.app.service.SyncService;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.Settings;
import com.leaf.app.util.SideMenu;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public abstract class LeafActivity extends MyActivity {

    /**
     * Broadcast action that NewUserThumbnailResponseReceiver listens for;
     * registerThumbnailUpdateReceiver adds it to the filter.
     */
    public final static String ACTION_RESP_NEW_USERTHUMB =
            "com.leaf.app.action.NEW_USERTHUMB";

    /**
     * Brightness saved by fullBrightness so restoreBrightness can put it back; -1 means nothing
     * has been saved yet, and restoreBrightness then does nothing.
     */
    private float oriBrightness = -1;    // -1 = unknown

    /**
     * Activity reference used by the helpers and inner classes; onCreate sets it to this unless it
     * is already set.
     */
    protected LeafActivity ctx;


    /**
     * Read by __setupWindowTitle to choose between the side-menu button and the app icon or back
     * button. Set it with __setSideMenuAndBackBtn before building the title.
     */
    protected boolean sidemenu_enabled = false;
    protected boolean backbtn_enabled = false;
    protected boolean appicon_enabled = false;

    /**
     * Read once in onCreate: true makes Settings.initVariables use its two-argument form.
     * Subclasses must set it before super.onCreate runs.
     */
    protected boolean force_reload_settings = false;

    /**
     * When true, onCreate does not lock phones to portrait. Like the other onCreate flags, it must
     * be set before super.onCreate.
     */
    protected boolean dontForcePortrait = false;


    /**
     * When true, __setupWindowTitle hides the title bar and leaves the content margins untouched.
     */
    public boolean noWindowHeader = false;
    /**
     * Controls three things: registering with and removing from the application's activity stack,
     * finishing in onCreate when not signed in, and finishing in onResume after a logout.
     */
    public boolean quitIfNotLoggedIn = true;

    /**
     * Read in onCreate; the delay is passed to setStatusBarColor, so a value above 0 posts the
     * change to the handler.
     */
    public boolean changeStatusBarColor = true;
    public int changeStatusBarColorDelayMs = 0;

    public RightSideMenu rightmenu, rightmenu2;


    /**
     * Created and registered by registerThumbnailUpdateReceiver, and unregistered and cleared in
     * onDestroy. The null check there stops it from being registered twice.
     */
    private NewUserThumbnailResponseReceiver newthumb_receiver;


    /**
     * Its name string is the Bundle key used when saving state.
     */
    private enum INSTANCESTATE {
        resumeCount,
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the inherited resumeCount under the key "resumeCount".
        outState.putInt(INSTANCESTATE.resumeCount.toString(), resumeCount);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {

        // Applied before super.onCreate so that resources loaded while the activity is created
        // already use the forced locale.
        forceLocaleIfNeeded();

        super.onCreate(savedInstanceState);

        if ( getSupportActionBar() != null )
            getSupportActionBar().hide();

        // When the activity is rebuilt from saved state, the resume counter starts again from 0.
        if ( savedInstanceState != null )
            resumeCount = 0;

        if ( ctx == null )
            ctx = this;

        // The handler is built on the main looper here, before setStatusBarColor and
        // __delaySetupPage, which post to it.
        F.initACRA(ctx, false);
        if ( handler == null )
            handler = new Handler( Looper.getMainLooper() );


        if ( force_reload_settings )
            Settings.initVariables( this, true);
        else
            Settings.initVariables( this );



        // Set color for status bar
        if ( changeStatusBarColor ) {
            // Signed-in and guest users get different status bar colours, chosen from the settings
            // loaded just above.
            int statusBarColor;
            if ( Settings.isLoggedIn() ) {
                statusBarColor = getResources().getColor(R.color.statusBarColor);
            } else {
                statusBarColor = getResources().getColor(R.color.guestStatusBarColor);
            }
            setStatusBarColor(statusBarColor, changeStatusBarColorDelayMs);
        }


        // In SDK mode the activity is neither added to the application stack nor closed for being
        // signed out. WelcomeActivity is also exempt, so it can open while signed out.
        if ( quitIfNotLoggedIn ) {
            //  Add new activity to the stack
            if ( !LeafAppSDKManager.getIsSdkMode() ) {
                ((LeafApplication) getApplicationContext()).addActivity(this);
            }

            // If not logged in, close this activity
            if ( ! Settings.isLoggedIn() && !LeafAppSDKManager.getIsSdkMode() && !(this instanceof WelcomeActivity) ) {
                F.toast(ctx, R.string.not_signed_in);

                // finish() does not stop onCreate early, so the orientation lock below still runs
                // on a closing activity.
                finish();
            }

        }


        // Phones are locked to portrait unless dontForcePortrait is set; testLandscapeMode returns
        // false, so it never exempts them. Tablets keep free rotation.
        if ( ! LeafUI.isTablet( this ) && !dontForcePortrait
                && !testLandscapeMode() )
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );


    }


    /**
     * Does nothing below API 21. With delayMs above 0 the change is posted to the handler, so
     * onCreate must have created the handler first.
     */
    public void setStatusBarColor(int color, int delayMs) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    Window window = getWindow();
                    // The flag is needed for setStatusBarColor to take effect.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(color);
                }
            };
            if ( delayMs > 0 )
                handler.postDelayed(r, delayMs);
            else
                r.run();

        }
    }


    /**
     * Reads the appspecific_force_locale string resource and, when it is non-empty, uses it as a
     * BCP 47 language tag to update the resource configuration. It runs only on API 21 and up. Any
     * exception is printed and the current locale is kept.
     */
    private void forceLocaleIfNeeded() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final String specifiedForceLocale = getString(R.string.appspecific_force_locale);
                if ( specifiedForceLocale.length() > 0 ) {
                    Locale locale = Locale.forLanguageTag(specifiedForceLocale);
                    Configuration config = getResources().getConfiguration();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        config.setLocale(locale);
                    else
                        config.locale = locale;
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    getResources().updateConfiguration(config, dm);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Subclasses build their page here; __delaySetupPage calls it later on the main handler.
     */
    protected abstract void setupPage();


    /**
     * Defaults to a 60 ms delay.
     */
    public void __delaySetupPage() {
        __delaySetupPage( 60 );
    }


    /**
     * Posts setupPage to the handler; needs onCreate to have created the handler.
     */
    public void __delaySetupPage( final int delay_ms ) {
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                setupPage();
            }
        }, delay_ms );
    }



    /**
     * Finds every view under R.id.root whose tag is "pp" plus the user id (for id 42, the tag is
     * "pp42"). Each MyImageView found is recycled and regenerated so it reloads the photo. Other
     * views with that tag are skipped.
     */
    public void __refreshProfilePhoto( int uid ) {
        ArrayList< View > views = LeafUI.getViewsByTag( (ViewGroup) findViewById( R.id.root ), "pp"+uid );
        F.log("fffff __refreshProfilePhoto uid="+uid+" ; views cnt="+views.size() );
        if ( views.size() > 0 ) {
            for ( View view : views ) {
                if ( view instanceof MyImageView ) {
                    MyImageView myimageview = (MyImageView)view;
                    myimageview.recycle();
                    myimageview.regenerate();
                }
            }

        }

    }


    /**
     * Same as __refreshProfilePhoto but uses tag "gp" plus the group id. It also sets
     * canRegenerate to true before regenerating.
     */
    public void __refreshGroupPhoto( int gid ) {
        ArrayList< View > views = LeafUI.getViewsByTag( (ViewGroup) findViewById( R.id.root ), "gp"+gid );
        if ( views.size() > 0 ) {
            for (View view : views) {
                if (view instanceof MyImageView) {
                    MyImageView myimageview = (MyImageView)view;
                    myimageview.recycle();
                    myimageview.canRegenerate = true;
                    myimageview.regenerate();
                }
            }

        }

    }

    /**
     * Posts to the UI thread, so background code can call it. It does nothing if the title bar,
     * and so R.id.titleloading, has not been inflated.
     */
    public void __showWindowTitleLoading( final boolean show ) {
        // Title loading (progressbar)
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                View loading = (View) findViewById( R.id.titleloading );
                if ( loading != null )
                    loading.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

    }




    /**-----------------------------------------------------------------
     * Do sync group if not already doing it
     * */
    public boolean __syncGroup( long delay_ms ) {
        // Checks whether the sync service is running only at call time; the work itself is queued
        // after delay_ms. Returns true when a sync was scheduled and false when the service was
        // already running.
        if (! LeafUtility.isServiceRunning(SyncService.class, ctx)) {

            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    Intent it = new Intent(ctx, SyncService.class);
                    // The Messenger wraps this activity's handler so the service can post back to
                    // it. The extras ask for a notice of type "sync_group_complete" when the sync
                    // is done.
                    Messenger m = new Messenger(ctx.handler);
                    it.putExtra("com.leaf.app.service.SyncService", m);
                    it.putExtra("notify_activity_when_done", true);
                    it.putExtra("type", "sync_group_complete");
                    JobIntentService.enqueueWork(ctx, SyncService.class, 6701, it);
                }
            };
            handler.postDelayed(r , delay_ms );

            return true;
        }
        else
            return false;
    }



    // =============================================================================================
    // SIDEMENU
    // =============================================================================================


    protected SideMenu sidemenu;


    /**
     * Two-argument form; the back button is enabled.
     */
    public void __setSideMenuAndBackBtn( final boolean sidemenu_enabled, final boolean tabletShowSideMenu ) {

        __setSideMenuAndBackBtn( sidemenu_enabled, tabletShowSideMenu, true );

    }



    /**
     * Stores the menu and back-button choices that __setupWindowTitle reads, so call this before
     * it. A tablet with tabletShowSideMenu turns the side menu on. The appspecific_show_sidemenu
     * resource set to "0" turns it off and overrides both choices.
     */
    public void __setSideMenuAndBackBtn(final boolean sidemenu_enabled, final boolean tabletShowSideMenu, final boolean backbtn_enabled) {

        this.sidemenu_enabled = sidemenu_enabled;

        if (tabletShowSideMenu && LeafUI.isTablet(ctx)) {
            // tablet show side menu
            this.sidemenu_enabled = true;
        }

        if (getString(R.string.appspecific_show_sidemenu).equals("0")) {
            // Side menu disabled via appspecific res on this app
            this.sidemenu_enabled = false;
        }

        this.backbtn_enabled = backbtn_enabled;

    }




    /**
     * Read by __setupWindowTitle only when the side menu is off; it then shows the launcher icon
     * in the menu button slot.
     */
    public void __setAppIconEnabled( boolean appicon_enabled ) {

        this.appicon_enabled = appicon_enabled;

    }


    protected EditText __getTopSearchEditText() {
        return (EditText) findViewById(R.id.topSearchET);
    }


    /**
     * Hides the title block with INVISIBLE rather than GONE, so it keeps its layout space while
     * the search field covers it.
     */
    protected void __showTopSearchEditText( boolean show ) {

        if (show) {
            __show(R.id.topSearchET);
            findViewById(R.id.windowtitleRL).setVisibility(View.INVISIBLE);
        } else {
            __hide(R.id.topSearchET);
            findViewById(R.id.windowtitleRL).setVisibility(View.VISIBLE);
        }

    }


    /**
     * A non-empty text shows the bottom button and gives the scroll view R.id.SV a 50 dp bottom
     * margin so content is not hidden behind it. Null or empty text hides the button and resets
     * the margin to 0. The click listener is attached in both cases. The icon changes only when
     * iconResId is above 0.
     */
    public void __setupBottomExtraButton( String text, final int iconResId, final View.OnClickListener onclicklistener ) {


        int extra_bottom_margin = 0;

        boolean sp = (text != null && text.length() > 0);

        if ( sp ) {

            // display
            extra_bottom_margin = 50;

        }


        findViewById( R.id.bottomExtraButtonRL ).setVisibility( sp ? View.VISIBLE : View.GONE );
        findViewById( R.id.bottomExtraButtonRL ).setOnClickListener( onclicklistener );
        findViewById( R.id.bottomExtraButtonRL ).setClickable( true );

        if ( text != null )
            ((TextView) findViewById( R.id.bottomExtraButtonTV )).setText( text );

        if ( iconResId > 0 )
            ((ImageView) findViewById( R.id.bottomExtraButtonImg )).setImageResource(iconResId );


        ((FrameLayout.LayoutParams)findViewById(R.id.SV).getLayoutParams()).bottomMargin = UI.convertDpToPx( ctx, extra_bottom_margin );


    }





    /**
     * These overloads use -1 as the "no subtitle" resource id. Each one resolves the ids to
     * strings and ends in the (String, String) form, where a null subtitle shows the single-line
     * title.
     */
    public void __setupWindowTitle( int titleResid ) {

        __setupWindowTitle( titleResid, -1 );

    }

    public void __setupWindowTitle( String title ) {

        __setupWindowTitle( title, -1 );

    }

    public void __setupWindowTitle( int titleResid, int subtitleResid ) {

        __setupWindowTitle( getString( titleResid ), subtitleResid == -1 ? null : getString( subtitleResid ) );

    }

    public void __setupWindowTitle( int titleResid, String subtitle ) {

        __setupWindowTitle( getString( titleResid ), subtitle );

    }

    public void __setupWindowTitle( String title, int subtitleResid ) {

        __setupWindowTitle( title, subtitleResid == -1 ? null : getString( subtitleResid ) );

    }


    /**
     * Needs R.id.root to be a FrameLayout and the side-menu and back-button flags to be set
     * already.
     */
    public void __setupWindowTitle( String title, String subtitle ) {

        ViewGroup root = (FrameLayout) findViewById( R.id.root );
        View windowtitle = LayoutInflater.from( getBaseContext() ).inflate(
                R.layout.infl_window_title, root, false );

        // Every existing child of root gets the title bar height added to its top margin, so
        // content starts below the bar. The loop runs before the bar is inserted, so the bar
        // itself is not shifted. Children whose tag contains "insertbeforeme" or "nomargintop"
        // keep their margin. The height is added, not assigned.
        if ( ! noWindowHeader ) {

            // Title bar height in pixels
            int pixels = (int) getResources().getDimension( R.dimen.window_titlebar_height_dp );

            // set the title bar height
            windowtitle.findViewById( R.id.titlebar ).getLayoutParams().height = pixels;

            //then other views underneath
            for ( int i = 0; i < root.getChildCount(); i ++ ) {

                View vw = root.getChildAt( i );

                if ( vw.getTag() != null && ( vw.getTag().toString().contains("insertbeforeme")
                        || vw.getTag().toString().contains("nomargintop") ) ) {
                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vw.getLayoutParams();
                    params.topMargin += pixels;
                }

            }

        } else {
            windowtitle.findViewById( R.id.titlebar ).setVisibility( View.GONE );
        }


        //---- Insert into FrameLayout
        int insertatIdx = -1;
        // The title bar goes before the first child whose tag equals exactly "insertbeforeme", so
        // that child and later ones draw above it. With no such child it is appended last, on top
        // of everything.
        for ( int i = 0; i < root.getChildCount(); i ++ ) {
            View vw = root.getChildAt( i );
            if ( vw.getTag() != null && vw.getTag().toString().equals("insertbeforeme") ) {
                insertatIdx = i;
                break;
            }
        }
        if ( insertatIdx == - 1 ) {
            root.addView( windowtitle );
        } else {
            root.addView( windowtitle, insertatIdx );
        }


        // Side menu mode: the SideMenu object is created on first use and reused afterwards.
        if ( sidemenu_enabled ) {

            if ( sidemenu == null )
                sidemenu = new SideMenu( this );

            // 1. side menu button
            ImageView menubtn = (ImageView) root.findViewById( R.id.menubtn );
            LeafUI.setImageViewColorFilter(
                    menubtn, getResources().getColor( R.color.titleBarImageColor ) );
            menubtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    // The cancel overlay is visible exactly while the menu is open, so its
                    // visibility decides whether the button opens or closes the menu.
                    if( findViewById( R.id.sidemenu_cancel ).getVisibility() == View.GONE ) {
                        __showSideMenu( true, true );

                    } else {
                        __showSideMenu( false, true );

                    }

                }
            });


            // 2. set side menu width
            final ScrollView sidemenusv = (ScrollView) findViewById( R.id.sidemenu_sv );
            final ViewGroup sidemenu_cancel = (ViewGroup) findViewById( R.id.sidemenu_cancel );


            // While closed, the menu sits off-screen to the left: its width is the SideMenu width
            // in px and its left margin is the negative of that width.
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    sidemenusv.getLayoutParams();
            final int sideMenuWidthPx = LeafUI.convertDpToPx( ctx, SideMenu.getWidthDp( ctx ) );
            lp.width = sideMenuWidthPx;
            lp.leftMargin = - sideMenuWidthPx;

            if ( LeafUI.isTablet( this ) ) {
                View vw =  findViewById( R.id.sidemenu_profilephoto );
                vw.getLayoutParams().height = LeafUI.convertDpToPx( ctx , 230 );

                vw =  findViewById( R.id.sidemenu_profilephotoRL );
                vw.getLayoutParams().height = LeafUI.convertDpToPx( ctx , 230 );
            }

            // Dragging the left edge strip moves the menu with the finger. With a 280 px menu and
            // a touch at x=100, the margin becomes -280+100 = -180; x is capped at 280, so the
            // margin never goes past 0. A pinned ("alwaysshown") menu consumes the touch and does
            // not move.
            root.findViewById( R.id.sidemenu_leftdrag ).setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {

                    if ( sidemenusv.getTag() != null && sidemenusv.getTag().toString().equals("alwaysshown") ) {
                        return true;
                    }

                    if ( event.getAction() == MotionEvent.ACTION_MOVE ) {
                        int leftx = (int) Math.min( event.getX(), sideMenuWidthPx );
                        lp.leftMargin = - sideMenuWidthPx + leftx;
                        sidemenusv.setLayoutParams(lp);
                        // The overlay appears once more than 10 px of the menu shows, so a tap
                        // outside can close it.
                        if ( leftx > 10 ) {
                            sidemenu_cancel.setVisibility( View.VISIBLE );
                        } else {
                            sidemenu_cancel.setVisibility( View.GONE );
                        }
                    } else if ( event.getAction() == MotionEvent.ACTION_UP ) {

                        // On release the menu snaps: below a third of its width it closes,
                        // otherwise it opens. For 280 px the cutoff is 280/3 = 93 px in integer
                        // division.
                        if ( event.getX() < sideMenuWidthPx / 3 ) {
                            __showSideMenu( false, true );
                        } else {
                            __showSideMenu( true, true );
                        }

                    }

                    return false;
                }
            });


            if ( sidemenu == null ) {
                if ( LeafUI.isTablet( ctx ) ) {
                    sidemenu = new SideMenu( this );
                }
            }

            // Applies the tablet landscape layout, if it fits, now that the menu views are set up.
            __landscapeSideMenuIfTablet();

        } else {

            // Without a side menu the menu button slot shows either the launcher icon or nothing.
            // Its tag is set to "-1" in both cases.
            if ( appicon_enabled ) {
                root.findViewById(R.id.menubtn).setVisibility(View.VISIBLE);
                ((MyImageView)root.findViewById(R.id.menubtn)).setImageResource( R.drawable.ic_launcher );
                root.findViewById(R.id.menubtn).setTag("-1");
            } else {
                root.findViewById(R.id.menubtn).setVisibility(View.GONE);
                root.findViewById(R.id.menubtn).setTag("-1");
            }


            // 1.x back button
            if ( backbtn_enabled ) {
                ImageButton backbtn = (ImageButton) root.findViewById( R.id.backbtn );
                backbtn.setVisibility( View.VISIBLE );
                LeafUI.setImageViewColorFilter(
                        backbtn, getResources().getColor( R.color.titleBarImageColor ) );
                backbtn.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick( View v ) {
                        onBackPressed();
                    }

                });
            }

        }


        // Set the title(s)
        if ( subtitle == null ) {
            __setWindowTitleOnly( title );
        }
        else {
            __setWindowTitleAndSubtitle( title, subtitle );
        }


    }




    /**
     * Needs the title bar from __setupWindowTitle, since it looks up R.id.customTitleImageview.
     */
    public void __setupWindowTitleWithImage( int groupphoto_res ) {

        MyImageView groupphoto = (MyImageView) findViewById( R.id.customTitleImageview );
        groupphoto.setupResourcePhoto( groupphoto_res );
        groupphoto.setVisibility( View.VISIBLE );

    }




    // =============================================================================================
    // Window title
    // =============================================================================================


    public void __setWindowTitleAndSubtitle( String title, String subtitle ) {

        // Switches to the two-line layout: the single title is hidden and both lines of the
        // two-line pair are shown.
        findViewById(R.id.title).setVisibility( View.GONE );
        findViewById(R.id.twoTitle_title).setVisibility( View.VISIBLE );
        ((TextView) findViewById(R.id.twoTitle_title)).setText( title );
        findViewById(R.id.twoTitle_subtitle).setVisibility( View.VISIBLE );
        ((TextView) findViewById(R.id.twoTitle_subtitle)).setText( subtitle );

    }


    public void __setWindowTitleOnly( String title ) {

        findViewById(R.id.title).setVisibility( View.VISIBLE );
        ((TextView) findViewById(R.id.title)).setText( title );
        findViewById(R.id.twoTitle_title).setVisibility( View.GONE );
        findViewById(R.id.twoTitle_subtitle).setVisibility( View.GONE );

    }



    /**
     * Changes only the two-line subtitle view; it does not switch layouts.
     */
    public void __updateWindowSubtitle( String newsubtitle ) {

        ((TextView) findViewById( R.id.twoTitle_subtitle)).setText( newsubtitle );

    }



    public String __getWindowSubtitleText() {

        return ((TextView) findViewById( R.id.twoTitle_subtitle)).getText().toString();

    }



    /**
     * Updates both title views so the new text appears whichever layout is showing.
     */
    public void __updateWindowTitle( String newtitle ) {

        ((TextView) findViewById( R.id.title)).setText( newtitle );
        ((TextView) findViewById( R.id.twoTitle_title)).setText( newtitle );

    }


    // =============================================================================================
    // Uses titlebar buttons
    // =============================================================================================

    private int getTopWrapBtnResId( int resId ) {

        // These mappers turn slot 1, 2 or 3 into a view id. Any other value gives 0, which
        // findViewById resolves to no view.
        return resId == 1 ? R.id.wrap_btn1
                : resId == 2 ? R.id.wrap_btn2
                : resId == 3 ? R.id.wrap_btn3 : 0;

    }


    /**
     * Besides mapping the slot, it has a side effect: below API 19, slot 2's text button gets a
     * background colour whenever this is called.
     */
    protected int getTopTextBtnResId( final int resId ) {

        // Below API 19, give the second text button a background color
        if ( resId == 2 && ! F.apiAtLeast(19) ) {
            findViewById( R.id.topTextBtn2 ).setBackgroundColor(
                    getResources().getColor( R.color.welcomeVcNotfBoxColor ) );
        }

        return resId == 1 ? R.id.topTextBtn
                : resId == 2 ? R.id.topTextBtn2
                : resId == 3 ? R.id.topTextBtn3 : 0;

    }


    public int getTopImageBtnResId(int resId) {

        return resId == 1 ? R.id.topImageBtn
                : resId == 2 ? R.id.topImageBtn2
                : resId == 3 ? R.id.topImageBtn3 : 0;
    }


    private int getTopNotfTvResId( final int resId ) {

        return resId == 1 ? R.id.topNotfCount
                : resId == 2 ? R.id.topNotfCount2
                : resId == 3 ? R.id.topNotfCount3 : 0;

    }


    /**
     * Shows the text button and its wrapper for the slot; the text is upper-cased first.
     */
    public void __setupTopTextButton( int resid, String text, View.OnClickListener onclicklistener ) {

        Button btn = (Button) findViewById( getTopTextBtnResId( resid ) );
        btn.setVisibility( View.VISIBLE );
        btn.setText( text.toUpperCase() );
        btn.setOnClickListener( onclicklistener );

        findViewById( getTopWrapBtnResId( resid ) ).setVisibility( View.VISIBLE );

    }





    public void __setupTopImageButton( int resid, int imageResid, View.OnClickListener onclicklistener ) {

        __setupTopImageButton( resid, imageResid, onclicklistener, true );

    }


    /**
     * Decodes the resource into a bitmap sampled for a 55 dp square before handing it to the
     * bitmap form.
     */
    public void __setupTopImageButton(int resid, int imageResid, View.OnClickListener onclicklistener, boolean filterimage ) {

        int wh = LeafUI.convertDpToPx( ctx, 55 );
        Bitmap bitmap = LeafUI.decodeSampledBitmapFromResource( getResources(), imageResid, wh,wh );

        __setupTopImageButton( resid, bitmap, onclicklistener, filterimage );

    }

    /**
     * Returns quietly when the slot has no image view, for example before the title bar exists.
     * With filterimage false, colour 0 is passed instead of the title-bar image colour.
     */
    public void __setupTopImageButton(int resid, Bitmap bitmap, View.OnClickListener onclicklistener, boolean filterimage ) {

        MyImageView imageview = (MyImageView) findViewById( getTopImageBtnResId( resid ) );
        if ( imageview == null )
            return;

        imageview.setVisibility( View.VISIBLE );
        imageview.setImageBitmap( bitmap );
        imageview.setOnClickListener( onclicklistener );

        // color
        LeafUI.setImageViewColorFilter(
                imageview,
                filterimage ? getResources().getColor( R.color.titleBarImageColor ) : 0 );


        findViewById( getTopWrapBtnResId( resid ) ).setVisibility( View.VISIBLE );

    }




    public void __showTopImageButton( int resid, boolean show ) {

        MyImageView imageview = (MyImageView) findViewById( getTopImageBtnResId( resid ) );
        if ( imageview == null )
            return;
        imageview.setVisibility( show ? View.VISIBLE : View.GONE );
        findViewById( getTopWrapBtnResId( resid) ).setVisibility( show ? View.VISIBLE : View.GONE );

    }






    /**
     * Shows the badge only for a count above 0; the text is set even when hidden.
     */
    public void __setTopNotfCount( final int resId, final int cnt ) {

        TextView notfcount = (TextView) findViewById( getTopNotfTvResId( resId ) );
        if ( notfcount == null )
            return;

        notfcount.setVisibility( cnt > 0 ? View.VISIBLE : View.GONE );
        notfcount.setText( cnt + "" );

    }





    /**
     * The wrapper and the button are hidden or shown together; each lookup returns early if its
     * view is missing.
     */
    public void __showTopTextButton( int resid, boolean show ) {

        View b = findViewById( getTopWrapBtnResId( resid ) );
        if ( b == null )
            return;
        b.setVisibility( show ? View.VISIBLE : View.GONE );

        Button btn = (Button) findViewById( getTopTextBtnResId( resid ) );
        if ( btn == null )
            return;

        btn.setVisibility( show ? View.VISIBLE : View.GONE );

    }




    public void __updateTopTextButton( int resid, String text ) {

        Button btn = (Button) findViewById( getTopTextBtnResId( resid ) );
        if ( btn == null )
            return;

        btn.setText( text );

    }




    public void __setupHeaderClickable( View.OnClickListener onClick ) {

        findViewById( R.id.clickableheader ).setVisibility( View.VISIBLE );
        findViewById( R.id.clickableheader ).setOnClickListener( onClick );

    }


    @Override
    public void onConfigurationChanged( Configuration newConfig ) {

        // The locale is forced again because a configuration change brings back the system
        // configuration.
        forceLocaleIfNeeded();

        // screen rotates in a single activity
        super.onConfigurationChanged( newConfig );

        if ( sidemenu_enabled )
            __landscapeSideMenuIfTablet();

    }


    /**
     * Only on tablets with the side menu enabled; it returns early if the menu views are not
     * inflated yet. In landscape the menu is pinned open at margin 0 and tagged "alwaysshown",
     * which turns off dragging and __showSideMenu. The title bar and every other root child, apart
     * from the title view and "insertbeforeme" children, shift right by the menu width. Portrait
     * reverses this and places the closed menu below the title bar.
     */
    public void __landscapeSideMenuIfTablet() {

        if ( ! LeafUI.isTablet( ctx ) )
            return;

        if ( ! sidemenu_enabled )
            return;

        final ScrollView sideMenuScroll = (ScrollView) ((LeafActivity)ctx).findViewById( R.id.sidemenu_sv );
        if ( sideMenuScroll == null )
            return; // Sidemenu not ready yet

        final LinearLayout sideMenuCancelLayout = (LinearLayout) ((LeafActivity)ctx).findViewById( R.id.sidemenu_cancel );
        final RelativeLayout titleBarLayout = (RelativeLayout)((LeafActivity)ctx).findViewById( R.id.titlebar );
        final int sideMenuWidthPx = LeafUI.convertDpToPx( ctx, SideMenu.getWidthDp( ctx ) );

        final int titleBarHeightPixels = (int) getResources().getDimension(R.dimen.window_titlebar_height_dp);

        ViewGroup root = (ViewGroup) ((LeafActivity)ctx).findViewById(R.id.root);

        if ( LeafUI.isLandscape( ctx ) ) {

            sideMenuScroll.setTag("alwaysshown"); // Keep side menu opened in landscape

            ((RelativeLayout.LayoutParams)sideMenuScroll.getLayoutParams()).leftMargin = 0;
            ((RelativeLayout.LayoutParams)sideMenuScroll.getLayoutParams()).topMargin = 0;
            ((RelativeLayout.LayoutParams)titleBarLayout.getLayoutParams()).leftMargin = sideMenuWidthPx;
            ((LeafActivity) ctx).findViewById(R.id.menubtn).setVisibility(View.GONE);
            sideMenuCancelLayout.setVisibility(View.GONE);

            for ( int i = 0; i < root.getChildCount(); i ++ ) {

                View vw = root.getChildAt( i );
                if ( vw.getId() != R.id.windowtitle && (vw.getTag() == null || ! vw.getTag().toString().equals("insertbeforeme") ) ) {
                    FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams)vw.getLayoutParams();
                    ll.leftMargin = sideMenuWidthPx;
                }
            }

        } else {

            sideMenuScroll.setTag(null); // Remove tag

            ((RelativeLayout.LayoutParams)sideMenuScroll.getLayoutParams()).leftMargin = -sideMenuWidthPx;
            ((RelativeLayout.LayoutParams)sideMenuScroll.getLayoutParams()).topMargin = titleBarHeightPixels;
            ((RelativeLayout.LayoutParams)titleBarLayout.getLayoutParams()).leftMargin = 0;
            ((LeafActivity) ctx).findViewById(R.id.menubtn).setVisibility(View.VISIBLE);
            sideMenuCancelLayout.setVisibility(View.GONE);

            for ( int i = 0; i < root.getChildCount(); i ++ ) {

                View vw = root.getChildAt( i );
                if ( vw.getId() != R.id.windowtitle && (vw.getTag() == null || ! vw.getTag().toString().equals("insertbeforeme") ) ) {
                    FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams)vw.getLayoutParams();
                    ll.leftMargin = 0;
                }
            }

        }

    }




    /**
     * Shows or hides the side menu by setting its left margin: 0 when open, minus its width when
     * closed. It does nothing while the menu is pinned. Opening closes the right menu first, and
     * it needs sidemenu to be non-null, which __setupWindowTitle ensures when the menu is enabled.
     */
    public void __showSideMenu( final boolean show, boolean animate ) {

        final LinearLayout sidemenu_cancel = (LinearLayout) ctx.findViewById( R.id.sidemenu_cancel );
        final ScrollView sideMenuScroll  = (ScrollView) ctx.findViewById( R.id.sidemenu_sv );

        final int sideMenuWidthPx = LeafUI.convertDpToPx( ctx, SideMenu.getWidthDp( ctx ) );

        if ( sideMenuScroll.getTag() != null && sideMenuScroll.getTag().toString().equals("alwaysshown") ) {
            return; // Side menu will always be shown
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                sideMenuScroll.getLayoutParams();

        if ( show ) {
            __hideRightSideMenu( false );

            sidemenu_cancel.setVisibility( View.VISIBLE );

            if ( F.api11above() && animate ) {
                // Side menu left margin:
                //    Hide: -<sideMenuWidthPx>
                //    Show: 0

                int movepx = 0 - lp.leftMargin;

                lp.leftMargin = 0;
                sideMenuScroll.setLayoutParams(lp);

                TranslateAnimation anim = new TranslateAnimation(
                        -movepx, 0, 0, 0 ); //fromXDelta, toXDelta, fromYDelta, toYDelta
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setDuration( 400 );

                sideMenuScroll.clearAnimation();
                sideMenuScroll.startAnimation( anim );
            } else {
                lp.leftMargin = 0;
                sideMenuScroll.setLayoutParams(lp);
            }

            sidemenu.updateSideMenuUIIfNeeded();

            // A tap on the overlay clicks the menu button, which closes the menu because the
            // overlay is visible. The listener then detaches itself.
            final View.OnClickListener clickcancel = new View.OnClickListener() {
                @Override public void onClick( View vw ) {
                    // Hide the side menu view
                    ctx.findViewById( R.id.menubtn ).performClick();

                    sidemenu_cancel.setOnClickListener( null );
                }
            };
            sidemenu_cancel.setOnClickListener( clickcancel );


            // The profile photo is refreshed 500 ms after opening.
            new Handler().postDelayed( new Runnable() {
                public void run() {
                    if ( sidemenu != null )
                        sidemenu.refreshProfilePhotoIfNeeded();
                }
            }, 500 );


            // The image-view regeneration here, and the recycling in the hide branch, run only
            // when F.api11above() is false.
            if ( ! F.api11above() ) {
                // Regenerate image views in the side menu
                ArrayList<View> ll = LeafUI.getViewsByClass(sideMenuScroll, MyImageView.class );
                if ( ll.size() > 0 ) {
                    for ( View l : ll )
                        ((MyImageView)l).regenerate();

                }

            }

        } else {


            sidemenu_cancel.setOnClickListener( null );
            sidemenu_cancel.setVisibility( View.GONE );

            if ( F.api11above() && animate ) {
                // Side menu left margin:
                //    Hide: -<sideMenuWidthPx>
                //    Show: 0

                int movepx = Math.abs(-sideMenuWidthPx - lp.leftMargin);

                lp.leftMargin = -sideMenuWidthPx;
                sideMenuScroll.setLayoutParams(lp);

                TranslateAnimation anim = new TranslateAnimation(
                        movepx, 0, 0, 0 ); //fromXDelta, toXDelta, fromYDelta, toYDelta
                anim.setInterpolator(new DecelerateInterpolator());
                anim.setDuration( 350 );

                sideMenuScroll.clearAnimation();
                sideMenuScroll.startAnimation( anim );
            } else {
                lp.leftMargin = -sideMenuWidthPx;
                sideMenuScroll.setLayoutParams(lp);
            }

            if ( ! F.api11above() ) {
                // Recycle image views in the side menu
                ArrayList< View > ll = LeafUI.getViewsByClass(sideMenuScroll, MyImageView.class );
                if ( ll.size() > 0 ) {
                    for ( View l : ll )
                        ((MyImageView)l).recycle();

                }

            }

        }

    }



    // =============================================================================================
    // RIGHT SIDE MENU
    // =============================================================================================


    public void __hideRightSideMenu() {

        __hideRightSideMenu( true );

    }

    /**
     * Hides every right side menu through RightSideMenu._hideAll.
     */
    public void __hideRightSideMenu( boolean animate ) {

        RightSideMenu._hideAll( ctx, animate );

    }





    /**
     * Walks the tree depth-first, clearing background drawable callbacks and removing children.
     * AdapterViews are skipped because removeAllViews is not supported on them.
     */
    public void __unbindDrawables( View vw ) {

        if ( vw == null )
            return;

        if ( vw.getBackground() != null ) {
            vw.getBackground().setCallback(null);
        }

        if ( vw instanceof ViewGroup && !( vw instanceof AdapterView) ) {
            for ( int i = 0; i < ( (ViewGroup) vw ).getChildCount(); i ++ ) {
                __unbindDrawables(((ViewGroup) vw).getChildAt(i));
            }
            ((ViewGroup) vw).removeAllViews();
        }

    }



    /**
     * Takes the ids from the extras "out_userid" and "out_groupid", where 0 or missing means none.
     * One broadcast can refresh both a user photo and a group photo.
     */
    public class NewUserThumbnailResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {

            int userid;
            if ( ( userid = intent.getIntExtra( "out_userid", 0 ) ) > 0 )
                __refreshProfilePhoto( userid );

            int groupid;
            if ( ( groupid = intent.getIntExtra( "out_groupid", 0 ) ) > 0 )
                __refreshGroupPhoto( groupid );

        }

    }




    /**
     * Shows the loading indicator and reloads settings asynchronously. On success it hides the
     * indicator and runs the callback, printing any exception. On failure it toasts, hides the
     * indicator and shows a centre button whose click runs this method again with the same
     * callback, so retries can repeat as often as the user taps.
     */
    public void __refreshSettingsBeforeDisplayUI(final Runnable run_if_succeeded) {

        __showLoadingIndicator(true);


        API.refreshSettingsAsync(ctx, new Runnable() {
            @Override
            public void run() {

                __hideLoadingIndicator();

                try {
                    if (run_if_succeeded != null)
                        run_if_succeeded.run();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {

                try {
                    // Failed
                    LeafUtility.toast(ctx, R.string.failedtoconnect);

                    __hideLoadingIndicator();

                    __showCenterButton(new Runnable() {
                        @Override
                        public void run() {
                            __refreshSettingsBeforeDisplayUI(run_if_succeeded);
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } );



    }




    /**
     * These two methods toggle between the FULLSCREEN and FORCE_NOT_FULLSCREEN window flags,
     * clearing one before setting the other.
     */
    public void __goFullScreen() {
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    public void __endFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }



    @Override
    protected void onResume() {

        super.onResume();

        // If not first launch
        if ( resumeCount > 1 ) {

            // This undoes the image recycling done in onPause.
            UI.regenImageViewOnResume(this);

            if ( sidemenu != null ) {
                sidemenu.refreshMenuIndicator();
                sidemenu.refreshProfilePhotoIfNeeded();
                sidemenu.restoreLandscapeScrollPosition();
            }


            /**-----------------------------------------------------------------
             * Close if now we are logged out
             * */
            if ( quitIfNotLoggedIn && ! Settings.isLoggedIn() )
                finish();


        }




        // Stop panic ring
        if ( LeafUtility.isServiceRunning( PanicRingService.class, this ) ) {
            // Any running PanicRingService is stopped on resume; the intent carries extra "key" =
            // 2.
            Intent it = new Intent( this, PanicRingService.class );
            it.putExtra("key", 2);
            stopService( it );
        }


        // Safe to repeat on every resume: the method returns at once if the receiver already
        // exists.
        registerThumbnailUpdateReceiver();


        // Restart location reporting if it is overdue or no location is known
        if ( Settings.nfc_patrol_report_back_device_info.contains("gps")
                  && Settings.last_location_date > 0
                  && (   Settings.last_location_date + Settings.auto_report_location_interval_secs*1000
                          <= System.currentTimeMillis() // The update always happened long time ago
                      || ( Settings.lastlocation == null || Settings.lastlocation.length() <= 0  ) ) ) { // Invalid locationstr
            F.log("@@ app paused for long time and no location reported, setupLocationServiceTimer() now" );
            F.setupLocationServiceTimer( this );
        }



    }




    @Override
    protected void onPause() {
        super.onPause();

        // Try to recycle imageviews
        UI.recycleImageViewOnPause( this );

        if ( sidemenu != null )
            sidemenu.saveLandscapeScrollPosition();


    }



    @Override
    protected void onDestroy() {

        // Same condition as the addActivity call in onCreate, so only activities that were added
        // get popped.
        if ( quitIfNotLoggedIn && ! LeafAppSDKManager.getIsSdkMode() ) {
            ((LeafApplication) getApplicationContext()).popActivity(this);
        }


        super.onDestroy();

        stopScreenshotDetector();


        // Unregisters the receiver added in onResume; clearing the field lets a later registration
        // happen.
        if ( newthumb_receiver != null ) {
            unregisterReceiver(newthumb_receiver);
            newthumb_receiver = null;
        }


        // Release ui drawable views
        sidemenu = null;
        // Only rightmenu is cleared here; rightmenu2 is not.
        rightmenu = null;
        if ( findViewById( R.id.root ) != null ) {
            __unbindDrawables(findViewById(R.id.root));
        }

    }





    private ScreenshotDetectionDelegate screenshotDetectionDelegate;

    /**
     * Returns false after closing an open left or right side menu, meaning the back press was
     * handled. Returns true when the caller should go on with the default back behaviour,
     * including when the menu views are missing and the lookup throws.
     */
    public boolean __onBackPressedBehaviors() {

        try {
            if ( ((View)findViewById( R.id.sidemenu_cancel)).getVisibility() == View.VISIBLE ) {
                // Close sidemenu
                ((View)findViewById( R.id.menubtn)).performClick();
                return false; // Sidemenu was showing, consider back button was handled
            } else if ( ((View)findViewById( R.id.rightsidemenu_cancel)).getVisibility() == View.VISIBLE ) {
                // Close rightsidemenu
                __hideRightSideMenu();
                return false; // Rightsidemenu was showing, consider back button was handled
            }
        }
        catch (Exception e) {}

        return true; // The default behavior for back button
    }



    protected void stopScreenshotDetector() {
        if ( screenshotDetectionDelegate != null ) {
            screenshotDetectionDelegate.stopScreenshotDetection();
            screenshotDetectionDelegate = null;
        }
    }


    @Override
    public void onNotified( String command, JSONObject sInfo ) {

    }



    /**
     * Starts screenshot detection once; a second call while it is running does nothing. Captures
     * are ignored while the window is not active. Otherwise the image file is deleted, unless
     * Settings.userid is 3, and a message box is shown whose button calls onScreenshotDetected.
     */
    protected void startScreenshotDetector() {

        if ( screenshotDetectionDelegate == null ) {
            screenshotDetectionDelegate = new ScreenshotDetectionDelegate(ctx, new ScreenshotDetectionDelegate.ScreenshotDetectionListener() {
                @Override
                public void onScreenCaptured( String path ) {
                    if ( ! windowActive )
                        return;

                    // path is the path of the locally stored image.
                    F.log("Screenshot detected!");

                    if (Settings.userid != 3) {
                        try {
                            new File(path).delete();
                        }
                        catch (Exception e) {
                            e.toString();
                        }
                    }

                    UI.showMessageBox(ctx, R.string.app_name, R.string.screenshot_detected, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onScreenshotDetected();
                        }
                    });

                }

                @Override
                public void onScreenCapturedWithDeniedPermission() {
                }
            });
            screenshotDetectionDelegate.startScreenshotDetection();
        }
    }




    /**
     * Hook called after the user closes the screenshot message box; it does nothing unless a
     * subclass overrides it.
     */
    protected void onScreenshotDetected() {

        // Please override this

    }




    /**
     * Saves the starting brightness once, then raises it to at least 0.75. A window value of -1
     * means no override, so the system setting (0–255) is scaled to 0–1. For example, 128/255 ≈
     * 0.50 becomes 0.75, while 0.9 stays 0.9. If the system read fails, the saved value stays -1:
     * 0.75 is applied, the next call reads again, and restoreBrightness does nothing.
     */
    protected void fullBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if ( oriBrightness == -1 ) {
            oriBrightness = lp.screenBrightness;

            // if -1, current brightness is unknown, try to get system brightness
            if ( oriBrightness == -1 ) {
                try {
                    oriBrightness = android.provider.Settings.System.getInt( getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS ) / 255f;
                } catch ( android.provider.Settings.SettingNotFoundException e ) {
                    e.printStackTrace();
                }
            }

        }
        lp.screenBrightness = Math.max( 0.75f, oriBrightness );
        getWindow().setAttributes(lp);
    }



    protected void restoreBrightness() {
        if ( oriBrightness == -1 ) // Keep brightness as default
            return;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = oriBrightness;
        getWindow().setAttributes(lp);
    }


    /**
     * The filter matches the thumbnail action with the default category.
     */
    public void registerThumbnailUpdateReceiver() {

        if ( newthumb_receiver != null )
            return;

        newthumb_receiver = new NewUserThumbnailResponseReceiver();
        IntentFilter leafnotfIntentFilter  = new IntentFilter(ACTION_RESP_NEW_USERTHUMB);
        leafnotfIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(newthumb_receiver, leafnotfIntentFilter);
    }


    // Landscape mode on phones stays off while this returns false
    private boolean testLandscapeMode() {
        return false;
    }

}
