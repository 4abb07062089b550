/*
 * Shows one management fee invoice, passed in as a JSON intent extra, and lets the resident start
 * paying it. onCreate parses the extra into a ManagementFee and closes the screen if that fails,
 * then calls __delaySetupPage; setupPage is the override that fills the layout. setupPage shows
 * the header fields and one inflated row per fee item. It then shows either the paid date or a pay
 * button, which posts the invoice number to the server and opens the returned payment URL in the
 * in-app browser. The mfee field is set once in onCreate and read by setupPage and the pay
 * handler.
 */
package com.leaf.app.iwantto;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.ManagementFee;
import com.leaf.app.obj.ManagementFeeItem;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewManagementFeeActivity extends LeafActivity implements View.OnClickListener
{
	private ManagementFee mfee;
	/**
	 * Comma-separated item titles, rebuilt from empty on each setupPage run.
	 */
	private String itemsConcat;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_view_managementfee);

		// A missing extra makes the JSONObject constructor throw, which the catch-all below
		// absorbs, leaving mfee null.
		try	{String json = getIntent().getStringExtra("json");
			JSONObject jobj = new JSONObject(json);
			mfee = ManagementFee.fromJsonObject(ctx, jobj);}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// A null mfee means parsing failed; finishing here keeps setupPage from dereferencing it.
		if (mfee == null)
		{
			finish();
			return;
		}

		__setSideMenuAndBackBtn(false, false, true);

		__setupWindowTitle(mfee.invoice_name);
		__delaySetupPage();
	}

	@Override
	protected void setupPage()
	{
		itemsConcat="";

		((MyImageView) findViewById(R.id.groupimg)).setupGroupPhoto(mfee.id_group, LeafUI.getScreenWidth(ctx));

		__setText(R.id.nametv, mfee.group_name);

		__setText(R.id.invoiceidTV, getString(R.string.invoice_num)+" "+mfee.invoice_number);
		// Bolds only the label prefix, leaving the invoice number plain.
		UI.textviewMakeBold((TextView) findViewById(R.id.invoiceidTV), getString(R.string.invoice_num));

		__setText(R.id.invoicedateTV, getString(R.string.invoice_date)+"\n"+F.convertSqlDateTimeToDateString(ctx, mfee.invoice_date));
		UI.textviewMakeBold((TextView) findViewById(R.id.invoicedateTV), getString(R.string.invoice_date));

		if (mfee.lot_number.trim().length()>0) {__setText(R.id.unitidTV, getString(R.string.unit)+": "+mfee.unitid);
			UI.textviewMakeBold((TextView) findViewById(R.id.unitidTV), getString(R.string.unit));}
		else
			__hide(R.id.unitidTV);

		// A blank or whitespace-only lot number hides its row instead of showing an empty label.
		if (mfee.lot_number.trim().length()>0) {__setText(R.id.lotnumberTV, getString(R.string.lot_number)+": "+mfee.lot_number);
			UI.textviewMakeBold((TextView) findViewById(R.id.lotnumberTV), getString(R.string.lot_number));}
		else
			__hide(R.id.lotnumberTV);

		LinearLayout listLayout=(LinearLayout) findViewById(R.id.listLL);
		// Clearing the list first stops a repeated setupPage call from duplicating item rows.
		listLayout.removeAllViews();

		if (mfee.items.size()>0)
		{
			for (int i=0; i<mfee.items.size(); i++)
			{
				ManagementFeeItem item = mfee.items.get(i);
				View infl = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_two_textview, listLayout, false);

				TextView tv1 = (TextView) infl.findViewById(R.id.text);
				tv1.setText(item.title);
				// The separator goes only between titles, so items "A" and "B" give "A, B".
				if (itemsConcat.length()>0)
					itemsConcat = itemsConcat + ", ";
				itemsConcat = itemsConcat + item.title;

				TextView tv2 = (TextView) infl.findViewById(R.id.textright);
				tv2.setVisibility(View.VISIBLE);
				tv2.setText(mfee.currency+" "+ F.formatPrice2DecimalPoint(item.price));

				// The third text view is hidden, so each row shows only the title and the price.
				infl.findViewById(R.id.text2).setVisibility(View.GONE);

				listLayout.addView(infl);
			}
		}

		__setText(R.id.totaltv, getString(R.string.total)+": "+mfee.currency+" "+F.formatPrice2DecimalPoint(mfee.total));


		// "0000-00-00" marks an unpaid invoice; any other paid_date counts as paid and hides the
		// pay button.
		if (mfee.paid_date.equals("0000-00-00") == false)
		{
			__show(R.id.paidtv);
			__setText(R.id.paidtv, String.format(getString(R.string.paid_on_x), LeafUtility.convertToSmartDateTime(ctx, mfee.paid_date, true, false)));
			__hide(R.id.paybtnRL);
		}
		else
		{
			// Unpaid invoices always get the pay button; the due flag only adds a red "due" label.
			if (mfee.due)
			{
				__show(R.id.paidtv);
				findViewById(R.id.paidtv).setBackgroundColor(Color.RED);
				__setText(R.id.paidtv, R.string.due);
			}
			else
				__hide(R.id.paidtv);

			__show(R.id.paybtnRL);
			findViewById(R.id.paybtn).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					__showLoadingIndicator(false);

					String params = "pay_now=1";

					params += "&invoice_number="+mfee.invoice_number;

					API.postAsync(ctx, "resident/management-fee.php", params, new API.APIResponseHandler()
					{
						@Override
						public void processResponse(API.APIResponse response)
						{
							// The reply can arrive after the screen has closed; this check skips
							// all UI work then.
							if (ctx != null && finished == false)
							{
								__hideLoadingIndicator();

								if (response.ok())
								{
									try {
										// If the reply lacks payment_url, the JSONException is
										// only logged, so nothing opens and no error is shown.
										String url = response.obj.getString("payment_url");
										F.openURLWithInternalBrowser(ctx, url, true, getString(R.string.payment));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								else
									response.popupError(ctx);
							}
						}
					});
				}
			});
		}
	}

	@Override
	public void onClick(View v)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (resumeCount > 0)
		{
		}
		else
		{

		}
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed runs only when __onBackPressedBehaviors returns true.
		if (__onBackPressedBehaviors() == false)
			return;

		super.onBackPressed();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
