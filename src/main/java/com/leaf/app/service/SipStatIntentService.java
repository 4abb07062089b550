/*
 * Uploads recent logcat output for a SIP call to sip/log.php when log reporting is allowed.
 * onHandleWork forwards to onHandleIntent, which needs a non-null callid and then checks stored
 * settings. Either the forced-report setting must be on, or the user's allow_report_logs
 * preference and the auto-report setting must both be on. reportLog reads the latest 900 logcat
 * lines with timestamps and posts them together with the call id and an extra parameter string.
 */
package com.leaf.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.leaf.app.database.DB;
import com.leaf.app.util.API;
import com.leaf.app.util.API.APIResponse;
import com.leaf.app.util.API.APIResponseHandler;
import com.leaf.app.util.F;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SipStatIntentService extends JobIntentService {
	
	private Context ctx;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleWork(Intent intent) {
		onHandleIntent(intent);
	}

    protected void onHandleIntent(Intent intent) {
        ctx = this;

		if(intent != null){
			String callid = intent.getStringExtra("callid");
			F.log("SipStatIntentService handleIntent() callid=" + callid);
			String extraparam = intent.getStringExtra("extraparam");
			if(callid != null){
				// The forced setting wins regardless of the user preference; otherwise both the
				// preference and auto_report_sip_logs must allow it.
				if(DB.getSettings(ctx, "force_report_sip_logs").equals("1")
						|| (F.getDefaultSharedPreferences(ctx).getBoolean("allow_report_logs", false)
						&& DB.getSettings(ctx, "auto_report_sip_logs").equals("1"))){
					reportLog(callid, extraparam);
				}
			}
		}else{
			stopSelf();
		}
	}
	
	private void reportLog(String callid, String extraparam){
		Process process = null;
		BufferedReader bufferedReader = null;
		try {
			// -t 900 keeps only the latest 900 lines, and -v time prefixes each line with its
			// timestamp.
			process = Runtime.getRuntime().exec("logcat -t 900 -v time");
			bufferedReader = new BufferedReader(
			new InputStreamReader(process.getInputStream()));
 
			StringBuilder log=new StringBuilder();
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
			 log.append(line + "\n");
			}

			// extraparam is appended as it arrives, unencoded, after the encoded log field.
			API.postAsync(ctx, "sip/log.php", "cid=" + F.urlEncode(callid) + "&log=" + F.urlEncode(log.toString()) + extraparam, new APIResponseHandler() {

				@Override
				public void processResponse(APIResponse response) {
				}
			});
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {
			// The reader is closed and the logcat process destroyed even when reading or posting
			// throws.
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
	}

}
