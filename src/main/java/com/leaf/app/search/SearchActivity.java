/*
 * Searches users or groups by keyword as the user types, first in the local database and then, on
 * request, on the server. Each text change starts a page-1 local task for the current tab. That
 * task collects the matching ids once, shows them 25 at a time in resultLL, and ends with either a
 * load-more row or a search-online row. Tapping search-online starts the matching web task, which
 * posts the keyword together with the ids already shown and pages the returned JSON array the same
 * way. Every task compares its keyword and tab with the live search field and currentTab, so
 * output from a superseded search is dropped. Child views of resultLL are found by tag: -1 is
 * load-more, -2 is search-online, -3 is the loading spinner, and "u"/"g" plus an id marks a result
 * row.
 */
package com.leaf.app.search;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.SystemAccount;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends LeafActivity {
	/**
	 * Pixel size of the 50dp thumbnails. It is set in setupPage and stays zero before then.
	 */
	private int dp50;
	private int dp25;
	/**
	 * The scroll view's near-bottom runnable is replaced by every task that shows a page, so
	 * reaching the bottom pages whichever list was loaded last.
	 */
	private MyScrollView resultSV;
	/**
	 * The single results container. Page-1 tasks clear it, later pages append to it, and row
	 * lookups by tag search it.
	 */
	private LinearLayout resultLL;
	
	/**
	 * Keyed by user id as a string. These maps are only used for containsKey lookups in
	 * append_user_html, to label guard-house and management-office rows.
	 */
	private LinkedHashMap<String, SystemAccount> allguarduids;
	private LinkedHashMap<String, SystemAccount> allmanagementofficeuids;
	/**
	 * Ids joined into a NOT IN filter so private users never appear in the local group-member
	 * search.
	 */
	private ArrayList<String> allprivateuids;
	/**
	 * Page size, used both as the SQL LIMIT count and as the index span into server arrays. For
	 * example, page 3 starts at offset (3-1)*25 = 50.
	 */
	private int itemsPerPage = 25;
	
	/**
	 * Read by every task before and after its work, so results for a tab the user has left are
	 * discarded.
	 */
	private Tab currentTab;
	private enum Tab {User, Group}
	/**
	 * Last text handled by the watcher. It starts null, so the first event, even an empty one, is
	 * processed, and repeated identical text does not restart a search.
	 */
	private String _lastkeyword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_search);
		
		// Set before setup so refreshUIAndTitle can pick the title, hint and highlighted tab from
		// it.
		this.currentTab = Tab.User;
		
		resultLL = (LinearLayout) findViewById(R.id.resultLL);
		resultSV = (MyScrollView) findViewById(R.id.resultSV);

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle("");
		__delaySetupPage();
	} // end onCreate
	
	/**
	 * Resets the screen for the current tab. Emptying the search field fires the text watcher,
	 * which hides the clear button, and it also makes any running task's keyword stop matching the
	 * field.
	 */
	private void refreshUIAndTitle(){
		if(currentTab == Tab.User){
			__updateWindowTitle(getString(R.string.search_for_friends));
			((EditText)findViewById(R.id.searchET)).setHint(R.string.search_by_name_email);
		}else{
			__updateWindowTitle(getString(R.string.search_for_groups));
			((EditText)findViewById(R.id.searchET)).setHint(R.string.search_by_name);
		}
		
		UI.setTabSelected(ctx, R.id.usertab, currentTab == Tab.User);
		UI.setTabSelected(ctx, R.id.grouptab, currentTab == Tab.Group);
		((EditText)findViewById(R.id.searchET)).setText("");
		// Removes leftover rows even when the field was already empty and the watcher therefore
		// ignored the setText call.
		resultLL.removeAllViews();
		
	}
	
	// ovveride method
	@Override protected void setupPage() {
		// setup title and tab
		refreshUIAndTitle();
		
		// prepare values
		this.dp50 = LeafUI.convertDpToPx(ctx, 50);
		// Only used to size the icon in the search-online row.
		this.dp25 = LeafUI.convertDpToPx(ctx, 25);
		
		findViewById(R.id.usertab).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab that is already selected does nothing, so the current results
				// are not wiped.
				if(currentTab == Tab.User){ return; }
				else{
					currentTab = Tab.User;
					refreshUIAndTitle();
				}
			}
		});
		findViewById(R.id.grouptab).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currentTab == Tab.Group){ return; }
				else{
					currentTab = Tab.Group;
					refreshUIAndTitle();
				}
			}
		});
		
		((EditText)findViewById(R.id.searchET)).addTextChangedListener(new TextWatcher() {
			// Runs after every edit. Each non-empty keyword gets a fresh page-1 task with no
			// cached ids, and older tasks still running stop showing output because their keyword
			// no longer equals the field.
			public void afterTextChanged(Editable s) {
				String keyword = s.toString();
				// Skips repeats, for example setText("") on a field whose last handled text was
				// already "".
				if(_lastkeyword != null && _lastkeyword.equals(keyword)){ return; }
				else{ _lastkeyword = keyword; }
				
				if(keyword.length() == 0){
					findViewById(R.id.clearbtn).setVisibility(View.GONE);
					__showWindowTitleLoading(false);
					resultLL.removeAllViews();
				}else{
					findViewById(R.id.clearbtn).setVisibility(View.VISIBLE);
					
					if(currentTab == Tab.User){
						SearchUserLocalTask task = new SearchUserLocalTask(keyword, 1, null);
						// When F.api11above() is true the task goes to the thread pool, so several
						// searches can run at once. Otherwise execute() is used.
						if(F.api11above()) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
						else { task.execute(); }
					}else{
						SearchGroupLocalTask task = new SearchGroupLocalTask(keyword, 1, null);
						if(F.api11above()) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
						else { task.execute(); }
						
					}
				}
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
		});
		
		// Clearing the text lets the watcher empty the results and hide this button. The loading
		// indicator is turned off explicitly here.
		findViewById(R.id.clearbtn).setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				((EditText)findViewById(R.id.searchET)).setText("");
				__showWindowTitleLoading(false);
			}
		});
		
		// private user ids and system account ids
		allprivateuids = DB.getPrivateUserIds(ctx, 0, true);
		allguarduids = DB.getGuardHouseUserIds(ctx, 0, true);
		allmanagementofficeuids = DB.getManagementUserIds(ctx, 0, true);
	} // end setupPage
	
    /**
     * Local user search in two phases. The first page builds matched_uids, and every later page
     * reuses that list and only runs the paged SELECT. Progress values are row Views or the marker
     * strings "nextpage" and "searchonline".
     */
    private class SearchUserLocalTask extends AsyncTask<Void, Object, Void> {
    	private ArrayList<String> matched_uids;
    	private LinearLayout parent;
    	private int page;
    	private String keyword;
    	
    	/**
    	 * A non-null matched_uids means this is a follow-up page of an earlier search. Null starts
    	 * the id collection again.
    	 */
    	public SearchUserLocalTask(String keyword, int page, ArrayList<String> matched_uids){
    		this.keyword = keyword;
    		this.page = page;
    		if(matched_uids != null){ this.matched_uids = matched_uids; }
    	}
    	
    	@SuppressWarnings("deprecation")
		@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		parent = resultLL;
    		// Page 1 starts from an empty list. Later pages only drop the load-more row, so new
    		// rows land below the ones already shown.
    		if(page == 1){ parent.removeAllViews(); }
    		else{
    			View nextpageView = parent.findViewWithTag(-1);
    			if(nextpageView != null){
    				parent.removeView(nextpageView);
    			}
    		}
    		__showWindowTitleLoading(true);
    	}

		@Override
		protected Void doInBackground(Void... params) {
			// Gives up before touching the database if the field text or the tab changed while the
			// task waited to run.
			if(!keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){ return null; }
			if(currentTab != Tab.User){ return null; }
			
			// do some string formatting first
			String extra_sql1 = "";
	    	// A keyword containing "@" also matches email prefixes. The fragment ends in " OR " so
	    	// it joins the name conditions inside the parentheses, e.g. "an@x" gives
	    	// "LOWER(u.email) LIKE 'an@x%' OR LOWER(u.name) ...".
	    	if(keyword.indexOf("@") >= 0){ // user type an email address, also try match email
	    		extra_sql1 = "LOWER(u.email) LIKE '" + DB.escapeSql(keyword) + "%' OR ";
	    	}
			
	    	DB db = DB.getInstance(ctx);
	    	
			try{
				Cursor cursor;
				// All of the queries below run inside one transaction, which is ended in the
				// finally block even when a query throws.
				db.beginTransaction(false); // open new transaction
				
			// first part - collect matching user ids
				if(matched_uids == null){ 
					
					matched_uids = new ArrayList<String>();
					
					// search friends first
			    	if(Settings.friends.length() > 0){
						// Friends are matched first. A name matches when it starts with the
						// keyword or has a later word that does (the "% " pattern): "jo" matches
						// "John Lee" and "Mary Jones" but not "Majo". Settings.friends is inserted
						// as-is into IN (...).
						cursor = db.rawQuery("SELECT u.userid FROM users u WHERE (" + extra_sql1 + "LOWER(u.name) LIKE '" + DB.escapeSql(keyword) + "%' OR LOWER(u.name) LIKE '% " + DB.escapeSql(keyword) + "%') AND u.userid IN (" + Settings.friends + ")");
						if(cursor.getCount() > 0){
							cursor.moveToFirst();
							while(!cursor.isAfterLast()) {
								// The contains check keeps each id once. It is a linear scan of
								// the list.
								if(!matched_uids.contains(cursor.getString(cursor.getColumnIndex("userid")))){
									matched_uids.add(cursor.getString(cursor.getColumnIndex("userid")));
								}
								cursor.moveToNext();
							}
						}
						cursor.close();
				    }
			    	
			    	String extra_filter = ""; // exclude already matched and private users
		    		// Friends already found are excluded so they keep their first-found place and
		    		// are not added twice.
		    		if(matched_uids.size() > 0){ extra_filter += " AND NOT u.userid IN (" + LeafUtility.joinList(matched_uids) + ")"; }
		    		if(allprivateuids.size() > 0){ extra_filter += " AND NOT u.userid IN (" + LeafUtility.joinList(allprivateuids) + ")"; }
		    		
			    	// Joining groupusers limits results to users in at least one group. GROUP BY
			    	// collapses the one row per membership into one row per user.
			    	String query = "SELECT u.userid FROM users AS u, groupusers AS gu WHERE u.userid = gu.userid AND (" + extra_sql1 + "LOWER(u.name) LIKE '" + DB.escapeSql(keyword) + "%' OR LOWER(u.name) LIKE '% " + DB.escapeSql(keyword) + "%') " + extra_filter + " GROUP BY u.userid";
			    	cursor = db.rawQuery(query);
					if(cursor.getCount() > 0){
						cursor.moveToFirst();
						while(!cursor.isAfterLast()) {
							if(!matched_uids.contains(cursor.getString(cursor.getColumnIndex("userid")))){
								matched_uids.add(cursor.getString(cursor.getColumnIndex("userid")));
							}
							cursor.moveToNext();
						}
					}
					cursor.close();
					
					// exclude self
					matched_uids.remove(""+Settings.userid);
				} // end if matched_uids not cached
				
				// load data by matched_uids and page
				if(matched_uids.size() > 0){
					String orderby = "";
					// Friends sort into bucket 1 and everyone else into bucket 2, then each bucket
					// is sorted by lowercased name.
					if(Settings.friends.length() > 0){
						orderby += "ORDER BY CASE WHEN userid IN (" + Settings.friends + ") THEN 1 ELSE 2 END, ";
				    }else{
				    	orderby += "ORDER BY ";
				    }
		    		orderby += "LOWER(name) ASC";
						
			    	// LIMIT offset, count: page 2 gives LIMIT 25, 25.
			    	cursor = db.rawQuery("SELECT * FROM users WHERE userid IN (" + LeafUtility.joinList(matched_uids) + ") " + orderby + " LIMIT " + ((page-1) * itemsPerPage) + ", " + itemsPerPage);
					// Rows shown so far, including this page. For example, page 2 returning 10
					// rows gives 35.
					int displayed_count = ((page-1) * itemsPerPage) + cursor.getCount();
					if(cursor.getCount() > 0){
						cursor.moveToFirst();
						while(!cursor.isAfterLast()) {
							// A null parent makes append_user_html only build the row.
							// onProgressUpdate adds it on the UI thread.
							publishProgress(append_user_html(null, cursor));
							cursor.moveToNext();
						}
					}
					
					// When the scroll view nears the bottom, this clicks the load-more row if one
					// exists, which pages automatically.
					resultSV.setAlmostScrolledBottomRunnable(new Runnable(){
	    				@Override public void run() {
	    					View v = parent.findViewWithTag(-1);
	    					if(v != null){ v.performClick(); }
	    				}
	    			});
					
					cursor.close();
					
					// With 60 matches, page 2 shows 50 < 60 and adds load-more, and page 3 reaches
					// 60 and offers the online search instead.
					if(displayed_count < matched_uids.size()){ publishProgress("nextpage"); }
					else{ publishProgress("searchonline"); }
				}else{
					publishProgress("searchonline");
				}
				
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
			return null;
		} // end doInBackground
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only the task matching the live field clears the title spinner, so a stale task
			// cannot hide a newer search's indicator.
			if(keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){
				if(currentTab == Tab.User){
					__showWindowTitleLoading(false);
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Object...values) {
			super.onProgressUpdate(values);
			
			// Discards rows and markers from a superseded keyword or tab.
			if(keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){
				if(currentTab == Tab.User){
					if(values[0] instanceof View){
						parent.addView((View)values[0]);
					}else if(values[0] instanceof String){
						
						if(values[0].toString().equals("nextpage")){
							View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_textview, parent, false);
							((TextView)v).setText(R.string.loadmore);
							// Tag -1 lets the next page's onPreExecute and the scroll runnable
							// find this row.
							v.setTag(-1);
							v.setOnClickListener(new OnClickListener() {
								@Override public void onClick(View v){
									// Passes the same id list so the next page skips id collection
									// and only queries its slice.
									SearchUserLocalTask task = new SearchUserLocalTask(keyword, page + 1, matched_uids);
	    							if(F.api11above()) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
	    							else { task.execute(); }
								}
							});
							parent.addView(v);
							
						}else if(values[0].toString().equals("searchonline")){
							View v = getSearchOnlineView(parent, keyword);
							v.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The locally found ids become the server's exclude list, so
									// online results do not repeat them.
									SearchUserWebTask task = new SearchUserWebTask(keyword, 1, matched_uids, null);
									if(F.api11above()) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
									else { task.execute(); }
								}
							});
							parent.addView(v);
						}
						
					}
				}
			}
			
		}
		
    }
    
    /**
     * Server user search. With matches null it posts the query and keeps the returned array. With
     * matches given it only pages through that array, and the load-more row passes the array on so
     * no new request is made.
     */
    private class SearchUserWebTask extends AsyncTask<Void, Object, Void> {
    	private ArrayList<String> displayed_uids;
    	private LinearLayout parent;
    	private JSONArray matches;
    	private int page;
    	private String keyword;
    	
    	public SearchUserWebTask(String keyword, int page, ArrayList<String> displayed_uids, JSONArray matches){
    		this.keyword = keyword;
    		this.page = page;
    		if(displayed_uids != null){ this.displayed_uids = displayed_uids; }
    		if(matches != null){ this.matches = matches; }
    	}
    	
    	@SuppressWarnings("deprecation")
		@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		parent = resultLL;
    		// Page 1 adds a spinner below the existing local results instead of clearing them, and
    		// removes the search-online row so it cannot be tapped again meanwhile.
    		if(page == 1){
    			// search in server
    			View loading_view = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_loading, parent, false);
    			loading_view.setTag(-3); // loading marker
    			parent.addView(loading_view);
    			View searchonlinevview = parent.findViewWithTag(-2);
    			if(searchonlinevview != null){ parent.removeView(searchonlinevview); }
    		}
    		else{
    			View nextpageView = parent.findViewWithTag(-1);
    			if(nextpageView != null){
    				parent.removeView(nextpageView);
    			}
    		}
    	}

		@Override
		protected Void doInBackground(Void... params) {
			if(!keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){ return null; }
			if(currentTab != Tab.User){ return null; }
			
			if(matches == null){
				// The keyword is URL-encoded. The ids already shown are joined into the exclude
				// field.
				String postData = "keyword=" + F.urlEncode(keyword) + "&exclude=" + LeafUtility.joinList(displayed_uids);
				API.APIResponse response = API.post(ctx, "friends/search-user-v2.php", postData);
				// The spinner goes as soon as the request returns, whatever the outcome.
				publishProgress("removeloading");
				
				boolean searchonline_error = false;
				if(response.ok()){
					try {
						matches = response.array;
					} catch (Exception e) {
						e.printStackTrace();
						searchonline_error = true;
					}
				}else if(response.statusCode(-2)){
					publishProgress("noresult");
				}else{
					// invalid request, or failed to connect
					if(response.statusCode("-99")){ // failed to connect
						publishProgress("toast", R.string.failedtoconnect);
					}else{ // else other failure
						publishProgress("toast", R.string.invalidrequest);
					}
					searchonline_error = true;
				}
				
				if(searchonline_error){ // cannot continue
					publishProgress("searchonline");
					return null;
				}
			}
			
			// when reach here, means matches is already cached or is just recently received from server
			// load data by matches and page
			if(this.matches != null && matches.length() > 0){
				// Indexes into matches for this page. Page 2 covers 25 up to 49, and endi (50) is
				// compared with the array length below.
				int starti = (page-1) * itemsPerPage;
				int endi = starti + itemsPerPage;
				
				// The whole array is saved to the local database on every page, not only the slice
				// shown.
				DB.saveUserArray(ctx, matches);
				
				// The loop always runs a full page. Indices past the end make getJSONObject throw
				// JSONException, which is logged, so a short last page just stops adding rows.
				// With 30 matches, page 2 shows 25 to 29.
				for(int i=starti; i<starti + itemsPerPage; i++){
					try {
						publishProgress(generate_user_html(matches.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				resultSV.setAlmostScrolledBottomRunnable(new Runnable(){
    				@Override public void run() {
    					View v = parent.findViewWithTag(-1);
    					if(v != null){ v.performClick(); }
    				}
    			});
				
				// With 30 matches, page 1 (endi 25) adds load-more and page 2 (endi 50) adds
				// nothing. Web results never end with a search-online row.
				if(endi < matches.length()){ // more items remain
					publishProgress("nextpage");
				}
			}
			return null;
		} // end doInBackground
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){
				if(currentTab == Tab.User){
					// nothing to do here
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Object...values) {
			super.onProgressUpdate(values);
			
			if(keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){
				if(currentTab == Tab.User){
					if(values[0] instanceof View){
						parent.addView((View)values[0]);
					}else if(values[0] instanceof String){
						
						if(values[0].toString().equals("nextpage")){
							View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_textview, parent, false);
							((TextView)v).setText(R.string.loadmore);
							v.setTag(-1);
							v.setOnClickListener(new OnClickListener() {
								@Override public void onClick(View v){
									// Reuses the fetched array, so later pages make no network
									// call.
									SearchUserWebTask task = new SearchUserWebTask(keyword, page + 1, displayed_uids, matches);
	    							if(F.api11above()) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
	    							else { task.execute(); }
								}
							});
							parent.addView(v);
							
						}else if(values[0].toString().equals("searchonline")){
							View v = getSearchOnlineView(parent, keyword);
							v.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// A retry posts again with the same exclude list.
									SearchUserWebTask task = new SearchUserWebTask(keyword, 1, displayed_uids, null);
									if(F.api11above()) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
									else { task.execute(); }
								}
							});
							parent.addView(v);
							
						}else if(values[0].toString().equals("toast")){
							// values[1] is the string resource id published with "toast", turned
							// back into an int.
							LeafUtility.toast(ctx, LeafUtility.parseIntOrZero(values[1].toString()));
						}else if(values[0].toString().equals("removeloading")){
							// Finds the spinner added in onPreExecute by its -3 tag.
							View loading_view = parent.findViewWithTag(-3);
							if(loading_view != null){
								parent.removeView(loading_view);
							}
						}else if(values[0].toString().equals("noresult")){
							// The no-result row has no tag, so nothing later removes it except a
							// page-1 clear.
							View loading_view = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_textview, parent, false);
			    			((TextView)loading_view).setText(R.string.no_result);
			    			parent.addView(loading_view);
						}
						
					}
				}
			}
			
		}
		
    }
	
	
    /**
     * Local group search with the same two-phase paging as the user search. It matches only
     * system-created groups and uses no ORDER BY, so pages follow the database's row order.
     */
    private class SearchGroupLocalTask extends AsyncTask<Void, Object, Void> {
    	private ArrayList<String> matched_gids;
    	private LinearLayout parent;
    	private int page;
    	private String keyword;
    	
    	public SearchGroupLocalTask(String keyword, int page, ArrayList<String> matched_gids){
    		this.keyword = keyword;
    		this.page = page;
    		if(matched_gids != null){ this.matched_gids = matched_gids; }
    	}
    	
    	@SuppressWarnings("deprecation")
		@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		parent = resultLL;
    		if(page == 1){ parent.removeAllViews(); }
    		else{
    			View nextpageView = parent.findViewWithTag(-1);
    			if(nextpageView != null){
    				parent.removeView(nextpageView);
    			}
    		}
    		__showWindowTitleLoading(true);
    	}

		@Override
		protected Void doInBackground(Void... params) {
			if(!keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){ return null; }
			if(currentTab != Tab.Group){ return null; }
			
	    	DB db = DB.getInstance(ctx);
	    	
			try{
				Cursor cursor;
				db.beginTransaction(false); // open new transaction
				
			// first part - collect matching group ids
				if(matched_gids == null){ 
					
					matched_gids = new ArrayList<String>();
					
					// search between groups, always match created by system only
						// Only system-created groups match locally, using the same word-prefix
						// rule as the user search.
						cursor = db.rawQuery("SELECT groupid FROM groups WHERE (LOWER(groupname) LIKE '" + DB.escapeSql(keyword) + "%' OR LOWER(groupname) LIKE '% " + DB.escapeSql(keyword) + "%') AND issystemcreated = 1");
						if(cursor.getCount() > 0){
							cursor.moveToFirst();
							while(!cursor.isAfterLast()) {
								if(!matched_gids.contains(cursor.getString(cursor.getColumnIndex("groupid")))){
									matched_gids.add(cursor.getString(cursor.getColumnIndex("groupid")));
								}
								cursor.moveToNext();
							}
						}
						cursor.close();
				} // end if matched_gids not cached
				
				// load data by matched_gids and page
				if(matched_gids.size() > 0){
			    	// Same LIMIT offset, count paging as the user search, over the cached
			    	// matched_gids.
			    	cursor = db.rawQuery("SELECT * FROM groups WHERE groupid IN (" + LeafUtility.joinList(matched_gids) + ") LIMIT " + ((page-1) * itemsPerPage) + ", " + itemsPerPage);
					int displayed_count = ((page-1) * itemsPerPage) + cursor.getCount();
					if(cursor.getCount() > 0){
						cursor.moveToFirst();
						while(!cursor.isAfterLast()) {
							publishProgress(generate_group_html(cursor));
							cursor.moveToNext();
						}
					}
					cursor.close();
					
					resultSV.setAlmostScrolledBottomRunnable(new Runnable(){
	    				@Override public void run() {
	    					View v = parent.findViewWithTag(-1);
	    					if(v != null){ v.performClick(); }
	    				}
	    			});
					
					// Load-more while fewer rows than matches have been shown. Otherwise offer the
					// online group search.
					if(displayed_count < matched_gids.size()){ publishProgress("nextpage"); }
					else{ publishProgress("searchonline"); }
				}else{
					publishProgress("searchonline");
				}
				
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
			return null;
		} // end doInBackground
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Any exception in the UI callbacks of this task is swallowed silently.
			try{
				if(keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){
					if(currentTab == Tab.Group){
						__showWindowTitleLoading(false);
					}
				}
			}catch(Exception e){}
		}
		
		@Override
		protected void onProgressUpdate(Object...values) {
			super.onProgressUpdate(values);
			
			try{
				if(keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){
					if(currentTab == Tab.Group){
						if(values[0] instanceof View){
							parent.addView((View)values[0]);
						}else if(values[0] instanceof String){
							
							if(values[0].toString().equals("nextpage")){
								View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_textview, parent, false);
								((TextView)v).setText(R.string.loadmore);
								v.setTag(-1);
								v.setOnClickListener(new OnClickListener() {
									@Override public void onClick(View v){
										SearchGroupLocalTask task = new SearchGroupLocalTask(keyword, page + 1, matched_gids);
		    							if(F.api11above()) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
		    							else { task.execute(); }
									}
								});
								parent.addView(v);
								
							}else if(values[0].toString().equals("searchonline")){
								View v = getSearchOnlineView(parent, keyword);
								v.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// The locally found group ids are sent as the server's
										// exclude list.
										SearchGroupWebTask task = new SearchGroupWebTask(keyword, 1, matched_gids, null);
										if(F.api11above()) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
										else { task.execute(); }
									}
								});
								parent.addView(v);
								
							}
							
						}
					}
				}
			}catch(Exception e){}
			
		}
		
    }
    
    /**
     * Server group search that mirrors the user web task. It posts gname and does not save results
     * to the database, and its whole doInBackground sits in a catch-all, so a failure ends the
     * task silently after whatever was already published.
     */
    private class SearchGroupWebTask extends AsyncTask<Void, Object, Void> {
    	private ArrayList<String> displayed_gids;
    	private LinearLayout parent;
    	private JSONArray matches;
    	private int page;
    	private String keyword;
    	
    	public SearchGroupWebTask(String keyword, int page, ArrayList<String> displayed_gids, JSONArray matches){
    		this.keyword = keyword;
    		this.page = page;
    		if(displayed_gids != null){ this.displayed_gids = displayed_gids; }
    		if(matches != null){ this.matches = matches; }
    	}
    	
    	@SuppressWarnings("deprecation")
		@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		parent = resultLL;
    		if(page == 1){
    			// search in server
    			View loading_view = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_loading, parent, false);
    			loading_view.setTag(-3); // loading marker
    			parent.addView(loading_view);
    			View searchonlinevview = parent.findViewWithTag(-2);
    			if(searchonlinevview != null){ parent.removeView(searchonlinevview); }
    		}
    		else{
    			View nextpageView = parent.findViewWithTag(-1);
    			if(nextpageView != null){
    				parent.removeView(nextpageView);
    			}
    		}
    	}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				if(!keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){ return null; }
				if(currentTab != Tab.Group){ return null; }
				
				if(matches == null){
					// The same exclude scheme as the user search, with the keyword sent as gname.
					String postData = "gname=" + F.urlEncode(keyword) + "&exclude=" + LeafUtility.joinList(displayed_gids);
					API.APIResponse response = API.post(ctx, "groups/search-group.php", postData);
					publishProgress("removeloading");
					
					boolean searchonline_error = false;
					if(response.ok()){
						try {
							matches = response.array;
						} catch (Exception e) {
							e.printStackTrace();
							searchonline_error = true;
						}
					}else if(response.statusCode(-2)){
						publishProgress("noresult");
					}else{
						// invalid request, or failed to connect
						if(response.statusCode("-99")){ // failed to connect
							publishProgress("toast", R.string.failedtoconnect);
						}else{ // else other failure
							publishProgress("toast", R.string.invalidrequest);
						}
						searchonline_error = true;
					}
					
					if(searchonline_error){ // cannot continue
						publishProgress("searchonline");
						return null;
					}
				}
				
				// when reach here, means matches is already cached or is just recently received from server
				// load data by matches and page
				if(this.matches != null && matches.length() > 0){
					int starti = (page-1) * itemsPerPage;
					int endi = starti + itemsPerPage;
					
					// The same full-page loop as the user web task. Out-of-range indices throw
					// JSONException, which is logged and skipped.
					for(int i=starti; i<starti + itemsPerPage; i++){
						try {
							// The JSONObject overload of generate_group_html is used here, so
							// clicks open the about-group dialog.
							publishProgress(generate_group_html(matches.getJSONObject(i)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					resultSV.setAlmostScrolledBottomRunnable(new Runnable(){
	    				@Override public void run() {
	    					View v = parent.findViewWithTag(-1);
	    					if(v != null){ v.performClick(); }
	    				}
	    			});
					
					if(endi < matches.length()){ // more items remain
						publishProgress("nextpage");
					}
				}
			}catch(Exception e){}
			return null;
		} // end doInBackground
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try{
				if(keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){
					if(currentTab == Tab.Group){
						// nothing to do here
					}
				}
			}catch(Exception e){}
		}
		
		@Override
		protected void onProgressUpdate(Object...values) {
			super.onProgressUpdate(values);
			
			try{
				if(keyword.equals(((EditText)findViewById(R.id.searchET)).getText().toString())){
					if(currentTab == Tab.Group){
						if(values[0] instanceof View){
							parent.addView((View)values[0]);
						}else if(values[0] instanceof String){
							
							if(values[0].toString().equals("nextpage")){
								View v = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_textview, parent, false);
								((TextView)v).setText(R.string.loadmore);
								v.setTag(-1);
								v.setOnClickListener(new OnClickListener() {
									@Override public void onClick(View v){
										// Passes the cached matches so the next page reads from
										// memory.
										SearchGroupWebTask task = new SearchGroupWebTask(keyword, page + 1, displayed_gids, matches);
		    							if(F.api11above()) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
		    							else { task.execute(); }
									}
								});
								parent.addView(v);
								
							}else if(values[0].toString().equals("searchonline")){
								View v = getSearchOnlineView(parent, keyword);
								v.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										SearchGroupWebTask task = new SearchGroupWebTask(keyword, 1, displayed_gids, null);
										if(F.api11above()) { task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); }
										else { task.execute(); }
									}
								});
								parent.addView(v);
								
							}else if(values[0].toString().equals("toast")){
								LeafUtility.toast(ctx, LeafUtility.parseIntOrZero(values[1].toString()));
							}else if(values[0].toString().equals("removeloading")){
								View loading_view = parent.findViewWithTag(-3);
								if(loading_view != null){
									parent.removeView(loading_view);
								}
							}else if(values[0].toString().equals("noresult")){
								View loading_view = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_center_textview, parent, false);
				    			((TextView)loading_view).setText(R.string.no_result);
				    			parent.addView(loading_view);
							}
							
						}
					}
				}
			}catch(Exception e){}
			
		}
		
    }
    
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// When __onBackPressedBehaviors() returns false, the default back handling is skipped.
		if(!__onBackPressedBehaviors()) return;
		super.onBackPressed();
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}
	
	/*
	 * =====================================================================
	 * result view generation
	 * =====================================================================
	 */
	private View getSearchOnlineView(ViewGroup parent, String keyword){
		TextAndThumbnailView tti = new TextAndThumbnailView(ctx, resultLL);
		tti.setCenterText(" " + String.format(getString(R.string.search_for_x), keyword));
		
		MyImageView iv = tti.getLeftImageView();
		iv.setVisibility(View.VISIBLE);
		iv.backgroundColor = Color.WHITE;
		iv.getLayoutParams().height = dp25;
		iv.getLayoutParams().width = dp25;
		((RelativeLayout.LayoutParams)iv.getLayoutParams()).rightMargin = dp25 / 2;
		iv.setupResourcePhoto(R.drawable.search_black, dp25, dp25);
		
		tti.setBorderBtm(true);
		tti.setTag(-2);
		return tti.toView();
	}
	
	/**
	 * Builds a result row from a users cursor positioned on one row. Its "u"+id tag is what
	 * userGroupOnClick reads. When parent is non-null it also posts an add to the UI thread, but
	 * the local task passes null and adds the returned view itself.
	 */
	private View append_user_html(final ViewGroup parent, Cursor cursor){
		final int uid = cursor.getInt(cursor.getColumnIndex("userid"));
		
	// load html	
		final TextAndThumbnailView tti = new TextAndThumbnailView(ctx, resultLL);
        tti.setTag("u"+uid);
        
        // photo
		MyImageView iv = tti.getLeftImageView();
		iv.setVisibility(View.VISIBLE);
		iv.backgroundColor = Color.parseColor("#f1f1f1");
		iv.checkScrollViewPositionBeforeFirstRegen(resultSV);
		iv.setupProfilePhoto(uid, dp50);
        
		// friend / system account status
    	boolean is_friend = false;
    	// Splits Settings.friends and compares string ids for every row built.
    	if(Settings.friends.length() > 0 && LeafUtility.splitStringToArrayList(Settings.friends).contains(uid+"")){
        	is_friend = true;
        }
    	boolean is_guard = allguarduids.containsKey(""+uid);
		boolean is_management = allmanagementofficeuids.containsKey(""+uid);
		
		// determine name
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String contact_name = cursor.getString(cursor.getColumnIndex("contact_name"));
		// A non-empty contact_name overrides the account name.
		if(contact_name.length() > 0)
			name = contact_name;
		String status = "";
		// Friend takes precedence over guard house, which takes precedence over management office.
		if(is_friend){
			status = getString(R.string.friend);
		}else if(is_guard){
			status = getString(R.string.guard_house);
		}else if(is_management){
			status = getString(R.string.management_office);
		}
        // Rows with no status show the name centered, and labelled rows show name and status
        // together.
        if(!is_friend && !is_guard && !is_management){
        	tti.setCenterText(name);
        }else{
        	tti.setText(name, status, null);
        }
        
        tti.setOnClickListener(userGroupOnClick);
        tti.setBorderBtm(true);
        
        if(parent != null){
        	runOnUiThread(new Runnable(){
        		@Override public void run() {
        			parent.addView(tti.toView());
        		}
        	});
        }
		return tti.toView();
	}
	
	/**
	 * Builds a row from one server JSON user. The photo is loaded by URL from cache only, with a
	 * placeholder drawable.
	 */
	private View generate_user_html(final JSONObject o) throws JSONException{
		final int uid = o.getInt("userid");
		
	// load html	
		final TextAndThumbnailView tti = new TextAndThumbnailView(ctx, resultLL);
        tti.setTag("u"+uid);
        
        // photo
		MyImageView iv = tti.getLeftImageView();
		iv.setVisibility(View.VISIBLE);
		iv.backgroundColor = Color.parseColor("#f1f1f1");
		iv.checkScrollViewPositionBeforeFirstRegen(resultSV);
		iv.setupUrlPhoto_CacheOnly(ctx.getString(R.string.appspecific_cloud_api_url) + "user/get-profile-photo.php?userid=" + uid + "&thumbnail=1", R.drawable.no_profile_photo, "user-", dp50, dp50);
        
		tti.setCenterText(o.getString("name"));
        
        tti.setOnClickListener(userGroupOnClick);
        tti.setBorderBtm(true);
        
		return tti.toView();
	}
	
	/**
	 * Builds a group row from a groups cursor. Its "g"+id tag sends taps to the members screen via
	 * userGroupOnClick.
	 */
	private View generate_group_html(Cursor cursor){
		final int gid = cursor.getInt(cursor.getColumnIndex("groupid"));
		
	// load html	
		final TextAndThumbnailView tti = new TextAndThumbnailView(ctx, resultLL);
        tti.setTag("g"+gid);
        
        // photo
		MyImageView iv = tti.getLeftImageView();
		iv.setVisibility(View.VISIBLE);
		iv.backgroundColor = Color.parseColor("#f1f1f1");
		iv.checkScrollViewPositionBeforeFirstRegen(resultSV);
        iv.setupGroupPhoto(gid, dp50);
		
		tti.setCenterText(cursor.getString(cursor.getColumnIndex("groupname")));
        tti.setOnClickListener(userGroupOnClick);
        tti.setBorderBtm(true);
        
		return tti.toView();
	}
	
	/**
	 * Builds a group row from server JSON. getInt and getString throw JSONException when a key is
	 * missing, and the caller logs and skips that item.
	 */
	private View generate_group_html(final JSONObject o) throws JSONException{
		final int gid = o.getInt("groupid");
    	final String thumbUrl = o.getString("thumburl");
		
	// load html	
		final TextAndThumbnailView tti = new TextAndThumbnailView(ctx, resultLL);
        tti.setTag("g"+gid);
        
        // photo
		MyImageView iv = tti.getLeftImageView();
		iv.setVisibility(View.VISIBLE);
		iv.backgroundColor = Color.parseColor("#f1f1f1");
		iv.checkScrollViewPositionBeforeFirstRegen(resultSV);
		// An empty thumburl uses the bundled placeholder image instead of a cache lookup.
		if(thumbUrl.length() > 0){
			// load from cache only
			iv.setupUrlPhoto_CacheOnly(thumbUrl, R.drawable.no_group_photo_big, "grp-", dp50, dp50);
		}else{
			iv.setupResourcePhoto(R.drawable.no_group_photo_big, dp50, dp50);
		}
		
		tti.setCenterText(o.getString("name"));
		// Server group rows open the about-group dialog with their JSON instead of using
		// userGroupOnClick.
		tti.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { 
				UI.openAboutGroupDialog(ctx, gid, o);
			}
		});
        tti.setBorderBtm(true);
        
		return tti.toView();
	}
	
	/**
	 * Shared tap handler for rows tagged by the builders above. The first character of the tag
	 * picks the target, and the rest is parsed as the id, e.g. "u42" gives user 42. An id that
	 * does not parse to above zero is ignored.
	 */
	private OnClickListener userGroupOnClick = new OnClickListener(){ @Override public void onClick(View v) { 
		if(v.getTag() != null){
            if(v.getTag().toString().charAt(0) == 'u'){ // if clicked user
            	// replace removes every 'u' in the tag, then parseIntOrZero reads the remaining
            	// digits.
            	int uid = LeafUtility.parseIntOrZero(v.getTag().toString().replace("u", ""));
            	if(uid > 0){
            		UI.showUserOptionsPopup(ctx, uid, true);
            	}
            }else if(v.getTag().toString().charAt(0) == 'g'){ // if clicked group
            	int gid = LeafUtility.parseIntOrZero(v.getTag().toString().replace("g", ""));
            	if(gid > 0){
            		F.openGroupMembersActivity(ctx, gid);
            	}
            }
		}
	}};
	
}
