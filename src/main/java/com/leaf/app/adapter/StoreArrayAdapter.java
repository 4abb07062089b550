/*
 * Fills each row of a store list with a large photo, name, description, favorite and cart badges,
 * distance and category name, and filters rows by the current category. Filtering hides rows
 * rather than removing them: a hidden row is a blank layout. The photo and cart count load in the
 * background. When no value is cached for a position, getView starts a photo load or a database
 * thread. Then onBitmapLoaded, or the thread's UI-thread callback, fills storePhotoBitmap or
 * storeCartItems and calls notifyDataSetChanged, so getView runs again and reads the cached value.
 * changeCategory and clearStoreCartItemsCache change state that the next getView pass reads.
 */
package com.leaf.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.Store;
import com.leaf.app.store.StoresActivity;
import com.leaf.app.util.F;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StoreArrayAdapter extends com.leaf.common.adapter.MyArrayAdapter<Store>
{
    /**
     * The default shows every store.
     */
    private int categoryId = StoresActivity.CATEGORY_ALL_ID;
    /**
     * Pixel sizes computed once in init. dpWidth is the screen width from LeafUI and dpHeight is
     * 210dp, together the photo's target size; dp10 and dp20 size the margins and badges.
     */
    private int dpWidth, dpHeight, dp10, dp20;
    /**
     * Loaded store photos keyed by list position.
     */
    private LinkedHashMap<Integer, Bitmap> storePhotoBitmap = new LinkedHashMap<Integer, Bitmap>();
    /**
     * Cart item counts keyed by list position. A missing key triggers a database load, and null
     * after clearStoreCartItemsCache means every row reloads.
     */
    private LinkedHashMap<Integer, Integer> storeCartItems = new LinkedHashMap<Integer, Integer>();

    public StoreArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        init();
    }

    public StoreArrayAdapter(Context context, int textViewResourceId, List<Store> objects) {
        super(context, textViewResourceId, objects);
        init();
    }

    /**
     * Both constructors call this after super, so getContext is already set; the cast requires an
     * Activity context.
     */
    private void init()
    {
        dp10 = LeafUI.convertDpToPx(getContext(), 10);
        dpHeight = LeafUI.convertDpToPx(getContext(), 210);
        dpWidth = LeafUI.getScreenWidth((Activity)getContext());
        dp20 = LeafUI.convertDpToPx(getContext(), 20);
    }

    @Override
    protected void onBitmapLoaded(String type, int position, Bitmap result) {
        // Only "bigphoto" results are kept; the redraw below runs for any type.
        if (type.equals("bigphoto")) {
            if (storePhotoBitmap == null) {
                storePhotoBitmap = new LinkedHashMap<>();
            }
            storePhotoBitmap.put(position, result);
        }

        Activity context = (Activity)getContext();
        context.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The data set itself is not filtered; the redraw makes getView hide or show each row against
     * the new category.
     */
    public void changeCategory(int categoryId)
    {
        this.categoryId = categoryId;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final Store item = getItem(position);
        View view;

        // CATEGORY_ALL_ID shows every store, CATEGORY_FAV_ID only favorite stores, any other non-negative value a single category
        boolean hide = (categoryId!=StoresActivity.CATEGORY_ALL_ID) && ((categoryId >= 0 && item.categoryId!=categoryId) || ((categoryId==StoresActivity.CATEGORY_FAV_ID) && !Store.isFavoriteStore(item.storeId)));
        // For example, a selected category 3 hides a store in category 5. A hidden row is a fresh
        // blank layout that this code gives no holder tag, so if it is later recycled the tag
        // check below inflates a new store row.
        if (hide) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.layout_blank, parent, false);
            return view;
        }

        BigPhotoViewHolderItem holder;

        if ((convertView != null) && (convertView.getTag() != null))
        {
            view = convertView;
            holder = (BigPhotoViewHolderItem)view.getTag();
        }
        else
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.infl_bigphoto_text_item, parent, false);
            holder = new BigPhotoViewHolderItem(view);
            view.setTag(holder);
        }

        final Activity context = (Activity)getContext();

        final MyImageView favimg = holder.favimg;
        // Badges are reset on every call because the holder may come from a recycled row that
        // showed another store.
        favimg.setColorFilter(0xFFFFFFFF);
        favimg.setImageAlpha(220);
        favimg.runAsync = false;
        if (Store.isFavoriteStore(item.storeId)) {
            favimg.setVisibility(View.VISIBLE);
            favimg.setupResourcePhoto(R.drawable.icon_star_blue, dp20, dp20);
        } else {
            favimg.setVisibility(View.GONE);
        }

        MyImageView cartimg = holder.cartimg;
        cartimg.setColorFilter(0xFFFFFFFF);
        cartimg.setImageAlpha(220);
        cartimg.runAsync = false;
        // A known count above zero shows the cart icon and number, and a known zero hides both.
        // With no known count, the count is loaded in the background and both stay hidden until
        // the redraw.
        if (storeCartItems!=null && storeCartItems.containsKey(position)) {
            Integer cartcnt = storeCartItems.get(position);
            if (cartcnt>0) {
                cartimg.setVisibility(View.VISIBLE);
                cartimg.setupResourcePhoto(R.drawable.icon_cart, dp20, dp20);
                holder.cartcnt.setVisibility(View.VISIBLE);
                holder.cartcnt.setText("" + cartcnt);
            } else {
                holder.cartcnt.setVisibility(View.GONE);
                cartimg.setVisibility(View.GONE);
            }
        } else {
            loadCartItemsAsync(position, item.storeId);
            holder.cartcnt.setVisibility(View.GONE);
            cartimg.setVisibility(View.GONE);
        }

        // The badge strip is shown only if at least one of the two badges ended up visible.
        if (holder.cartimg.getVisibility()==View.VISIBLE || holder.favimg.getVisibility()==View.VISIBLE) {
            holder.attrRL.setVisibility(View.VISIBLE);
        } else {
            holder.attrRL.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.mainRL.getLayoutParams();
        // Margins are 10dp on the top and sides and 5dp on the bottom.
        params.topMargin=dp10;
        params.bottomMargin=dp10/2;
        params.leftMargin=dp10;
        params.rightMargin=dp10;

        holder.text.setText(item.storeName);
        holder.text.setMaxLines(1);

        holder.text2.setVisibility(View.VISIBLE);
        holder.text2.setMaxLines(2);
        holder.text2.setText(item.storeDesc);

        final MyImageView imageView = holder.img;
        imageView.getLayoutParams().height = dpHeight;

        if (item.storePhotoUrls.size()>0) {
            // Only the first photo URL is used.
            final String url = item.storePhotoUrls.get(0);
            final int width = dpWidth;
            final int height = dpHeight;
            final int errorRes = R.drawable.no_photo_avail;
            final int loadFlags = F.api11above() ? 0 : 2;
            // A cached bitmap is set in a queued post. Otherwise the image stays INVISIBLE while
            // the load runs, with the no-photo drawable passed as the error resource.
            if (storePhotoBitmap!=null && storePhotoBitmap.containsKey(position)) {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(storePhotoBitmap.get(position));
                        imageView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                imageView.setVisibility(View.INVISIBLE);
                loadUrlImageToCacheAsync("bigphoto", position, url, "store-", width, height, errorRes, loadFlags);
            }
        } else {
            imageView.setVisibility(View.INVISIBLE);
        }

        holder.belowphotoRL.setVisibility(View.VISIBLE);

        TextView lefttext = holder.lefttext;
        // Double.MAX_VALUE marks an unknown distance and hides the text. The "0.#" pattern keeps
        // at most one decimal: 3.46 becomes "3.5" and 2.0 becomes "2", which is put into the
        // template and upper-cased.
        if (item.distanceKm!=Double.MAX_VALUE) {
            double roundDistance = item.distanceKm;
            String pattern = "0.#";
            DecimalFormat decimalFormat = new DecimalFormat(pattern);
            String formattedValue = decimalFormat.format(roundDistance);
            lefttext.setVisibility(View.VISIBLE);
            String template = context.getString(R.string.x_km_from_you);
            String final_string = String.format(template, formattedValue);
            lefttext.setText(final_string.toUpperCase());
        } else {
            lefttext.setVisibility(View.GONE);
        }

        TextView righttext = holder.righttext;
        righttext.setVisibility(View.VISIBLE);
        // The translation key is looked up as a string resource; a positive id gives the localized
        // name, otherwise the stored categoryName is shown.
        int categoryNameResId = LeafUtility.getStringResourceIdByString(context, item.categoryNameTranslationKey);
        String categoryName = categoryNameResId>0 ? context.getString(categoryNameResId) : item.categoryName;
        righttext.setText(categoryName.toUpperCase());

        return view;
    }

    /**
     * Setting null rather than emptying the map makes every later lookup miss, so getView reloads
     * each count; the map is rebuilt in the UI callback of loadCartItemsAsync.
     */
    public void clearStoreCartItemsCache()
    {
        storeCartItems = null;
    }

    /**
     * Runs the query on a new thread so the list does not wait for the database. Each call starts
     * its own thread, so several can run for one position if getView repeats before a result is
     * stored.
     */
    private void loadCartItemsAsync(final int position, final int storeid)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DB db = DB.getInstance(getContext());
                String sql = "SELECT items FROM cart WHERE storeid = " + storeid;
                String items = db.queryDBFor1Item(sql);
                int count=0;
                // The items column holds a JSON array. A length of 2 or less, as with "[]" or an
                // empty string, counts as zero, and so does unparsable text; "[{...},{...}]" gives
                // 2.
                if (items.length()>2) {
                    try
                    {
                        JSONArray jarr = new JSONArray(items);
                        count = jarr.length();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final int cartCount = count;
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The map is written only on the UI thread, where getView also reads it,
                        // and is recreated here if it was cleared.
                        if (storeCartItems==null) {
                            storeCartItems = new LinkedHashMap<>();
                        }
                        storeCartItems.put(position, cartCount);
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
}
