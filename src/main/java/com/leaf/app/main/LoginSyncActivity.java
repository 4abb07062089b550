/*
 * Shows a progress screen after login while group data syncs, then records login_synced, opens
 * WelcomeActivity unless launched with the frommenu extra, and finishes. Progress is held in a
 * counter, permissionAnswered, that setupPage, the handler's sync_group_complete message and the
 * timeout Skip button add to. showDoneAndExitActivity acts once the counter reaches 3.
 */
package com.leaf.app.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.leaf.app.WelcomeActivity;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.appsdk.R;

public class LoginSyncActivity extends LeafActivity
{
	private int permissionAnswered = 0;
	private ProgressBar pb;
	private Runnable timeoutRunnable;
	private boolean doneShown = false;
	public static LoginSyncActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		instance = this;
		// Only messages of type sync_group_complete are handled; each adds the point that a
		// started sync was waiting for.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				Bundle bundle = msg.getData();
				String tp = bundle.getString("type");

				if (tp.equals("sync_group_complete")) {
					syncGroupSuccess();
				}
			}
		};

		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loginsync);

		this.__setSideMenuAndBackBtn(false, false, false);
		this.__setupWindowTitle(getString(R.string.setup));

		pb = (ProgressBar) findViewById(R.id.progressBar1);
		pb.setMax(100);
		pb.setIndeterminate(true);

		this.__delaySetupPage();
	}

	@Override
	protected void setupPage()
	{
		// After 13 seconds a Skip button appears. Pressing it adds 2 on top of the 2 from
		// setupPage, so it always completes.
		timeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				__setupTopTextButton(1, getString(R.string.skip), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						permissionAnswered += 2;
						showDoneAndExitActivity();
					}
					});
			}
		};
		handler.postDelayed(timeoutRunnable, 13000);

		// make sure API update to date
		if (!__syncGroup(0))
		{
			permissionAnswered += 1;
		}

		F.getDefaultSharedPreferences(ctx);

		permissionAnswered += 2;
		showDoneAndExitActivity();
	}

	private void syncGroupSuccess()
	{
		permissionAnswered++;
		showDoneAndExitActivity();
	}

	private void showDoneAndExitActivity()
	{
		if (ctx == null) return;
		if (permissionAnswered < 3) {
			F.log("permissionAnswered=" + permissionAnswered);
			return;
		}
		// doneShown keeps the finish sequence to a single run even if Skip and sync completion
		// both arrive.
		if (doneShown) return;
		doneShown = true;

		DB.saveMySettings(ctx, "login_synced", "1");

		try
		{
			pb.setIndeterminate(false);
			pb.setProgress(100);
			__setText(R.id.statustv, R.string.done);
			// The pending Skip timeout is cancelled, and the screen closes 1.8 seconds after
			// showing done.
			handler.removeCallbacks(timeoutRunnable);
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (getIntent().getBooleanExtra("frommenu", false) == false) {
						F.openActivity(ctx, WelcomeActivity.class);
					}
					LoginSyncActivity.this.finish();
				}
			}, 1800);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	public void onBackPressed()
	{
	}
}
