/*
 * Lets the user choose email addresses from the device contacts to go into the emergency email
 * list, starting from the saved Settings.panic_email_to. Contacts are read and rendered on worker
 * threads by the synchronized _load_contacts, one page at a time, optionally filtered by the
 * search box; each row is attached through runOnUiThread. Ticking a checkbox edits panic_email_to
 * and switches the top button to Save, which uploads the joined list and stores it locally only
 * after the server accepts it. In the login-sync flow the button starts as Skip, back is ignored,
 * and every exit records a reminder time and opens LoginSyncActivity.
 */
package com.leaf.app.settings;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.main.LoginSyncActivity;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.ContactsUtil;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;
import com.leaf.common.view.MyScrollView;

import java.util.ArrayList;

public class EmailContactActivity extends LeafActivity {
	/**
	 * Read from the intent; switches the button label, back handling and exit path to the
	 * login-sync flow.
	 */
	private boolean gologinsync;
	private int itemsperpage;
	/**
	 * Set by _load_contacts when rows remain beyond the current page.
	 */
	private boolean hasnextpage = false;
	/**
	 * Index of the next page to render; 0 means the list is rebuilt from scratch. It advances
	 * after every load.
	 */
	private int page = 0;
	
	/**
	 * panic_email_to is the working selection. The clone holds saved addresses not yet displayed;
	 * addEmailView removes each one it shows, and prependMissingEmail shows whatever is left.
	 */
	private ArrayList<String> panic_email_to, panic_email_to_clone;
	/**
	 * Parallel lists filled from the key set and values of the same map, so index i pairs an email
	 * with its name.
	 */
	private ArrayList<String> names, emails;
	/**
	 * Snapshot of the selection taken on page 0, so later pages skip rows that were already pinned
	 * at the top.
	 */
	private ArrayList<String> preselected_emails = new ArrayList<String>();
	/**
	 * Search results computed on page 0 of a search and reused as later pages scroll in.
	 */
	private ArrayList<String> namesForSearch, emailsForSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The screen closes immediately when the emergency feature is off.
		if (Settings.enable_emergency==0) {
			finish();
			return;
		}
		
		setContentView(R.layout.layout_select_contact);
		
		gologinsync = getIntent().getBooleanExtra("gologinsync", false);
		
		
		panic_email_to = LeafUtility.splitStringToArrayList(Settings.panic_email_to);
		// A separate copy, so that removing displayed addresses from it never alters the
		// selection.
		panic_email_to_clone = new ArrayList<String>(panic_email_to);
		
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(getString(R.string.emailcontact));
		
		
	
		__setupTopTextButton(1, getString(R.string.done), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button label picks the action: Done or Skip just leave, and only Save, set
				// by selected_emails_changed, uploads.
				if (((Button)findViewById(R.id.topTextBtn)).getText().equals(getString(R.string.done)) ||
					((Button)findViewById(R.id.topTextBtn)).getText().equals(getString(R.string.skip))	
				) {
					myFinish();
					return;
				}
				__showLoadingIndicator(false);
				
				// The whole selection goes in one URL-encoded emails parameter, joined by
				// LeafUtility.joinList.
				String uploadpostdata = "emails="+F.urlEncode(LeafUtility.joinList(panic_email_to));
				API.postAsync(ctx, "emergency/update-email-to.php", uploadpostdata, new API.APIResponseHandler() {
					@Override
					public void processResponse(API.APIResponse resp) {
						if (ctx == null) return;
						__hideLoadingIndicator();
						if (resp.ok()) {
							// Settings and the DB are written only after the server accepts, so
							// local state matches what was uploaded.
							Settings.panic_email_to = LeafUtility.joinList(panic_email_to);
							DB.saveMySettings(ctx, "panic_email_to", Settings.panic_email_to);
							LeafUtility.toast(ctx, R.string.saved);
							myFinish();
						} else {
							resp.popupError(ctx);
						}
					}
				});
			}
		});
		
		if (gologinsync) {
			((TextView)findViewById(R.id.topTextBtn)).setText(R.string.skip);
		}
		
		// Without contact permission the login-sync flow simply moves on. Otherwise, API 23 and
		// above requests READ_CONTACTS at runtime, while older versions show an in-app prompt and
		// record allow_get_contacts before loading.
		boolean hasper = F.hasContactPermission(ctx);
		if (gologinsync) {
			if (!hasper) {
				myFinish();
				return; // no permission, no point to proceed
			}
			__delaySetupPage();
		} else {
			if (!hasper) {
				if (F.api23above()) {
					__requestPermission(Manifest.permission.READ_CONTACTS, new Runnable() {
						@Override
						public void run() {
							__delaySetupPage();
						}
					}, new Runnable() {
						@Override
						public void run() {
							myFinish();
						}
					}, 0, false);
				} else {
					LeafUI.showPrompt(
						ctx,
						R.string.allow_contact_list_access,
						R.string.ask_allow_get_contact,
						R.string.allow, R.string.dont_allow,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Allow
								F.getDefaultSharedPreferences(ctx).edit().putBoolean("allow_get_contacts", true).apply();
								__delaySetupPage();
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Don't allow
								myFinish();
							}
						});
				}
			} else {
				__delaySetupPage();
			}
		}
	}

	@Override
	public void setupPage() {
		// The page size has to be set before the first load, because _load_contacts derives
		// offsets from it.
		itemsperpage = UI.getItemsPerPage(ctx, 45);
		load_contacts();
		((MyScrollView)findViewById(R.id.SV)).setAlmostScrolledBottomRunnable(new Runnable() {
			@Override
			public void run() {
				if (hasnextpage) {
					// Cleared before loading, so repeated near-bottom callbacks during a
					// background load do not queue the same page twice.
					hasnextpage = false;
					load_contacts();
				}
			}
		});
		
		findViewById(R.id.clearbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)findViewById(R.id.searchET)).setText("");
			}
		});
		
		
		__setupTopImageButton(2, R.drawable.icon_retry, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				__showTopImageButton(1, false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						F.SerializedContact sc = ContactsUtil.getSerializedContact(ctx, false, true, true);
						// Swaps both lists under the activity lock, so the synchronized
						// _load_contacts never sees one list replaced without the other; a reload
						// from page 0 follows.
						synchronized (EmailContactActivity.this) {
							emails = new ArrayList<String>(sc.emails.keySet());
							names = new ArrayList<String>(sc.emails.values());
						}
						if (finished) return;
						LeafUtility.toast(ctx, R.string.done);
						reload_contacts();
					}
				}).start();
			}
		});
		
		((EditText)findViewById(R.id.searchET)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Toggles the clear button against the exp view. Every text change restarts the
				// list from page 0.
				if (s.toString().toLowerCase().length()==0) {
					__hide(R.id.clearbtn);
					__show(R.id.exp);
				} else {
					__show(R.id.clearbtn);
					__hide(R.id.exp);
				}
				
				reload_contacts();
			}
		});
		
		
		findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyScrollView)findViewById(R.id.SV)).scrollToTop();
			}
		});
	}
	
	private void load_contacts() {
		hasnextpage = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				_load_contacts();
			}
		}).start();
	}
	
	private void reload_contacts() {
		// Unlike load_contacts, this resets page inside the same lock as the load, so no other
		// load can run between the reset and the rebuild.
		hasnextpage = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (EmailContactActivity.this) {
					page = 0;
					_load_contacts();
				}
			}
		}).start();
	}
	
	@SuppressWarnings("unchecked")
	private synchronized void _load_contacts() {
		final String searchtext = __getText(R.id.searchET).toLowerCase();
		
		final LinearLayout ll = (LinearLayout) findViewById(R.id.mainContent);
		
		__showLoadingIndicator(true);
		if (emails==null) {
			F.SerializedContact sc = ContactsUtil.getSerializedContact(ctx, true, true, true);
			emails = new ArrayList<String>(sc.emails.keySet());
			names = new ArrayList<String>(sc.emails.values());
		}
		__hideLoadingIndicator();
			
		// With no email contacts, page is not advanced and noEmailContactBehavior takes over.
		if (emails.size()==0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					noEmailContactBehavior();
				}
			});
			return;
		}
		
		if (page==0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ll.removeAllViews();
				}
			});
		} else {
			// On later pages the trailing load-more row is removed, so it can be re-added after
			// the new rows.
			__removeLoadMoreTextView(ll);
		}
		
		
		// Example: with itemsperpage 20 and page 2, the offset is 40, so indices 40 to 59 are
		// shown, and hasnextpage becomes true only if there are more than 60 entries.
		int moreOffset = itemsperpage*page;
		
		
		// Search matches a case-insensitive substring in either the email or the name. Selected
		// entries are not pinned in this mode.
		if (searchtext.length()>0) {
			if (page==0) {
				emailsForSearch = new ArrayList<String>();
				namesForSearch = new ArrayList<String>();
				
				for (int i = 0; i < emails.size(); ++i) {
					String one = emails.get(i);
					if (one.toLowerCase().indexOf(searchtext)==-1 && names.get(i).toLowerCase().indexOf(searchtext)==-1) continue;
					
					emailsForSearch.add(emails.get(i));
					namesForSearch.add(names.get(i));
				}
			}
			
			if (emailsForSearch!=null && emailsForSearch.size()>0) {
				for (int i=moreOffset; i<moreOffset+itemsperpage; ++i) {
					if (i>=emailsForSearch.size()) break;
					addEmailView(namesForSearch.get(i), emailsForSearch.get(i), ll);
				}
				
				if (emailsForSearch.size()>moreOffset+itemsperpage) {
					hasnextpage = true;
				} else {
					hasnextpage = false;
				}
				if (hasnextpage) {
					__addLoadMoreTextView(ll);
				}
			}
		} else {
			if (page==0) {
				// On page 0 without a search, selected addresses that exist among the contacts are
				// added first. The loop below skips them so they do not appear twice.
				preselected_emails = new ArrayList<String>(panic_email_to);
				for (String oneemail : preselected_emails) {
					int index = emails.indexOf(oneemail);
					if (index<0)continue;
					addEmailView(names.get(index), emails.get(index), ll);
				}
				
				updateSelectedCount();
			}
			
			
			
			
			for (int i=moreOffset; i<moreOffset+itemsperpage; ++i) {
				if (i>=emails.size()) break;
				if (preselected_emails.contains(emails.get(i))) continue;
				addEmailView(names.get(i), emails.get(i), ll);
			}
			
			
			// Posted after every addEmailView post from this thread, so it runs once those rows
			// have removed their addresses from the clone. Only saved addresses missing from the
			// contacts remain, and they are shown with the address as their name.
			if (page==0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						prependMissingEmail();
					}
				});
			}
			
			
			
			if (emails.size()>moreOffset+itemsperpage) {
				hasnextpage = true;
			} else {
				hasnextpage = false;
			}
			if (hasnextpage) {
				__addLoadMoreTextView(ll);
			}
		}
		
		
		
		
		++page;
	}
	
	
	private void prependMissingEmail() {
		if (panic_email_to_clone.size()<=0) return;
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.mainContent);
		
		// Iterates over a copy: on the UI thread, runOnUiThread in addEmailView runs at once and
		// removes each address from the clone while the loop is still walking it.
		for (String email : new ArrayList<String>(panic_email_to_clone)) {
			addEmailView(email, email, ll);
		}
		
		// we may saved old data with missing contacts
		panic_email_to_clone.clear(); // clean the cloned list
	}
	
	
	private void noEmailContactBehavior() {
		if (gologinsync) {
			// automatically finish
			myFinish();
		} else {
			__addNoneAtTheMomentTextView((ViewGroup) findViewById(R.id.mainContent));
			findViewById(R.id.topTextBtn).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.topTextBtn)).setText(R.string.done);
			__hide(R.id.searchRL);
		}
	}
	
	
	
	private void addEmailView(String name, String email, final ViewGroup parent) {
		// Rows may be built off the UI thread; each one is attached only inside the posted
		// runnable below.
		View button = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_text_thumbnail_view, parent, false);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CheckBox)button.findViewById(R.id.checkbox)).performClick();
			}
		});
		
		((TextView)button.findViewById(R.id.text)).setText(name);
		
		((TextView)button.findViewById(R.id.text2)).setVisibility(View.VISIBLE);
		((TextView)button.findViewById(R.id.text2)).setText(email);
		button.findViewById(R.id.date).setVisibility(View.GONE);
	
		CheckBox cb = ((CheckBox)button.findViewById(R.id.checkbox));
		cb.setVisibility(View.VISIBLE);
		// The tag carries the address, so the shared listener knows which entry changed.
		cb.setTag(email);
		if (panic_email_to.contains(email)) cb.setChecked(true);
		cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String email = buttonView.getTag().toString();
				if (isChecked) {
					// Guards against duplicates, so the upload never sends the same address twice.
					if (!panic_email_to.contains(email)) {
						panic_email_to.add(email);
					}
				} else {
					panic_email_to.remove(email);
				}
				
				F.log("selected_emails="+panic_email_to);
				selected_emails_changed();
			}
		});
		
		button.findViewById(R.id.borderbtm).setVisibility(View.VISIBLE);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (panic_email_to.contains(email)) {
					cb.setChecked(true);
					// Inserting at index 0 keeps selected rows at the top, in reverse order of
					// addition.
					parent.addView(button, 0); // checked email appear on top
					
					panic_email_to_clone.remove(email); // appeared, so skip when use clone
				} else {
					parent.addView(button);
				}
			}
		});
	}
	
	private void selected_emails_changed() {
		// Math.min(1, size) requires at least one selection when contacts exist; with no contacts
		// the threshold is 0.
		if (panic_email_to.size()>=Math.min(1, emails.size())) { // at least select one from the list
			findViewById(R.id.topTextBtn).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.topTextBtn)).setText(R.string.save);
		}
		
		
		updateSelectedCount();
	}
	
	private void updateSelectedCount() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The title shows selected and total counts, for example "(2/57)". The total
				// counts contacts only, while the selection may include saved addresses that are
				// not among them.
				__updateWindowTitle(getString(R.string.emailcontact)+" ("+panic_email_to.size()+"/"+emails.size()+")");
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// A non-empty search box is cleared first, instead of leaving the screen.
		if (__getText(R.id.searchET).length()>0) {
			findViewById(R.id.clearbtn).performClick();
			return;
		}
		
		
		// In the login-sync flow back does nothing, so the user must press Skip or Save.
		if (gologinsync) return;
		
		
		super.onBackPressed();
	}
	
	private void myFinish() {
		if (gologinsync) {
			// The reminder time is stored in epoch seconds, both in Settings and in the DB.
			Settings.lastremind_no_em_contact = LeafUtility.getEpochSeconds();
			DB.saveMySettings(ctx, "lastremind_no_em_contact", Settings.lastremind_no_em_contact+"");
			
			F.openActivity(ctx, LoginSyncActivity.class);
			
			// not return to prev page so just finish this page
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 2000);
		} else {
			finish();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
