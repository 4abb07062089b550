/*
 * Displays one season pass as a Code 128 barcode with its unit and validity, and keeps the barcode
 * current. init takes the pass data from the intent extras on the first load when all are present,
 * otherwise fetches it from the server by id_season_pass_member, and then setupPage draws it. When
 * the validity is positive, setupPage schedules refreshBarcodeRunnable, which calls init again;
 * because loadCount is then above zero, that call always refetches. A detected screenshot closes
 * the screen and reports it to the server.
 */
package com.leaf.app.iwantto.seasonpass;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.RightSideMenuItem;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.RightSideMenu;
import com.leaf.app.util.UI;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import org.json.JSONException;

public class ViewSeasonPassActivity extends LeafActivity
{
	private String barcode;
	private String start_date_time;
	private String end_date_time;
	private int barcode_valid_secs;
	private String unitid;
	private String group_name;
	private int id_season_pass_member;
	private int loadCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Non-admin users get FLAG_SECURE, which keeps the window content out of screenshots and
		// non-secure displays.
		if (!F.isAdmin())
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		setContentView(R.layout.layout_view_seasonpass);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(getString(R.string.my_season_pass));
		rightmenu = new RightSideMenu(1, ctx);
		if (!LeafAppSDKManager.getIsSdkMode())
		{
			rightmenu.addItem(new RightSideMenuItem(getString(R.string.create_shortcut), R.drawable.icon_shortcut, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					rightmenu.hide();
					// The shortcut intent carries only id_season_pass_member, so opening it makes
					// init fall through to the server fetch.
					Intent intent = new Intent(ctx, ViewSeasonPassActivity.class);
					intent.putExtra("id_season_pass_member", id_season_pass_member);
					LeafUtility.createShortcut(ctx, intent, unitid + ", " + group_name, R.drawable.qrcode);
				}
			}));
			rightmenu.updateMenu();
			__setupTopImageButton(1, R.drawable.extra_button, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rightmenu.toggle();
				}
			});
		}
		// Content stays hidden until setupPage has filled in the pass.
		findViewById(R.id.mainContent).setVisibility(View.INVISIBLE);
		init();
	}

	@Override
	public void onNewIntent(Intent newintent)
	{
		super.onNewIntent(newintent);
		// Only a different pass restarts loading: loadCount is reset so complete extras are used
		// again, and the pending refresh for the old pass is cancelled.
		if (newintent.getIntExtra("id_season_pass_member", 0) != id_season_pass_member)
		{
			loadCount = 0;
			handler.removeCallbacks(refreshBarcodeRunnable);
			setIntent(newintent);
			init();
		}
	}

	public void init()
	{
		barcode = getIntent().getStringExtra("barcode");
		barcode_valid_secs = getIntent().getIntExtra("barcode_valid_secs", 0);
		start_date_time = getIntent().getStringExtra("start_date");
		end_date_time = getIntent().getStringExtra("end_date");
		unitid = getIntent().getStringExtra("unitid");
		group_name = getIntent().getStringExtra("group_name");
		id_season_pass_member = getIntent().getIntExtra("id_season_pass_member", 0);
		// Extras are used only on the first load. A refresh or an incomplete set of extras goes to
		// the server, and with no positive id there is nothing to show, so the screen closes.
		if (loadCount == 0 && barcode != null && start_date_time != null && end_date_time != null && unitid != null && group_name != null)
		{
			__delaySetupPage();
		}
		else if (id_season_pass_member > 0)
		{
			__showLoadingIndicator(false);
			API.postAsync(ctx, "iwantto/seasonpass.php", "get_barcode=1&id_season_pass_member=" + id_season_pass_member, new API.APIResponseHandler()
			{
				@Override
				public void processResponse(API.APIResponse response)
				{
					// finished guards against a reply arriving after the screen was closed.
					if (ctx == null || finished)
					{
						return;
					}
					__hideLoadingIndicator();
					if (response.ok())
					{
						try
						{
							barcode = response.obj.getString("barcode");
							barcode_valid_secs = response.obj.getInt("barcode_valid_secs");
							// The dates are formatted with the same formatter the list screen
							// uses, so both paths show the same text.
							start_date_time = F.dateformatter_nicedatetime_withday.format(F.convertSqlDateTimeToDate(response.obj.getString("start_date") + " " + response.obj.getString("start_time")));
							end_date_time = F.dateformatter_nicedatetime_withday.format(F.convertSqlDateTimeToDate(response.obj.getString("end_date") + " " + response.obj.getString("end_time")));
							unitid = response.obj.getString("unitid");
							group_name = response.obj.getString("group_name");
							__delaySetupPage();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						// A failed fetch shows an error dialog and closes the screen when it is
						// dismissed.
						response.popupError(ctx, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int w)
							{
								finish();
							}
						});
					}
				}
			});
		}
		else
		{
			finish();
		}
	}

	@Override
	protected void setupPage()
	{
		// Counting loads here is what makes later init calls skip the intent extras.
		loadCount++;
		NotifyManager.cancel(ctx, "seasonpass_barcode" + id_season_pass_member);
		TextView tv = (TextView) findViewById(R.id.tv);
		String bold = getString(R.string.your_season_pass_to_x, unitid + (unitid.length() > 0 ? ", " : "") + group_name);
		tv.setText(bold + "\n\n\n" + getString(R.string.validity) + ":\n" + start_date_time + " - " + end_date_time);
		LeafUI.textviewMakeBold(tv, getString(R.string.validity));
		LeafUI.textviewSetRelativeSize(tv, bold, 1.2f);
		LeafUI.textviewMakeBold(tv, bold);
		ImageView barcodeimg = (ImageView) findViewById(R.id.barcodeimg);
		barcodeimg.setVisibility(View.VISIBLE);
		UI.generateBarcodeCode128(ctx, barcode, barcodeimg, barcodeimg.getWidth(), barcodeimg.getHeight());
		startScreenshotDetector();
		((TextView) findViewById(R.id.howtouse_tv)).setText(R.string.howtouse_barcode_leaf_id);
		findViewById(R.id.leafidcardbtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				F.openActivity(ctx, LeafIDCardActivity.class);
			}
		});
		findViewById(R.id.mainContent).setVisibility(View.VISIBLE);
		// Validity is in seconds, so 60 schedules the refresh 60000 ms later; zero or a negative
		// value cancels any pending refresh and leaves the barcode as it is.
		if (barcode_valid_secs != 0 && barcode_valid_secs > 0)
		{
			handler.postDelayed(refreshBarcodeRunnable, barcode_valid_secs * 1000);
		}
		else
		{
			handler.removeCallbacks(refreshBarcodeRunnable);
		}
	}

	@Override
	protected void onScreenshotDetected()
	{
		// The screen closes before the report is sent. The request carries the member id, the
		// URL-encoded barcode and screenshot_detected=1, and nothing is done with its reply.
		finish();
		API.postAsync(ctx, "iwantto/seasonpass.php", "id_season_pass_member=" + id_season_pass_member + "&barcode=" + F.urlEncode(barcode) + "&screenshot_detected=1", new API.APIResponseHandler()
		{
			@Override
			public void processResponse(API.APIResponse response)
			{
				if (ctx == null || finished)
				{
					return;
				}
				if (response.ok())
				{

				}
			}
		});
	}

	private Runnable refreshBarcodeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			LeafUtility.toast(ctx, R.string.barcode_expired_regenerating);
			((ImageView) findViewById(R.id.barcodeimg)).setVisibility(View.INVISIBLE);
			init();
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
		if (resumeCount == 1)
		{
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

}
