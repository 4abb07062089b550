/*
 * Shows a web store in five web views stacked in one layout, with four tab buttons that switch
 * between them by changing visibility and moving a selection highlight through alpha. onCreate
 * looks up the views, attaches the tab listeners and selects Home with a simulated click;
 * setupPage then gives each web view standard settings and loads its start page, built from
 * main_url, a page path and secretTokenPostfix. currentTab and searchMode are the shared state:
 * search is not a tab but an overlay on Home that enterSearchMode and exitSearchMode turn on and
 * off. The back button first steps back through the visible view's history, then leaves search,
 * then returns to Home.
 */
package com.leaf.app.store;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.WebViewUtils;
import com.leaf.appsdk.R;

import im.delight.android.webview.AdvancedWebView;

public class WebStoreActivity extends LeafActivity {

    /**
     * Only these four values are tabs; the search view is a mode layered over Home, tracked by
     * searchMode.
     */
    private enum Tab {
        Home, Categories, Cart, Profile
    }
    /**
     * Starts as null, so the first Home click in onCreate passes the equality guard and sets up
     * the initial state.
     */
    private Tab currentTab;

    private AdvancedWebView mainWebView;
    private AdvancedWebView categoriesWebView;
    private AdvancedWebView searchWebView;
    private AdvancedWebView cartWebView;
    private AdvancedWebView profileWebView;

    private View tabBarHomeView, tabBarCategoriesView, tabBarCartView, tabBarProfileView;
    private View tabBarHomeSelected, tabBarCategoriesSelected, tabBarCartSelected, tabBarProfileSelected;

    /**
     * Every page address is this base plus a path such as "carts", followed by secretTokenPostfix.
     */
    private String main_url;
    /**
     * Changed only by enterSearchMode and exitSearchMode, so repeated calls to either do nothing.
     */
    private boolean searchMode = false;

    /**
     * Starts with "?", so any extra parameter, like the search keyword, must be appended with "&".
     */
    private String secretTokenPostfix = "?secret_token=YOUR_SECRET_TOKEN&store_id=1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_webstore);
        // The resource value is used as is, so a page path ends up as that value, then
        // "web_store/", then the path.
        main_url = getString(R.string.appspecific_cloud_url) + "web_store/";

        __setSideMenuAndBackBtn(false, false, false);
        __setAppIconEnabled(true);
        __setupWindowTitle(R.string.stores);

        mainWebView = (AdvancedWebView)findViewById(R.id.mainWebView);
        categoriesWebView = (AdvancedWebView)findViewById(R.id.categoriesWebView);
        searchWebView = (AdvancedWebView)findViewById(R.id.searchWebView);
        cartWebView = (AdvancedWebView)findViewById(R.id.cartWebView);
        profileWebView = (AdvancedWebView)findViewById(R.id.profileWebView);

        tabBarHomeView = findViewById(R.id.webstore_tabbar_home);
        tabBarCategoriesView = findViewById(R.id.webstore_tabbar_categories);
        tabBarCartView = findViewById(R.id.webstore_tabbar_cart);
        tabBarProfileView = findViewById(R.id.webstore_tabbar_profile);

        tabBarHomeSelected = findViewById(R.id.webstore_tabbar_home_selected);
        tabBarCategoriesSelected = findViewById(R.id.webstore_tabbar_categories_selected);
        tabBarCartSelected = findViewById(R.id.webstore_tabbar_cart_selected);
        tabBarProfileSelected = findViewById(R.id.webstore_tabbar_profile_selected);

        tabBarHomeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the already active tab is ignored, so the page, title and search state
                // are left untouched.
                if (currentTab == Tab.Home) return;
                currentTab = Tab.Home;

                // Exactly one highlight is at alpha 1 and the others at 0; every tab listener sets
                // all four.
                tabBarHomeSelected.setAlpha(1F);
                tabBarCategoriesSelected.setAlpha(0F);
                tabBarCartSelected.setAlpha(0F);
                tabBarProfileSelected.setAlpha(0F);

                mainWebView.setVisibility(View.VISIBLE);
                // If search mode was still on when another tab was chosen, returning to Home shows
                // the search overlay again.
                searchWebView.setVisibility(searchMode ? View.VISIBLE : View.GONE);
                categoriesWebView.setVisibility(View.GONE);
                cartWebView.setVisibility(View.GONE);
                profileWebView.setVisibility(View.GONE);

                __updateWindowTitle(getString(R.string.stores));
                // The top search box is shown only on Home; each of the other three tabs hides it.
                __showTopSearchEditText(true);
            }
        });

        tabBarCategoriesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == Tab.Categories) return;
                currentTab = Tab.Categories;

                tabBarHomeSelected.setAlpha(0F);
                tabBarCategoriesSelected.setAlpha(1F);
                tabBarCartSelected.setAlpha(0F);
                tabBarProfileSelected.setAlpha(0F);

                mainWebView.setVisibility(View.GONE);
                categoriesWebView.setVisibility(View.VISIBLE);
                // Hides the search overlay without clearing searchMode, so it reappears when Home
                // is selected again.
                searchWebView.setVisibility(View.GONE);
                cartWebView.setVisibility(View.GONE);
                profileWebView.setVisibility(View.GONE);

                __updateWindowTitle(getString(R.string.all_category));
                __showTopSearchEditText(false);
            }
        });

        tabBarCartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == Tab.Cart) return;
                currentTab = Tab.Cart;

                tabBarHomeSelected.setAlpha(0F);
                tabBarCategoriesSelected.setAlpha(0F);
                tabBarCartSelected.setAlpha(1F);
                tabBarProfileSelected.setAlpha(0F);

                mainWebView.setVisibility(View.GONE);
                categoriesWebView.setVisibility(View.GONE);
                searchWebView.setVisibility(View.GONE);
                cartWebView.setVisibility(View.VISIBLE);
                profileWebView.setVisibility(View.GONE);

                // The cart page is reloaded each time this tab is entered instead of showing the
                // page as it was last left.
                cartWebView.reload();

                __updateWindowTitle(getString(R.string.shopping_cart));
                __showTopSearchEditText(false);
            }
        });

        tabBarProfileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == Tab.Profile) return;
                currentTab = Tab.Profile;

                tabBarHomeSelected.setAlpha(0F);
                tabBarCategoriesSelected.setAlpha(0F);
                tabBarCartSelected.setAlpha(0F);
                tabBarProfileSelected.setAlpha(1F);

                mainWebView.setVisibility(View.GONE);
                categoriesWebView.setVisibility(View.GONE);
                searchWebView.setVisibility(View.GONE);
                cartWebView.setVisibility(View.GONE);
                profileWebView.setVisibility(View.VISIBLE);

                // Like the cart, the profile page is reloaded on every entry to the tab.
                profileWebView.reload();

                __updateWindowTitle(getString(R.string.myprofile));
                __showTopSearchEditText(false);
            }
        });

        // Goes through the Home listener so the first visible view, highlight and title are set in
        // one place.
        tabBarHomeView.performClick();

        __delaySetupPage();
    }

    @Override
    protected void setupPage() {
        WebViewUtils.initializeWebviewWithStandardSettings(ctx, mainWebView);
        mainWebView.loadUrl(main_url + secretTokenPostfix);

        WebViewUtils.initializeWebviewWithStandardSettings(ctx, categoriesWebView);
        categoriesWebView.loadUrl(main_url + "category-lists" + secretTokenPostfix);

        // No address is loaded here; the search view's first page is loaded by enterSearchMode.
        WebViewUtils.initializeWebviewWithStandardSettings(ctx, searchWebView);

        WebViewUtils.initializeWebviewWithStandardSettings(ctx, cartWebView);
        cartWebView.loadUrl(main_url + "carts" + secretTokenPostfix);

        WebViewUtils.initializeWebviewWithStandardSettings(ctx, profileWebView);
        profileWebView.loadUrl(main_url + "my-page" + secretTokenPostfix);

        __getTopSearchEditText().setHint("Search in Example Store");
        __getTopSearchEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action runs a search; returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchByKeyword();
                    return true;
                }
                return false;
            }
        });

        // Entering search on a tap covers the case where the box already has focus, so no focus
        // change would fire.
        __getTopSearchEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSearchMode();
            }
        });

        __getTopSearchEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The box is hidden on other tabs, so focus events there are ignored.
                if (currentTab != Tab.Home) return;

                if (hasFocus) {
                    enterSearchMode();
                    // While the box has focus, top text button slot 1 runs the same search as the
                    // keyboard action; it is hidden again when focus is lost.
                    __setupTopTextButton(1, getString(R.string.search), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchByKeyword();
                        }
                    });
                }else{
                    __showTopTextButton(1, false);
                }
            }
        });

    }

    /**
     * The first call shows the overlay and loads the search history page; later calls leave a
     * shown results page in place.
     */
    private void enterSearchMode(){
        if (!searchMode) {
            searchMode = true;
            searchWebView.setVisibility(View.VISIBLE);
            searchWebView.loadUrl(main_url + "search-histories" + secretTokenPostfix);
        }
    }

    private void exitSearchMode(){
        if (searchMode) {
            searchMode = false;
            searchWebView.setVisibility(View.GONE);
            __getTopSearchEditText().setText("");
            // Clearing focus can fire the focus listener, which on Home hides the top search
            // button.
            __getTopSearchEditText().clearFocus();
        }
    }

    private void searchByKeyword(){
        // The check uses the trimmed length, so input of only spaces does not load the results
        // page.
        if (__getTopSearchEditText().getText().toString().trim().length() > 0) {
            // For input "  red shoes " the trimmed "red shoes" is passed to F.urlEncode and
            // appended after the postfix as "&search=".
            String search_url = main_url + "search-results" + secretTokenPostfix + "&search=" + F.urlEncode(__getTopSearchEditText().getText().toString().trim());
            searchWebView.loadUrl(search_url); // load search url
        }
    }

    @Override
    public void onBackPressed() {
        // On Home, search mode takes priority: the back press acts on the search view and never on
        // mainWebView underneath.
        if (currentTab == Tab.Home) {
            if (searchMode) {
                if (searchWebView.canGoBack()) {
                    searchWebView.goBack();
                    // If stepping back leaves no earlier page, search mode is also closed by this
                    // same press.
                    if (!searchWebView.canGoBack()) {
                        exitSearchMode();
                    }
                    return;
                }else{
                    // With no search history to go back through, the press closes search mode
                    // instead.
                    exitSearchMode();
                    return;
                }
            }else{
                if (mainWebView.canGoBack()) {
                    mainWebView.goBack();
                    return;
                }
            }
        }else if (currentTab == Tab.Cart) {
            if (cartWebView.canGoBack()) {
                cartWebView.goBack();
                return;
            }
        }else if (currentTab == Tab.Profile) {
            if (profileWebView.canGoBack()) {
                profileWebView.goBack();
                return;
            }
        }else if (currentTab == Tab.Categories) {
            if (categoriesWebView.canGoBack()) {
                categoriesWebView.goBack();
                return;
            }
        }

        // A tab with no history left sends the user to Home; only Home with nothing to go back to
        // passes the press to the default handling.
        if (currentTab != Tab.Home) {
            tabBarHomeView.performClick();
        }else {
            super.onBackPressed();
        }
    }

}
