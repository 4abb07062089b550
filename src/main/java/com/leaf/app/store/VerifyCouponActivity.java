/*
 * Shows one coupon and lets the user spend part of its remaining quantity. The coupon JSON comes
 * from the launching intent or, when only an id is given, from the server. processJson hands it to
 * the static fill_coupon_details, which draws the coupon, its QR code, its owner and its usage
 * history into a view group and returns how many units are left. That count caps a quantity field,
 * the plus and minus buttons and a confirmed submit, which posts the use and closes the screen on
 * success. ViewCouponActivity also calls fill_coupon_details and supplies the review dialog for
 * unrated store-coupon uses.
 */
package com.leaf.app.store;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCouponActivity extends LeafActivity{
	
	/**
	 * Coupon id sent in the use request; when couponjson is present, the id inside that JSON
	 * replaces the intent value.
	 */
	private int couponid;
	private JSONObject couponobj;
	/**
	 * Units left after subtracting the usage history, as returned by fill_coupon_details; the
	 * upper bound for useqty.
	 */
	private int availqty;
	/**
	 * Units the user is about to use; the text watcher, the buttons and submit keep it between 1
	 * and availqty.
	 */
	private int useqty;
	private int coupon_owner_uid;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_verify_coupon);
        
        this.__setSideMenuAndBackBtn(false, true);
        this.__setupWindowTitle(R.string.verify_coupon);
        
        // Hidden until processJson has filled the coupon, so the layout stays blank while the
        // coupon loads.
        this.findViewById(R.id.couponContent).setVisibility(View.GONE);
        
        
        this.__delaySetupPage();
        
        
    }
	
	@Override
	protected void setupPage(){
		
		
		this.couponid = this.getIntent().getIntExtra("couponid", 0);
		String couponjson = this.getIntent().getStringExtra("couponjson");
		
		// Needs a positive id or some JSON; with neither there is nothing to load, so the screen
		// closes.
		if(this.couponid<=0 && couponjson==null){
			this.finish();
			return;
		}
		if(couponjson!=null && couponjson.length()>0){
			try {
				this.couponobj = new JSONObject(couponjson);
				
				// The id inside the JSON wins over the intent extra, so the later use request
				// targets the coupon that is shown.
				this.couponid = this.couponobj.getInt("couponid");
				this.processJson();
				
				
			} catch (JSONException e) {
				LeafUtility.toast(this.ctx, R.string.invalidrequest);
				this.finish();
				return;
			}
			
		}else{
			// Without JSON the coupon is fetched by id, and the content stays hidden unless the
			// response is ok and reaches processJson.
			this.findViewById(R.id.couponContent).setVisibility(View.GONE);
			//get coupon info from server
			String params = "action=get&couponid="+this.couponid;
			API.postAsyncWithRetryButton(this.ctx, "store/gp-coupon.php", params, new API.APIResponseHandler() {
				
				@Override
				public void processResponse(API.APIResponse response) {
					// Skips drawing when ctx is null by the time the response arrives.
					if (ctx == null){return;}
					
					if(response.ok()){
						couponobj = response.obj;
						processJson();
					}
				}
			});
		}
		
	}
	
	private void processJson(){
		try {
			// Requires couponowner.userid; when it is missing, the JSONException skips everything
			// below, so the content stays hidden and no quantity controls are set up.
			coupon_owner_uid = this.couponobj.getJSONObject("couponowner").getInt("userid");
			this.availqty = fill_coupon_details(ctx, (ViewGroup)this.findViewById(R.id.couponContent), this.couponobj);
			
			// A coupon with nothing left gets no quantity controls; this includes a failed parse
			// in fill_coupon_details, which returns 0.
			if(this.availqty<=0){
				this.findViewById(R.id.usecouponLL).setVisibility(View.GONE);
			}else{
				this.useqty = 1;
				this.update_total();
				
				this.findViewById(R.id.usecouponLL).setVisibility(View.VISIBLE);
				((EditText)findViewById(R.id.usequantityET)).setText(""+this.useqty);
				((EditText)findViewById(R.id.usequantityET)).addTextChangedListener(new TextWatcher(){

					@Override
					public void afterTextChanged(Editable s) {
						// An empty field is allowed while the user edits; useqty keeps its last
						// value until a number is typed.
						if(s.toString().length()==0){return;}
						
						int qty_inputed = LeafUtility.parseIntOrZero(s.toString());
						
						// Clamps typed input into 1..availqty: with 5 left, typing 9 sets useqty
						// to 5 and rewrites the field to "5", and typing 0 rewrites it to "1". The
						// rewrite fires this watcher again, but the new value is in range, so it
						// stops there.
						if(qty_inputed > 0 && qty_inputed <= availqty){
							useqty = qty_inputed;
						}else{
							if(0 >= qty_inputed){
								useqty = 1;
								((TextView)findViewById(R.id.usequantityET)).setText(""+useqty);
								
							}else{
								useqty = availqty;
								((TextView)findViewById(R.id.usequantityET)).setText(""+useqty);
							}
							
						}
						
						update_total();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						
					}
					
				});
				
				findViewById(R.id.plusbtn).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						
						// Stops at availqty; the text set here also passes through the watcher
						// above, which accepts it.
						if(useqty+1<=availqty){
							useqty ++;
							((TextView)findViewById(R.id.usequantityET)).setText(""+useqty);
							
							update_total();
						}
					}
					
				});
				
				findViewById(R.id.minusbtn).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Never goes below 1.
						if(useqty-1>=1){
							useqty --;
							((TextView)findViewById(R.id.usequantityET)).setText(""+useqty);
							
							update_total();
						}
					}
					
				});
				
				findViewById(R.id.submitbtn).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						String qtystr = ((TextView)findViewById(R.id.usequantityET)).getText().toString();
						// Re-checks the field itself. Empty input does nothing. Out-of-range input
						// is reset to 1 without sending, unlike the watcher, which clamps large
						// values to availqty.
						if(qtystr.length() == 0){
							return;
						}
						int qty_inputed = LeafUtility.parseIntOrZero(qtystr);
						if(qty_inputed<=0 || qty_inputed > availqty){
							useqty = 1;
							((TextView)findViewById(R.id.usequantityET)).setText(""+useqty);
							
							update_total();
							
							return;
							
						}else{
							useqty = qty_inputed;
						}
						
						// The use is posted only after the user confirms the quantity in this
						// prompt.
						LeafUI.showPrompt(ctx, 
								getString(R.string.confirmation), 
								String.format(getString(R.string.confirm_quantity_x), useqty), 
								getString(R.string.ok),
								getString(R.string.no),
								new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										submit_use_coupon();
									}
									
								}, 
								null);
					}
					
				});
			}
			
			// Shown only after the views and listeners above are set up.
			this.findViewById(R.id.couponContent).setVisibility(View.VISIBLE);
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the unit price and useqty times it; for example, useqty 3 at a discountedunitprice of
	 * 2.5 gives a total of 7.5 before formatting, with currency prefixed as-is.
	 */
	private void update_total(){
		try {
			String currency = this.couponobj.getString("currency");
			double discountedunitprice = this.couponobj.getDouble("discountedunitprice");
			((TextView)this.findViewById(R.id.unitpriceTV)).setText(currency+F.formatPrice2DecimalPointOrNone(discountedunitprice));
			((TextView)this.findViewById(R.id.totalpriceTV)).setText(currency+F.formatPrice2DecimalPointOrNone(this.useqty*discountedunitprice));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Draws a coupon object into RL and returns the units remaining, which is quantity minus the
	 * sum of the usedhistory quantities. For example, quantity 10 with uses of 3 and 2 returns 5
	 * and shows "5/10". The result can go negative if the history exceeds quantity. A
	 * JSONException on any required field returns 0 and leaves RL partly filled.
	 */
	public static int fill_coupon_details(final LeafActivity ctx, ViewGroup RL, final JSONObject couponobj){
		try {
			
			String name = couponobj.getString("couponname");
			
			String uniqueid = couponobj.getString("uniqueid");
			int quantityint = couponobj.getInt("quantity");
			
			String currency = couponobj.getString("currency");
			// History is read as a string and parsed again, so text holding a JSON array is
			// accepted; a malformed one aborts the whole fill with 0.
			JSONArray usedHistory = new JSONArray(couponobj.getString("usedhistory"));
			
			double normalunitprice = couponobj.getDouble("normalunitprice");
			double discountedunitprice = couponobj.getDouble("discountedunitprice");
			
			((TextView)RL.findViewById(R.id.idTV)).setText(uniqueid);
			((TextView)RL.findViewById(R.id.nameTV)).setText(name);
			
			
			TextView normalpricetv = ((TextView)RL.findViewById(R.id.normalpricetv));
			normalpricetv.setText(currency+F.formatPrice2DecimalPointOrNone(normalunitprice));
			normalpricetv.setPaintFlags(normalpricetv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //strike out
			
			
			TextView discountedpricetv = ((TextView)RL.findViewById(R.id.discountedpricetv));
			String pricestr = currency+F.formatPrice2DecimalPointOrNone(discountedunitprice);
			discountedpricetv.setText(pricestr);
			LeafUI.textviewMakeBold(discountedpricetv, pricestr);
			LeafUI.textviewSetColor(discountedpricetv, pricestr, ctx.getResources().getColor(R.color.leafblue));
			
			TextView discountedperctv = ((TextView)RL.findViewById(R.id.discountedperctv));
			discountedperctv.setVisibility(View.VISIBLE);
			// The saving is rounded down because the discounted share is rounded up: 6.66 of 10 is
			// 66.6%, ceil gives 67, and the screen shows a saving of 33%.
			int percent = 100-(int)Math.ceil((discountedunitprice*100.0f)/normalunitprice);			
			discountedperctv.setText(ctx.getString(R.string.save_money) + "\n" + percent + "%");
			
			int quantity = quantityint;
			// The QR code encodes the lower-cased uniqueid, while idTV shows it in its original
			// case.
			String cid = couponobj.getString("uniqueid").toLowerCase();
			
			//-----------------------qrcode-----------------------------
			int qrcodesizept = LeafUI.convertSpToPx(ctx, 150);
            BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
            Bitmap bitmap = null;
            try {
            	Map<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            	hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");

                QRCodeWriter writer = new QRCodeWriter();
                BitMatrix result = writer.encode(cid, barcodeFormat, qrcodesizept, qrcodesizept, hints);

                int width = result.getWidth();
                int height = result.getHeight();
                int[] pixels = new int[width * height];

                // Row-major copy with row offset y*width, set bits black and clear bits white,
                // matching the stride passed to setPixels.
                for (int y = 0; y < height; y++) {
                    int offset = y * width;
                    for (int x = 0; x < width; x++) {
                        pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                    }
                }

                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

                ImageView qrcodeimg = (ImageView)RL.findViewById(R.id.couponimg);
                qrcodeimg.setImageBitmap(bitmap);
                qrcodeimg.setVisibility(View.VISIBLE);
            } catch (WriterException e) {
                e.printStackTrace();
            }
			//-----------------------qrcode-----------------------------
              
				    
			JSONObject owner;
			boolean isStoreCoupon;
			int uid = 0;
			// A coupon with couponowner is a user's coupon. Without it, the lookup throws and the
			// coupon is treated as a store coupon, which must then carry storeowner, storeid, tos
			// and redemption or the whole fill fails.
			try {
				owner = couponobj.getJSONObject("couponowner");
				((TextView)RL.findViewById(R.id.ownerdesc)).setText(R.string.coupon_owner);
				RL.findViewById(R.id.storebtn).setVisibility(View.GONE);
				RL.findViewById(R.id.tosarea).setVisibility(View.GONE);
				isStoreCoupon = false;
			} catch (JSONException e1) {
				owner = couponobj.getJSONObject("storeowner");
				((TextView)RL.findViewById(R.id.ownerdesc)).setText(R.string.store_owner);
				final int storeid = couponobj.getInt("storeid");
				RL.findViewById(R.id.storebtn).setVisibility(View.VISIBLE);
				RL.findViewById(R.id.storebtn).setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						F.openViewStoreActivity(ctx, storeid, 0, false);
					}
					
				});
				RL.findViewById(R.id.tosarea).setVisibility(View.VISIBLE);
				((TextView)RL.findViewById(R.id.tosTV)).setText(couponobj.getString("tos"));
				((TextView)RL.findViewById(R.id.redemptionTV)).setText(couponobj.getString("redemption"));
				isStoreCoupon = true;
			}
			// userid defaults to 0, and an owner without a positive id hides the owner row.
			uid = owner.optInt("userid",0);
			
			if(uid>0){
				String ownername = owner.getString("name");
				String ownerPhotoMd5 = owner.getString("md5");
				String owneremail = owner.getString("email");
				
				// Caches the owner's name, photo md5 and email locally before the row shows them.
				DB.saveOneUser(ctx, uid, ownername, ownerPhotoMd5, owneremail, null);
				((TextView)RL.findViewById(R.id.ownername)).setText(ownername);
				((MyImageView)RL.findViewById(R.id.ownerimg)).setupProfilePhoto(uid, LeafUI.convertDpToPx(ctx, 35));
				
				final int finaluid = uid;
				RL.findViewById(R.id.ownerRL).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						UI.showUserOptionsPopup(ctx, finaluid, 0,
								new UI.UserOptions.Feature[]{UI.UserOptions.Feature.Profile,
										UI.UserOptions.Feature.Chat}, true, false);
					}
				});
			}else{
				RL.findViewById(R.id.ownerRL).setVisibility(View.GONE);
			}
			
			//History area
			LinearLayout historyLL = (LinearLayout)RL.findViewById(R.id.historyLL);
			// Cleared first because the method can run again on the same views, for example after
			// a rating, and rows would otherwise pile up.
			historyLL.removeAllViews();
			
			if(usedHistory.length()<=0){
				RL.findViewById(R.id.historyarea).setVisibility(View.GONE);
			}else{
				RL.findViewById(R.id.historyarea).setVisibility(View.VISIBLE);
				
				View firstrateable = null;
				
				for(int i=0; i<usedHistory.length(); i++){
					JSONObject useobj = usedHistory.getJSONObject(i);
					int quantityused = useobj.getInt("quantity");
					String dateadded = useobj.getString("date");
					dateadded = LeafUtility.convertToSmartDateTime(ctx, dateadded, false, false);
					
					LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(ctx.getBaseContext());
					
					// Running remaining count; each history row lowers it by its own quantity.
					quantity -= quantityused;
					View historyitemview = inflater.inflate(R.layout.infl_two_textview, historyLL, false);
					((TextView)historyitemview.findViewById(R.id.text)).setText(
							String.format(ctx.getString(R.string.x_quantity_on_x), quantityused, dateadded));
					
					TextView textright = (TextView)historyitemview.findViewById(R.id.textright);
					textright.setVisibility(View.VISIBLE);
					textright.setText(currency + F.formatPrice2DecimalPointOrNone((quantityused*discountedunitprice)));
					
					TextView text2 = (TextView)historyitemview.findViewById(R.id.text2);
					if(isStoreCoupon){//rating is only offered for store coupons
						// Only unrated uses (rating 0) get the red prompt and a click handler; the
						// first of them in array order is remembered.
						if(useobj.getInt("rating") == 0){
							if(firstrateable == null){
								firstrateable = historyitemview;
							}
							text2.setVisibility(View.VISIBLE);
							text2.setText(R.string.rate_collect_points);
							LeafUI.textviewSetColor(text2, ctx.getString(R.string.rate_collect_points), Color.RED);
							
							final JSONObject finaluseobj = useobj;
							historyitemview.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									// The review dialog belongs to ViewCouponActivity; under
									// VerifyCouponActivity the click does nothing.
									if(ctx instanceof ViewCouponActivity){
										((ViewCouponActivity)ctx).showReview(couponobj, finaluseobj);
									}
								}
								
							});
						}else{
							text2.setVisibility(View.GONE);
						}
					}else{
						text2.setVisibility(View.GONE);
					}
					
					historyLL.addView(historyitemview);
				}
				
				//open first rateable history
				if(firstrateable != null){
					// The simulated click opens the review for the first unrated row at once,
					// which has an effect only when the host is ViewCouponActivity.
					firstrateable.performClick();
				}
				
			}
			
			((TextView)RL.findViewById(R.id.quantityTV)).setText("" + (quantity) + "/" + quantityint);
			
			
			return quantity;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	private void submit_use_coupon(){
		// The indicator is hidden in the callback before either outcome is shown.
		this.__showLoadingIndicator(false);
		
		// Sends the validated useqty with action=use to the same endpoint used for loading.
		String params = "action=use&qty="+this.useqty+"&couponid="+this.couponid;
		API.postAsync(this.ctx, "store/gp-coupon.php", params, new API.APIResponseHandler() {
			
			@Override
			public void processResponse(API.APIResponse response) {
				if (ctx == null){return;}
				
				__hideLoadingIndicator();
				if(response.ok()){
					// The activity closes only after the success box is acknowledged; on failure
					// it stays open and shows the error.
					LeafUI.showMessageBox(ctx, R.string.success, R.string.coupon_used_success, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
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
	    // The base class may consume the back press, in which case the activity stays open.
	    if(!this.__onBackPressedBehaviors()){return;}
	    super.onBackPressed();
	    
	    
	}
	
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
