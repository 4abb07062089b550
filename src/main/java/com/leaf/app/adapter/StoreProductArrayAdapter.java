/*
 * Binds a list of store products to card rows for a ListView, hiding the rows that fail the
 * current product and store filters. Each visible row shows the first product photo, which is
 * loaded asynchronously and cached by list position, plus favorite and points badges, a name, a
 * subtitle and a price or distance line. When a photo finishes loading, onBitmapLoaded stores it
 * and triggers a full rebind on the UI thread, and getView then draws the stored bitmap. Calling
 * atSingleStorePage switches the row text from store-oriented to product-oriented content.
 */
package com.leaf.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leaf.app.obj.Store;
import com.leaf.app.obj.StoreProduct;
import com.leaf.app.util.F;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.adapter.MyArrayAdapter;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

public class StoreProductArrayAdapter extends MyArrayAdapter<StoreProduct> {

	/**
	 * Pixel sizes are computed once in init from dp values so that getView does not convert them
	 * for every row.
	 */
	private int dp10;
	private int dp20;
	private int dpHeight;
	/**
	 * Full screen width in pixels, used as the requested decode width for product photos.
	 */
	private int dpWidth;

	// -98 shows everything, -99 shows favorites only, >= 0 filters by category id
	private int storeCategoryId = -98;
	private int productCategoryId = -98;

	/**
	 * Loaded photos keyed by adapter position, not by product id, so an entry belongs to whatever
	 * item sits at that index.
	 */
	private LinkedHashMap<Integer, Bitmap> storeProductPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();

	/**
	 * One-way flag, since nothing resets it to false; it changes the subtitle, the left text and
	 * the right text in getView.
	 */
	private boolean atSingleStorePage;

	public StoreProductArrayAdapter(Context context, int resource) {
		super(context, resource);
		init();
	}

	public StoreProductArrayAdapter(Context context, int resource, List<StoreProduct> objects) {
		super(context, resource, objects);
		init();
	}

	/**
	 * The context is cast to Activity here, in onBitmapLoaded and in getView, so the adapter must
	 * be built with an Activity context.
	 */
	private void init() {
		dp10 = LeafUI.convertDpToPx(getContext(), 10);
		dpHeight = LeafUI.convertDpToPx(getContext(), 210);
		dpWidth = LeafUI.getScreenWidth((Activity) getContext());
		dp20 = LeafUI.convertDpToPx(getContext(), 20);
	}

	public void atSingleStorePage() {
		this.atSingleStorePage = true;
	}

	@Override
	protected void onBitmapLoaded(String groupId, int position, Bitmap bitmap) {
		if (groupId.equals("bigphoto")) {
			if (storeProductPhotoBitmap == null) {
				storeProductPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
			}
			storeProductPhotoBitmap.put(position, bitmap);
		}

		((Activity) getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public void changeProductCategory(int catId) {
		this.productCategoryId = catId;
		notifyDataSetChanged();
	}

	public void changeStoreCategory(int catId) {
		this.storeCategoryId = catId;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View rowView;
		StoreProduct item = getItem(position);

		boolean isHide = false;

		// The two filters combine, so a row is hidden if it fails either the product filter or the
		// store filter.
		if (productCategoryId != -98) {

			if (productCategoryId >= 0 && item.categoryId != productCategoryId) {
				isHide = true;
			} else if (productCategoryId == -99 && !StoreProduct.isFavoriteProduct(item.productId)) {
				isHide = true;
			}
		}

		if (storeCategoryId != -98) {
			if (storeCategoryId >= 0 && item.storeObj.categoryId != storeCategoryId) {
				isHide = true;
			} else if (storeCategoryId == -99 && !Store.isFavoriteStore(item.storeObj.storeId)) {
				isHide = true;
			}
		}

		if (isHide) {
			// Blank rows are inflated fresh and never tagged, so a recycled blank view fails the
			// getTag check below and a real card layout is inflated in its place.
			rowView = LayoutInflater.from(this.getContext()).inflate(R.layout.layout_blank, parent, false);
			return rowView;
		} else if (convertView != null && convertView.getTag() != null) {
			rowView = convertView;
		} else {
			rowView = LayoutInflater.from(this.getContext()).inflate(R.layout.infl_bigphoto_text_item, parent, false);
			BigPhotoViewHolderItem viewHolder = new BigPhotoViewHolderItem(rowView);
			rowView.setTag(viewHolder);
		}
		Activity activity = (Activity) this.getContext();

		final BigPhotoViewHolderItem holder = (BigPhotoViewHolderItem) rowView.getTag();

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mainRL.getLayoutParams();
		params.topMargin = dp10;
		params.bottomMargin = dp10 / 2;
		params.leftMargin = dp10;
		params.rightMargin = dp10;

		holder.text.setText(item.productName);
		holder.text.setMaxLines(1);

		final MyImageView image = holder.img;
		if (item.productPhotoUrls.size() > 0) {
			// The extra sample value is 0 on API 11 and above, otherwise 2. It is passed to both
			// the view and the loader so that decoding follows the same setting.
			int sampleAdd = F.api11above() ? 0 : 2;
			image.sampleAdd = sampleAdd;
			// If the bitmap is already cached, it is posted to the view; otherwise the view stays
			// invisible until the async load calls onBitmapLoaded and the row is rebound.
			if (storeProductPhotoBitmap != null && storeProductPhotoBitmap.containsKey(position)) {
				image.post(new Runnable() {
					@Override
					public void run() {
						image.setImageBitmap(storeProductPhotoBitmap.get(position));
						image.setVisibility(View.VISIBLE);
					}
				});
			} else {
				image.setVisibility(View.INVISIBLE);
				String imgUrl = item.productPhotoUrls.get(0);
				loadUrlImageToCacheAsync("bigphoto", position, imgUrl, "sprod-", dpWidth, dpHeight, R.drawable.no_photo_avail, sampleAdd);
			}
			image.getLayoutParams().height = dpHeight;
		} else {
			image.setVisibility(View.INVISIBLE);
		}

		final MyImageView favimg = holder.favimg;
		favimg.setColorFilter(Color.WHITE);
		favimg.setImageAlpha(220);
		favimg.runAsync = false;
		if (StoreProduct.isFavoriteProduct(item.productId)) {
			favimg.setVisibility(View.VISIBLE);
			favimg.setupResourcePhoto(R.drawable.icon_star_blue, dp20, dp20);
		} else {
			favimg.setVisibility(View.GONE);
		}

		final MyImageView moneyimg = holder.moneyimg;
		moneyimg.setImageAlpha(220);
		moneyimg.runAsync = false;
		if (item.maxLeafPoints > 0) {
			moneyimg.setVisibility(View.VISIBLE);
			moneyimg.setupResourcePhoto(R.drawable.icon_coin, dp20, dp20);
		} else {
			moneyimg.setVisibility(View.GONE);
		}

		// The badge strip is shown only when at least one badge is visible.
		if (holder.favimg.getVisibility() == View.VISIBLE || holder.moneyimg.getVisibility() == View.VISIBLE) {
			holder.attrRL.setVisibility(View.VISIBLE);
		} else {
			holder.attrRL.setVisibility(View.GONE);
		}

		final TextView text2 = holder.text2;
		text2.setMaxLines(2);
		text2.setVisibility(View.VISIBLE);
		if (atSingleStorePage) {
			// The HTML description is reduced to plain text and cut to its first 300 characters
			// before the two-line limit applies.
			String str = Html.fromHtml(item.productDesc).toString();
			if (str.length() > 300) {
				str = str.substring(0, 300);
			}
			text2.setText(str);
		} else {
			text2.setText(item.storeObj.storeName);
		}

		holder.belowphotoRL.setVisibility(View.VISIBLE);

		final TextView lefttext = holder.lefttext;
		lefttext.setVisibility(View.VISIBLE);

		holder.centerline.setVisibility(View.VISIBLE);
		holder.lefttext2.setVisibility(View.GONE);

		double normalprice = item.normalPrice;
		double specialprice = item.discountedPrice;
		// The price text is built as normal price, then an optional discounted price. For example,
		// with currency "X", normal 10 and special 7.5, it reads "X 10 X 7.5", with the first part
		// struck through and the second part bold and colored.
		if (normalprice > 0d) {
			String str1 = item.storeObj.storeCurrency + " " + F.formatPrice2DecimalPointOrNone(normalprice);
			String normalPriceStr = str1;

			String str2 = "";
			if (item.unitOfMeasurement.length() > 0) {
				str2 = String.format(activity.getString(R.string.per_x), item.unitOfMeasurement);
			}
			String unitStr = str2;

			String str3 = "";
			if (specialprice > 0d && specialprice < normalprice) {
				str3 = " " + item.storeObj.storeCurrency + " " + F.formatPrice2DecimalPointOrNone(specialprice);
				str1 = str1 + str3;

				// The center line is hidden only when a valid discount is shown.
				holder.centerline.setVisibility(View.GONE);
			}

			lefttext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			lefttext.setText(str1);
			if (str3.length() > 0) {
				LeafUI.textviewMakeStrikethrough(lefttext, normalPriceStr);
				LeafUI.textviewMakeBold(lefttext, str3);
				LeafUI.textviewSetColor(lefttext, str3, activity.getResources().getColor(R.color.leafblue));
			}

			int vspacerHigher = LeafUI.convertDpToPx(activity, 15);
			int vspacerLower = LeafUI.convertDpToPx(activity, 7);

			final TextView lefttext2 = holder.lefttext2;
			if (unitStr.length() > 0) {
				lefttext2.setText(unitStr);
				lefttext2.setVisibility(View.VISIBLE);
				lefttext2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

				// The padding is tighter when a unit line takes extra vertical space. The discount
				// or category branch below may overwrite the top and bottom padding again.
				holder.belowphotoRL.setPadding(dp10, vspacerLower, dp10, vspacerLower);
			} else {
				lefttext2.setVisibility(View.GONE);
				holder.belowphotoRL.setPadding(dp10, vspacerHigher, dp10, vspacerHigher);
			}
		} else {
			if (atSingleStorePage) {
				lefttext.setVisibility(View.GONE);
			} else {
				lefttext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				// Distance is shown only when lat and lng are both non-zero and a distance is
				// known; "0.#" turns 3.46 into "3.5" and 2.0 into "2".
				if (item.storeObj.lat != 0d && item.storeObj.lng != 0d && item.storeObj.distanceKm != Double.MAX_VALUE) {
					DecimalFormat df = new DecimalFormat("0.#");
					lefttext.setText(String.format(activity.getString(R.string.x_km_from_you), df.format(item.storeObj.distanceKm)).toUpperCase());
				} else {
					lefttext.setVisibility(View.GONE);
				}
			}
		}

		final TextView righttext = holder.righttext;
		righttext.setVisibility(View.VISIBLE);

		if (normalprice > 0d && specialprice > 0 && specialprice < normalprice) {
			// Rounding the paid fraction up rounds the saving down. For example, 6.66 over 10
			// gives 66.6, ceil gives 67, so the saving shown is 33%.
			int savePercent = (int) Math.ceil(specialprice / normalprice * 100);
			savePercent = 100 - savePercent;
			righttext.setText(activity.getString(R.string.discount).toUpperCase() + "\n" + savePercent + "%");

			RelativeLayout relmain = holder.belowphotoRL;
			int vspacerHigher = LeafUI.convertDpToPx(activity, 10);
			// Keeps the left and right padding from the price branch and replaces only the
			// vertical padding with 10dp.
			relmain.setPadding(relmain.getPaddingLeft(), vspacerHigher, relmain.getPaddingRight(), vspacerHigher);
		} else {
			if (atSingleStorePage) {
				righttext.setVisibility(View.GONE);
			} else {
				// When there is no discount, the right text shows the store's category name, and
				// the vertical padding is set to 15dp.
				righttext.setText(item.storeObj.categoryName.toUpperCase());

				RelativeLayout relmain = holder.belowphotoRL;
				int vspacerLower = LeafUI.convertDpToPx(activity, 15);
				relmain.setPadding(relmain.getPaddingLeft(), vspacerLower, relmain.getPaddingRight(),
						vspacerLower);
			}
		}

		return rowView;
	}

}
