/*
 * Shows a dialog listing stored contact-directory entries flagged is_police_bantuan, optionally
 * narrowed to one group, and refreshes the local table from the server. setupPage draws from the
 * database and then calls the API; a successful response replaces the contact_directory table and
 * redraws. contactArray is shared state: refreshList rebuilds it from the database each time, and
 * selectGroup reads it to find which groups are present. Switching group through setCurrentGroupId
 * redraws and refetches, and such a switch can happen from inside refreshList itself.
 */
package com.leaf.app.main;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.R;
import com.leaf.app.database.DB;
import com.leaf.app.obj.DbContactDirectory;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.LeafDialog;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.UI;

import java.util.ArrayList;

import org.json.JSONException;

public class EcoWorldPoliceBantuanDialog extends LeafDialog
{
	private ArrayList<DbContactDirectory> contactArray = new ArrayList<>();
	private LinearLayout mainContent;

	/**
	 * 0 means all groups. Because it starts at 0, a constructor group_id of 0 makes
	 * setCurrentGroupId a no-op, so no subtitle is set there.
	 */
	private int _currentGroupId = 0;

	public EcoWorldPoliceBantuanDialog(Context context, int group_id) {
		super(context);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_title_scrollview);

		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);

		LinearLayout mainContent = (LinearLayout)findViewById(R.id.ll);
		this.mainContent = mainContent;

		setCurrentGroupId(group_id);

		this.setupPage();
	}

	protected void setupPage()
	{
		refreshList();
		refreshApi();
	}

	public void setSubtitle(String s) {
		((TextView) this.findViewById(R.id.title)).setText("Polis Bantuan\n" + s);
	}

	private void refreshApi()
	{
		API.postAsync(ctx, "iwantto/contact-directory.php", "get=1", new API.APIResponseHandler()
		{
			@Override
			public void processResponse(API.APIResponse apiresponse) {
				if (apiresponse.ok())
				{
					try
					{
						// The parsed list is held only briefly. refreshList clears contactArray
						// and reloads it from the database, so what is shown always comes from the
						// table.
						contactArray = DbContactDirectory.fromJsonArray(apiresponse.obj.getJSONArray("contacts"));
						DB db = DB.getInstance(ctx);

						try
						{
							// Old rows are deleted and new ones inserted in one transaction. If
							// any statement throws, setTransactionSuccessful is skipped before
							// endTransaction.
							db.beginTransaction(true);
							db.execute("DELETE FROM contact_directory");
							for (int i = 0; i < contactArray.size(); i++)
								db.execute(contactArray.get(i).getInsertQuery());
							db.setTransactionSuccessful();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally {
							db.endTransaction();
						}

						refreshList();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void setCurrentGroupId(int groupId) {
		// Returning early when the group is unchanged also ends the refreshList and selectGroup
		// recursion traced in refreshList.
		if (_currentGroupId == groupId) return;

		_currentGroupId = groupId;
		if (groupId == 0) {
			setSubtitle(getString(R.string.all_groups));
		}
		else {
			setSubtitle(DB.getGroupName(ctx, _currentGroupId));
		}

		refreshList();
		refreshApi();
	}

	/**
	 * Collects the distinct id_group values of the loaded contacts in first-seen order, e.g.
	 * groups 5, 5, 7 give [5, 7]. Returns false when no contacts are loaded. With exactly one
	 * group it switches to that group, which redraws the list; with show_dialog it opens a picker
	 * over the collected groups.
	 */
	private boolean selectGroup(boolean show_dialog) {
		if (contactArray.size() <= 0) {
			return false;
		}

		ArrayList<Integer> _groups = new ArrayList<>();
		for (int i = 0; i < contactArray.size(); i++) {
			DbContactDirectory cd = contactArray.get(i);
			if (_groups.contains(cd.id_group)) continue;
			_groups.add(cd.id_group);
		}

		if (_groups.size() <= 0) {
			return false;
		}

		if (_groups.size() == 1) {
			setCurrentGroupId(_groups.get(0));
		}

		if (show_dialog)
		{
			// show dialog to let user choose which group...
			UI.showSelectGroupDialog(getOwnerActivity(), _currentGroupId, _groups, false, false, null, true, false, new UI.GroupChangedListener() {

				@Override
				public void newGroupId(int groupId) {
					if (groupId != _currentGroupId) {
						setCurrentGroupId(groupId);
					}
				}
			});
		}

		return true;
	}

	private void refreshList() {
		mainContent.removeAllViews();
		contactArray.clear();

		DB db = DB.getInstance(ctx);

		try {
			db.beginTransaction(false);

			// The join with groups drops contacts whose group has no row in groups.
			String sql = "SELECT cd.*, g.groupname FROM contact_directory cd, groups g WHERE g.groupid = cd.id_group ";

			sql += "AND cd.is_police_bantuan = 1 ";

			Cursor c = db.rawQuery(sql);
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				DbContactDirectory o = new DbContactDirectory(ctx, c);
				contactArray.add(o);
				c.moveToNext();
			}
			c.close();

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}

		// With no contacts, the owner activity supplies a placeholder view, so the owner must be a
		// LeafActivity.
		if (contactArray.size() == 0)
		{
			LeafActivity act = (LeafActivity)getOwnerActivity();
			View vd = act.__addNoneAtTheMomentTextView(null);
			mainContent.addView(vd);
		}
		else {
			// Trace: all contacts are in group 5 and _currentGroupId is 0. selectGroup calls
			// setCurrentGroupId(5), which calls refreshList again. There selectGroup calls
			// setCurrentGroupId(5), which returns at once, and that inner pass draws the rows.
			// Back here the group differs from groupBefore, so this pass stops.
			int groupBefore = _currentGroupId;
			if (this.selectGroup(false)) {
				this.findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectGroup(true);
					}
				});
			}

			// A group switch inside selectGroup has already redrawn the list.
			if (_currentGroupId != groupBefore) return;

			int p = UI.convertDpToPx(ctx, 10);

			for (int i = 0; i < contactArray.size(); i++)
			{
				final DbContactDirectory cd = contactArray.get(i);
				// A group id of 0 shows contacts from every group.
				if (_currentGroupId > 0) {
					if (cd.id_group != _currentGroupId) continue;
				}

				TextAndThumbnailView v = new TextAndThumbnailView(ctx, mainContent);
				// Email and address are appended as extra lines only when non-empty, e.g. a phone
				// and an address give two lines. setMaxLines(3) fits all three parts.
				String description = cd.phone_number;
				if (cd.email_address.length() > 0) {
					description += "\n" + cd.email_address;
				}
				if (cd.address.length() > 0) {
					description += "\n" + cd.address;
				}

				v.setText(cd.contact_name, description, null);
				v.viewHolder.text.setMaxLines(3);
				v.setTopRightMiniText("     ");

				// The phone icon and its direct-dial tap appear only for contacts with a phone
				// number.
				if (cd.phone_number.length() > 0)
				{
					v.getRightImageView().setImageResource(R.drawable.icon_phone);
					v.getRightImageView().setPadding(p, p, p, p);
					v.getRightImageView().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							F.dialPhonenumber(getOwnerActivity(), cd.phone_number);
						}
					});
				}

				v.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// labels and r are filled in step, so entry i of each describes the same
						// action. A phone number yields two actions: call and copy.
						ArrayList<String> labels = new ArrayList<>();
						ArrayList<Runnable> r = new ArrayList<>();

						if (cd.phone_number.length() > 0)
						{
							labels.add(getString(R.string.call) + " " + cd.phone_number);
							r.add(new Runnable() {
								@Override
								public void run() {
									F.dialPhonenumber(getOwnerActivity(), cd.phone_number);
								}
							});

							labels.add(getString(R.string.copy) + " " + cd.phone_number);
							r.add(new Runnable() {
								@Override
								public void run() {
									F.copyText(getOwnerActivity(), cd.phone_number);
									F.toast(ctx, R.string.copied);
								}
							});
						}

						if (cd.email_address.length() > 0)
						{
							labels.add(getString(R.string.copy) + " " + cd.email_address);
							r.add(new Runnable() {
								@Override
								public void run() {
									F.copyText(getOwnerActivity(), cd.email_address);
									F.toast(ctx, R.string.copied);
								}
							});
						}

						if (cd.address.length() > 0)
						{
							labels.add(getString(R.string.copy) + " " + cd.address);
							r.add(new Runnable() {
								@Override
								public void run() {
									F.copyText(getOwnerActivity(), cd.address);
									F.toast(ctx, R.string.copied);
								}
							});
						}

						// A contact with no phone, email or address gets no dialog.
						if (labels.size() > 0)
						{
							UI.showSelectionDialog(getOwnerActivity(), getString(R.string.actions), labels.toArray(new String[0]), r.toArray(new Runnable[0]));
						}
					}
				});

				mainContent.addView(v.toView());
			}
		}
	}
}
