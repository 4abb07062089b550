/*
 * Runs a swipeable image tour where each page pairs a drawable with a title, and unlocks the done
 * button only once the last page is shown. onCreate inflates the layout, disables the done button
 * with a swipe prompt, then defers the rest to setupPage. setupPage fills two parallel page lists,
 * builds the gallery over them and wires a page-change listener that updates the title and unlocks
 * the button. The back key is swallowed, so the done button is the only way out.
 */
package com.leaf.app.main;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.leaf.app.R;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.common.uiobject.PhotoGalleryView;

import java.util.ArrayList;

public class EcoWorldAppTourActivity extends LeafActivity
{
	/**
	 * One entry per page. resids and titles must grow together so that index i of each describes
	 * the same page, because onPageSelected looks up titles by pager position.
	 */
	private ArrayList<Integer> resids = new ArrayList<>();
	private ArrayList<String> titles = new ArrayList<>();

	private Button doneBtn;
	private PhotoGalleryView photoGalleryView;
	private LinearLayout mainContent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ecoworld_apptour);

		mainContent = findViewById(R.id.mainContent);

		doneBtn = findViewById(R.id.doneBtn);
		doneBtn.setEnabled(false);
		doneBtn.setBackgroundColor(Color.TRANSPARENT);
		doneBtn.setText(R.string.swipe_left);

		noWindowHeader = true;
		__setupWindowTitle("App Tour");
		__delaySetupPage();
	}

	@Override
	protected void setupPage()
	{
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				F.toast(ctx, R.string.welcome);
			}
		});

		resids.add(R.drawable.ewtour1);
		titles.add(getString(R.string.news));

		resids.add(R.drawable.ewtour2);
		titles.add(getString(R.string.news));

		resids.add(R.drawable.ewtour3);
		titles.add(getString(R.string.invite_guest_appspecific));

		resids.add(R.drawable.ewtour4);
		titles.add(getString(R.string.invite_guest_appspecific));

		resids.add(R.drawable.ewtour5);
		titles.add(getString(R.string.feedback_enquiry));

		resids.add(R.drawable.ewtour6);
		titles.add(getString(R.string.feedback_enquiry));

		resids.add(R.drawable.ewtour7);
		titles.add(getString(R.string.feedback_groupchat));

		// The two smart lock pages are added only when this setting is 1, giving 11 pages instead
		// of 9.
		if (Settings.iwantto_show_smart_lock == 1) {
			resids.add(R.drawable.ewtour8);
			titles.add(getString(R.string.smart_lock));

			resids.add(R.drawable.ewtour9);
			titles.add(getString(R.string.smart_lock));
		}

		resids.add(R.drawable.ewtour10);
		titles.add(getString(R.string.wall));

		resids.add(R.drawable.ewtour11);
		titles.add(getString(R.string.wall));

		// 20dp in pixels. The pager gets this padding on three sides and double (40dp) at the
		// bottom.
		int p = UI.convertDpToPx(ctx, 20);

		photoGalleryView = new PhotoGalleryView(ctx, mainContent, 0);
		photoGalleryView.imageScaleType = ImageView.ScaleType.CENTER_INSIDE;
		photoGalleryView.view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		photoGalleryView.setPhotosFromResource(resids);
		photoGalleryView.awesomePager.setPadding(p, p, p, p * 2);

		photoGalleryView.awesomePager.setBackgroundColor(Color.TRANSPARENT);
		photoGalleryView.startGallery(0);
		photoGalleryView.onPhotoClickListener = new PhotoGalleryView.PhotoGalleryViewOnPhotoClick() {

			@Override
			public void onPhotoClick(int resid, String path)
			{
				// Tapping a photo advances one page. On the last page next equals the page count,
				// so the tap does nothing.
				int next = photoGalleryView.awesomePager.getCurrentItem() + 1;

				if (next < resids.size()) {
					photoGalleryView.awesomePager.setCurrentItem(next, true);
				}
			}
		};

		photoGalleryView.awesomePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position)
			{
				if (titles.size() > position) {
					__setText(R.id.tv, titles.get(position));
				}

				// Fires on the final page, e.g. position 10 of 11. Nothing resets the button
				// afterwards, so it stays enabled if the user swipes back.
				if ((position + 1) == titles.size())
				{
					doneBtn.setEnabled(true);
					doneBtn.setText(R.string.get_started);
					doneBtn.setBackgroundColor(getResources().getColor(R.color.appPrimaryColor));
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// photoGalleryView is assigned only in setupPage, so it can still be null if the activity
		// is destroyed before that runs.
		if (photoGalleryView != null) {
			photoGalleryView.destroy();
		}
	}

	@Override
	public void onBackPressed()
	{
	}
}
