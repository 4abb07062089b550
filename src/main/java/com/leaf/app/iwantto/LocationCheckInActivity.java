/*
 * Lets the user check in at a nearby place. It takes one location fix, asks the server for places
 * near it, shows them as tappable rows, and posts a check-in once the user confirms a row.
 * onResume starts the fix, the location listener triggers the first search, and search results
 * come back through an asynchronous callback. The current fix, an in-flight flag and a result
 * cache are shared between those callbacks. onPause stops location updates.
 */
package com.leaf.app.iwantto;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationCheckInActivity extends LeafActivity
{
	/**
	 * Current fix. A latitude of 0 means no fix has been stored yet. The accuracy of 99999 is
	 * worse than any real reading, so the first real fix always replaces it.
	 */
	private double lat=0, lng=0, acc=99999;
	private LocationManager mLocationManager;
	private ViewGroup mainContent;
	private TextView location_status_tv;

	private RelativeLayout searchRL;
	private EditText searchET;
	
	/**
	 * Server responses keyed by coordinates plus search text. Entries are added only on success
	 * and are kept for the life of the activity.
	 */
	private LinkedHashMap<String,JSONObject> cacheResult=new LinkedHashMap<String,JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_linearlayout_top_search);
		this.__setSideMenuAndBackBtn(false, true);
		this.__setupWindowTitle(R.string.location_check_in);
		// The retry button forces a fresh fix and skips the cached last-known locations.
		this.__setupTopImageButton(1, R.drawable.icon_retry, new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startLocationProvider(true);
			}
		});
		// Stays hidden until a search response arrives; processResponse shows it again.
		this.__showTopImageButton(1, false);
		
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		mainContent = (ViewGroup) this.findViewById(R.id.mainContent);
		
		location_status_tv = (TextView)this.findViewById(R.id.location_status_tv);
		location_status_tv.setVisibility(View.GONE);
	
		searchRL=(RelativeLayout)this.findViewById(R.id.searchRL);

		searchET=(EditText)this.findViewById(R.id.searchET);
		searchET.setHint(R.string.search_places);
		// Enter runs the search with the current text. Returning false lets the EditText still
		// handle the key as usual.
		searchET.setOnKeyListener(new View.OnKeyListener() 
    	{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				if(keyCode==KeyEvent.KEYCODE_ENTER)
				{
					loadNearbyPlaces();
					UI.hideSoftKeyboard(ctx, searchET);
				}
				return false;
			}
    	});
		
		((MyImageView)searchRL.findViewById(R.id.refreshbtn)).setupResourcePhoto(R.drawable.search_white);
		
		searchRL.findViewById(R.id.refreshbtn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				loadNearbyPlaces();
			}
		});
		
		searchRL.findViewById(R.id.clearbtn).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				searchET.setText("");
			}
		});
		
		searchET.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int s_offset,int s_count, int after){}
			
			@Override
			public void onTextChanged(CharSequence s, int s_offset,int before_count, int s_count){}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Non-empty text shows the clear and search buttons. Empty text hides them and
				// reloads the unfiltered list, because an empty keyword adds no keyword parameter.
				if(searchET.getText().length()>0)
				{
					searchRL.findViewById(R.id.clearbtn).setVisibility(View.VISIBLE);
					searchRL.findViewById(R.id.refreshbtn).setVisibility(View.VISIBLE);
				}
				else
				{
					searchRL.findViewById(R.id.clearbtn).setVisibility(View.GONE);
					searchRL.findViewById(R.id.refreshbtn).setVisibility(View.GONE);
					
					//clear it
					loadNearbyPlaces();
				}
			}
		});
		
		// The search bar is hidden until the first search response arrives.
		searchRL.setVisibility(View.GONE);
	}
	
	/**
	 * Gets a location, then a place search. Without force, a cached fix may be reused at once;
	 * otherwise, or if none qualifies, updates are requested from the enabled providers. Without
	 * location permission it only clears the list.
	 */
	private void startLocationProvider(boolean force)
	{
		// Reset so the listener treats the next reading as the first one and runs a search.
		lat = 0;
		lng = 0;
		acc = 99999;

		mainContent.removeAllViews();
		
		if (F.hasLocationPermission(ctx))
		{
			if(!force)
			{
				// see if there is valid last known location
				long nowsec = F.getEpochSeconds();  
		        Location last_location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		        
		        // A fix is reused only if it is under 15*60 = 900 seconds old and not mocked.
		        // getTime is in milliseconds, hence the /1000. For example, a 600 s old fix is
		        // reused, while a 1000 s old one falls through.
		        if(last_location!=null && !last_location.isFromMockProvider() && nowsec - (last_location.getTime()/1000) < 15*60)
		        {
		        	lat=last_location.getLatitude();
					lng=last_location.getLongitude();
					acc=last_location.getAccuracy();
					 
					F.log("reuse Last Known Location (GPS). timediff= "+(nowsec - (last_location.getTime()/1000)) + "s ; lat="+lat + " ; lng="+lng + " ; acc="+acc);
					loadNearbyPlaces();

					return;
		        }
		        
		        // If the GPS fix is missing or too old, the network provider's cached fix is tried
		        // with the same rules.
		        Location networkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
       
		        if(networkLocation!=null && !networkLocation.isFromMockProvider() && nowsec - (networkLocation.getTime()/1000) < 15*60)
		        {
		        	lat=networkLocation.getLatitude();
					lng=networkLocation.getLongitude();
					acc=networkLocation.getAccuracy();

					F.log("reuse Last Known Location (Network). timediff= "+(nowsec - (networkLocation.getTime()/1000)) +"s ; lat="+lat + " ; lng="+lng + " ; acc="+acc);
					loadNearbyPlaces();

					return;
		        }
			}
			
			boolean gps_enabled=false;
			boolean network_enabled=false;
			
			try
			{
				gps_enabled=mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			catch (Exception ex)
			{
				
			}
			
			try
			{
				network_enabled=mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			catch (Exception ex)
			{
				
			}
			
			try
			{
				mLocationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		
			// Both providers report to the same listener, and whichever reports first supplies the
			// fix.
			if(gps_enabled)
			{
				try
				{
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				if(network_enabled)
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);	
			}
			else if(network_enabled)
			{
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
			}
	
			// If neither provider is enabled, no updates are requested and no loading is shown;
			// refresh_location_service_status shows the prompt instead.
			if(gps_enabled || network_enabled)
			{
				F.toast(ctx, R.string.getting_location);
				this.__showWindowTitleLoading(true);
				this.__showTopImageButton(1, false);
				
				searchRL.setVisibility(View.GONE);
			}
		}
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();	
		
		// Runs on every resume without force, so a recent cached fix avoids waiting for a new
		// reading.
		startLocationProvider(false);
		
		refresh_location_service_status();
	}
	
	@Override
	protected void onPause() 
	{
	    super.onPause();  
	    // Stops updates while the screen is not visible; the next onResume requests them again.
	    if(mLocationManager!=null && myLocationListener!=null)
	    	mLocationManager.removeUpdates(myLocationListener);
	}
	
	/**
	 * Shows a status line when location cannot be used: one text when no settings screen exists,
	 * another when both providers are off. Otherwise the line stays hidden.
	 */
	private void refresh_location_service_status()
	{
		location_status_tv.setVisibility(View.GONE);
	
		boolean gps_enabled=false;
		boolean network_enabled=false;
		boolean has_location_service=true;
		
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);			
		// A null result means no installed activity handles the location settings action.
		ComponentName cn = intent.resolveActivity(this.getPackageManager());
		if (cn == null)
		{
			has_location_service=false;
		}
		
		if(has_location_service)
		{
			try
			{
				gps_enabled=mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			}
			catch (Exception ex)
			{
				
			}
			
			try
			{
				network_enabled=mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			catch (Exception ex)
			{
				
			}
			
			if(gps_enabled==false && network_enabled==false)
			{
				location_status_tv.setVisibility(View.VISIBLE);
				location_status_tv.setText(R.string.click_enable_location);
			}		
		}
		else
		{
			location_status_tv.setVisibility(View.VISIBLE);
			location_status_tv.setText(R.string.no_location_feature);
		}
		
		// Attached on every refresh. Tapping opens location settings, and if that throws, the
		// no-location message is shown.
		location_status_tv.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);			
					startActivity(intent);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					UI.showMessageBox(ctx, R.string.error, R.string.no_location_feature, null);
				}
			}
		});
		
		F.log("gps_enabled="+gps_enabled);
		F.log("network_enabled="+network_enabled);
	}
	
	private boolean isSearching=false;
	private boolean searchPending=false;
	
	private void loadNearbyPlaces()
	{
		// Only one search at a time; a request made meanwhile runs when the current one returns.
		// Enter, the search button and clearing the text all route here.
		if(isSearching)
		{
			searchPending=true;
			return;
		}
		
		isSearching=true;
		
		mainContent.removeAllViews();
		
		// The keyword is lowercased, so the cache key and the request ignore case.
		final String keyword = searchET.getText().toString().toLowerCase();
		// For example, lat 1.5, lng 103.8 and keyword "cafe" give the key "1.5103.8cafe".
		final String cacheKey = ""+lat+lng+keyword;
		
		if(cacheResult.containsKey(cacheKey))
		{
			F.log("loadNearbyPlaces() reuse cacheResult");
			
			// A cache hit renders synchronously, so the flag is cleared right away and no pending
			// check is needed.
			processJsonObject(cacheResult.get(cacheKey));
			
			isSearching=false;
		}
		else
		{
			F.log("loadNearbyPlaces()");
			this.__showWindowTitleLoading(true);
			this.__showTopImageButton(1, false);
			
			final String keywordcmd = keyword.length()>0 ? ("&keyword="+F.urlEncode(keyword)):"";
			
			API.postAsync(ctx, "address/geocoder.php", "latitude="+lat+"&longitude="+lng+"&accuracy="+acc+keywordcmd, new API.APIResponseHandler()
			{				
				@Override
				public void processResponse(API.APIResponse resp)
				{
					// Drops responses that arrive after the activity has finished.
					if(ctx==null || ctx.finished) return;
					
					isSearching=false;
					
					__showWindowTitleLoading(false);
					__showTopImageButton(1, true);
					
					searchRL.setVisibility(View.VISIBLE);
					
					// When a request came in meanwhile, this response is neither cached nor shown.
					// The rerun reads the search text as it is now.
					if(searchPending)
					{
						searchPending=false;
						loadNearbyPlaces();
						return;
					}
					
					if (resp.ok())
					{
						cacheResult.put(cacheKey, resp.obj);
						
						processJsonObject(resp.obj);					
					}
					else
					{
						resp.popupError(ctx);
					}
				}
			});
		}
	}
	
	/**
	 * Builds one row per entry of the "places" array, using its "name". An empty array leaves the
	 * list empty. A JSON error stops the loop, but rows already added stay.
	 */
	private void processJsonObject(JSONObject obj)
	{
		try
		{
			JSONArray jarr = obj.getJSONArray("places");
			if (jarr.length() > 0)
			{
				for(int i=0;i<jarr.length();i++)
				{
					final JSONObject place = jarr.getJSONObject(i);
					final String name=place.getString("name");
					
					TextAndThumbnailView tatv=new TextAndThumbnailView(ctx, mainContent);
					tatv.setCenterText(name);
					tatv.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							UI.showPrompt(ctx, getString(R.string.confirmation), getString(R.string.confirm_check_in_x,name), getString(R.string.yes), getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Sends the whole place object as JSON, plus the user's
									// current fix and a fixed group id.
									String postParams = "json="+F.urlEncode(place.toString());
									postParams+="&user_latitude="+lat;
									postParams+="&user_longitude="+lng;
									postParams+="&user_accuracy="+acc;
									postParams+="&id_group=114";
									
									__showLoadingIndicator(false);
									
									API.postAsync(ctx, "address/check-in.php", postParams, new API.APIResponseHandler()
									{
										@Override
										public void processResponse(API.APIResponse apiresp)
										{
											if(ctx==null || ctx.finished) return;
											
											__hideLoadingIndicator();
											
											if(apiresp.ok())
											{
												F.toast(ctx, R.string.success);
												// The activity closes after a successful check-in.
												finish();
											}
											else
											{
												apiresp.popupError(ctx);
											}
										}
									});	
								}
							}, null);
						}
					});
					
					mainContent.addView(tatv.toView());
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	
	}
	
	/**
	 * Takes the first reading after each start, keeps it only if it is more accurate than the
	 * stored fix, and searches if no fix was stored before.
	 */
	private LocationListener myLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if (location == null)
				return;
			
			// A mocked location shows a message and closes the activity when it is dismissed.
			if(location.isFromMockProvider()==true)
			{
				UI.showMessageBox(ctx, R.string.sorry, R.string.location_is_mock, new DialogInterface.OnClickListener()
		        {
			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	finish();
			        }
		        });
				return;
			}
						
			double new_lat = location.getLatitude();
			double new_lng = location.getLongitude();
			double new_acc = location.getAccuracy();
		
			F.log("location: lat="+new_lat + " ; long="+new_lng +" ; acc="+new_acc);
			
			// Decided before the update below, because the update would make lat non-zero.
			boolean gotfirsttime = lat==0? true:false;
			
			// For example, a stored accuracy of 99999 and a new one of 20 replace the fix, while a
			// new one of 30 against a stored 20 is ignored.
			if(new_acc < acc )
			{
				lat = new_lat;
				lng = new_lng;
				acc = new_acc;
				
				F.log("Got New Location. lat="+lat + " ; lng="+lng +" ; acc="+acc);
			}
			
			if(gotfirsttime)
			{
				__showWindowTitleLoading(false);
				
				loadNearbyPlaces();
			}
			
			// Removes the listener from both providers after the first callback, so each start
			// yields one reading.
			if(mLocationManager!=null && myLocationListener!=null)
		    	mLocationManager.removeUpdates(myLocationListener);
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			Log.i("OnProviderDisabled", "OnProviderDisabled");

		}

		@Override
		public void onProviderEnabled(String provider)
		{
			Log.i("onProviderEnabled", "onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			Log.i("onStatusChanged", "onStatusChanged");
		}
	};

	@Override
	protected void setupPage() 
	{
		
	}
}
