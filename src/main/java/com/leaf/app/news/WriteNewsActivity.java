/*
 * Lets a user write a news post, personal notice or feedback enquiry for a group, attach photos,
 * and post it to the server, keeping unsent work as local rows in the announcements table.
 * onCreate reads the intent, or a stored draft whose values are copied into the intent, then
 * checks the type and role permission; feedback first fetches categories and then calls setupPage,
 * while other types go straight to page setup. Picked photos pass through onActivityResult and the
 * confirm screen into currentImageFile, then into imageFilenames, which submitAPI uploads and
 * which submit and saveDraft both store as a joined list. shouldSaveDraft controls the exit prompt
 * and is cleared once the post is saved, deleted or queued.
 */
package com.leaf.app.news;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.leaf.app.database.DB;
import com.leaf.app.obj.DbAnnouncement;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.uiobject.TextAndThumbnailView;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.ConfirmPhotoActivity;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Covers the boolean returned by file.delete() in addPhotoView, which is not checked.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class WriteNewsActivity extends LeafActivity {

	/**
	 * Set from the "type" extra; it stays null when that extra is absent.
	 */
	private NewsType newstype;
	private int gid;
	/**
	 * Recipient user for notices; it stays 0 for the other types and is still sent as "0".
	 */
	private int notice_touserid = 0;
	/**
	 * Nonzero while editing a stored row: negative for local drafts made by saveDraft, and
	 * replaced by the server id after a successful submit.
	 */
	private int draft_announcementid = 0;
	/**
	 * Cleared after a save, discard, delete or submit, so the re-entered onBackPressed skips the
	 * draft prompt.
	 */
	private boolean shouldSaveDraft = false;

	/**
	 * Checked by the add-photo button before the picker opens.
	 */
	private int maxPhotoCnt = 4;
	/**
	 * Bare file names relative to F.ANNOUNCEMENTPHOTO_FOLDER_PATH, in the order they are shown and
	 * uploaded.
	 */
	private ArrayList<String> imageFilenames;
	/**
	 * Target file for the photo being picked; it is kept in the saved state because the activity
	 * can be recreated while the camera or gallery is in front.
	 */
	private File currentImageFile;

	/**
	 * -1 is the "please select" entry, which submit rejects for feedback; 0 is the uncategorized
	 * entry.
	 */
	private int id_feedback_category = -1;
	/**
	 * 0 means no specific unit; the first house in the category response becomes the default.
	 */
	private int feedback_id_house = 0;
	private String feedback_house_unitid = "";
	private String feedback_extra = "";
	/**
	 * Insertion order is kept, so spinner position n matches the n-th key.
	 */
	private LinkedHashMap<Integer, String> feedbackCategories;
	/**
	 * Maps id_house to unit label and feeds the house picker in setupPage.
	 */
	private LinkedHashMap<Integer, String> feedbackHouses;

	private TextAndThumbnailView topTextAndThumbnailView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_writenews);
		__setSideMenuAndBackBtn(false, true);
		__setupWindowTitle("");

		imageFilenames = new ArrayList<>();
		// Set before any early finish; exits through onBackPressed need content before the prompt
		// shows.
		shouldSaveDraft = true;
		if (savedInstanceState != null && savedInstanceState.getString("currentImageFile") != null) {
			currentImageFile = new File(savedInstanceState.getString("currentImageFile"));
		}

		// When opening a draft, its group, type and recipient are written into the intent, so the
		// checks below treat it like a new request.
		if ((draft_announcementid = getIntent().getIntExtra("draft_announcementid", 0)) != 0) {
			boolean notFound = false;

			DB db = DB.getInstance(ctx);
			try {
				db.beginTransaction(false);

				// Only unsent, undeleted rows match; a draft queued with sent = 2 is not found,
				// and the activity closes.
				Cursor cursor = db.rawQuery("SELECT * FROM announcements WHERE sent = 0 AND deleted = 0 " +
						"AND announcementid = '" + draft_announcementid + "'");
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					DbAnnouncement a = new DbAnnouncement(ctx, cursor);

					__setText(R.id.titleET, a.title);
					__setText(R.id.contentET, a.content);
					// Draft photos are restored as names here and drawn as thumbnails later by
					// setupPage.
					imageFilenames = LeafUtility.splitStringToArrayList(a.images_filename);
					id_feedback_category = a.id_feedback_category;

					// Stored newstype strings are lowercase enum names, which match the "type"
					// extra values tested below.
					getIntent().putExtra("groupid", a.togroupid);
					getIntent().putExtra("type", a.newstype);
					getIntent().putExtra("notice_to_userid", a.notice_touserid);
				} else {
					notFound = true;
				}
				cursor.close();

				db.setTransactionSuccessful();

			} finally {
				db.endTransaction();
			}

			if (notFound) {
				finish();
				return;
			}
		}

		// A group is required; without one, nothing can be posted.
		gid = getIntent().getIntExtra("groupid", 0);

		if (gid == 0) {
			finish();
			return;
		}

		// g may be null, and each title branch then falls back to a default string.
		DbGroup g = DB.getGroupObject(ctx, gid);

		boolean isTypeInvalid = false;
		String strtype = getIntent().getStringExtra("type");
		// A missing "type" extra leaves newstype null, while an unknown value closes the activity.
		if (strtype != null) {
			if (strtype.equals("notice")) {
				newstype = NewsType.Notice;

				notice_touserid = getIntent().getIntExtra("notice_to_userid", 0);

				// A notice needs a recipient; with none the activity closes.
				if (notice_touserid == 0) {
					finish();
					return;
				} else {
					String iconTitle;
					if (g != null) {
						iconTitle = DbGroup.getIconTitle(ctx, g.notice_icon_title, ctx.getString(R.string.personal_notice));
					} else {
						iconTitle = ctx.getString(R.string.personal_notice);
					}
					__updateWindowTitle(String.format(getString(R.string.write_x), iconTitle));
				}

			} else if (strtype.equals("feedback")) {
				newstype = NewsType.Feedback;

				// Uses the group's custom feedback title when it is non-empty, else the generic
				// enquiry title.
				if (g != null) {
					String iconTitle = DbGroup.getIconTitle(ctx, g.feedback_icon_title, "");
					if (iconTitle.length() > 0) {
						__updateWindowTitle(String.format(getString(R.string.write_x), iconTitle));
					} else {
						__updateWindowTitle(getString(R.string.new_feedback_enquiry));
					}
				} else {
					__updateWindowTitle(getString(R.string.new_feedback_enquiry));
				}

				// Defaults to an empty string, because it is appended to the category request
				// below.
				feedback_extra = getIntent().getStringExtra("feedback_extra");
				if (feedback_extra == null) {
					feedback_extra = "";
				}

				// One specific feedback_extra value replaces the title with a fixed title and
				// subtitle.
				if (feedback_extra.equals("whoopie")) {
					__setWindowTitleAndSubtitle("Sample Co Customer Service",
							getString(R.string.feedback_enquiry));
				}

			} else if (strtype.equals("news")) {
				newstype = NewsType.News;

				String iconTitle;
				if (g != null) {
					iconTitle = DbGroup.getIconTitle(ctx, g.news_icon_title, ctx.getString(R.string.news));
				} else {
					iconTitle = ctx.getString(R.string.news);
				}
				__updateWindowTitle(String.format(getString(R.string.write_x), iconTitle));

			} else {
				isTypeInvalid = true;
			}
		}

		if (isTypeInvalid) {
			finish();
			return;
		}

		// Only news and notices are gated by role; feedback has no permission check here.
		if (newstype == NewsType.News && !Settings.hasRolePermission("can_write_news", gid)) {
			finish();
			return;
		} else if (newstype == NewsType.Notice && !Settings.hasRolePermission("can_write_notice", gid)) {
			finish();
			return;
		}

		// The form stays hidden until the end of setupPage, so feedback users don't see it before
		// categories arrive.
		__hide(R.id.mainContent);

		// Feedback waits for categories: processFeedbackCategoryResponse fills the maps that
		// setupPage reads and then calls it.
		if (newstype == NewsType.Feedback) {
			__show(R.id.feedbackCategorySpinner);

			feedbackCategories = new LinkedHashMap<>();
			feedbackHouses = new LinkedHashMap<>();
			loadFeedbackCategoriesAsync();

		} else {
			__hide(R.id.feedbackCategorySpinner);

			// Setup the whole page
			__delaySetupPage();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the path is saved; onCreate rebuilds the File from it.
		super.onSaveInstanceState(outState);
		if (currentImageFile != null) {
			outState.putString("currentImageFile", currentImageFile.getAbsolutePath());
		}
	}

	private enum NewsType {
		News,
		Notice,
		Feedback
	}

	/**
	 * Posts the group and feedback_extra. On success the raw reply is cached on the group row and
	 * rendered. When offline, an error toast is shown and a cached reply is used if it parses as
	 * ok. Any other failure, or no usable cache, shows a center retry button that calls this
	 * method again.
	 */
	private void loadFeedbackCategoriesAsync() {
		API.postAsync(ctx, "announcement/feedback-category.php",
				"action=get&groupid=" + gid + "&feedback_extra=" + feedback_extra,
				new API.APIResponseHandler() {
					@Override
					public void processResponse(API.APIResponse r) {
						if (r.ok()) {
							// Written before processing, so a later offline visit can reuse this
							// reply.
							DB.getInstance(ctx).executeWithTransaction("UPDATE groups SET " +
									"feedback_categories_api_cache = '" + DB.escapeSql(r.rawData) + "'" +
									" WHERE groupid = '" + gid + "'");
							processFeedbackCategoryResponse(r);

						} else {
							if (r.noInternet) {
								r.toastError(ctx);

								DbGroup g = DB.getGroupObject(ctx, gid);

								if (g != null &&
										g.feedback_categories_api_cache != null &&
										g.feedback_categories_api_cache.length() > 0) {

									API.APIResponse resp = new API.APIResponse(ctx, g.feedback_categories_api_cache);
									if (resp.ok()) {
										processFeedbackCategoryResponse(resp);
										// Returning skips the retry button, since the cached
										// categories are already shown.
										return;
									}
								}

							} else {
								r.toastError(ctx);
							}

							// Show retry button
							ctx.__showCenterButton(new Runnable() {
								@Override
								public void run() {
									loadFeedbackCategoriesAsync();
								}
							});
						}
					}
				});
	}

	private void processFeedbackCategoryResponse(API.APIResponse r) {
		if (r == null)
			return;

		// Cleared so a second reply replaces the entries; -1 goes in first, so spinner position 0
		// is "please select".
		feedbackCategories.clear();
		feedbackHouses.clear();
		feedbackCategories.put(-1, getString(R.string.please_select));

		try {
			JSONArray a = r.obj.getJSONArray("categories");
			for (int n = 0; n < a.length(); n++) {
				JSONObject o = a.getJSONObject(n);
				// If the server repeats an id, the later name replaces the earlier one, which
				// keeps its first position.
				feedbackCategories.put(o.getInt("id_feedback_category"),
						o.getString("feedback_category_name"));
			}

			// The uncategorized entry is added unless the server sends false. Example: categories
			// 5 and 9 give keys [-1, 5, 9, 0]; picking position 2 sets id_feedback_category to 9.
			if (r.obj.optBoolean("add_uncategorized_category", true)) {
				feedbackCategories.put(0, getString(R.string.uncategorized) + " / " + getString(R.string.other));
			}

			JSONArray h = r.obj.optJSONArray("houses");
			if (h != null && h.length() > 0) {
				for (int i = 0; i < h.length(); i++) {
					JSONObject house = h.getJSONObject(i);
					feedbackHouses.put(house.getInt("id_house"),
							house.getString("unitid"));

					// The first house listed becomes the default only while no house has been
					// chosen.
					if (feedback_id_house == 0) {
						feedback_id_house = house.getInt("id_house");
						feedback_house_unitid = house.getString("unitid");
					}
				}

				// Key 0 is added only after at least one house, so the map is either empty or
				// offers a real unit plus "no specific unit".
				feedbackHouses.put(0, getString(R.string.no_specific_unit));
			}

		} catch (JSONException e) {
			// Malformed JSON is only logged; whatever was parsed so far still fills the spinner,
			// and setupPage still runs.
			e.printStackTrace();
		}

		Spinner s = findViewById(R.id.feedbackCategorySpinner);
		s.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item,
				feedbackCategories.values().toArray(new String[0])));
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Turns the position back into a key, using the same key order as the adapter.
				id_feedback_category = feedbackCategories.keySet().toArray(new Integer[0])[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		// Selects a category restored from a draft or set earlier; an id that is not in the new
		// list is left unselected.
		if (id_feedback_category >= 0) {
			int pos = Arrays.asList(feedbackCategories.keySet().toArray(new Integer[0])).indexOf(id_feedback_category);
			if (pos >= 0) {
				s.setSelection(pos);
			}
		}

		setupPage();
	}

	@Override
	protected void setupPage() {
		// Show textAndThumbnail
		LinearLayout mainContent = findViewById(R.id.mainContent);
		// The header is inserted at index 0, so it sits above the form fields in mainContent.
		topTextAndThumbnailView = new TextAndThumbnailView(ctx, mainContent);
		topTextAndThumbnailView.setBorderBtm(true);
		mainContent.addView(topTextAndThumbnailView.toView(), 0);


		// Header text
		if (newstype == NewsType.Notice) {
			// A notice shows the recipient's photo and name; the other types show the group.
			topTextAndThumbnailView.getLeftImageView().setupProfilePhoto(notice_touserid);
			topTextAndThumbnailView.setCenterText(DB.getUserName(ctx, notice_touserid));

		} else {
			topTextAndThumbnailView.getLeftImageView().setupGroupPhoto(gid);
			if (newstype == NewsType.Feedback) {
				// When the reply listed houses, the second line shows the chosen unit, and tapping
				// the header opens a picker of all units.
				if (feedbackHouses.size() > 0) {
					topTextAndThumbnailView.setText(DB.getGroupName(ctx, gid),
							feedbackHouses.get(feedback_id_house), null);

					topTextAndThumbnailView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String[] items = new String[feedbackHouses.size()];
							Runnable[] runs = new Runnable[feedbackHouses.size()];

							int i = 0;
							for (final Map.Entry<Integer, String> e : feedbackHouses.entrySet()) {
								items[i] = e.getValue();
								// Each runnable keeps its own entry, so picking a row sets that
								// house id and label and updates the header's second line.
								runs[i] = new Runnable() {
									@Override
									public void run() {
										feedback_id_house = e.getKey();
										feedback_house_unitid = e.getValue();

										topTextAndThumbnailView.viewHolder.text2.setText(feedback_house_unitid);
									}
								};
								i++;
							}

							UI.showSelectionDialog(ctx, getString(R.string.please_select), items, runs);
						}
					});

					// With more than one choice, the picker opens at once so the user confirms the
					// unit.
					if (feedbackHouses.size() > 1) {
						// Click to allow user to select house
						topTextAndThumbnailView.toView().performClick();
					}
				} else {
					topTextAndThumbnailView.setCenterText(DB.getGroupName(ctx, gid));
				}

			} else {
				topTextAndThumbnailView.setCenterText(DB.getGroupName(ctx, gid));
			}
		}


		// Photo
		findViewById(R.id.addtv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The limit counts photos already attached, including those restored from a draft.
				if (imageFilenames.size() >= maxPhotoCnt) {
					LeafUI.showMessageBox(ctx, R.string.sorry, R.string.max_num_exceeded, null);
					return;
				}

				String[] options = new String[]{
						getString(R.string.choose_photo),
						getString(R.string.take_photo)
				};
				Runnable[] runs = new Runnable[]{
						new Runnable() {
							@Override
							public void run() {
								// Both choices create a fresh target file before launching, and
								// onActivityResult writes the result there.
								currentImageFile = getNewTempCameraFile();
								__getGalleryPhoto();
							}
						},
						new Runnable() {
							@Override
							public void run() {
								currentImageFile = getNewTempCameraFile();
								__getCameraPhoto(currentImageFile);
							}
						}
				};
				int[] drawables = new int[]{R.drawable.select_gallery, R.drawable.select_camera};
				UI.showSelectionDialog(ctx, null, options, runs, drawables);
			}
		});


		// Submit
		findViewById(R.id.submitBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAPI();
			}
		});


		((LinearLayout) findViewById(R.id.photoLL)).removeAllViews();
		for (String filename : imageFilenames) {
			addPhotoView(filename);
		}

		// Deletes only the draft row being edited; clearing shouldSaveDraft stops the exit prompt
		// from saving it again.
		findViewById(R.id.deletebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LeafUI.showPrompt(ctx, getString(R.string.confirmation),
						getString(R.string.confirm_delete),
						getString(R.string.delete), getString(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DB.getInstance(ctx).executeWithTransaction("DELETE FROM " +
										"announcements WHERE announcementid = " + draft_announcementid);
								shouldSaveDraft = false;
								finish();
							}
						}, null);
			}
		});

		// Delete is offered only for a stored draft; a new post has no row to remove.
		if (draft_announcementid != 0) {
			__show(R.id.deletebtn);
		} else {
			__hide(R.id.deletebtn);
		}

		__show(R.id.mainContent);
	}

	private void addPhotoView(String filename) {
		final LinearLayout photoLL = (LinearLayout) findViewById(R.id.photoLL);

		// Photo files live in the announcement photo folder, and only the bare name is kept in
		// imageFilenames.
		final File file = new File(F.ANNOUNCEMENTPHOTO_FOLDER_PATH + filename);

		int pixelsize = LeafUI.convertDpToPx(ctx, 100);
		LayoutInflater vi = LayoutInflater.from(ctx.getBaseContext());
		// Each photo gets its own 100dp thumbnail view, which the x button removes alone.
		final View infl = vi.inflate(R.layout.infl_one_attached_photo, photoLL, false);

		MyImageView img = (MyImageView) infl.findViewById(R.id.img);
		img.setupFilePhoto(file.getAbsolutePath(), 0, pixelsize, pixelsize);
		img.setVisibility(View.VISIBLE);

		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				F.openViewPhotoActivity_WebPhoto(ctx, "", file);
			}
		});

		infl.findViewById(R.id.x).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the first matching name, deletes the file on disk and drops this
				// thumbnail.
				imageFilenames.remove(filename);
				file.delete();
				photoLL.removeView(infl);
			}
		});

		photoLL.addView(infl);
	}


	private File getNewTempCameraFile() {
		// Names are the group id and the time in whole seconds: group 12 at 5000 ms gives
		// "12_5.jpg", so two picks in the same second for one group give the same path.
		return new File(F.ANNOUNCEMENTPHOTO_FOLDER_PATH + gid + "_" +
				System.currentTimeMillis() / 1000 + ".jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		F.log("onActivityResult() requestCode=" + requestCode + " ; resultCode=" + resultCode);
		// The branch logged as the gallery result: the picked content is first copied into a fixed
		// temp file, then shown on the confirm screen.
		if (requestCode == 2888 && resultCode == Activity.RESULT_OK) {
			F.log("onActivityResult() REQUESTCODE_GALLERY AND OK");
			File selectedimage = new File(F.TEMP_FOLDER_PATH + "tempgalleryphoto.jpg");
			copyActivityResultGalleryContentToTempFile(data, selectedimage);
			if (selectedimage.exists()) {
				F.openConfirmPhotoActivity(ctx, selectedimage.getAbsolutePath(),
						new ConfirmPhotoActivity.FinalPhotoCallback() {
							@Override
							public void OnCallback(File finalPhoto) {
								// The confirmed photo is resized to 600 and saved into
								// currentImageFile; gotImageSuccess adds it only if that file now
								// exists.
								UI.resizeJpegPhotoAndResave(finalPhoto, currentImageFile, 600);
								gotImageSuccess();
							}
						}, new Runnable() {
							@Override
							public void run() {
							}
						});
			} else {
				F.toast(ctx, R.string.invalidrequest);
			}
		} else if (requestCode == 1888 && resultCode == Activity.RESULT_OK) {
			F.log("onActivityResult() REQUESTCODE_CAMERA AND OK");
			F.openConfirmPhotoActivity(ctx, currentImageFile.getAbsolutePath(),
					new ConfirmPhotoActivity.FinalPhotoCallback() {
						@Override
						public void OnCallback(File finalPhoto) {
							UI.resizeJpegPhotoAndResave(finalPhoto, currentImageFile, 600);
							gotImageSuccess();
						}
					}, new Runnable() {
						@Override
						public void run() {
						}
					});
		}
	}

	private void gotImageSuccess() {
		// The existence check skips photos whose resize or capture produced no file.
		if (currentImageFile.exists()) {
			imageFilenames.add(currentImageFile.getName());
			addPhotoView(currentImageFile.getName());
		}
	}

	private void submitAPI() {
		final String title = __getText(R.id.titleET);
		final String content = __getText(R.id.contentET);

		// Title and content are both required for every type.
		if (title.length() == 0 || content.length() == 0) {
			LeafUI.showMessageBox(ctx, R.string.sorry, R.string.all_fields_required, null);
			return;
		}

		// Feedback needs a category other than "please select"; uncategorized (0) passes.
		if (newstype == NewsType.Feedback && id_feedback_category == -1) {
			LeafUI.showMessageBox(ctx, getString(R.string.sorry),
					String.format(getString(R.string.x_is_required),
							getString(R.string.category)), null);
			return;
		}

		LeafUI.showPrompt(ctx, R.string.confirmation, R.string.confirm_post_news,
				R.string.yes, R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						__showLoadingIndicator(false);

						HashMap<String, String> params = new HashMap<>();
						params.put("groupid", "" + gid);
						params.put("title", title);
						params.put("content", content);
						params.put("images_filename", LeafUtility.joinList(imageFilenames));
						// The server gets the lowercase enum name, matching the "type" extra
						// values and the stored newstype.
						params.put("newstype", newstype.name().toLowerCase());
						params.put("notice_touserid", "" + notice_touserid);

						// Category and house are sent only for feedback; notice_touserid is sent
						// for every type.
						if (newstype == NewsType.Feedback) {
							params.put("id_feedback_category", id_feedback_category + "");
							params.put("feedback_id_house", feedback_id_house + "");
						}

						ArrayList<LeafHttp.UploadFileInfo> photos = new ArrayList<>();
						// Each attached file is uploaded as a JPEG under the "images[]" field, in
						// list order.
						for (String filename : imageFilenames) {
							photos.add(new LeafHttp.UploadFileInfo(new File(F.ANNOUNCEMENTPHOTO_FOLDER_PATH + filename),
									"images[]", "image/jpeg"));
						}

						API.uploadAsync(ctx, "announcement/post-new.php", params, photos,
								new API.APIResponseHandler() {
									@Override
									public void processResponse(API.APIResponse response) {
										if (ctx == null)
											return;

										__hideLoadingIndicator();

										if (response.ok()) {
											int announcementid =
													LeafUtility.parseIntOrZero(response.string_2);

											if (announcementid == 0) {
												LeafUI.showMessageBox(ctx, R.string.error,
														R.string.invalidrequest, null);
												return;
											}

											// A stored draft row is rewritten in place, with its
											// local id replaced by the server id; a new post is
											// inserted. Both are marked read and sent = 1.
											if (draft_announcementid != 0) {
												DB.getInstance(ctx).executeWithTransaction("UPDATE " +
														"announcements SET newstype = '" + newstype.name().toLowerCase() + "', " +
														"notice_touserid = " + notice_touserid + ", " +
														"announcementid = " + announcementid + ", " +
														"togroupid = " + gid + ", " +
														"title = '" + DB.escapeSql(__getText(R.id.titleET)) + "', " +
														"content = '" + DB.escapeSql(__getText(R.id.contentET)) + "', " +
														"images_filename = '" + LeafUtility.joinList(imageFilenames) + "', " +
														"date = '" + LeafUtility.getSqlDateTimeString() + "', " +
														"lastupdate = '" + LeafUtility.getSqlDateTimeString() + "', " +
														"id_feedback_category = " + id_feedback_category + ", " +
														"feedback_house_unitid = '" + DB.escapeSql(feedback_house_unitid) + "', " +
														"read = 1, sent = 1 " +
														"WHERE announcementid = " + draft_announcementid);
											} else {
												DB.getInstance(ctx).executeWithTransaction("INSERT INTO " +
														"announcements (newstype, notice_touserid, announcementid, byuserid, " +
														"togroupid, title, content, images_filename, date, lastupdate, " +
														"id_feedback_category, feedback_house_unitid, read, sent) VALUES (" +
														"'" + newstype.name().toLowerCase() + "', " +
														notice_touserid + ", " +
														announcementid + ", " +
														Settings.userid + ", " +
														gid + ", " +
														"'" + DB.escapeSql(__getText(R.id.titleET)) + "', " +
														"'" + DB.escapeSql(__getText(R.id.contentET)) + "', " +
														"'" + LeafUtility.joinList(imageFilenames) + "', " +
														"'" + LeafUtility.getSqlDateTimeString() + "', " +
														"'" + LeafUtility.getSqlDateTimeString() + "', " +
														"'" + id_feedback_category + "', " +
														"'" + DB.escapeSql(feedback_house_unitid) + "', " +
														"1, 1" +
														")");
											}
											// Cleared before finish, so closing does not offer to
											// save a draft.
											shouldSaveDraft = false;


											LeafUtility.toast(ctx, getString(R.string.saved));
											F.openNewsActivity(ctx, announcementid);
											finish();

										} else {
											// Status -4 reports a rejected photo, with the detail
											// from string_2 shown in the message.
											if (response.statusCode(-4)) {
												String msg = response.string_2;
												LeafUI.showMessageBox(ctx, getString(R.string.error),
														getString(R.string.invalid_photo) + " (#" + msg + ")", null);
											} else if (newstype == NewsType.Feedback && response.noInternet) {
												saveDraft(true);
												UI.showMessageBox(ctx, R.string.offline,
														R.string.post_will_be_uploaded_when_online,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																shouldSaveDraft = false;
																finish();
															}
														}, false);
											} else {
												response.popupError(ctx);
											}
										}
									}
								}, null);
					}
				}, null);
	}


	@Override
	public void onResume() {
		super.onResume();

		if (resumeCount > 0) {

		}
	}


	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onBackPressed() {
		// Base behaviours run first; false means they handled the press.
		if (!__onBackPressedBehaviors())
			return;

		// The prompt shows only when something was typed or attached and no save, discard or
		// submit has happened yet.
		if (shouldSaveDraft && (__getText(R.id.titleET).length() > 0 ||
				__getText(R.id.contentET).length() > 0 ||
				imageFilenames.size() > 0)) {
			LeafUI.showPrompt(ctx, R.string.exit, R.string.confirm_exit_save_as_draft, R.string.yes,
					R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both answers clear shouldSaveDraft and call onBackPressed again,
							// which then reaches super.onBackPressed.
							saveDraft(false);
							shouldSaveDraft = false;
							onBackPressed();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shouldSaveDraft = false;
							onBackPressed();
						}
					});
			return;
		}

		super.onBackPressed();
	}


	// toSend: mark the draft (sent = 2) to be uploaded once online
	private void saveDraft(boolean toSend) {
		// An existing draft row is updated in place, with sent set to 0 for a plain draft or 2 for
		// a queued post.
		if (draft_announcementid != 0) {
			DB.getInstance(ctx).executeWithTransaction("UPDATE announcements " +
					"SET newstype = '" + newstype.name().toLowerCase() + "', " +
					"notice_touserid = " + notice_touserid + ", " +
					"togroupid = " + gid + ", " +
					"title = '" + DB.escapeSql(__getText(R.id.titleET)) + "', " +
					"content = '" + DB.escapeSql(__getText(R.id.contentET)) + "', " +
					"images_filename = '" + LeafUtility.joinList(imageFilenames) + "', " +
					"date = '" + LeafUtility.getSqlDateTimeString() + "', " +
					"lastupdate = '" + LeafUtility.getSqlDateTimeString() + "', " +
					"id_feedback_category = " + id_feedback_category + ", " +
					"read = 1, " +
					"sent = " + (toSend ? 2 : 0) + ", " +
					"id_feedback_category = '" + id_feedback_category + "' " +
					"WHERE announcementid = " + draft_announcementid);
		} else {
			// Local drafts use negative ids below the smallest existing one
			draft_announcementid = LeafUtility.parseIntOrZero(DB.getInstance(ctx).queryDBFor1Item(
					"SELECT announcementid FROM announcements " +
							"ORDER BY announcementid ASC LIMIT 1")) - 1;
			if (draft_announcementid >= 0) {
				draft_announcementid = -1;
			}

			// draft_announcementid now holds this row's id, so later saves or a submit update this
			// row instead of adding another.
			DB.getInstance(ctx).executeWithTransaction("INSERT INTO announcements" +
					" (announcementid, newstype, notice_touserid, byuserid, togroupid, title, content, " +
					"images_filename, date, lastupdate, id_feedback_category, read, sent)" +
					" VALUES (" +
					draft_announcementid + ", " +
					"'" + newstype.name().toLowerCase() + "', " +
					notice_touserid + ", " +
					Settings.userid + ", " +
					gid + ", " +
					"'" + DB.escapeSql(__getText(R.id.titleET)) + "', " +
					"'" + DB.escapeSql(__getText(R.id.contentET)) + "', " +
					"'" + LeafUtility.joinList(imageFilenames) + "', " +
					"'" + LeafUtility.getSqlDateTimeString() + "', " +
					"'" + LeafUtility.getSqlDateTimeString() + "', " +
					id_feedback_category + ", " +
					"1, " +
					(toSend ? 2 : 0) +
					")");
		}

		// The toast shows for both plain drafts and queued posts.
		LeafUtility.toast(ctx, R.string.saved);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();

	}

}
