/*
 * Lists the device's contacts as phone numbers and email addresses, lets the user filter them, and
 * sends invitations by SMS or email. onCreate first gets contact access, through either the
 * runtime permission request or an in-app prompt, and finishes the activity if the user refuses.
 * setupPage loads the contacts on a background thread into the phones and emails maps.
 * build_contacts and load_contacts then render them page by page into mainContent, phones before
 * emails. Editing the search text or tapping retry resets page and the used lists and renders
 * again from page 0, while scrolling near the bottom appends the next page. Each row's invite
 * button carries its mode and address in its tag, which nonUserClickListener decodes to open
 * show_invite_dialog.
 */
package com.leaf.app.search;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.ContactsUtil;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class InviteContactActivity extends LeafActivity
{
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_select_contact);
		
		this.__setSideMenuAndBackBtn(false, true);
		this.__setupWindowTitle(R.string.invite_friends, R.string.from_contacts);

		
		// The list, the search bar and exp stay hidden until build_contacts finds at least one
		// contact; if it finds none, the activity finishes with them still hidden.
		__hide(R.id.exp);
		__hide(R.id.SV);
		__hide(R.id.searchRL);
		
		if(!F.hasContactPermission(ctx))
		{
			if(F.api23above())
			{
				// On API 23 and above the system permission dialog decides: the first runnable
				// runs on grant, and the second finishes the activity on denial.
				__requestPermission(Manifest.permission.READ_CONTACTS, new Runnable()
				{@Override public void run() {__delaySetupPage();}}, new Runnable()
				{@Override public void run() {InviteContactActivity.this.finish();}}, 0, false);
			}
			else
			{
				// Below API 23 an in-app prompt asks instead; accepting stores allow_get_contacts
				// in the default preferences before the page is set up.
				LeafUI.showPrompt(ctx, R.string.allow_contact_list_access, R.string.ask_allow_get_contact, R.string.allow, R.string.dont_allow,
				new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog, int which)
				{
					F.getDefaultSharedPreferences(ctx).edit().putBoolean("allow_get_contacts", true).apply();
					__delaySetupPage();
				}}, new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog, int which){InviteContactActivity.this.finish();}});
			}

		}
		else
		{
			__delaySetupPage();
		}

	}

	@Override
	public void onBackPressed() { super.onBackPressed(); }
	
	@Override
	public void onResume() { super.onResume(); }
	@Override
	public void onDestroy() { super.onDestroy(); }
	
	/**
	 * Index of the next page load_contacts will render; a new search or a retry resets it to 0,
	 * which also clears the list.
	 */
	private int page;
	private MyScrollView sv;
	/**
	 * Rows per page, set by build_contacts before its first load_contacts call; load_contacts
	 * needs it set to compute page bounds.
	 */
	private int itemsperpage;
	/**
	 * True only while filtered entries remain past the last rendered page; the scroll callback
	 * clears it before loading, so repeated near-bottom events trigger one load.
	 */
	private boolean hasnextpage;
	/**
	 * Names already rendered since the last reset, one list per category; a later entry in that
	 * category with the same name is skipped.
	 */
	private ArrayList<String> usedEmails;
	private ArrayList<String> usedPhones;
	/**
	 * Maps keyed by email address or phone number, each mapping to the contact's display name;
	 * keys are the invite targets and values the row titles.
	 */
	private LinkedHashMap<String, String> emails;
	private LinkedHashMap<String, String> phones;
	
	public void setupPage() 
	{
		usedEmails = new ArrayList<String>();
		usedPhones = new ArrayList<String>();
		
		findViewById(R.id.clearbtn).setOnClickListener(new View.OnClickListener() {public void onClick(View arg0) {
			((EditText)findViewById(R.id.searchET)).setText("");
		}});
		((EditText)findViewById(R.id.searchET)).setHint(R.string.search_by_name_email_phone);
		((EditText)findViewById(R.id.searchET)).addTextChangedListener(new TextWatcher () {
			// Any edit clears the dedupe lists and restarts at page 0, so the list is rebuilt for
			// the new filter.
			@SuppressLint("DefaultLocale") public void afterTextChanged(Editable s) {
				String se = s.toString().toLowerCase();
				usedEmails.clear();
				usedPhones.clear();
				
				if(se.length()==0) {
					findViewById(R.id.clearbtn).setVisibility(View.GONE);
				}
				else {
					findViewById(R.id.clearbtn).setVisibility(View.VISIBLE);
				}
				
				page = 0;
				load_contacts();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		
		sv = (MyScrollView) findViewById(R.id.SV);
		// hasnextpage is cleared before loading, so further scroll events wait until load_contacts
		// decides there is more.
		sv.setAlmostScrolledBottomRunnable(new Runnable() { public void run() {
			if(hasnextpage) {
				hasnextpage = false;
				load_contacts();
			}
		}});
		
		// The first load runs off the UI thread; rendering is posted back only if the activity has
		// not finished in the meantime.
		new Thread(new Runnable(){public void run()
		{
			F.SerializedContact c = ContactsUtil.getSerializedContact(ctx, true, true, true);
			emails = c.emails;
			phones = c.phones;
			if(finished) return;
			
			runOnUiThread(new Runnable(){public void run() { build_contacts(); }});
		}}).start();
		
		__setupTopImageButton(1, R.drawable.icon_retry, new View.OnClickListener(){@Override public void onClick(View v)
		{
			__showTopImageButton(1, false);
			
			new Thread(new Runnable(){public void run()
			{
				// Retry passes false as the first argument, where the first load passes true; the
				// new maps are swapped in on the UI thread, so they never change while
				// load_contacts runs.
				final F.SerializedContact c = ContactsUtil.getSerializedContact(ctx, false, true, true);
				if(finished) return;
				
				LeafUtility.toast(ctx, R.string.done);
				runOnUiThread(new Runnable(){public void run() {
					emails = c.emails;
					phones = c.phones;
					usedEmails.clear();
					usedPhones.clear();
					page = 0;
					build_contacts();
				}});
			}}).start();
		}});
	}
	
	private void build_contacts()
	{
		// With no contacts at all, the message box's button finishes the activity.
		if(emails.size()==0 && phones.size()==0)
		{
			LeafUI.showMessageBox(ctx, R.string.sorry, R.string.no_contacts, new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface arg0, int arg1) {
				InviteContactActivity.this.finish();
			}});
		}
		else
		{
			itemsperpage = UI.getItemsPerPage(ctx, 45);
			load_contacts();
			
			__show(R.id.SV);
			__show(R.id.searchRL);
		}
	}
	
	@SuppressLint("DefaultLocale") 
	private void load_contacts()
	{
		// Cleared first so that on every path, including the early return, no further page loads
		// unless this call finds more entries.
		hasnextpage = false;

		LinearLayout ll = (LinearLayout) findViewById(R.id.mainContent);
		String search_text = __getText(R.id.searchET).toLowerCase(); // need lowercase
		
		if(emails.size()==0 && phones.size()==0) {
			__addNoneAtTheMomentTextView(ll);
			return;
		}
		
		// Page 0 replaces the list; later pages append after removing the previous load-more
		// footer.
		if(page == 0) ll.removeAllViews();
		else __removeLoadMoreTextView(ll);
		
		LinkedHashMap<String, String> f1emails, f1phones;
		// A search keeps only entries whose address or name contains the lowercase text. Phones
		// are walked before emails, and null names become blank.
		if(search_text.length() > 0)
		{
			f1emails = new LinkedHashMap<String, String>();
			f1phones = new LinkedHashMap<String, String>();
			
			Map.Entry<String, String> e;
			Iterator<Map.Entry<String, String>> i;
			boolean email_mode = false;
			
			// walk phones first, then emails
			i = phones.entrySet().iterator();
			if(!i.hasNext()) {
				i = emails.entrySet().iterator();
				email_mode = true;
			}
			while(i.hasNext())
			{
				e = i.next();
				if(e.getKey().toLowerCase().indexOf(search_text)!=-1 || (e.getValue()!=null && e.getValue().toLowerCase().indexOf(search_text)!=-1)) {
					if(!email_mode) {
						f1phones.put(e.getKey(), LeafUtility.blankIfNull(e.getValue()));
					}
					else {
						f1emails.put(e.getKey(), LeafUtility.blankIfNull(e.getValue())); 
					}
				}
				
				if(!i.hasNext() && !email_mode) {
					email_mode = true;
					i = emails.entrySet().iterator();
				}
			}
		}
		else
		{
			f1emails = emails;
			f1phones = phones;
		}
		
		// Entries form one index range across phones then emails; with itemsperpage 20 and page 1,
		// min is 20 and max 40, so counters 20 to 39 render.
		int min = page * itemsperpage, max = min + itemsperpage, counter = -1;
		
		Map.Entry<String, String> e;
		Iterator<Map.Entry<String, String>> i;
		
		i = f1phones.entrySet().iterator();
		boolean email_mode = false;
		if(!i.hasNext()) {
			i = f1emails.entrySet().iterator();
			email_mode = true;
		}
		while(i.hasNext())
		{
			counter += 1;
			
			e = i.next();
			// Taken before the iterator may switch, so the last phone is still rendered as a
			// phone.
			boolean phone_entry = !email_mode;
			
			// Switching as soon as the phones run out joins both maps into one sequence; with
			// phones {A,B} and emails {C}, counters 0 and 1 are phones and 2 is C.
			if(!i.hasNext() && !email_mode) {
				email_mode = true;
				i = f1emails.entrySet().iterator();
			}
			
			// Duplicates skipped below still advance counter, so a page can show fewer than
			// itemsperpage rows.
			if(counter < min) continue;
			if(counter >= max) break;
			
			
			if(phone_entry)
			{
				if(!usedPhones.contains(e.getValue())) {
					usedPhones.add(e.getValue());
					addContactView(e.getValue(), "p", e.getKey(), ll);
				}
			}
			else
			{
				if(!usedEmails.contains(e.getValue())) {
					usedEmails.add(e.getValue());
					addContactView(e.getValue(), "e", e.getKey(), ll);
				}
			}
			
			
		}

		// For example, 28 filtered entries with max 20 leave a next page; on page 1 max is 40, so
		// no footer is added.
		if(f1phones.size() + f1emails.size() > max) hasnextpage = true;
		if(hasnextpage) {
			__addLoadMoreTextView(ll);
		}
		
		page += 1;
	}
	
	/**
	 * Inflates one row with name_value as title and v as subtitle; for modes "e" and "p" the
	 * button tag is the mode letter followed by v.
	 */
	private void addContactView(String name_value, String mode, String v, ViewGroup parent)
	{
		LayoutInflater inflater = LayoutInflater.from(ctx.getBaseContext());
		View my = inflater.inflate(R.layout.infl_thumbnail_text_with_button, parent, false);
		my.findViewById(R.id.buttonLL).setVisibility(View.GONE);

		Button btn;
		btn = (Button) my.findViewById(R.id.btnright);
		btn.setVisibility(View.VISIBLE);
		
		((TextView)my.findViewById(R.id.text)).setText(name_value);
		
		if(mode.equals("e") || mode.equals("p")) {
			my.findViewById(R.id.img).setVisibility(View.GONE);
			my.setClickable(false);
			((TextView)my.findViewById(R.id.text2)).setVisibility(View.VISIBLE);
			((TextView)my.findViewById(R.id.text2)).setText(v);
			btn.setTag(mode + v); // mode is email/phone, v is the email/phone itself
			btn.setText(R.string.invite);
			btn.setOnClickListener(nonUserClickListener);
		}
		
		parent.addView(my);
	}
	
	/**
	 * The first tag character picks the mode and the rest is the address, so "p12345" opens the
	 * SMS dialog for "12345"; other tags do nothing.
	 */
	private View.OnClickListener nonUserClickListener = new View.OnClickListener(){public void onClick(View arg0){ 
		if(arg0.getTag()!=null) {
			String tag = arg0.getTag().toString();
			String v = tag.substring(1); // email or phone
			if(tag.charAt(0)=='e') {
				show_invite_dialog("e", v);
			}
			else if(tag.charAt(0)=='p') {
				show_invite_dialog("p", v);
			}
		}
	}};



	/**
	 * Looks the address up in the current map; if the address is absent or its name is null, no
	 * dialog opens.
	 */
	private void show_invite_dialog(String mode, final String v)
	{
		String name_value;
		if(mode.equals("p")) {
			name_value = phones.get(v);
		}
		else {
			name_value = emails.get(v);
		}
		if(name_value == null) return;
		
		final Dialog dialog = new Dialog(ctx);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		// Android needs window features requested before setContentView, so this order must stay.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_normal);
		LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.ll);
		
		(dialog.findViewById(R.id.sv)).setPadding(0, 0, 0, 0);
		View my = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_darkgraybox, ll, false);
		((TextView)my.findViewById(R.id.text)).setText(R.string.can_modify_b4_send);
        ll.addView(my);
		
		// One invite text, filled with Settings.name, serves both the SMS and the email option.
		final String msg = getString(R.string.invite_msg, Settings.name);
        
		if(mode.equals("p"))
		{
			my = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_text_thumbnail_view, ll, false);
			my.findViewById(R.id.date).setVisibility(View.GONE);
			my.findViewById(R.id.text).setVisibility(View.GONE);
			my.findViewById(R.id.centertext).setVisibility(View.VISIBLE);
			((TextView)my.findViewById(R.id.centertext)).setText(R.string.invite_by_sms);
			my.findViewById(R.id.borderbtm).setVisibility(View.VISIBLE);
			my.setOnClickListener(new View.OnClickListener(){public void onClick(View view)
			{
				// An empty address leaves the dialog open and sends nothing.
				if(v.length()>0) {
					F.sendSmsChooser(ctx, getString(R.string.share_using), v, msg);
					dialog.dismiss();
				}
			}});
	        ll.addView(my);

		}
		
		if(mode.equals("e"))
		{
			my = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_text_thumbnail_view, ll, false);
			my.findViewById(R.id.date).setVisibility(View.GONE);
			my.findViewById(R.id.text).setVisibility(View.GONE);
			my.findViewById(R.id.centertext).setVisibility(View.VISIBLE);
			((TextView)my.findViewById(R.id.centertext)).setText(R.string.invite_by_email);
			my.findViewById(R.id.borderbtm).setVisibility(View.VISIBLE);
			my.setOnClickListener(new View.OnClickListener(){public void onClick(View view) 
			{
				if(v.length()>0) {
					F.sendEmailChooser(ctx, getString(R.string.share_using), v, getString(R.string.app_name_full), msg);
					dialog.dismiss();
				}
			}});
	        ll.addView(my);
	        
		}
		
		dialog.show();
		LeafUI.makeDialogFullWidth(dialog);
	}

}
