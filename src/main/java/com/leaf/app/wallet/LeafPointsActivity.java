/*
 * Shows the user's points balance, a paged history of point transactions, and a dialog listing
 * ways to earn points, all fetched from wallet/leafpoints.php. History and checklist each page
 * with their own cursor, which holds the smallest id seen and is sent as the "last id" for the
 * next page. A has-more flag is set from each response's "hasmore" and cleared by the matching
 * near-bottom scroll callback before it requests another page. The history response can also carry
 * "myleafpoints", which is saved to Settings and DB before the balance text is redrawn.
 */
package com.leaf.app.wallet;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.store.ViewOrderActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.uiobject.LoadingRetryView;
import com.leaf.common.view.MyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeafPointsActivity extends LeafActivity 
{
	/**
	 * Each flag is true only after a response said more pages exist; the scroll callbacks clear it
	 * before loading, so a burst of near-bottom events sends a single request.
	 */
	private boolean hasMore = false, checklistHasMore = false;
	/**
	 * Both cursors are 0 for the first page and otherwise hold the lowest id received so far;
	 * itemsPerPage is the page size sent with both requests.
	 */
	private int itemsPerPage, lastTransactionId, lastRewardEventId;
	/**
	 * Kept so a new dialog can dismiss the previous one and loadChecklist can find the list inside
	 * it.
	 */
	private Dialog dialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_leafpoints);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle(R.string.leafpoints);
        
        __delaySetupPage();
    }
    
	@Override
    protected void setupPage() 
    {
		itemsPerPage = UI.getItemsPerPage(ctx, 40);
		__setupTopTextButton(1, getString(R.string.help), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LeafUI.showMessageBox(ctx, getString(R.string.help), getString(R.string.explain_leafpoints), null);
			}
		});
		
		refreshRemainingLeafPoints();
		
		findViewById(R.id.getLeafPointsTV).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				showHowToGetLeafPointsDialog();
			}
		});
		
		// The history label stays hidden until a response returns at least one entry.
		findViewById(R.id.historyLabelTV).setVisibility(View.GONE);
		
		loadHistoryList();
		
		((MyScrollView)findViewById(R.id.SV)).setAlmostScrolledBottomRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				if(hasMore)
				{
					hasMore = false;
					loadHistoryList();
				}
			}
		});
    }
	
	@Override
	public void onNewIntent(Intent intent)
	{
		// A zero cursor makes loadHistoryList clear the list and fetch the newest page, and
		// clearing hasMore stops a scroll from requesting an old page before the reply arrives.
		lastTransactionId = 0;
		hasMore = false;
		loadHistoryList();
	}
    
    /**
     * Reads the balance from DB and inserts it into the you_have_x_leafpoints format string,
     * rendered as HTML.
     */
    private void refreshRemainingLeafPoints()
    {
    	((TextView)findViewById(R.id.leafPointsRemainingTV)).setText(Html.fromHtml(String.format(getString(R.string.you_have_x_leafpoints), ""+DB.getLeafPointsAvailable(ctx))));
    }
    
    private void loadHistoryList()
    {
    	final LinearLayout ll = (LinearLayout) findViewById(R.id.historyLL);
    	// Only the first page clears the list; later pages append below the existing rows.
    	if(lastTransactionId == 0)
    		ll.removeAllViews();
		
    	// The loading row is removed on success; on failure its retry reruns loadHistoryList with
    	// the cursor unchanged, so the same page is requested again.
    	final LoadingRetryView pbi = new LoadingRetryView(ctx, ll);
    	pbi.addToParent();
    	
    	// For example, after a page whose lowest id was 120, with itemsPerPage 40, this sends
    	// mode=history&lasttransactionid=120&itemsperpage=40.
    	String params = "mode=history&lasttransactionid="+lastTransactionId+
				"&itemsperpage="+itemsPerPage;
		API.postAsync(ctx, "wallet/leafpoints.php", params, new API.APIResponseHandler()
		{
			@Override
			public void processResponse(API.APIResponse response)
			{
				if(response.ok())
				{
					pbi.remove();
					
					try
					{
						// -1 marks a missing field, so the stored balance is replaced only when
						// the server sends myleafpoints.
						int leafpoints = response.obj.optInt("myleafpoints", -1);
						if(leafpoints != -1)
						{
							Settings.leafpoints = leafpoints;
							DB.saveMySettings(ctx, "leafpoints", ""+Settings.leafpoints);
							refreshRemainingLeafPoints();
						}
						
						JSONArray history = response.obj.getJSONArray("history");
						if(history.length() > 0)
						{
							findViewById(R.id.historyLabelTV).setVisibility(View.VISIBLE);
							
							int padding = LeafUI.convertDpToPx(ctx, 12);
							
							for(int i=0; i<history.length(); i++)
							{
								JSONObject obj = history.getJSONObject(i);
								int tid = obj.getInt("id_points_transaction");
								// Keeps the smallest id whatever the order: rows 130, 121, 125
								// leave the cursor at 121.
								if(lastTransactionId == 0 || tid < lastTransactionId)
									lastTransactionId = tid;
								
								String reason = obj.getString("reason");
								final int transactionValue = obj.getInt("transaction_value");
								TextAndThumbnailView tti = new TextAndThumbnailView(ctx, ll);
								tti.setText(reason, LeafUtility.convertToSmartDateTime(ctx, obj.getString("entry_date")), null);
								tti.viewHolder.text.setMaxLines(2);
								// Positive values get a plus sign and green styling; zero and
								// negatives are shown as is, and both take red.
								tti.setCenterRightText( transactionValue > 0 ? ("+"+transactionValue) : (transactionValue+"") );
								tti.viewHolder.centerrighttext.setTextColor(transactionValue > 0 ? getResources().getColor(R.color.darkergreen) : Color.RED);
								tti.getLeftImageView().filterColor = transactionValue > 0 ? getResources().getColor(R.color.darkergreen) : Color.RED;
								tti.getLeftImageView().setupResourcePhoto( transactionValue > 0 ? R.drawable.icon_add_round : R.drawable.icon_minus_round );
								tti.getLeftImageView().setPadding(padding, padding, padding, padding);
								
								final int erp_id_order = obj.getInt("erp_id_order");
								final int erp_id_company = obj.getInt("erp_id_company");
								
								// Only entries tied to an order, with erp_id_order above 0, open
								// ViewOrderActivity when tapped.
								if(erp_id_order > 0)
								{
									tti.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											Intent intent = new Intent(ctx, ViewOrderActivity.class);
											// REORDER_TO_FRONT brings an existing
											// ViewOrderActivity instance forward instead of
											// starting another.
											intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											
											intent.putExtra("storeid", erp_id_company);
											intent.putExtra("orderid", erp_id_order);
											ctx.startActivity(intent);
										}
									});
								}
								
								ll.addView(tti.toView());
							}
						}
						
						// optBoolean yields false when hasmore is absent, which ends paging.
						hasMore = response.obj.optBoolean("hasmore");
					}
					catch(JSONException e)
					{
						// On a parse error, rows already added stay and hasMore remains false, so
						// scrolling requests no further pages.
						e.printStackTrace();
					}
				}
				else
				{
					pbi.retry(new Runnable()
					{
						@Override
						public void run()
						{
							loadHistoryList();
						}
					});
				}
			}
		});
    }
    
    private void showHowToGetLeafPointsDialog()
    {
    	// Dismissing the old dialog keeps one on screen, and loadChecklist always targets the
    	// current one.
    	if(dialog != null)
    		dialog.dismiss();
    	dialog = new Dialog(ctx);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_title_scrollview);
		
		((TextView)dialog.findViewById(R.id.title)).setText(R.string.get_more_leaf_points);

		((MyScrollView)dialog.findViewById(R.id.sv)).setAlmostScrolledBottomRunnable(new Runnable()
		{
			@Override
			public void run() 
			{
				// Clearing the flag before loading stops repeated scroll events from sending the
				// same request twice.
				if(checklistHasMore)
				{
					checklistHasMore = false;
					loadChecklist();
				}
			}
		});
		
		((LinearLayout)dialog.findViewById(R.id.ll)).removeAllViews();
		
		// The list was cleared, so start again from the first page
		lastRewardEventId = 0;
		loadChecklist();
		
		dialog.show();
		
		LeafUI.makeDialogFullWidth(dialog);
    }
    
    private void loadChecklist()
    {
		// Reads the list from the dialog field, so this must run only after
		// showHowToGetLeafPointsDialog has created a dialog.
		final LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.ll);
		final LoadingRetryView pbi = new LoadingRetryView(ctx, ll);
    	pbi.addToParent();
    	
    	// Unlike history, this never clears the list; the caller clears it and resets the cursor
    	// to 0.
    	String params = "mode=checklist&lasteventid="+lastRewardEventId+
				"&itemsperpage="+itemsPerPage;
		API.postAsync(ctx, "wallet/leafpoints.php", params, new API.APIResponseHandler()
		{
			@Override
			public void processResponse(API.APIResponse response)
			{
				if(response.ok())
				{
					pbi.remove();
					
					int margin = LeafUI.convertDpToPx(ctx, 10);
					
					try
					{
						JSONArray checklist = response.obj.getJSONArray("checklist");
						if(checklist.length() > 0)
						{
							for(int i=0; i<checklist.length(); i++)
							{
								JSONObject obj = checklist.getJSONObject(i);
								int eid = obj.getInt("id_points_reward_event");
								// Same lowest-id cursor rule as the history list.
								if(lastRewardEventId == 0 ||  eid < lastRewardEventId)
									lastRewardEventId = eid;
								
								int rewardPoints = obj.getInt("reward_points");
								boolean unlocked = obj.getBoolean("unlocked");
								String eventName = obj.getString("event_name");
								String eventDesc = obj.getString("event_desc");
								// An empty description becomes null, which also skips the grey
								// description styling below.
								if(eventDesc.length() == 0)
									eventDesc = null;
								
								// The drawable resource id is written as the img src, and the
								// ImageGetter below parses it back to load the coin icon.
								String rewardPointsHtml = "<img style=\"vertical-align:middle\" src=\""+R.drawable.icon_coin+"\" /> <b>"+rewardPoints+"</b>";
								
								TextAndThumbnailView tti = new TextAndThumbnailView(ctx, ll);
								tti.viewHolder.text.setMaxLines(Integer.MAX_VALUE);
								// Unlocked events get a tick tinted with the primary color; locked
								// ones get the lock icon with filterColor 0.
								tti.getLeftImageView().filterColor = unlocked ? getResources().getColor(R.color.appPrimaryColor) : 0;
								tti.getLeftImageView().setupResourcePhoto(unlocked ? R.drawable.icon_tick : R.drawable.icon_locked_trans);
								tti.getLeftImageView().setPadding(margin, margin, margin, margin);
								tti.setText(eventName, rewardPointsHtml, eventDesc);
								tti.viewHolder.text3.setMaxLines(Integer.MAX_VALUE);
								
								View view = tti.toView();
								
								if(eventDesc != null && eventDesc.length() > 0)
								{
									TextView tv = (TextView) view.findViewById(R.id.text3);
									tv.setBackgroundColor(Color.parseColor("#eeeeee"));
									tv.setPadding(margin, margin, margin, margin);
									((RelativeLayout.LayoutParams) tv.getLayoutParams()).topMargin = margin;
									((RelativeLayout.LayoutParams) tv.getLayoutParams()).bottomMargin = margin/2;
								}
								
								((TextView) view.findViewById(R.id.text2)).setText(Html.fromHtml(rewardPointsHtml, new Html.ImageGetter()
								{
									@Override
									public Drawable getDrawable(String source)
									{
										// Returns null when source is not a number or names no
										// resource; otherwise the drawable is bounded to a 21dp
										// square.
										Drawable d = null;
										try
										{
											d = getResources().getDrawable(Integer.parseInt(source));
									    	int dim = LeafUI.convertDpToPx(ctx, 21);
									    	d.setBounds(0, 0, dim, dim);
										}
										catch(Resources.NotFoundException e) // Resource not found
										{
										}
										catch(NumberFormatException e) // Not resource
										{
										}
										return d;
									}
								}, null));
								
								ll.addView(view);
							}
							
							// Updated only when the page has rows; an empty page leaves the flag
							// false, as the scroll callback left it.
							checklistHasMore = response.obj.optBoolean("hasmore");
						}
						else if(ll.getChildCount() == 0)
						{
							// The placeholder appears only when nothing has been loaded yet; an
							// empty later page leaves the existing rows alone.
							__addNoneAtTheMomentTextView(ll);
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					pbi.retry(new Runnable()
					{
						@Override
						public void run()
						{
							// Retry rebuilds the whole dialog, which resets the cursor and reloads
							// from the first page.
							showHowToGetLeafPointsDialog();
						}
					});
				}
			}
		});
    }

	@Override
    public void onResume() 
    {
        super.onResume();
        
        // When resumeCount is above 1, the balance text is re-read from DB; the history list is
        // not reloaded.
        if(resumeCount > 1)
        {
			refreshRemainingLeafPoints();
		}
    }
	
	@Override
    public void onBackPressed() 
	{
		if(!__onBackPressedBehaviors())
			return;
		
		super.onBackPressed();
	}
	
	@Override
    public void onDestroy() 
    {
        super.onDestroy();
    }
}
