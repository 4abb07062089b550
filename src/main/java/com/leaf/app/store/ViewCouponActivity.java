/*
 * Shows a coupon passed in as JSON and lets the user rate earlier uses of a store coupon.
 * setupPage parses the intent's couponjson and, for the "gpcoupon" type, draws it with
 * VerifyCouponActivity.fill_coupon_details, which calls back into showReview for unrated uses. A
 * submitted rating is posted, the pending review count is lowered in DB and Settings, the
 * in-memory coupon is updated and the coupon is redrawn.
 */
package com.leaf.app.store;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RatingBar;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewCouponActivity extends LeafActivity{
	private JSONObject couponobj;
	/**
	 * Set true after a rating is saved and reset in each onCreate.
	 */
	public static boolean completedReview = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_view_coupon);
        completedReview = false;
        
        this.__setSideMenuAndBackBtn(false, true);
        this.__setupWindowTitle(R.string.coupon);
        
        this.__delaySetupPage();
        // Kept hidden until a coupon of a handled type has been drawn.
        this.findViewById(R.id.SV).setVisibility(View.GONE);
    }
	
	@Override
	protected void setupPage(){
		String couponjsonstr = this.getIntent().getStringExtra("couponjson");
		// Missing or unparsable JSON closes the screen.
		if(couponjsonstr != null){
			try {
				this.couponobj = new JSONObject(couponjsonstr);
				
				this.showCoupon(this.couponobj);
				
			} catch (JSONException e) {
				e.printStackTrace();
				this.finish();
			}
		}else{
			this.finish();
		}
	}
	
	private void showCoupon(JSONObject couponobj){
		try {
			String coupontype = couponobj.getString("type");
			
			// Other types are not drawn, and the scroll view stays hidden.
			if(coupontype.equals("gpcoupon")){
				VerifyCouponActivity.fill_coupon_details(ctx, (ViewGroup)this.findViewById(R.id.SV), couponobj);
				this.findViewById(R.id.SV).setVisibility(View.VISIBLE);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void showReview(final JSONObject couponobj, final JSONObject usedobj){
		final Dialog dialog = new Dialog(ctx);
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 // Neither outside taps nor back close the dialog; this code dismisses it after a saved
		 // rating.
		 dialog.setCanceledOnTouchOutside(false);
		 dialog.setCancelable(false);
		 dialog.setContentView(R.layout.dialog_review);
		 
		 try {
			int rating = usedobj.getInt("rating");
			// An already rated use returns before show, so no dialog appears.
			if(rating>0){return;} //already reviewed
			
			int quantity = usedobj.getInt("quantity");
			String dateadded = usedobj.getString("date");
			dateadded = LeafUtility.convertToSmartDateTime(ctx, dateadded, false, false);
			 
			 final int transactionid = usedobj.getInt("transactionid");
			 ((TextView)dialog.findViewById(R.id.dateTV)).setText(dateadded);
			 
			 String couponname = couponobj.getString("couponname");
			 ((TextView)dialog.findViewById(R.id.nameTV)).setText(couponname);
			 
			 String currency = couponobj.getString("currency");
			 double discountedunitprice = couponobj.getDouble("discountedunitprice");
			 ((TextView)dialog.findViewById(R.id.priceTV)).setText(quantity + " x " +
					 currency + "" + F.formatPrice2DecimalPointOrNone(discountedunitprice)
					 + " = "
					 + currency + F.formatPrice2DecimalPointOrNone(quantity*discountedunitprice));
			 
			 if(rating == 0){
				 dialog.findViewById(R.id.reviewLL).setVisibility(View.VISIBLE);
				 
				 ((RatingBar)dialog.findViewById(R.id.ratingbar)).setRating(3);
				 ((RatingBar)dialog.findViewById(R.id.ratingbar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){

					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						if(rating == 0.0f){
							ratingBar.setRating(1.0f);
						}else{
							LeafUtility.vibrate(ctx, 30);
						}
					}
					 
				 });
				 
				 
				 dialog.findViewById(R.id.submitbtn).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						submit_rating(dialog, transactionid);
					}
					 
				 });
			 }else{
				 dialog.findViewById(R.id.reviewLL).setVisibility(View.GONE);
			 }
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		 
		 
		 dialog.show();
	}
	
	private void submit_rating(final Dialog dialog, final int transactionid){
		// The bar's float value is cut to an int, so a half step such as 3.5 is sent as 3.
		final int rating = (int)((RatingBar)dialog.findViewById(R.id.ratingbar)).getRating();
	  
		this.__showLoadingIndicator(false);
		String params = "rate=" + rating + "&transactionid=" + transactionid;
		
		API.postAsync(this.ctx, "store/my-purchase.php", params, new API.APIResponseHandler() {
			
			@Override
			public void processResponse(API.APIResponse response) {
				if (ctx == null){return;}
				
				__hideLoadingIndicator();
				if(response.ok()){
					completedReview = true;
					LeafUtility.toast(ctx, R.string.saved);
					dialog.dismiss();
					// Lowers the pending review count by one without going below 0: 3 becomes 2
					// and 0 stays 0. The result is stored in DB and mirrored in Settings.
					int newcount = Settings.pending_review_count;
					if(newcount-1 >= 0){
						newcount -= 1;
					}else{
						newcount = 0;
					}
					DB.saveMySettings(ctx, "pending_review", ""+(newcount));
					Settings.pending_review_count = newcount;
					
					//update local
					try {
						// Sets rating on the history entry with the same transactionid, then
						// redraws through showCoupon so that row is no longer offered for rating.
						JSONArray usedHistory = couponobj.getJSONArray("usedhistory");
						
						if(usedHistory.length() > 0){
							for(int i=0; i<usedHistory.length(); i++){
								JSONObject useobj = usedHistory.getJSONObject(i);
								if(useobj.getInt("transactionid") == transactionid){
									useobj.put("rating", rating);
								}
							}
						}
						
						showCoupon(couponobj);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
					response.popupError(ctx);
				}
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(this.resumeCount > 0){
			
		}
	}
	
	@Override
	public void onBackPressed() {
	    if(!this.__onBackPressedBehaviors()){return;}
	    super.onBackPressed();
	    
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
