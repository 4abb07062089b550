/*
 * Fills each row of a list of in/out records with a text-and-thumbnail layout. It checks three
 * record kinds in order: access card, visitor, then generic, and shows only the first one that is
 * non-null. getView reuses a row through its tagged holder, writes the texts and a top-right
 * label, and for visitor and generic rows either shows a photo from visitorPhotoBitmap or starts
 * an asynchronous load. When a load finishes, onBitmapLoaded stores the bitmap under the row
 * position and asks the list to redraw on the UI thread, so the next getView finds it in the map.
 * The context must be an Activity, since it is cast to one.
 */
package com.leaf.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.app.obj.InOutRecord;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.F;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.viewholder.TextAndThumbnailViewHolderItem;

import java.util.LinkedHashMap;
import java.util.List;

public class InOutRecordArrayAdapter extends com.leaf.common.adapter.MyArrayAdapter<InOutRecord>
{
    /**
     * Downloaded thumbnails keyed by list position, not by record; visitor and generic rows both
     * fill it under the "visitorphoto" type, and this class only ever adds to it.
     */
    private LinkedHashMap<Integer, Bitmap> visitorPhotoBitmap = new LinkedHashMap<Integer, Bitmap>();

    public InOutRecordArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public InOutRecordArrayAdapter(Context context, int textViewResourceId, List<InOutRecord> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    protected void onBitmapLoaded(String type, int position, Bitmap result) {
        // Only the "visitorphoto" type that getView requests is cached; any other type is just
        // logged, but the redraw below still runs.
        if (type.equals("visitorphoto")) {
            if (visitorPhotoBitmap == null) {
                visitorPhotoBitmap = new LinkedHashMap<>();
            }
            visitorPhotoBitmap.put(position, result);
        } else {
            F.log("onBitmapLoaded type " + type);
        }

        // The redraw is posted to the UI thread in case the result arrives on another thread;
        // notifyDataSetChanged makes getView run again and pick up the stored bitmap.
        Activity context = (Activity)getContext();
        context.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        InOutRecord item = getItem(position);

        View view;
        TextAndThumbnailView textAndThumbnailView;
        TextAndThumbnailViewHolderItem holder;

        // A recycled row is reused only when it carries a holder tag; otherwise a fresh layout is
        // inflated and its holder stored as the tag for later reuse.
        if ((convertView != null) && (convertView.getTag() != null))
        {
            view = convertView;
            holder = (TextAndThumbnailViewHolderItem)view.getTag();
        }
        else
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.infl_text_thumbnail_view, parent, false);
            holder = new TextAndThumbnailViewHolderItem(view);
            view.setTag(holder);
        }

        // A new wrapper is built on every call, but it works on the reused view and holder, so
        // every field below must be set again for each record.
        textAndThumbnailView = new TextAndThumbnailView(getContext(), view, holder);

        if (item.accessCardRecord!=null) {
            // The card name is used when non-empty, else the two numbers joined by a space; for
            // example an empty name with num1 "A" and num2 "12" gives "A 12".
            String line1 = item.accessCardRecord.card_name.length()>0?item.accessCardRecord.card_name:(item.accessCardRecord.num1 + " " + item.accessCardRecord.num2);
            String line2 = item.accessCardRecord.group_name;
            // line2 grows from the group name: group "Block B", guardhouse "Main" and lane "L1"
            // give "Block B : Main" with "L1" on a second line; empty parts are skipped.
            if (item.accessCardRecord.guardhouse_name.length()>0) {
                line2 += " : " + item.accessCardRecord.guardhouse_name;
            }
            if (item.accessCardRecord.lane_name.length()>0) {
                line2 += "\n" + item.accessCardRecord.lane_name;
            }
            textAndThumbnailView.setText(line1, line2, item.accessCardRecord.entry_date);
            // Any direction other than "in" or "out" clears the label, so a recycled row does not
            // keep the previous record's text.
            if (item.accessCardRecord.direction.equals("in")) {
                textAndThumbnailView.setTopRightMiniText(R.string.in);
            } else if (item.accessCardRecord.direction.equals("out")) {
                textAndThumbnailView.setTopRightMiniText(R.string.out);
            } else {
                textAndThumbnailView.setTopRightMiniText("");
            }

            // Status 1 shows a green tick; every other status value shows a cross.
            if (item.accessCardRecord.status==1) {
                textAndThumbnailView.getRightImageView().setImageResource(R.drawable.icon_tick_green);
            } else {
                textAndThumbnailView.getRightImageView().setImageResource(R.drawable.icon_cross2);
            }
            textAndThumbnailView.getRightImageView().setPadding(20,20,20,20);
            textAndThumbnailView.getRightImageView().setImageAlpha(200);
        }
        else if (item.visitorRecord!=null) {
            String line2 = item.visitorRecord.group_name;
            if (item.visitorRecord.in_guardhouse_name.length()>0) {
                line2 += " : " + item.visitorRecord.in_guardhouse_name;
            }
            final String line1;
            if (item.visitorRecord.visitor_type.equals("resident")) {
                line1 = item.visitorRecord.visitor_name + " (" + getContext().getString(R.string.id_card) + ")";
            } else {
                line1 = "" + item.visitorRecord.visitor_name;
            }
            String extra = item.visitorRecord.entry_date;
            // With both times known, the third text becomes two lines: the in label with
            // entry_date and the out label with left_date, each joined by "  @  ". Otherwise it is
            // entry_date alone.
            if (item.visitorRecord.has_in_out_time==1) {
                extra = getContext().getString(R.string.in) + "  @  " + extra;
                extra += "\n" + getContext().getString(R.string.out) + "  @  " + item.visitorRecord.left_date;
            }
            textAndThumbnailView.setText(line1, line2, extra);
            // A positive visitor_type_translated is used as a string resource id; otherwise the
            // raw visitor_type is shown. Both are capitalized.
            if (item.visitorRecord.visitor_type_translated>0) {
                textAndThumbnailView.setTopRightMiniText(F.capitalizeFirstChar(getContext().getString(item.visitorRecord.visitor_type_translated)));
            } else {
                textAndThumbnailView.setTopRightMiniText(F.capitalizeFirstChar(item.visitorRecord.visitor_type));
            }

            final MyImageView imageView = textAndThumbnailView.getRightImageView();
            // Prefer the face photo, then the number plate photo, then the ID card photo
            String photo;
            if (item.visitorRecord.face_photo.length()>0) {
                photo = item.visitorRecord.face_photo;
            } else if (item.visitorRecord.numplate_photo.length()>0) {
                photo = item.visitorRecord.numplate_photo;
            } else if (item.visitorRecord.ic_photo.length()>0) {
                photo = item.visitorRecord.ic_photo;
            } else {
                photo = "";
            }
            // With a cached bitmap, the image is set in a post queued on the view's thread.
            // Without one, the view is made INVISIBLE, which keeps its space, and a 40dp square
            // image is requested under this position. When there is no photo at all, GONE removes
            // the space.
            if (photo.length()>0) {
                if (visitorPhotoBitmap!=null && visitorPhotoBitmap.containsKey(position)) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(visitorPhotoBitmap.get(position));
                            imageView.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                    final int width = LeafUI.convertDpToPx(getContext(), 40);
                    final int height = width;
                    loadUrlImageToCacheAsync("visitorphoto", position, photo, "vis-", width, height, 0, 0);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }

            imageView.setPadding(20,20,20,20);
            imageView.setImageAlpha(200);
        }
        else if (item.genericInOutRecord!=null) {
            // Generic rows pass null as the third text and follow the same photo steps as visitor
            // rows, sharing the same cache and "visitorphoto" type.
            textAndThumbnailView.setText(item.genericInOutRecord.line1, item.genericInOutRecord.line2, null);
            textAndThumbnailView.setTopRightMiniText(F.capitalizeFirstChar(item.genericInOutRecord.type));

            final MyImageView imageView = textAndThumbnailView.getRightImageView();
            String photo = item.genericInOutRecord.photo_url;
            if (photo.length()>0) {
                if (visitorPhotoBitmap!=null && visitorPhotoBitmap.containsKey(position)) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(visitorPhotoBitmap.get(position));
                            imageView.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                    final int width = LeafUI.convertDpToPx(getContext(), 40);
                    final int height = width;
                    loadUrlImageToCacheAsync("visitorphoto", position, photo, "vis-", width, height, 0, 0);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }

            imageView.setPadding(20,20,20,20);
            imageView.setImageAlpha(200);
        }
        // The returned row is made non-clickable.
        textAndThumbnailView.toView().setClickable(false);
        return textAndThumbnailView.toView();
    }
}
