/*
 * Runs the shared groundwork for the app's SIP call screens: onCreate builds a LinphoneCore with
 * this activity as its listener, wraps it in a LinphoneManager, and registers using the Base64
 * JSON held in Settings.sipcred. When the credentials are empty, registration fails, or 5.5
 * seconds pass unregistered, refreshSettingsAndLogin reloads settings once and calls
 * decodeSipCredentialsAndConnect again. Timed work (elapsed clock, vibration, delayed callback,
 * refresh polling, the ongoing-call notification) is posted on the inherited handler and stopped
 * through the flags declared below. onPause posts a notification, onResume removes it, and
 * onDestroy tears the call down and enqueues a stats report to SipStatIntentService.
 */
package com.leaf.app.sip;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.service.SipStatIntentService;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.PushManager;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.object.Base64;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;

/**
 * Subclasses supply the layout ids used here and override received_callback and listener methods;
 * this class gives them registration, timers, proximity handling and cleanup.
 */
public class BaseSIPActivity extends LeafActivity  implements SensorEventListener,LinphoneCoreListener
{
	/**
	 * Copied into the stats report as callvar_userid, callvar_guardid and callvar_guardUserId, and
	 * userid also goes into the callback POST.
	 */
	public int userid,guardid,guardUserId;

	/**
	 * Set before a settings refresh starts and cleared only by the refresh's second callback, so
	 * overlapping triggers cause at most one request in flight.
	 */
	private boolean refreshedSettings =false ;

	/**
	 * keepIncrementingElapsed and keepVibrating are checked on each tick of their self-reposting
	 * loops, so setting one false ends that loop at its next tick; speakeron mirrors the speaker
	 * button state.
	 */
	protected boolean keepIncrementingElapsed=true,keepVibrating = true,speakeron = false;
	/**
	 * Checked both before each poll and when each response arrives, so setting it true ends the
	 * startManualRefresh loop.
	 */
	protected boolean stopManualRefresh = false;


	/**
	 * Filled from the decoded sipaddr field; stays empty if decoding never succeeds, and is sent
	 * in the report and the callback push.
	 */
	protected String mySipAddress = "";
	/**
	 * Incremented once per tick of incrementElapsedEverySecond and reported on destroy.
	 */
	protected int elapsedSecs = 0; 
	public long onResumeEpochSeconds = 0;
	/**
	 * Sent to refresh-call.php, respond.php, the callback push and the stats service.
	 */
	public String
		cid = ""; //Call Id
	protected String
		otherPartySipAddress,
		otherPartyXmppAddress;
	

    /**
     * If non-null at destroy time, the call is terminated through the manager.
     */
    protected LinphoneCall mSession; 
    protected LinphoneCore mLinphoneCore;
    protected LinphoneManager manager;
    
    protected SensorManager mSensorManager;
    protected Sensor proximitySensor;
    protected float oribrightness = -1;
 
    protected MediaPlayer player;

    /**
     * Kept so onResume and onDestroy can remove a notification post that onPause scheduled but
     * that has not fired yet.
     */
    private Runnable ongoingCallNotifRunnable;

 	/**
 	 * Both are created lazily on first use; manualRefreshRunnable reposts itself after each
 	 * response.
 	 */
 	protected  Runnable sendCallbackRunnable,manualRefreshRunnable ; 

 	/**
 	 * registered is read by the 5.5 s retry timer and the report; hungup decides whether onPause
 	 * posts the ongoing-call notification.
 	 */
 	protected boolean callConnected = false ,registered=false,hungup = false,madeCall = false ;
  
     
	  @Override
		public void onCreate(Bundle savedInstanceState) {
	  		super.onCreate(savedInstanceState);
	  		
	  		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-1394570151);

	  		// Lets the call screen appear over the lock screen, wake the display and keep it on
	  		// for the whole call.
	  		getWindow().addFlags(

	  			    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
	  			    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	  			    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
	  			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	  			);

	  		
	  		
	  		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	        proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	        oribrightness = getWindow().getAttributes().screenBrightness;
			
	        // If the core cannot be created, the activity finishes and returns before credentials
	        // are touched, so manager stays null.
	        try {
	        	mLinphoneCore = LinphoneCoreFactory.instance().createLinphoneCore(this, this);
				manager =  new LinphoneManager(ctx, mLinphoneCore);
			} catch (Exception e) {
				LeafUtility.toast(ctx, "Failed to initialize library");
				e.printStackTrace();
				finish();
				return;
			}
	        
	        checkHasSipCredentials();
	        
	        //retry login if still not registered after a timeout
			handler.postDelayed(new Runnable() { public void run() { 
			if(!registered){
				log("cant login after 5.5 seconds");
				refreshSettingsAndLogin();
			}
			}}, 5500);
		}
	
	@Override
	protected void setupPage(){
		
		// Asks for the microphone; the denial runnable reveals noMicPermissionTv when the layout
		// has it.
		__requestPermission(Manifest.permission.RECORD_AUDIO,null, new Runnable() { public void run() { 
			View el = findViewById(R.id.noMicPermissionTv);
			if(el!=null) el.setVisibility(View.VISIBLE);
		}},0,true);
	

    	
    	findViewById(R.id.speakerbtn).setOnClickListener(new View.OnClickListener()
    	{
    		@Override
    		public void onClick(View v)
    		{ 
    			log("speaker btn pressed"); 
    			// The visibility of loudspeaker_img is the toggle's state: GONE means the speaker
    			// is off, so a press turns it on and swaps the two images.
    			if(findViewById(R.id.loudspeaker_img).getVisibility() == View.GONE){
    				speakeron = true; 
    				findViewById(R.id.noloudspeaker_img).setVisibility(View.GONE); 
    				findViewById(R.id.loudspeaker_img).setVisibility(View.VISIBLE); 
    			}else{
    				speakeron = false;
    				findViewById(R.id.loudspeaker_img).setVisibility(View.GONE); 
    				findViewById(R.id.noloudspeaker_img).setVisibility(View.VISIBLE); 
    			}
    			manager.setSpeakerphoneOn(speakeron);
    		}  
    	}); 
	}
    
    /**
     * Every line from this class goes through F.log with a "SIP: " prefix.
     */
    protected void log(String s){
		F.log("SIP: "+s );
    }
    
  
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adaptUiToOrientation();
    }
    
    /**
     * Only tablets are adjusted: the profile and CCTV views become squares of 61% of the shorter
     * screen side in portrait or 38% in landscape, capped at 500 dp. Example: shorter side 1600 px
     * in portrait gives 976 px; in landscape 608 px.
     */
    protected void adaptUiToOrientation(){
		if(LeafUI.isTablet(ctx)){
			double orientedWH = Math.min(LeafUI.getScreenWidth(ctx), LeafUI.getScreenHeight(ctx)),
					profilePctg = .61;

			if(LeafUI.isLandscape(ctx)) {
				profilePctg = 0.38;
			}

			int profileWH = (int)( orientedWH * profilePctg );
			if(profileWH>LeafUI.convertDpToPx(ctx,500)){ profileWH = LeafUI.convertDpToPx(ctx,500); }//max 500 dp

			// Each view is sized in its own try block, so a missing view or a non-RelativeLayout
			// parent skips only that view.
			try {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.profilePhotoImageView).getLayoutParams();
				lp.width = profileWH;
				lp.height = profileWH;
			}catch(Exception e){}

			try {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.cctvWrapViewRL).getLayoutParams();
				lp.width = profileWH;
				lp.height = profileWH;
			}catch(Exception e){}
		}
    }
    
    @Override 
	public void onResume() {
		super.onResume();  
		onResumeEpochSeconds = F.getEpochSeconds();

        // Proximity events are delivered only while the activity is in the foreground; onPause
        // unregisters them.
        if(mSensorManager!=null) mSensorManager.registerListener((SensorEventListener) this, proximitySensor,SensorManager.SENSOR_DELAY_UI); 
		// Returning within the 1 s delay removes the pending post, and the cancel below removes a
		// notification already shown.
		if(handler!=null) handler.removeCallbacks(ongoingCallNotifRunnable);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-1394570151); 
    }
 

    
    @Override
    public void onPause() { 
    	super.onPause();  
		 
		if(mSensorManager!=null) mSensorManager.unregisterListener(this);
	    // hungup false means a call is still in progress, so a notification is scheduled one
	    // second after pausing.
	    if(!hungup) { //show an ongoing call notification while the call is still active
    		Runnable runnable = new Runnable() {
    		        public void run() {
	    				// Runs later on the handler, so the context may be gone by then.
	    				if(ctx==null) return;
	    				
	    	    		// CLEAR_TOP with SINGLE_TOP brings back the running instance of the same
	    	    		// activity class rather than stacking a new one.
	    	    		Intent intent = new Intent(ctx, ctx.getClass());
	    	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);  

	    	    		// On API 23 and above the flag is replaced by FLAG_IMMUTABLE alone rather
	    	    		// than combined with FLAG_UPDATE_CURRENT.
	    	    		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
	    	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	    			flag = PendingIntent.FLAG_IMMUTABLE;
	    	    		} 
	    	    		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, -1394570151, intent,flag);
				
	    	    		String notifContent = getString(R.string.ongoing_call);
				
	    	    		// Creates the default channels before the builder references the "silent"
	    	    		// channel id.
	    	    		NotifyManager.initDefaultNotificationChannel(ctx); 
						NotificationCompat.Builder b = new NotificationCompat.Builder(ctx,"silent");
						b.setContentTitle(getString(R.string.app_name))
								.setContentText( notifContent )
								.setAutoCancel(false)
								.setLargeIcon( BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher ) ) 
								.setWhen( System.currentTimeMillis())
								.setOngoing(true)
								.setVibrate(null)
								.setSound(null)
								.setContentIntent(pendingIntent);   
	    		         // Chooses the small icon resource by API level.
	    		         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  
	    		        	  b.setSmallIcon( R.drawable.phone_notficon_v11 );
	    		         }else{
	    		        	  b.setSmallIcon( R.drawable.phone_notficon );
	    		         }
	    		         
	    		        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(-1394570151, b.build());
	    		} 
    		};
    		
    		ongoingCallNotifRunnable = runnable;
    		// Stored before posting so onResume and onDestroy can remove this exact runnable.
    		handler.postDelayed(runnable, 1000);
	    }
	} 
    
    public void checkHasSipCredentials(){
    	// With no stored credentials the settings are fetched first; the refresh callback then
    	// runs decodeSipCredentialsAndConnect.
    	if(Settings.sipcred.length()==0){ 
    		refreshSettingsAndLogin();
    	}else{
    		decodeSipCredentialsAndConnect();
    	}
    }
    public void decodeSipCredentialsAndConnect(){
    	// Still empty after a refresh means SIP is not enabled for this account, so a
    	// non-cancelable dialog closes the screen.
    	if(Settings.sipcred.length()==0){
			LeafUI.showMessageBox(ctx, R.string.sorry, R.string.please_contact_customer_service_enable_sip, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {  
					  ctx.finish();
	            }
	        },false);
	    	return;
    	}
    	try{
			// sipcred is Base64 of a JSON object whose sipaddr, proxy, pwd and proxyport values
			// are each Base64 of UTF-8 text.
			byte[] decodedCred = Base64.decode( Settings.sipcred );
			String sc = new String(decodedCred, "UTF-8");
			JSONObject obj = new JSONObject(sc);

			byte[] decodedSipaddr = Base64.decode( obj.getString("sipaddr") ); 
			mySipAddress = new String(decodedSipaddr, "UTF-8");
			
			// Splits on "@": "u@d" gives username "u" and domain "d". An address without "@" makes
			// stReg[1] throw, which the catch below turns into the error dialog.
			String[] stReg = mySipAddress.split("@");
			
			byte[] decodedProxy = Base64.decode( obj.getString("proxy") );
			String proxy = new String(decodedProxy, "UTF-8");

			byte[] decodedPwd = Base64.decode( obj.getString("pwd") );
			String sippwd = new String(decodedPwd, "UTF-8");

			byte[] decodedProxyPort = Base64.decode( obj.getString("proxyport") );
			String proxyStr = new String(decodedProxyPort, "UTF-8");
			// An unparseable port string falls back to 5060.
			int proxyPort = LeafUtility.parseIntOrDefault(proxyStr,5060);
			
			String domain = stReg[1], username = stReg[0]; 
			LinphoneProxyConfig prxCfg = mLinphoneCore.createProxyConfig();  
			F.log("mysipaddress="+mySipAddress+" ; domain="+domain+" ; username="+username+" ; proxy="+proxy+" ; port="+proxyPort);
			
			// The stored TLS preference is honored only for admins, who get a fixed proxy host and
			// port; everyone else is forced back to UDP.
			boolean dv_sip_UseTls = F.getDefaultSharedPreferences(ctx).getBoolean("linphone_use_tls", false );
			if(dv_sip_UseTls && F.isAdmin()){//adminonly
				proxy = "sip.voipservice.example";
				proxyPort = 5161;
			}else{
				dv_sip_UseTls = false ;
			} 
			// The proxy URI is built from the host, then transport and port are set on the address
			// before it is serialized.
			String serverAddr = "sip:"+proxy;
			LinphoneAddress address = LinphoneCoreFactory.instance().createLinphoneAddress( serverAddr );
			address.setTransport( dv_sip_UseTls ? LinphoneAddress.TransportType.LinphoneTransportTls : LinphoneAddress.TransportType.LinphoneTransportUdp);
			address.setPort(proxyPort);
			prxCfg.setProxy( address.asStringUriOnly() );
			// The route is set to the same URI as the proxy.
			prxCfg.setRoute( prxCfg.getProxy() );
			prxCfg.setIdentity("sip:"+username+"@"+domain);
			prxCfg.setRealm(domain);// domain
			
			prxCfg.enableQualityReporting(false);  
			
			// Registration is requested with a 300 second expiry.
			prxCfg.setExpires(300);//5mins=300
			prxCfg.enableRegister(true);
			
			// Clearing first leaves this as the only proxy config, so a repeated login replaces
			// rather than adds to the previous one.
			mLinphoneCore.clearProxyConfigs();
			mLinphoneCore.addProxyConfig(prxCfg);

			// Writes 0 for prevent_colliding_calls in the core's "sip" config section.
			mLinphoneCore.getConfig().setInt("sip", "prevent_colliding_calls", 0); 
			// Old credentials are dropped, then one entry is added per combination of userid
			// (username or empty), HA1 (none or precomputed), realm and domain (domain or null).
			mLinphoneCore.clearAuthInfos(); 

			mLinphoneCore.addAuthInfo( LinphoneCoreFactory.instance().createAuthInfo(username,username,sippwd,null,null,domain) );
			mLinphoneCore.addAuthInfo( LinphoneCoreFactory.instance().createAuthInfo(username,username,sippwd,null,domain,domain) );
			mLinphoneCore.addAuthInfo( LinphoneCoreFactory.instance().createAuthInfo(username,username,sippwd,null,domain,null) );
			mLinphoneCore.addAuthInfo( LinphoneCoreFactory.instance().createAuthInfo(username,"",sippwd,null,domain,domain) );
			mLinphoneCore.addAuthInfo( LinphoneCoreFactory.instance().createAuthInfo(username,"",sippwd,null,null,domain) );
			mLinphoneCore.addAuthInfo( LinphoneCoreFactory.instance().createAuthInfo(username,"",sippwd,null,domain,null) );

			String ha1 = LeafUtility.md5(username+":"+domain+":"+sippwd);//HA1 = MD5(username:realm:password)
			mLinphoneCore.addAuthInfo( LinphoneCoreFactory.instance().createAuthInfo(username,"",sippwd,ha1,null,domain) );
			mLinphoneCore.addAuthInfo( LinphoneCoreFactory.instance().createAuthInfo(username,"",sippwd,ha1,domain,domain) );
			mLinphoneCore.addAuthInfo( LinphoneCoreFactory.instance().createAuthInfo(username,"",sippwd,ha1,domain,null) );

			// IPv6 and keep-alive are enabled, then the config becomes the default and the network
			// is marked reachable.
			mLinphoneCore.enableIpv6(true);
			mLinphoneCore.enableKeepAlive(true);
			
			mLinphoneCore.setDefaultProxyConfig(prxCfg);

			mLinphoneCore.setNetworkReachable(true);
		} catch (Exception e) {
			e.printStackTrace();
			LeafUI.showMessageBox(ctx, R.string.error, R.string.failedtoconnect, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {  
					  ctx.finish();
	            }
	        },false); 
		} 
    }
    
    private void refreshSettingsAndLogin(){

		// The flag is not cleared by the first callback, so after one successful refresh later
		// triggers do nothing; only the second callback clears it and allows another attempt.
		if(!refreshedSettings){//avoid flood refresh settings
			refreshedSettings = true;
			API.refreshSettingsAsync(ctx, new Runnable() {public void run() {
				log("refreshSettingsAsync done. now retry register");
				decodeSipCredentialsAndConnect();
			}},
					new Runnable() { public void run() {refreshedSettings = false; }});
		}
    }
    
    
	/**
	 * Builds a query fragment in which every pair starts with "&"; both other-party addresses are
	 * URL-encoded with null treated as empty, while mySipAddress is appended unencoded.
	 */
	protected void reportSipLogUsingService(){
   	 	Intent intent = new Intent(ctx, SipStatIntentService.class);
		intent.putExtra(  "callid", cid);
		String extraparam = "";
		extraparam+= "&registered="+(registered ? 1:0);
		extraparam+= "&callConnected="+(callConnected ? 1:0);
		extraparam+= "&otherPartySipAddress="+F.urlEncode( otherPartySipAddress == null ?"" :otherPartySipAddress );
		extraparam+= "&otherPartyXmppAddress="+F.urlEncode( otherPartyXmppAddress == null ?"" :otherPartyXmppAddress );
		extraparam+= "&mysipaddress="+mySipAddress;
		extraparam+= "&elapsedSecs="+elapsedSecs;
		extraparam+= "&callvar_userid="+userid;
		extraparam+= "&callvar_guardid="+guardid;
		extraparam+= "&callvar_guardUserId="+guardUserId;
		
		intent.putExtra("extraparam",extraparam);
        // Queued under a fixed job id, so the report survives this activity being destroyed.
        JobIntentService.enqueueWork(ctx, SipStatIntentService.class,6704,intent);
    }
    
    public void startManualRefresh(){
        // Each response reposts the runnable 1 s later, so polls run one at a time; if a request
        // never produces a response the loop stops.
        if(manualRefreshRunnable==null) manualRefreshRunnable = new Runnable() {
			@Override public void run() {
				if(stopManualRefresh || handler==null) return;
				API.postAsync(ctx, "sip/refresh-call.php", "cid=" + cid, new API.APIResponseHandler(){
							public void processResponse(API.APIResponse r) {
								if(ctx==null || stopManualRefresh || handler==null) return;
								// Rescheduled before parsing, so a JSONException in one batch
								// still leaves polling running.
								handler.postDelayed(manualRefreshRunnable,1000);
								if(r.ok()) try {
									JSONArray arr = r.obj.getJSONArray("pushjson");
									if (arr.length() > 0) {
										for (int i = 0; i < arr.length(); i++) {
											// Each array entry is itself a JSON string, parsed
											// separately; any entry whose action is "callback"
											// invokes the received_callback hook.
											JSONObject el = new JSONObject(arr.getString(i));
											String action = el.getString("action");
											if(action.equals("callback")){
												log("received callback from push (manual refresh)");
												received_callback();
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

			}
		};
        // The first poll is made immediately rather than after a delay.
        manualRefreshRunnable.run();
    }
    
    
	/**
	 * Each tick adds one second, formats mm:ss and reposts itself. Example: elapsedSecs 125 gives
	 * minutes 2 and seconds 5, shown as "02:05"; past 99 minutes the minutes field grows to three
	 * digits.
	 */
	public  void incrementElapsedEverySecond(){
		if(!keepIncrementingElapsed) return ;

		elapsedSecs ++;
		int minutes = elapsedSecs/60;
		int seconds = elapsedSecs - (minutes*60);

		updateStatus(getString(R.string.ongoing)+"  \u2022  "+(minutes<10?"0":"")+minutes+":"+(seconds<10?"0":"")+seconds );
		//KEEP RUNNING HANDLER TIMER IF NOT EXIT ACTIVITY
		if(keepIncrementingElapsed){
			handler.postDelayed(new Runnable() { 
		        public void run() {
		        	incrementElapsedEverySecond();
				}   
			}, 1000);
		}   
	}
	
	public void displayConnectionLost(){
		log("connection lost"); 
		updateStatus(R.string.connection_lost);
	}
	
	public void updateStatus(int status){
		updateStatus(getString(status));
	}
	/**
	 * Safe to call from library callback threads because the text is set on the UI thread; a
	 * missing statustv is ignored.
	 */
	public void updateStatus(final String status){
		if(ctx==null) return ;

		
		runOnUiThread(new Runnable() {public void run() {
			try{
				((TextView)findViewById(R.id.statustv)).setText(status);  
			}catch(Exception e){
			}    
		}});
	}
		
	
	
    /**
     * The search for ":" starts at index 4 so the colon after "sip" (index 3) is skipped. Example:
     * "<sip:u@h:5060>" becomes "sip:u@h:5060", the colon found at index 7 gives "sip:u@h"; without
     * a port the string is returned unchanged.
     */
    public String cleanSipAddress(String address) {  
        //strip angle brackets and anything from the port separator on
    	String ret = address.replace("<", "");
    	ret = ret.replace(">", "");
        int port_sep = ret.indexOf(":",4);
        ret = (
            port_sep>0
         ? ret.substring(0,port_sep ) 
         : ret);
        
        return ret ;
    }
 
	/**
	 * Hides the entry buttons, their images and the visitor texts; layouts lacking these views are
	 * tolerated by the catch.
	 */
	public void hangup_reason_and_quit(int reason){
			try {
	        	findViewById(R.id.allowentrybtn).setVisibility(View.GONE); 
	        	findViewById(R.id.disallowentrybtn).setVisibility(View.GONE);
	            
	            findViewById(R.id.allowentrybtn_img).setVisibility(View.GONE); 
	            findViewById(R.id.disallowentrybtn_img).setVisibility(View.GONE);  
	            findViewById(R.id.visitortv).setVisibility(View.GONE);
	            findViewById(R.id.visitor_action_tv).setVisibility(View.GONE);
			}catch(Exception e){} 
	}
	




 

		///////////Close the screen when proximity is near
		@Override
		public void onSensorChanged(SensorEvent event) {
			// On the incoming screen proximity is ignored until a button has been pressed, so the
			// display stays usable while ringing.
			if(ctx instanceof  SIPInActivity){
				if(  ((SIPInActivity)ctx).buttonPressed.length()==0) return;
			}

			try{
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				ViewGroup mainContent = findViewById(R.id.mainContent);
			    // A reading of 0 is treated as "near": brightness drops to 0.1, content and
			    // navigation bar are hidden and fullscreen is set; any other value restores system
			    // brightness (-1) and the normal UI.
			    if (event.values[0] == 0) {
			    	lp.screenBrightness = 0.1f;
			    	mainContent.setVisibility(View.INVISIBLE);
			    	manager.hideNavigationBar();
					lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			    } else {
			    	lp.screenBrightness = -1;
			    	mainContent.setVisibility(View.VISIBLE);
			    	manager.showNavigationBar();
			    	lp.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			    }
			    // Changes to the copied attributes take effect only once they are set back on the
			    // window.
			    window.setAttributes(lp);
			}catch(Exception e){
				e.printStackTrace();
			} 
	    } 
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
 
	  	@Override
	  	public boolean onKeyDown(int keyCode, KeyEvent event) {    
	  		 // Consumes the back key; together with the empty onBackPressed the user cannot leave
	  		 // the call screen with back.
	  		 if (keyCode == KeyEvent.KEYCODE_BACK) {       
	  			 return true; // do nothing
	  	     }    
	  		return super.onKeyDown(keyCode, event);
	      }

	    @Override
		public void onBackPressed(){}  
	    
	    
	    public void vibrateEverySecond(){
			// Turning off the incomingcall_vibrate preference (default on) ends the loop
			// permanently for this screen.
			if (!F.getDefaultSharedPreferences(ctx).getBoolean("incomingcall_vibrate", true)) keepVibrating = false ;
			if(!keepVibrating) return ;

			// Each cycle vibrates for 1000 ms and reposts after 2000 ms.
			LeafUtility.vibrate(ctx,1000);

	    	//KEEP RUNNING HANDLER TIMER IF NOT EXIT ACTIVITY
			if(keepVibrating){
				handler.postDelayed(new Runnable() { 
			        public void run() {
			        	vibrateEverySecond();
					}   
				}, 2000);
			}  
	    }

	    public void stopRinging(){
	    	// Stops the vibration loop at its next tick even when no ringtone player exists.
	    	keepVibrating = false;
	    	if(player == null) return;  
	    	try{
				player.stop();
				player.release();
				// Nulled so the release in onDestroy does not run on an already released player.
				player = null;
			}catch(Exception e){
				
			};
			
	    }

	    public void sendCallbackIfNoResponseAfter4Seconds(){
			// Created once and posted 4000 ms after each call of this method.
			if(sendCallbackRunnable == null )sendCallbackRunnable = new Runnable() {
				public void run() {
					log("No Response After 4 Seconds. send callback now");

					// The push is sent only when an XMPP address is known; the respond.php POST
					// below is made in every case, with no response handler.
					if( otherPartyXmppAddress!=null && otherPartyXmppAddress.length()>0){
						try{//send callback to the other party
							JSONObject json = new JSONObject();
							json.put("msg", "sipresp");
							json.put("cid", cid);
							json.put("sipaddress", mySipAddress);
							json.put("action", "callback");
							PushManager.pushTo(ctx, otherPartyXmppAddress, json, false);
						}catch(JSONException e){
							e.printStackTrace();
						}
					}

					String params =  "theuserid="+userid+"&cid="+cid
							+ "&action=callback";
					API.postAsync(ctx, "sip/respond.php", params, null);//no handler
				}
			};
			handler.postDelayed(sendCallbackRunnable, 4000);
	    }
	    
	    
	    
	    @Override
	    public void onDestroy() { 
	    	super.onDestroy();  
			// Ringing and the pending or shown notification are cleared before the call is ended
			// and the manager destroyed.
			stopRinging();
			if(handler!=null) handler.removeCallbacks(ongoingCallNotifRunnable);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-1394570151); 
			
	        if(mSession!=null)  manager.terminateCall(mSession);
	        // manager is null when core creation failed in onCreate.
	        if(manager!=null){
	        	manager.releaseAudioFocus(true);
	            manager.destroy();
	        }

			if(player!=null)player.release();
			
			// Reports after teardown so the final elapsedSecs and flags are sent, including when
			// initialization failed.
			reportSipLogUsingService();
			System.gc();
	    }
	    

		/**
		 * Uses its own local player on the voice-call stream, released when playback completes, so
		 * it does not touch the ringing player field.
		 */
		public void playCallEndedSound(Context ctx) {
			AssetFileDescriptor afd = null;
			try {
				afd = ctx.getResources().openRawResourceFd(R.raw.call_end);
				final MediaPlayer player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());
				player.prepare();
				player.setLooping(false);
				player.start();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						player.release();
					}
				});
				
			} catch (Exception ex) {
				log("playCallEndedSound() ioexp");
				ex.printStackTrace();  
			} finally {
				// The descriptor is closed whether or not playback started.
				if(afd!=null) try { afd.close(); } catch (Exception e) {}
			}
			
		}
		
		
		
		///////////// LINHPHONE CORE LISTENER EVENTS
		public void received_callback(){}  
		/**
		 * Listener callbacks with empty bodies ignore their events here; subclasses override the
		 * ones they need.
		 */
		@Override
		public void show(LinphoneCore lc) {}
		@Override
		public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state,String message) { 
			log("globalState: state="+state+"("+message+")");
		}
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate,String message) {  
			log("callState: state="+cstate.toString()+" ("+message+")");
		}
		@Override
		public void callStatsUpdated(LinphoneCore lc, LinphoneCall call,LinphoneCallStats stats) {}
		@Override
		public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call,boolean encrypted, String authenticationToken) {}
		@Override
		public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf,String url) {}
		@Override
		public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {}
		@Override
		public void notifyReceived(LinphoneCore lc, LinphoneCall call,LinphoneAddress from, byte[] event) {}
		/**
		 * A failed registration triggers the guarded settings refresh and re-login.
		 */
		@Override
		public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg,LinphoneCore.RegistrationState cstate, String smessage) { 
			log("registrationState: RegistrationState="+cstate.toString()+" ("+smessage+")");
			if(cstate==LinphoneCore.RegistrationState.RegistrationFailed){
				refreshSettingsAndLogin();
			}
		}
		@Override
		public void networkReachableChanged(LinphoneCore lc, boolean enable) {}
		@Override
		public  void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message,LinphoneContent content, int progress) {}
		@Override
		public  void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo,LinphoneCore.AuthMethod method) {}
		@Override
		public  void authInfoRequested(LinphoneCore lc, String realm, String username,String Domain) {
			log("authInfoRequested() realm="+realm+" ; username="+username+" ; domain="+Domain);
		}
		 
		@Override
		public  void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {}
		@Override
		public  void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev,SubscriptionState state) {}
		@Override
		public  void notifyReceived(LinphoneCore lc, LinphoneEvent ev,String eventName, LinphoneContent content) {}
		@Override
		public  void publishStateChanged(LinphoneCore lc, LinphoneEvent ev,PublishState state) {}
		@Override
		public  void uploadProgressIndication(LinphoneCore lc, int offset, int total) {}
		@Override
		public void uploadStateChanged(LinphoneCore lc,LinphoneCore.LogCollectionUploadState state, String info) {}
		@Override
		public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state,String message) {} 
		@Override
		public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr,LinphoneChatMessage message) {}
		@Override
		public void messageReceivedUnableToDecrypted(LinphoneCore lc,LinphoneChatRoom room, LinphoneChatMessage message) {}
		@Override
		public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {}
		@Override
		public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int digit) {} 
		@Override
		public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message,LinphoneContent content, byte[] buffer, int size) {}
		/**
		 * Returns 0 bytes, so nothing is supplied for outgoing file transfers.
		 */
		@Override
		public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message,LinphoneContent content, ByteBuffer buffer, int size) { return 0; }
		@Override
		public void friendListCreated(LinphoneCore lc, LinphoneFriendList list) {}
		@Override
		public void friendListRemoved(final LinphoneCore lc,final LinphoneFriendList list) {}
		@Override
		public void transferState(LinphoneCore lc, LinphoneCall call,LinphoneCall.State new_call_state) {}
		 

		@Override
		public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data) {}
		@Override
		public void displayStatus(LinphoneCore lc, String message) {}			
		@Override
		public void displayMessage(LinphoneCore lc, String message) {}			
		@Override
		public void displayWarning(LinphoneCore lc, String message) {}
}
