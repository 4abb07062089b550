/*
 * Loads the user's management fee invoices from the server and shows them in two tabbed lists:
 * pending and paid history. setupPage sends the request and selects the pending tab, and
 * processJSON fills both lists when the response arrives. Tapping a row opens that invoice in
 * ViewManagementFeeActivity. The tab click handler keeps exactly one list visible.
 */
package com.leaf.app.iwantto;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.ManagementFee;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.view.MyScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagementFeeListActivity extends LeafActivity implements View.OnClickListener
{
	private MyScrollView innerSV;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_managementfee_list);
		this.__setSideMenuAndBackBtn(false, false, true);
		this.__setupWindowTitle(R.string.pay_management_fee);
		
		this.__delaySetupPage();
	}

	@Override
	protected void setupPage()
	{
		innerSV=(MyScrollView)this.findViewById(R.id.innerSV);
		innerSV.setHideNonVisibleImages(true);
		
		// The request is asynchronous, so the tab wiring below runs before any rows exist.
		API.postAsyncWithRetryButton(ctx, "resident/management-fee.php", "action=get", new API.APIResponseHandler()
		{			
			@Override
			public void processResponse(API.APIResponse resp)
			{
				// Ignores the response when the context is gone; a failed response adds nothing
				// here.
				if(ctx==null) return;
				
				if(resp.ok())
				{
					try
					{	
						processJSON(resp.obj);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						finish();
					}
				}
			}
		});
	
		this.findViewById(R.id.pendingtab).setOnClickListener(this);
		this.findViewById(R.id.historytab).setOnClickListener(this);
		
		// currentTab starts as null, so this click always runs the pending-tab branch and sets the
		// initial visibility.
		this.findViewById(R.id.pendingtab).performClick();
	}
	
	private void processJSON(JSONObject json) throws JSONException
	{
		this.__show(R.id.tabs);
		
		//pending payments
		LinearLayout pendingLay = (LinearLayout)this.findViewById(R.id.pendingContent);
		
		JSONArray jarr_pending = json.getJSONArray("pending");
		if (jarr_pending.length() > 0)
		{
			// Rows are added only for entries whose type is "managementfee"; other types are
			// skipped. The placeholder text is removed whenever the array is non-empty, even if
			// every entry is skipped.
			__removeNoneAtTheMomentTextView(pendingLay);
			
			for(int i=0;i<jarr_pending.length();i++)
			{
				JSONObject jobj=jarr_pending.getJSONObject(i);
				
				String type = jobj.getString("type");
				
				if(type.equals("managementfee"))	
				{
					final ManagementFee m = ManagementFee.fromJsonObject(ctx, jobj);
					
					TextAndThumbnailView tatv=new TextAndThumbnailView(ctx, pendingLay);
					tatv.getLeftImageView().setupGroupPhoto(m.id_group);
					tatv.setBorderBtm(true);
					
					tatv.getRightImageView().setupResourcePhoto(R.drawable.arrow_right);
					tatv.getRightImageView().setImageAlpha(200);
					int padDp=5;
					int padPx = LeafUI.convertDpToPx(ctx, padDp);
					
					tatv.getRightImageView().setPadding(padPx, padPx, padPx, padPx);
					
					String text = m.invoice_name + " - "+m.group_name;
					String subtext = F.convertSqlDateTimeToDateString(ctx, m.invoice_date);
					String righttext = m.currency + " "+ F.formatPrice2DecimalPoint(m.total);
				
					tatv.setText(text, subtext, righttext);
					tatv.viewHolder.text.setMaxLines(3);
					tatv.setOnClickListener(new View.OnClickListener() 
					{	
						@Override
						public void onClick(View v)
						{
							showManagementFeeItem(m);
						}
					});
					
					// Overdue invoices get a red box labelled with the due text in upper case.
					if(m.due)
					{
						tatv.viewHolder.boxright.setBackgroundColor(Color.RED);
						tatv.setRightBoxText(getString(R.string.due).toUpperCase());
					}
					
					pendingLay.addView(tatv.toView());
				}
			}
		}
		else
		{
			// An empty array shows the placeholder text instead of rows.
			__addNoneAtTheMomentTextView(pendingLay);
		}
				
		//history payments
		LinearLayout historyLay = (LinearLayout)this.findViewById(R.id.historyContent);
		
		JSONArray jarr_history = json.getJSONArray("history");
		if (jarr_history.length() > 0)
		{
			__removeNoneAtTheMomentTextView(historyLay);
			
			for(int i=0;i<jarr_history.length();i++)
			{
				JSONObject jobj=jarr_history.getJSONObject(i);
				
				String type = jobj.getString("type");
				
				if(type.equals("managementfee"))	
				{
					final ManagementFee m = ManagementFee.fromJsonObject(ctx, jobj);
					
					TextAndThumbnailView tatv=new TextAndThumbnailView(ctx, historyLay);
					tatv.getLeftImageView().setupGroupPhoto(m.id_group);
					tatv.setBorderBtm(true);
					
					// History rows share the pending layout but use a tick icon, larger padding
					// and a green paid box.
					tatv.getRightImageView().setupResourcePhoto(R.drawable.icon_tick);
					tatv.getRightImageView().setImageAlpha(200);
					int padDp=12;
					int padPx = LeafUI.convertDpToPx(ctx, padDp);
					
					tatv.getRightImageView().setPadding(padPx, padPx, padPx, padPx);
					
					String text = m.invoice_name + " - "+m.group_name;
					String subtext = F.convertSqlDateTimeToDateString(ctx, m.invoice_date);
					String righttext = m.currency + " "+ F.formatPrice2DecimalPoint(m.total);
				
					tatv.setText(text, subtext, righttext);
					tatv.viewHolder.text.setMaxLines(3);
					tatv.setOnClickListener(new View.OnClickListener() 
					{	
						@Override
						public void onClick(View v)
						{
							showManagementFeeItem(m);
						}
					});

					tatv.setRightBoxText(R.string.paid);
					tatv.viewHolder.boxright.setBackgroundColor(Color.parseColor("#22ad22"));
					
					historyLay.addView(tatv.toView());
				}
			}
		}
		else
		{
			__addNoneAtTheMomentTextView(historyLay);
		}

	}

	private enum Tab {Pending, History}
	
	/**
	 * Null until the first tab click; used to skip redoing the view changes when the open tab is
	 * tapped again.
	 */
	private Tab currentTab;
	
	/**
	 * Hands the invoice's full JSON to the detail screen as a string extra. REORDER_TO_FRONT
	 * brings an existing instance of that screen forward rather than stacking a new one.
	 */
	private void showManagementFeeItem(ManagementFee m)
	{
		Intent intent=new Intent(ctx, ViewManagementFeeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("json", m.json.toString());
		ctx.startActivity(intent);	
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(this.resumeCount>1)
		{		
			
		}
	}
	
	@Override
	public void onBackPressed()
	{
		if(!__onBackPressedBehaviors()) return;
		
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onClick(View v) 
	{	
		// Tapping the tab that is already open only scrolls back to the top.
		if(v.getId()==R.id.pendingtab)
		{
			if(currentTab!=Tab.Pending)
			{
				currentTab=Tab.Pending;
	
				UI.setTabSelected(ctx, R.id.pendingtab, true);
				UI.setTabSelected(ctx, R.id.historytab, false);
				
				this.findViewById(R.id.pendingContent).setVisibility(View.VISIBLE);
				this.findViewById(R.id.historyContent).setVisibility(View.GONE);
			}
			
			innerSV.scrollToTop();
		}
		else if(v.getId()==R.id.historytab)
		{
			if(currentTab!=Tab.History)
			{
				currentTab=Tab.History;
	
				UI.setTabSelected(ctx, R.id.historytab, true);
				UI.setTabSelected(ctx, R.id.pendingtab, false);
				
				this.findViewById(R.id.pendingContent).setVisibility(View.GONE);
				this.findViewById(R.id.historyContent).setVisibility(View.VISIBLE);
			}
			
			innerSV.scrollToTop();
		}
	}
}
