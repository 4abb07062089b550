/*
 * Lists the users whose ids appear in Settings.blocked after a settings refresh, reading each
 * one's name and photo from the local users table. Each row shows a profile thumbnail and a
 * display name. Tapping a row unblocks that user asynchronously, and the callback removes the row.
 * When no rows are left, or none existed to begin with, a "none at the moment" placeholder is
 * shown.
 */
package com.leaf.app.settings;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.Settings;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

public class BlockedUserActivity extends LeafActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_linearlayout);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(R.string.blocked_user);

		__refreshSettingsBeforeDisplayUI(new Runnable() {
			@Override
			public void run() {
				setupPage();
			}
		});
	}
	
	@Override
	protected void setupPage() {
		final LinearLayout parent = (LinearLayout) findViewById(R.id.mainContent);

		// An empty list skips the query, since "IN ()" with nothing inside is not valid SQL.
		if(Settings.blocked.length()==0){
			__addNoneAtTheMomentTextView(parent);
			return;
		}

		final DB db = DB.getInstance(ctx);
		try{
			// The read runs inside a transaction, and the finally block always ends it, even if
			// reading a row throws.
			db.beginTransaction(false);

			// Settings.blocked is pasted straight into the IN clause, so it must already be a
			// comma-separated list of ids.
			Cursor cursor = db.rawQuery("SELECT * FROM users WHERE userid IN (" + Settings.blocked + ")");
			if(cursor.getCount()>0){
				// 50dp is converted to pixels once for every thumbnail, for example 100px on a 2x
				// density screen.
				int thumbnailSize = LeafUI.convertDpToPx(ctx, 50);
				for(cursor.moveToFirst(); cursor.isAfterLast() == false; cursor.moveToNext()){
					final View itemView = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_text_thumbnail_view, parent, false);

					final int uid = cursor.getInt(cursor.getColumnIndex("userid"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String contactname = cursor.getString(cursor.getColumnIndex("contact_name"));
					// A non-empty contact name is preferred over the user's own name.
					String fullname = contactname.length() > 0 ? contactname : name;

					itemView.findViewById(R.id.text).setVisibility(View.GONE);
					itemView.findViewById(R.id.date).setVisibility(View.GONE);
					MyImageView img = (MyImageView) itemView.findViewById(R.id.img);
					img.setVisibility(View.VISIBLE);
					img.setupProfilePhoto(uid, thumbnailSize);
					itemView.findViewById(R.id.centertext).setVisibility(View.VISIBLE);
					((TextView)itemView.findViewById(R.id.centertext)).setText(fullname);
					itemView.findViewById(R.id.borderbtm).setVisibility(View.VISIBLE);

					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The row is removed only in the completion callback, so it stays
							// visible while the request is pending.
							API.unblockUserAsync(ctx, uid, new Runnable() {
								@Override
								public void run() {
									parent.removeView(itemView);
									// The placeholder appears only when the last row is removed.
									if(parent.getChildCount()==0){
										__addNoneAtTheMomentTextView(parent);
									}
								}
							}, true);
						}
					});

					parent.addView(itemView);
				}
			}else{
				__addNoneAtTheMomentTextView(parent);
			}
			cursor.close();

			db.setTransactionSuccessful();
		}finally {
			db.endTransaction();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed(){
		if(__onBackPressedBehaviors()==false){
			return;
		}
		
		super.onBackPressed();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
