/*
 * Builds the settings screen as a vertical list of rows. setupPage gathers SettingsPage entries in
 * display order: section subtitles, links to other activities, on/off toggles and arbitrary
 * actions. It adds or skips each one according to the SDK mode flag, static Settings fields,
 * values read through DB and the app's package name. Each entry is then turned into a view by
 * toView and appended to the mainContent layout, sometimes below a profile-photo header. Toggle
 * rows start from a stored state and pass clicks to a Toggled callback; the nearby-event toggle
 * asks for confirmation and then posts the change through updateVolunteer.
 */
package com.leaf.app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.leaf.app.AboutUsActivity;
import com.leaf.app.WebBrowserActivity;
import com.leaf.app.database.DB;
import com.leaf.app.emergency.EventListActivity;
import com.leaf.app.main.LoginSyncActivity;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.search.AddFriendActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.LeafAppSDKManager;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends LeafActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_linearlayout);

		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle(getString(R.string.settings));

		// The rows are built in setupPage, not here. The layout set above must already exist,
		// because setupPage and toView both look up R.id.mainContent in it.
		__delaySetupPage();

	}

	@Override
	protected void setupPage() {

		// The order of additions is the order on screen. A subtitle entry acts as the header for
		// the rows that follow it until the next subtitle.
		List<SettingsPage> pages = new ArrayList<>();

		pages.add(new SettingsPage(getString(R.string.personal)));
		pages.add(new SettingsPage(getString(R.string.edit_profile),
				PersonalInfoActivity.class));
		if (Settings.settings_show_upload_face_photo == 1) {
			// The label depends on the stored face photo hash. An empty value or "0" counts as no
			// photo and gives the "add" label; any other value gives "change".
			String facephotomd5 = DB.getInstance(ctx)
					.queryDBFor1Item(
							"SELECT face_photo_md5 FROM users WHERE userid = "
									+ Settings.userid);

			boolean noFacePhoto =false;
			if (facephotomd5.length() == 0 || facephotomd5.equals("0")){
				noFacePhoto=true;
			}
			pages.add(new SettingsPage(
					noFacePhoto ? getString(
							R.string.add_x,
							getString(R.string.facephoto)
					) : getString(R.string.change) + " "
							+ getString(R.string.facephoto), new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(ctx,
									ProfilePhotoActivity.class);
							// REORDER_TO_FRONT brings an existing ProfilePhotoActivity instance
							// forward instead of stacking a new one. The "singlemode" extra is
							// passed to that activity.
							i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							i.putExtra("singlemode", "facephoto");
							ctx.startActivity(i);
						}
					}));
		}
		// The password, permissions, notification, call and bluetooth rows are added only outside
		// SDK mode.
		if (!LeafAppSDKManager.getIsSdkMode()) {
			pages.add(new SettingsPage(getString(R.string.change_password),
					ChangePasswordActivity.class));
		}
		if (!LeafAppSDKManager.getIsSdkMode()) {
			pages.add(new SettingsPage(getString(R.string.app_permissions),
					AppPermissionsActivity.class));
		}
		if (!LeafAppSDKManager.getIsSdkMode()) {
			pages.add(new SettingsPage(
					getString(R.string.notification_settings),
					NotificationSettingsActivity.class));
			pages.add(new SettingsPage(getString(R.string.call_settings), SIPSettingsActivity.class));
			pages.add(new SettingsPage(getString(R.string.bluetooth_settings), com.leaf.app.beacon.BeaconSettingsActivity.class));
		}
		// The preference defaults to true when it has never been written, so this row starts
		// checked on first use. Each click stores the new state with apply, which writes
		// asynchronously.
		pages.add(new SettingsPage(getString(R.string.auto_increase_brightness_display_qrcode),
				new Toggled() {
					@Override
					public void toggled(CheckBox checkbox, boolean checked) {
						F
								.getDefaultSharedPreferences(ctx)
								.edit()
								.putBoolean(
										"show_qrcode_auto_full_brightness",
										checked).apply();
					}
				}, F.getDefaultSharedPreferences(ctx).getBoolean(
						"show_qrcode_auto_full_brightness", true)
		));
		if (Settings.enable_emergency == 1) {
			pages.add(new SettingsPage(getString(R.string.receive_nearby_emergency_event), new Toggled() {
						@Override
						public void toggled(final CheckBox checkbox, final boolean checked) {
							// When this runs, the row click has already flipped the checkbox.
							// Confirming sends the new value through updateVolunteer; declining
							// restores the previous state. Example: the box was off, the click
							// turns it on with checked true, and "no" sets it back to false.
							final int rcvnearby = checked ? 1 : 0;
							LeafUI.showPrompt(
									ctx,
									getString(R.string.confirmation),
									getString(checked ? R.string.agree_receive_nearby : R.string.stop_receive_nearby),
									getString(R.string.ok),
									getString(R.string.no),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											updateVolunteer(rcvnearby,checkbox);
										}
									},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											checkbox.setChecked(!checked);
										}
									}
							);
						}
					},
					Settings.rcv_nearby_event == 1
			));
		}
		pages.add(new SettingsPage(getString(R.string.friends_and_groups)));
		if (!LeafAppSDKManager.getIsSdkMode()) {
			pages.add(new SettingsPage(getString(R.string.friend_settings),
					FriendSettingsActivity.class));
		}
		if (Settings.enable_verification_code == 1) {
			pages.add(new SettingsPage(getString(R.string.enter_verify_code),
					EnterVerificationCodeActivity.class));
		}
		// Emergency contacts appear when emergency is enabled. When only receiving is enabled, the
		// event-history row appears only if the stored history count is above zero; parseIntOrZero
		// turns an unparseable count into 0, which hides the row.
		if (Settings.enable_emergency == 1) {
			pages.add(new SettingsPage(getString(R.string.emergency_contacts),
					EmergencyContactActivity.class));
		}else if (Settings.enable_emergency == 0 && Settings.enable_emergency_receive == 1) {
			String countstr = DB.getInstance(ctx).queryDBFor1Item("SELECT COUNT(*) as cnt FROM emergency_histories");
			int cnt = F.parseIntOrZero(countstr);
			if (cnt > 0){
				pages.add(new SettingsPage(getString(R.string.emergency_events),
						EventListActivity.class));
			}
		}

		String s1 = DB.getSettings(ctx,
                "add_friend_show_facebook_tab");
        String s2 = DB.getSettings(ctx,"add_friend_show_search_tab");
        String s3 = DB.getSettings(ctx,"add_friend_show_invite_tab");
        // The find-friends row is hidden only when all three tab settings are exactly "0". Any
        // other value in any one of them shows it; for example "0", "0", "1" shows the row.
        if (!s1.equals("0") || !s2.equals("0") || !s3.equals("0")) {
		    pages.add(new SettingsPage(getString(R.string.find_my_friends),
				    AddFriendActivity.class
		    ));
        }
		pages.add(new SettingsPage(getString(R.string.privacy_in_groups),
				GroupPrivacyActivity.class));
		if (DB.getSettings(ctx, "settings_show_add_new_resident").equals("1")) {
			pages.add(new SettingsPage(getString(R.string.add_new_resident),
					AddResidentActivity.class));
		}
		pages.add(new SettingsPage(getString(R.string.blocked_user),
				BlockedUserActivity.class));
		pages.add(new SettingsPage(getString(R.string.about)));
		// The manual row appears only when the URL string is non-empty, and a tap opens it outside
		// the app.
		if (Settings.user_manual_pdf_url.length()>0){
			pages.add(new SettingsPage(getString(R.string.app_user_manual), new Runnable() {
				@Override
				public void run() {
					LeafUtility.openExternalURL(ctx,Settings.user_manual_pdf_url);
				}
			}));
		}
		if (DB.getSettings(ctx,
				"settings_show_integration").equals("1")) {
			pages.add(new SettingsPage(
					getString(R.string.third_party_integration), new Runnable() {
				@Override
				public void run() {
					// The integration page URL is built by F.getCloudAppLoginUrl. The
					// no_action_bar_button extra is passed to the in-app browser along with the
					// URL.
					String url = F.getCloudAppLoginUrl(ctx,
							"integration.php");
					Intent i = new Intent(ctx, WebBrowserActivity.class);
					i.putExtra("theurl", url);
					i.putExtra("no_action_bar_button", true);
					startActivity(i);
				}
			}));
		}
		// The community request row is added only when the package name matches this exact value.
		if (ctx.getPackageName().equals("com.leaf.app")) {
			pages.add(new SettingsPage(
					getString(R.string.request_join_create_community),
					new Runnable() {
						@Override
						public void run() {
							UI.showRequestCommunityPopup(ctx);
						}
					}));
		}
		if (!LeafAppSDKManager.getIsSdkMode()) {
			String webversion = F.getDefaultSharedPreferences(ctx)
					.getString("webversion", "");
			// The update row appears only when a "webversion" preference is stored and
			// F.hasNewVersion reports it as newer. toView later recognises the row by its title
			// and adds a red marker.
			if (webversion.length() > 0 &&
					F.hasNewVersion(ctx, webversion)) {
				pages.add(new SettingsPage(
						getString(R.string.update_app_now),
						new Runnable() {
							@Override
							public void run() {

								LeafUtility.openExternalURL(ctx, F.getPlayUrlMarket(ctx));
							}
						}));
			}
		}
		pages.add(new SettingsPage(
				getString(R.string.about_x, getString(R.string.app_name_full)),
				AboutUsActivity.class));
		// This if has no braces, so it guards only the single add call below it.
		if (!LeafAppSDKManager.getIsSdkMode())
		pages.add(new SettingsPage(getString(R.string.terms_of_service)
				+ " & " + getString(R.string.privacy_policy), new Runnable() {
			@Override
			public void run() {
				LeafUtility.openExternalURL(ctx,
						getString(R.string.appspecific_tnc_privacy_policy_url));
			}
		}));
		
		if (DB.getSettings(ctx, "settings_show_report_problem")
				.equals("1")) {
			pages.add(new SettingsPage(
					getString(R.string.report_app_problem),
					new Runnable() {
						@Override
						public void run() {
							UI.showPromptText(ctx, getString(R.string.report_app_problem), getString(R.string.comment_about_problem),
									"", getString(R.string.ok),
									getString(R.string.cancel),
									new LeafUI.PromptInputTextCallback() {
										@Override
										public void getText(String text) {
											// After the user submits text, this reads the last 900
											// log lines, with timestamps, from a logcat child
											// process into one string. The text and the log are
											// URL-encoded into a form body and posted
											// asynchronously to recordfc.php under the cloud API
											// URL. The response handler does nothing with the
											// result.
											Process process = null;
											BufferedReader bufferedReader = null;
											try {
												process = Runtime.getRuntime().exec("logcat -t 900 -v time");
												bufferedReader = new BufferedReader(
														new InputStreamReader(process.getInputStream()));
												StringBuilder log = new StringBuilder();
												String line;

												while ((line = bufferedReader
														.readLine()) != null) {
													log.append(line + "\n");
												}

												String url = ctx.getString(R.string.appspecific_cloud_api_url)
														+ "recordfc.php";
												String data = "feedback="
														+ F.urlEncode(text)
														+ "&log="
														+ F
														.urlEncode(log.toString());

												API.postAsync(ctx, url,
														data,
														new API.APIResponseHandler() {
															@Override
															public void processResponse(
																	API.APIResponse response) {
															}
														});
											} catch (Exception e1) {
												// Any failure while reading or posting is printed
												// and swallowed, so the thank-you toast below still
												// shows.
												e1.printStackTrace();
											} finally {
												// The reader is closed and the process destroyed
												// whether or not reading succeeded. Both are
												// null-checked because exec or the reader
												// construction may have thrown before they were
												// assigned.
												if (bufferedReader != null) {
													try {
														bufferedReader.close();
													} catch (IOException e2) {
														e2.printStackTrace();
													}
												}
												if (process != null) {
													process.destroy();
												}
											}
											LeafUtility.toast(ctx,
                                                    R.string.thankyou_help_us_improve);
										}
									}, null);
						}
					}
			));
		}
		
		if (DB.getSettings(ctx, "settings_show_logout").equals("1")) {
			pages.add(new SettingsPage(getString(R.string.logout),
					new Runnable() {
						@Override
						public void run() {
							LeafUI.showPrompt(
									ctx,
									R.string.logout,
									R.string.confirm_logout,
									R.string.yes,
									R.string.no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// finish closes this screen right after the forced
											// logout, so the settings page does not stay on the
											// back stack.
											F.forceLogout(ctx, false);
											finish();
										}
									}, null);
						}
					}));
		}
		
		// The admin section is shown only to admins and only outside SDK mode.
		if (F.isAdmin() && !LeafAppSDKManager.getIsSdkMode()) {
			pages.add(new SettingsPage(getString(R.string.admin_only)));

			try {
				// The class is looked up by name, so if it cannot be found the error is printed
				// and only the XMPP row is skipped. The rest of the page still builds.
				Class loginsetupActivity = Class
						.forName("com.leaf.app.xmpp.XmppTestActivity");
				pages.add(new SettingsPage(getString(R.string.xmpp),
						loginsetupActivity));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			pages.add(new SettingsPage(getString(R.string.sample_screen), com.leaf.app.SampleActivity.class));

			pages.add(new SettingsPage(getString(R.string.loginsync),
					new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(ctx, LoginSyncActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							i.putExtra("frommenu", true);
							ctx.startActivity(i);
						}
					}));

			pages.add(new SettingsPage(getString(R.string.login),
					new Runnable() {
						@Override
						public void run() {
							try {
								// The guest activity's class name comes from a string resource and
								// is resolved at click time. If the lookup fails, only a stack
								// trace is printed and nothing opens.
								Class loginsetupActivity = Class.forName(ctx
										.getString(R.string.appspecific_guest_activity));
								F.openActivity(ctx, loginsetupActivity);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
						}
					}));
		}

		LinearLayout maincontent = (LinearLayout) findViewById(R.id.mainContent);

		// For this package, a profile-photo header is inflated without attaching it and inserted
		// at index 0, above every row. Tapping the photo opens a two-choice dialog whose runnables
		// are in the same order as the labels.
		if (ctx.getPackageName().equals("com.leaf.ewcommunity")) {
			View viewProfilePhoto = LayoutInflater.from(ctx).inflate(
					R.layout.infl_settings_profilephoto, maincontent, false);
			MyImageView profilephotoimg = (MyImageView) viewProfilePhoto
					.findViewById(R.id.profilephoto_img);
			profilephotoimg.setupProfilePhoto(Settings.userid);
			viewProfilePhoto.findViewById(R.id.profilephoto_img).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							UI.showSelectionDialog(ctx, null, new String[] {
									getString(R.string.myprofile),
									getString(R.string.changephoto) }, new Runnable[] {
											new Runnable() {
												@Override
												public void run() {
													F.openUserWallActivity(ctx,
															Settings.userid);
												}
											},new Runnable() {
										@Override
										public void run() {
											F.openActivity(ctx,
													ProfilePhotoActivity.class);
										}
									}
							});
						}
					});

			maincontent.addView(viewProfilePhoto, 0);
		}

		for (int i = 0; i < pages.size(); i++) {
			View v = pages.get(i).toView();
			// Only views without a parent are added, because Android throws IllegalStateException
			// when adding a child that already has one. A view returned already attached stays
			// where it is.
			if (v.getParent() == null){
				maincontent.addView(v);
			}
		}

	}

	/**
	 * The type decides both how toView draws a row and what a click on it does.
	 */
	private enum PageType {
		Activity, Subtitle, Toggle, Runnable
	}
	
	/**
	 * The callback receives the row's checkbox and its state after the click has flipped it.
	 */
	private interface Toggled {
		public void toggled(CheckBox checkbox, boolean checked);
	}

	/**
	 * Shows a loading indicator and posts volunteer=1 or 0. An ok response stores "1" and a status
	 * code of 2 stores "0", in both the local DB and Settings.rcv_nearby_event, so a rebuilt page
	 * starts from that state. Any other response shows the error and flips the checkbox back.
	 */
	private void updateVolunteer(final int rcvnearby, final CheckBox checkbox) {

		__showLoadingIndicator(false);

		String data = "volunteer=" + rcvnearby;

		API.postAsync(ctx, "groups/volunteer-nearby.php", data, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse response) {

				// If ctx is null when the response arrives, the handler returns before hiding the
				// indicator or touching the checkbox.
				if (ctx == null) {
					return;
				}

				__hideLoadingIndicator();

				if (response.ok()) {
					DB.saveMySettings(ctx, "rcv_nearby_event", "1");
					Settings.rcv_nearby_event = 1;
				}else if (response.statusCode(2)){
					DB.saveMySettings(ctx, "rcv_nearby_event", "0");
					Settings.rcv_nearby_event = 0;
				}else {
					response.toastError(ctx);
					checkbox.setChecked(!checkbox.isChecked());
				}
			}
		});
	}

	/**
	 * One entry of the settings list. The constructor used sets pagetype, and only the fields for
	 * that type are filled; the others keep their defaults.
	 */
	private class SettingsPage {
		private PageType pagetype;
		private String title;

		private Toggled toggled;
		private Runnable runnable;
		private Class activityClass;
		/**
		 * Read only by toggle rows, as the checkbox's starting state.
		 */
		private boolean checked;

		public SettingsPage(String title) {
			this.title = title;
			pagetype = PageType.Subtitle;
		}

		public SettingsPage(String title, Class activity) {
			this.title = title;
			activityClass = activity;
			pagetype = PageType.Activity;
		}

		public SettingsPage(String title, Toggled toggled, boolean checked) {
			this.title = title;
			this.toggled = toggled;
			this.checked = checked;
			pagetype = PageType.Toggle;
		}

		public SettingsPage(String title, Runnable runnable) {
			this.title = title;
			this.runnable = runnable;
			pagetype = PageType.Runnable;
		}

		/**
		 * Turns the entry into a row view. Subtitles come from __addDarkGrayTitleTextView; every
		 * other type becomes a bordered TextAndThumbnailView whose click handler branches on
		 * pagetype.
		 */
		public View toView() {

			LinearLayout maincontent = (LinearLayout) findViewById(R.id.mainContent);

			// Subtitles return here, so they get no click handler.
			if (pagetype == PageType.Subtitle) {
				return __addDarkGrayTitleTextView(maincontent, title);
			}

			final TextAndThumbnailView thumbnailView = new TextAndThumbnailView(
					ctx, maincontent);

			thumbnailView.setCenterText(title);
			thumbnailView.setBorderBtm(true);

			if (pagetype == PageType.Toggle) {
                // Toggle rows get a 10dp right padding on the text. The checkbox is shown but not
                // clickable, so taps reach the row's listener, and that listener is the one place
                // the box gets flipped.
                thumbnailView.viewHolder.centertext.setPadding(
						thumbnailView.viewHolder.centertext.getPaddingLeft(),
						thumbnailView.viewHolder.centertext.getPaddingTop(),
						UI.convertDpToPx(ctx, 10),
						thumbnailView.viewHolder.centertext.getPaddingBottom()
				);
				final CheckBox checkbox = thumbnailView.viewHolder.checkbox;
				checkbox.setVisibility(View.VISIBLE);
				checkbox.setClickable(false);

				// Only the checked case is applied; otherwise the checkbox keeps the state the
				// view was created with.
				if (checked) {
					checkbox.setChecked(true);
				}
			}

			thumbnailView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (pagetype == PageType.Activity) {
						F.openActivity(ctx,activityClass);
					} else if (pagetype == PageType.Toggle) {
						final CheckBox checkbox = thumbnailView.viewHolder.checkbox;
						// The box is flipped before the callback runs, so the callback receives
						// the new state and can revert it, as the nearby-event prompt does.
						checkbox.setChecked(!checkbox.isChecked());
						if (toggled != null){
							toggled.toggled(checkbox, checkbox.isChecked());
						}
					} else if (pagetype == PageType.Runnable) {
						runnable.run();
					}
				}
			});

			// The edit-profile row is found by comparing its title with the resource string. Its
			// text becomes the name, plus " / " and the legal name when that is not blank; for
			// example, name "A" with legal name "B" shows "A / B".
			if (title.equals(getString(R.string.edit_profile))) {
				thumbnailView.setText(
						Settings.name
								+ (Settings.legalname.trim().length() > 0 ? (" / " + Settings.legalname) : ""),
						getString(R.string.edit_profile), null);

				// The left photo is skipped for the package that already shows the profile-photo
				// header, so the photo does not appear twice.
				if (!ctx.getPackageName().equals("com.leaf.ewcommunity")) {
					thumbnailView.getLeftImageView().setupProfilePhoto(Settings.userid);
					thumbnailView.getLeftImageView().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							F.openActivity(ctx, ProfilePhotoActivity.class);
						}
					});
				}

				// When the side-menu resource is "0", the row gets a dimmed right arrow that opens
				// the user's own wall. setImageAlpha(150) on the 0 to 255 scale sets the dimming.
				if (getString(R.string.appspecific_show_sidemenu).equals("0")){
					thumbnailView.getRightImageView().setupResourcePhoto(R.drawable.icon_arrow2);
					thumbnailView.setTopRightMiniText(R.string.myprofile);
					// The padding is 7dp on the left and right and 14dp on top.
					int padding7dp = UI.convertDpToPx(ctx,7);
					thumbnailView.getRightImageView().setPadding(
							padding7dp,
							padding7dp + padding7dp + 0,
							padding7dp,
							0);

					thumbnailView.getRightImageView().setImageAlpha(150);
					thumbnailView.getRightImageView().setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									F.openUserWallActivity(ctx,
											Settings.userid);
								}
							}
					);
				}
			}

			// The update row is also found by its title and marked in red.
			if (title.equals(getString(R.string.update_app_now))) {
				thumbnailView.showLeftMarkerRed(true);
			}

			return thumbnailView.toView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// When __onBackPressedBehaviors returns false, the back press ends here; only a true
		// result lets the default back handling close the screen.
		if (!__onBackPressedBehaviors()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
