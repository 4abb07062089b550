/*
 * Runs an NFC patrol screen for one group. It lists today's patrol jobs from the local
 * nfc_patrol_route_local table and lets the user open one job to see its checkpoints, start the
 * patrol and record a touch or a skip for the checkpoint now waiting. Every server exchange posts
 * to nfc/sync-patrol.php. When there is no connection, actions are queued as rows in
 * offline_nfc_touch_v2, sent as an offline_touches JSON array with the next request, and deleted
 * once a response reports saved_offline_history. A repeating syncTimer refreshes routes and tags.
 * The mainSyncIsSubmittingOfflineTouches and mainSyncDoneFireRunnable fields keep a user action
 * from uploading queued rows while a sync is already uploading them, and refreshUI rebuilds the
 * day list or the single-job view from the database after each change.
 */
package com.leaf.app.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.app.database.DB;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.DbNfcPatrolRouteLocal;
import com.leaf.app.obj.DbNfcTag;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.obj.NfcPatrolCheckpoint;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcPatrolV2Activity extends LeafActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so other code can reach the live patrol screen; it
	 * is null whenever no instance has been created or the last one was destroyed.
	 */
	public static NfcPatrolV2Activity instance;

	/**
	 * Overwritten by every sync response from its noInternet flag. It is passed into the job and
	 * checkpoint status calculations and decides whether refreshOfflineModeText shows the offline
	 * banner.
	 */
	private boolean offlineMode = false;
	/**
	 * Zero means no group has been chosen. refreshUI then hides everything, onSelectedGroup
	 * returns at once and syncPatrolAsync sends nothing.
	 */
	private int currentIdGroup = 0;
	/**
	 * One-shot request to show the loading indicator on the next sync. syncPatrolAsync reads it
	 * and resets it to false, so later timer ticks run without an indicator.
	 */
	private boolean syncShowLoadingIndicator = false;
	/**
	 * Guards the chained sync of all other groups so it runs only after the first successful
	 * current-group sync during the life of this activity.
	 */
	private boolean syncAllGroupOnce = false;
	/**
	 * True while a request that carries queued offline rows is in flight. refreshOfflineModeText
	 * reads it only to append an uploading note to the offline banner.
	 */
	private boolean submittingOfflineTouches = false;
	/**
	 * Set only by the current-group sync when its request carries queued rows. Start and touch
	 * submissions check it so the same queued rows are never uploaded by two requests at once.
	 */
	private boolean mainSyncIsSubmittingOfflineTouches = false;
	/**
	 * A start or touch submission parked until the main sync finishes. The sync callback copies
	 * it, sets the field to null and then runs it, so it fires at most once.
	 */
	private Runnable mainSyncDoneFireRunnable = null;
	/**
	 * Local id of the job opened in the single-job view. An empty string means the day list is
	 * shown; onBackPressed clears it.
	 */
	private String atSinglePatrolJobId = "";
	/**
	 * Day of the open job. refreshUI sets it to today on each redraw, and the start and touch
	 * requests derive year, month, day and for_date from it, so it must be non-null before either
	 * is sent.
	 */
	private Calendar atSinglePatrolJobCalendar;
	private DbNfcPatrolRouteLocal atSinglePatrolJob;
	/**
	 * Index of the first checkpoint the current user may touch right now, or -1 when none.
	 * refreshUI recomputes it on every redraw of the single-job view.
	 */
	private int checkpointIndexWaitingTouch = -1;
	/**
	 * The checkpoint that refreshUI chose as waiting for a touch. onNfcTagDetected compares every
	 * scanned tag against it; while it is null, scans only show the tag name.
	 */
	private NfcPatrolCheckpoint checkpointWaitingTouch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the static reference is already valid while the base
		// class sets up the page.
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_nfc_v2);

		// Returns null on devices without NFC hardware. checkNfcAvailability, onResume and onPause
		// all test for that before using the adapter.
		mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		__hide(R.id.offlineModeTV);

		__delaySetupPage();
		__setSideMenuAndBackBtn(false, true);

		__setupWindowTitle(R.string.patrol, getString(R.string.select_a_group));
		// Tapping the header reopens group selection with no follow-up callback, so no intent is
		// replayed afterwards.
		__setupHeaderClickable(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGroup(null);
			}
		});


		// The group may come from the launching intent's id_group extra. If it is zero, the user
		// must pick a group first, and the intent's tag is handled only in the selection callback,
		// because onNfcTagDetected rejects tags that do not belong to currentIdGroup.
		currentIdGroup = getIntent().getIntExtra("id_group", 0);
		if (currentIdGroup == 0) {
			refreshUI();
			selectGroup(new Runnable() {
				@Override
				public void run() {
					handleIntent(getIntent());
				}
			});

		} else {
			//group given by the intent
			onSelectedGroup();
			// onSelectedGroup only starts the asynchronous sync, so this first refreshUI draws
			// whatever the database already holds; the sync response redraws the screen later.
			refreshUI();
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		F.log("PatrolV2: nfc new intent!");
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		F.log("PatrolV2: handleIntent()");
		// When the adapter is missing or switched off, this shows the matching panel and drops the
		// intent, including any tag_uid extra.
		if (! checkNfcAvailability()) return;

		//must check with tag instead of action available, since could be fake nfc detection for admin testing
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String tagId = "";
		if (tag != null) {
			// The hex string built from the tag's id bytes is the uid that onNfcTagDetected looks
			// up in the nfc_tag table.
			tagId = NfcActivity.bytesToHexString(tag.getId());
		} else {
			tagId = intent.getStringExtra("tag_uid");
		}

		// Covers a launch intent with neither a tag nor a tag_uid extra, such as opening the
		// screen from a menu; it is only logged.
		if (tagId == null || tagId.length() == 0) {
			F.log("PatrolV2: handleIntent() no nfc tag uid");
		} else {
			F.log("PatrolV2: handleIntent() nfc tag uid = " + tagId);
			onNfcTagDetected(tagId);
		}
	}

	private void selectGroup(final Runnable callback) {

		// The listener runs only when the user picks a group. onSelectedGroup runs first, so the
		// group is set and a sync has started before the caller's callback handles the intent.
		UI.showSelectGroupDialog(ctx, currentIdGroup, null, false, false, "nfc_patrol_v2", true, false, new UI.GroupChangedListener() {
			@Override
			public void newGroupId(int id_group) {
				currentIdGroup = id_group;
				onSelectedGroup();
				if (callback != null) callback.run();
			}
		}, false);

	}

	private void onSelectedGroup() {
		//called after a group is selected
		if (currentIdGroup == 0) return;
		F.log("PatrolV2: onSelectedGroup() currentIdGroup=" + currentIdGroup);
		// Forces the loading indicator for this one sync. Running the timer's Runnable directly
		// syncs at once instead of waiting for the next tick.
		syncShowLoadingIndicator = true;
		syncTimer.run();
		__updateWindowSubtitle(DB.getGroupName(ctx, currentIdGroup));
	}

	/**
	 * Redraws the screen from the local database only, with no network call. When a job is open it
	 * shows that job's checkpoints and decides which one awaits a touch; otherwise it lists all of
	 * today's jobs for the group.
	 */
	private void refreshUI() {
		F.log("PatrolV2: refreshUI() currentIdGroup=" + currentIdGroup);

		if (currentIdGroup == 0) {
			__hide(R.id.offlineModeTV);
			__hide(R.id.todayWrapLL);
			__hide(R.id.singlePatrolJobWrapLL);
			return;
		}

		// The date is read on each call, so a redraw after midnight queries the new day's for_date
		// rows.
		Calendar today = Calendar.getInstance();
		String todaySqlDate = F.dateformatter_sqldate.format(today.getTime());

		if (atSinglePatrolJobId != null && atSinglePatrolJobId.length() > 0) {
			F.log("PatrolV2: refreshUI() atSinglePatrolJobId=" + atSinglePatrolJobId);

			// The open job is always treated as today's job, so a later start or touch request is
			// sent for the date of this redraw.
			atSinglePatrolJobCalendar = today;
			__hide(R.id.todayWrapLL);
			__hide(R.id.singlePatrolJobStartButton);

			DbNfcPatrolRouteLocal job = null;

			DB db = DB.getInstance(ctx);
			try {
				db.beginTransaction(true);
				// Matches group, today's date and the job's local id. If no row matches, the
				// branch below leaves the job through onBackPressed.
				String dbCmd = "SELECT * FROM nfc_patrol_route_local WHERE " +
						" id_group = '" + currentIdGroup + "' AND " +
						" for_date = '" + DB.escapeSql(todaySqlDate) + "'" +
						" AND id_nfc_patrol_route_local = '" + DB.escapeSql(atSinglePatrolJobId) + "'";
				Cursor c = db.rawQuery(dbCmd);
				F.log("PatrolV2: found single job id_nfc_patrol_route_local " + atSinglePatrolJobId);
				if (c.getCount() > 0) {
					c.moveToFirst();
					job = DbNfcPatrolRouteLocal.fromCursor(c);
					atSinglePatrolJob = job;
				}
				c.close();

				if (job != null) {
					__show(R.id.singlePatrolJobWrapLL);
					// route_index is zero-based and shown one-based: a job with route_index 0 is
					// labelled "#1".
					__setText(R.id.singlePatrolJobDayAndIndexTV,
							F.dateformatter_nicedate_withday.format(today.getTime()) + " - " + getString(R.string.patrol_job) + " #" + (job.route_index + 1)
					);
					__setText(R.id.singlePatrolJobRouteNameTV, job.route_name);
					__setText(R.id.singlePatrolJobDateTV, job.start_time_formatted + " to " + job.end_time_formatted);
					DbNfcPatrolRouteLocal.StatusColorIcon status = job.getPatrolJobStatus(ctx, true, false, false, offlineMode, false);
					__setText(R.id.singlePatrolJobStatusTV, getString(R.string.status) + ": " + status.status);
					UI.textviewSetColor((TextView) findViewById(R.id.singlePatrolJobStatusTV), status.status, status.color);
					// The start button was hidden above, so it appears, and gets its listener,
					// only while canStartPatrolNow allows it; the patrol is started only after the
					// user confirms the prompt.
					if (job.canStartPatrolNow()) {
						__show(R.id.singlePatrolJobStartButton);
						final DbNfcPatrolRouteLocal finalJob = job;
						View btn = findViewById(R.id.singlePatrolJobStartButton);
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v1) {
								UI.showPrompt(ctx, R.string.confirmation, R.string.start_patrol, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startPatrolAsync(finalJob);
									}
								}, null);
							}
						});
					}

					LinearLayout root = (LinearLayout) findViewById(R.id.singlePatrolJobCheckpointsLL);
					// Checkpoint rows are rebuilt from scratch on every redraw, so the inflated
					// views never carry state from an earlier pass.
					root.removeAllViews();
					root.setVisibility(View.VISIBLE);
					// Reset before the loop so the waiting checkpoint is chosen afresh from the
					// current database state.
					checkpointIndexWaitingTouch = -1;
					checkpointWaitingTouch = null;

					try {
						JSONArray arr = new JSONArray(job.checkpoints);
						F.log("PatrolV2: " + arr.length() + " checkpoints in this job");
						if (arr.length() > 0) {
							__setText(R.id.singlePatrolJobDescTV, arr.length() + " " + getString(R.string.patrol_checkpoint));
							boolean showedWaitingText = false;
							for (int i = 0; i < arr.length(); i++) {
								final JSONObject obj = arr.getJSONObject(i);
								// The third argument is true only for the final entry: with 3
								// checkpoints only i = 2 is marked last. That flag later makes an
								// offline touch also queue an end_patrol row.
								final NfcPatrolCheckpoint cp = NfcPatrolCheckpoint.fromJsonObject(obj, i, ((i+1) == arr.length()));
								View view = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_one_patrol_checkpoint, root, false);
								((TextView)view.findViewById(R.id.checkpointNameTV)).setText(cp.tag_name);
								((TextView)view.findViewById(R.id.timeTV)).setText(cp.time_formatted);

								F.log("--- checking checkpoint status for route_index=" + job.route_index + "; checkpoint_index=" + i);

								NfcPatrolCheckpoint.StatusColorIcon status2 = cp.getStatus(ctx, job, offlineMode, false);

								F.log("route_index=" + job.route_index + "; checkpoint_index=" + i + "; NfcPatrolCheckpoint status=" + status2.status);
								String checkpointStatus = status2.status;
								// Only the first checkpoint whose status starts with the "waiting"
								// text shows that text and its icon. Later ones get an empty
								// status and icon id 0, which hides the image just below.
								if (status2.status.startsWith(getString(R.string.waiting))) {
									if (showedWaitingText) {
										status2.iconResId = 0;
										checkpointStatus = "";
									} else {
										showedWaitingText = true;
									}
								}
								__setText(view, R.id.checkpointStatusTV, checkpointStatus);
								UI.textviewSetColor((TextView)view.findViewById(R.id.checkpointStatusTV), checkpointStatus, status2.color);
								MyImageView thisImg = (MyImageView) view.findViewById(R.id.checkpointStatusIconImg);
								if (status2.iconResId > 0) {
									thisImg.setupResourcePhoto(status2.iconResId);
									thisImg.setVisibility(View.VISIBLE);
								} else {
									thisImg.setVisibility(View.INVISIBLE);
								}

								//check whether waiting to scan now
								if (! cp.nfc_touch_status.equals("Completed") && ! cp.nfc_touch_status.equals("Skipped")) {

									if (cp.nfc_touch_date.equals("0000-00-00 00:00:00")) {
										//not submitted to server yet

										if (cp.canPatrol(job)) {
											//only if within time, or late patrol allowed and the job is still within its time

											if (cp.isWithinToleranceStartTimeAndEndTime()
													|| (cp.nfc_touch_can_late_patrol == 1 && cp.isOverToleranceEndTime() && job.isWithinToleranceStartTimeAndEndTime())
											) {
												// Reaching here outside the window means the
												// late-patrol branch let it through; is_late_patrol
												// makes onNfcTagDetected ask for a reason before
												// submitting.
												if (! cp.isWithinToleranceStartTimeAndEndTime()) {
													//late
													cp.is_late_patrol = true;
												}
												if (job.nfc_patrol_started_by_id_user == Settings.userid) {
													//only if current patrol started by this person

													if (cp.nfc_touch_by_id_user == 0) {

														// Only the first eligible checkpoint becomes the
														// waiting one, so checkpoints must be touched in
														// list order; later eligible ones are neither
														// highlighted nor given the options icon.
														if (checkpointIndexWaitingTouch == -1) {
															F.log("it is my job and waiting my touch" + (cp.is_late_patrol ? ". (Late)" : ""));
															checkpointIndexWaitingTouch = i;
															checkpointWaitingTouch = cp;

															// The options icon appears only when this checkpoint
															// may be skipped and the tag problem list from the
															// last sync is non-empty, because the skip dialog is
															// built from that list.
															if (cp.nfc_touch_can_skip == 1 && Settings.nfc_patrol_tag_problems.length() > 0) {
																MyImageView optionImg = (MyImageView) view.findViewById(R.id.checkpointOptionImg);
																optionImg.setVisibility(View.VISIBLE);
																optionImg.setOnClickListener(new View.OnClickListener() {
																	@Override
																	public void onClick(View v) {

																		// Labels and actions are matched by position: entry
																		// 0 reports a problem and skips, entry 1 is filled
																		// only for admins.
																		String[] options = new String[]{
																				getString(R.string.report_nfc_tag_problem) + " & " + getString(R.string.skip),
																				(F.isAdmin() ? "Fake Scan (Admin)" : null)
																		};
																		Runnable[] actions = new Runnable[] {
																				new Runnable() {
																					@Override
																					public void run() {
																						skipCheckpointPopup(cp);
																					}
																				},

																				(F.isAdmin() ? new Runnable() {
																					@Override
																					public void run() {
																						// The admin fake scan sends the checkpoint's own uid
																						// through the same handler as a real scan, so the
																						// same group and waiting-checkpoint checks apply.
																						onNfcTagDetected(cp.uid);
																					}
																				} : null)

																		};
																		UI.showSelectionDialog(ctx, getString(R.string.actions), options, actions, null);
																	}
																});

															}

														} //end if checkpointIndexWaitingTouch == -1

													} //end if nfc_touch_by_id_user == 0

												} //end if my job

											} //end if within time or can late patrol

										} //end if can patrol

									} //end not submitted to server yet

								} //end not skipped or completed

								// Highlights the row of the checkpoint that awaits a touch.
								if (checkpointIndexWaitingTouch == i) {
									view.setBackgroundColor(Color.parseColor("#fffea6"));
								}

								root.addView(view);
							} //end loop for all checkpoints
						} else {
							__setText(R.id.singlePatrolJobDescTV, R.string.none_at_the_moment);
						}
					} catch (Exception e) {
						e.printStackTrace();
						__setText(R.id.singlePatrolJobDescTV, R.string.none_at_the_moment);
					}

					db.setTransactionSuccessful();

				} else {
					//no such job? just go back
					onBackPressed();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}

			// The scan prompt image is shown only when some checkpoint awaits a touch.
			if (checkpointWaitingTouch != null) {
				__show(R.id.scanTagImgRL);
			} else {
				__hide(R.id.scanTagImgRL);
			}

			return;
		} //end if single job activity

		// Day-list view: the single-job panel and scan image are hidden whatever state they were
		// left in.
		__show(R.id.todayWrapLL);
		__hide(R.id.singlePatrolJobWrapLL);
		__hide(R.id.scanTagImgRL);

		LinearLayout root = (LinearLayout) findViewById(R.id.todaysRoutesLL);
		root.removeAllViews();
		root.setVisibility(View.VISIBLE);

		DB db = DB.getInstance(ctx);
		try {
			db.beginTransaction(true);

			// Ordering by route_index makes the list follow job order, which matches the "#n"
			// labels.
			String dbCmd = "SELECT * FROM nfc_patrol_route_local WHERE id_group = '" + currentIdGroup + "' AND " +
					" for_date = '" + DB.escapeSql(todaySqlDate) + "' ORDER BY route_index";
			Cursor c = db.rawQuery(dbCmd);
			F.log("PatrolV2: " + c.getCount() + " jobs today");

			if (c.getCount() > 0) {
				String todayText = getString(R.string.x_patrol_job_today);
				// The plural marker "(s)" in the string resource is replaced with "s" for more
				// than one job and removed for exactly one; the count then fills the format
				// placeholder.
				if (c.getCount() > 1) {
					todayText = todayText.replace("(s)", "s");
				}
				if (c.getCount() == 1) {
					todayText = todayText.replace("(s)", "");
				}
				__setText(R.id.taskDescTodayTV, String.format(todayText, "" + c.getCount()) + " - " + F.dateformatter_nicedate_withday.format(today.getTime()));

				c.moveToFirst();
				while (! c.isAfterLast()) {
					final DbNfcPatrolRouteLocal route = DbNfcPatrolRouteLocal.fromCursor(c);
					// Rows that fromCursor cannot turn into an object are skipped, but the cursor
					// still advances below.
					if (route != null) {

						View view = LayoutInflater.from(ctx.getBaseContext()).inflate(R.layout.infl_one_patrol_route, root, false);
						((TextView)view.findViewById(R.id.routeNameTV)).setText(route.route_name);
						((TextView)view.findViewById(R.id.indexTV)).setText("#" + (route.route_index + 1));
						((TextView)view.findViewById(R.id.timeTV)).setText(route.start_time_formatted + "\nto\n" + route.end_time_formatted);
						MyImageView thisImg = (MyImageView) view.findViewById(R.id.routeStatusIconImg);
						TextView statusTV = (TextView) view.findViewById(R.id.routeStatusTV);
						DbNfcPatrolRouteLocal.StatusColorIcon status = route.getPatrolJobStatus(ctx, true, true, true, offlineMode, false);
						statusTV.setText(status.status);
						statusTV.setTextColor(status.color);
						if (status.iconResId > 0) {
							thisImg.setupResourcePhoto(status.iconResId);
							thisImg.setVisibility(View.VISIBLE);
						} else {
							thisImg.setVisibility(View.INVISIBLE);
						}
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								F.log("clicked one patrol route");

								// Storing both the id and the object before refreshUI switches the
								// screen to the single-job view for this route.
								atSinglePatrolJobId = route.id_nfc_patrol_route_local;
								atSinglePatrolJob = route;
								// When geotagging is enabled, location updates are started here so
								// a fresh position is ready when a touch is submitted.
								if (Settings.nfc_patrol_enable_geotagging == 1) {
									F.log("geotagging on nfc tag, try to get latest location now to be reported back when submit nfc touch");
									F.setupLocationServiceTimer(ctx);
								}
								refreshUI();
							}
						});
						root.addView(view);
					}
					c.moveToNext();
				}

			} else {
				__setText(R.id.taskDescTodayTV, R.string.none_at_the_moment);
			}
			c.close();

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Asks the server to start the given job for the open job's date, attaching any queued offline
	 * rows. On no connection it queues a start_patrol row; otherwise it saves the returned routes,
	 * or runs a full sync, and then redraws.
	 */
	private void startPatrolAsync(final DbNfcPatrolRouteLocal job) {

		// Relies on atSinglePatrolJobCalendar, which refreshUI sets whenever the single-job view,
		// the only place with a start button, is drawn.
		final String sqlDate = F.dateformatter_sqldate.format(atSinglePatrolJobCalendar.getTime());
		final int id_group = currentIdGroup;
		// Calendar.MONTH is zero-based, hence the +1: a date in March gives 2 and is sent as
		// month=3. patrol_by_name is added only when name changes are allowed and a name is
		// stored.
		String params = "start_patrol=1&id_group=" + id_group +
				"&route_index=" + job.route_index +
				"&year=" + atSinglePatrolJobCalendar.get(Calendar.YEAR) +
				"&month=" + (atSinglePatrolJobCalendar.get(Calendar.MONTH) + 1) +
				"&day=" + atSinglePatrolJobCalendar.get(Calendar.DAY_OF_MONTH) +
				((Settings.nfc_patrol_can_change_patrol_by_name == 1 && Settings.nfc_patrol_person_name.length() > 0) ? "&patrol_by_name=" + F.urlEncode(Settings.nfc_patrol_person_name) : "");

		// Reads every queued offline row so it can ride along with this request.
		final OfflineSyncInput sync = getSyncInputForOffline();
		// If the main sync is already uploading queued rows, this call is parked in
		// mainSyncDoneFireRunnable and retried once that sync's response arrives, re-reading the
		// queue so rows the sync removed are not sent twice.
		if (mainSyncIsSubmittingOfflineTouches && sync.offlineArr.length() > 0) {
			F.log("has offline thing to submit but main sync alrd submitting");
			__showLoadingIndicator(false);
			mainSyncDoneFireRunnable = new Runnable() {
				@Override
				public void run() {
					__hideLoadingIndicator();
					startPatrolAsync(job);
				}
			};
			UI.showMessageBox(ctx, R.string.pleasewait, R.string.system_still_submitting_offline_records, null, false);
			return;
		}

		submittingOfflineTouches = (sync.offlineArr.length() > 0);
		if (submittingOfflineTouches) {
			refreshOfflineModeText();
		}

		if (sync.offlineArr.length() > 0) {
			params += "&offline_touches=" + F.urlEncode(sync.offlineArr.toString());
		}

		__showLoadingIndicator(false);
		API.postAsync(ctx, "nfc/sync-patrol.php", params, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse resp2) {
				// A response that arrives after the activity has finished, or without a context,
				// is ignored.
				if (ctx == null || finished) return;

				submittingOfflineTouches = false;
				__hideLoadingIndicator();

				// Queues the start as a start_patrol row with id_tag 0. Queued rows sent with this
				// failed request stay in the table and are sent again later.
				if (resp2.noInternet) {
					F.log("PatrolV2: sync-patrol.php (start_patrol) no internet");

					DB db = DB.getInstance(ctx);
					try {
						db.beginTransaction(true);
						// A random UUID with the user id appended gives each queued action its own
						// identifier for the server.
						String uuid = UUID.randomUUID().toString() + "-" + Settings.userid;
						db.execute("INSERT INTO offline_nfc_touch_v2 (id_tag, datetime, uuid, action, id_group, id_route, for_date, route_index) VALUES (" +
								"0, '" + F.getSqlDateTimeString() + "', '" + DB.escapeSql(uuid) + "', 'start_patrol', '" + job.id_group + "', '" + job.id_route + "', '" + DB.escapeSql(sqlDate) + "'," +
								" '" + job.route_index + "')"
						);
						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}

					UI.showMessageBox(ctx, R.string.running_in_offline_mode, R.string.patrolling_offline_explanation, null);

					refreshUI();
					refreshOfflineModeText();

				} else if (resp2.ok()) {
					F.log("PatrolV2: sync-patrol.php (start_patrol) success");

					// When the response carries routes they replace the local rows directly,
					// limited to one route_index if route_index_only is given; otherwise a full
					// sync with indicator fetches them.
					if (resp2.obj.has("routes")) {
						DB db = DB.getInstance(ctx);
						try {
							db.beginTransaction(true);
							saveRoutesFromSyncResponse(resp2.obj.optJSONArray("routes"), true, resp2.obj.optInt("route_index_only", -1), id_group, db);
							db.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.endTransaction();
						}

						// runOnUiThread ensures the redraw runs on the UI thread whichever thread
						// delivers the response.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshUI();
							}
						});

					} else {
						// otherwise just call sync imediately
						syncPatrolAsync(true, /*showLoadingIndicator*/true);
					}

				} else {
					F.log("PatrolV2: sync-patrol.php (start_patrol) failed status_code = " + resp2.statusCode);
					// A failed start still shows the error, but routes in the error body are saved
					// too, so the screen reflects the server's view of the job.
					resp2.popupError(ctx);

					if (resp2.obj != null && resp2.obj.has("routes")) {
						DB db = DB.getInstance(ctx);
						try {
							db.beginTransaction(true);
							saveRoutesFromSyncResponse(resp2.obj.optJSONArray("routes"), true, resp2.obj.optInt("route_index_only", -1), id_group, db);
							db.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.endTransaction();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshUI();
							}
						});

					} else {
						// otherwise just call sync imediately
						syncPatrolAsync(true, /*showLoadingIndicator*/true);
					}

				}

				// Only the row ids captured when the request was built are deleted, and only if
				// the server confirms it saved them, so rows queued after the request was sent
				// stay in the queue.
				if (resp2.obj != null && resp2.obj.optInt("saved_offline_history") == 1 && sync.id_offline_nfc_touch_v2s.size() > 0) {
					DB db = DB.getInstance(ctx);
					try {
						db.beginTransaction(true);
						String cmd = "DELETE FROM offline_nfc_touch_v2 WHERE id_offline_nfc_touch_v2 IN (" + F.joinList(sync.id_offline_nfc_touch_v2s, ", ") + ")";
						db.execute(cmd);
						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}
				}
			}
		}, 99, true);
	}

	/**
	 * Builds a reason dialog from the JSON object in Settings.nfc_patrol_tag_problems: each value
	 * is a label and its key is the reason sent when skipping. A final Other entry takes free text
	 * instead.
	 */
	private void skipCheckpointPopup(final NfcPatrolCheckpoint cp) {
		//popup select reason
		try {
			JSONObject obj = new JSONObject(Settings.nfc_patrol_tag_problems);
			// One extra slot is kept for the Other entry.
			String[] options = new String[obj.length()+1];
			Runnable[] movements = new Runnable[obj.length()+1];
			int i=0;
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				try {
					final String key = keys.next();
					final String key2 = key;
					// An entry whose value cannot be read as a string is skipped without advancing
					// i, so the next valid entry takes its slot.
					options[i] = obj.getString(key);
					movements[i] = new Runnable() {
						@Override
						public void run() {
							skipCheckpointAsync(key2, cp);
						}
					};
					i++;
				} catch (JSONException e) {
					//ignore this entry
				}
			}
			// Other goes into slot i, right after the last valid entry.
			options[i] = getString(R.string.other);
			movements[i] = new Runnable() {
				@Override
				public void run() {
					//other
					UI.showPromptText(ctx, getString(R.string.report_nfc_tag_problem), cp.tag_name, "", getString(R.string.ok), getString(R.string.cancel), new LeafUI.PromptInputTextCallback() {
						@Override
						public void getText(String s) {
							// The typed text itself becomes the skip reason; blank input sends
							// nothing.
							if (s.trim().length() > 0) {
								skipCheckpointAsync(s.trim(), cp);
							}
						}
					}, null);
				}
			};

			UI.showSelectionDialog(ctx, getString(R.string.report_nfc_tag_problem) + "\n(" + cp.tag_name + ")", options, movements);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skips a checkpoint by building a minimal tag object from the checkpoint's id and uid. The
	 * non-null reason switches the submission to a skip_patrol_touch request.
	 */
	public void skipCheckpointAsync(String reason_key, NfcPatrolCheckpoint cp) {

		F.log("skipCheckpointAsync() reasonKey=" + reason_key + " ; cp=" + cp.checkpoint_index);

		DbNfcTag tag = new DbNfcTag();
		tag.id_tag = cp.id_tag + "";
		tag.uid = cp.uid;

		submitNfcTagTouchAsync(tag, cp, reason_key, /*late_reason*/null);
	}

	/**
	 * Handles a scanned or supplied uid. The tag must exist locally and belong to the current
	 * group; unknown uids go to the online check. A known tag is submitted only if it matches the
	 * checkpoint waiting for a touch.
	 */
	public void onNfcTagDetected(String tag_uid) {

		F.log("onNfcTagDetected() id_group=" + currentIdGroup + " ; uid=" + tag_uid);

		DB db = DB.getInstance(ctx);
		DbNfcTag foundTag = null;
		try {
			Cursor c;
			try {
				db.beginTransaction(true);
				// Looks up the scanned uid among the tags stored locally.
				c = db.rawQuery("SELECT * FROM nfc_tag WHERE uid = '" + DB.escapeSql(tag_uid) + "'");
				if (c.getCount() > 0) {
					c.moveToFirst();
					foundTag = DbNfcTag.fromCursor(c);
					if (foundTag != null) {
						// A tag registered to another group is rejected and foundTag is cleared,
						// so nothing is submitted.
						if (foundTag.id_group == currentIdGroup) {
							F.log("PatrolV2: onNfcTagDetected() id_tag = " + foundTag.id_tag);
						} else {
							F.log("PatrolV2: onNfcTagDetected() id_tag = " + foundTag.id_tag + " BUT it is for id_group = " + foundTag.id_group);
							String nameFor = DB.getGroupName(ctx, currentIdGroup, false);

							UI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.nfc_tag_belong_to_x, nameFor), null);
							foundTag = null;
						}
					} else {
						F.log("PatrolV2: onNfcTagDetected() tag found but object null");
					}

				} else {
					F.log("PatrolV2: onNfcTagDetected() tag not found");
					// The user is told that the tag is being checked online; after it is saved
					// locally, the check asks them to touch it again.
					F.toast(ctx, getString(R.string.not_found) + ". " + getString(R.string.checking_nfc_tag_online));
					checkTagUidOnlineAsync(tag_uid);
				}
			} catch (Exception e) {
				//lookup failed, no tag to handle
				foundTag = null;
				throw e;
			}
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		if (foundTag != null) {

			if (checkpointWaitingTouch != null) {

				//current is waiting for touch this tag

				//check here about late reason
				if (("" + checkpointWaitingTouch.id_tag).equals(foundTag.id_tag)) {

					// A late checkpoint needs a typed reason; the prompt requires text and submits
					// from its callback.
					if (checkpointWaitingTouch.is_late_patrol) {
						F.log("PatrolV2: onNfcTagDetected() this is the tag we are waiting for. ask late reason before submit touch record");
						final DbNfcTag finalFoundTag = foundTag;
						final NfcPatrolCheckpoint finalCheckpoint = checkpointWaitingTouch;
						UI.showPromptRequiredText(ctx, getString(R.string.late), getString(R.string.enter_reason_why_late), "", getString(R.string.ok), new LeafUI.PromptInputTextCallback() {
							@Override
							public void getText(String s) {
								F.log("PatrolV2: onNfcTagDetected() late reason = " + s);
								submitNfcTagTouchAsync(finalFoundTag, finalCheckpoint, /*skip_reason*/null, /*late_reason*/s);
							}
						}, false);
					} else {
						F.log("PatrolV2: onNfcTagDetected() this is the tag we are waiting for. submit touch record");
						submitNfcTagTouchAsync(foundTag, checkpointWaitingTouch, /*skip_reason*/null, /*late_reason*/null);
					}

				} else {
					F.log("PatrolV2: onNfcTagDetected() this is NOT the tag we are waiting for");
					// The message names the checkpoint that is expected and its deadline including
					// tolerance.
					UI.showMessageBox(ctx, getString(R.string.wrong_patrol_checkpoint), getString(R.string.please_go_to_x_before_x, checkpointWaitingTouch.tag_name, checkpointWaitingTouch.end_time_formatted_with_tolerance), null);
				}

			} else {
				F.log("PatrolV2: onNfcTagDetected() we are not waiting for any tag");
				UI.showMessageBox(ctx, getString(R.string.no_action_to_perform), getString(R.string.patrol_checkpoint) + " " + getString(R.string.name) + ": " + foundTag.name, null);
			}

		}

	}

	/**
	 * Asks the server about a uid missing locally. A known tag whose group exists on the device is
	 * stored locally; a tag unknown to the server, reported as status 2, can be set up as a
	 * checkpoint by a user who may manage tags in this group.
	 */
	private void checkTagUidOnlineAsync(final String tag_uid) {

		__showLoadingIndicator(false);

		String params = "tag_uid=" + tag_uid;
		API.postAsync(ctx, "nfc/check-tag-v2.php", params, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse resp2) {
				if (ctx == null || finished) return;

				__hideLoadingIndicator();

				if (resp2.ok()) {
					F.log("PatrolV2: check-tag-v2.php found in cloud server");

					try {
						int id_group = resp2.obj.getInt("id_group");
						DB db = DB.getInstance(ctx);

						// The server's group id must exist in the local groups table; otherwise
						// the tag is only reported as belonging to a different group and is not
						// stored.
						String gid = db.queryDBFor1Item("SELECT groupid FROM groups WHERE groupid = " + id_group);
						if (gid.length() == 0) {
							//not on local device
							LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.nfc_diff_group), null);

						} else {
							//found on local db
							DbNfcTag tag = DbNfcTag.fromJsonObject(resp2.obj);
							if (tag != null) {
								F.log("PatrolV2: save new nfc_tag in local db");
								// Storing the tag locally lets the next scan of the same uid pass
								// the local lookup in onNfcTagDetected.
								db.executeWithTransaction(tag.getInsertQueryString());
								UI.showMessageBox(ctx, R.string.saved, R.string.please_touch_again, null) ;
							} else {
								UI.showMessageBox(ctx, R.string.sorry, R.string.failed_to_save, null);
							}

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (resp2.statusCode(2)) {
					F.log("PatrolV2: nfc_tag not found in cloud server, try setup now");

					// Location updates are started here so a position is ready when the new tag's
					// name is submitted.
					if (Settings.nfc_patrol_enable_geotagging == 1) {
						F.log("geotagging on nfc tag, try to get latest location now to be reported back when submit nfc tag name");
						F.setupLocationServiceTimer(ctx);
					}

					final String gname = DB.getGroupName(ctx, currentIdGroup);

					// Setup is offered only if the user holds can_manage_nfc_tag in the current
					// group.
					ArrayList<Integer> idGroups = Settings.getIdGroupsWithRolePermission("can_manage_nfc_tag");
					if (idGroups.size() > 0 && idGroups.contains(currentIdGroup)) {
						//user can manage nfc tags in this group, offer to set up this new tag

						LeafUI.showPrompt(ctx, getString(R.string.new_tag_found), getString(R.string.nfc_setup_for_x_as, gname), getString(R.string.patrol_checkpoint), getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UI.showPromptText(ctx, gname, getString(R.string.name_this_tag, getString(R.string.patrol_checkpoint)), "", getString(R.string.ok), getString(R.string.cancel), new LeafUI.PromptInputTextCallback() {
									@Override
									public void getText(String s) {
										__showLoadingIndicator(false);
										// Registers the uid as a checkpoint-type tag in the
										// current group under the name the user typed.
										String params = "tag_uid=" + tag_uid + "&type=checkpoint&groupid=" + currentIdGroup + "&tagname=" + F.urlEncode(s);
										API.postAsync(ctx, "nfc/setup-tag.php", params, new API.APIResponseHandler() {
											@Override
											public void processResponse(API.APIResponse resp3) {
												if (ctx == null || finished) return;
												__hideLoadingIndicator();
												if (resp3.ok()) {
													F.log("PatrolV2: setup-tag.php OK");
													LeafUI.showMessageBox(ctx, getString(R.string.success), getString(R.string.nfc_tag_setup_success), null);

													// A successful setup returns the new tag, which is
													// stored locally so a rescan finds it.
													DbNfcTag tag = DbNfcTag.fromJsonObject(resp3.obj);
													if (tag != null) {
														F.log("PatrolV2: save new nfc_tag");
														DB.getInstance(ctx).executeWithTransaction(tag.getInsertQueryString());
													}

												} else if (resp3.statusCode(2)) {
													// Status 2 from setup-tag.php is treated as the tag
													// already existing and shown as an invalid request.
													F.log("PatrolV2: nfc_tag already exists");
													LeafUI.showMessageBox(ctx, getString(R.string.error), getString(R.string.invalidrequest), null);

												} else {
													resp3.popupError(ctx);
												}
											}
										});
									}
								}, null);
							}
						}, null);

					} else {
						//this user cannot manage nfc tags in this group, so cannot set up this tag
						LeafUI.showMessageBox(ctx, getString(R.string.sorry), getString(R.string.you_cannot_add_nfc_tag_in_x, gname), null);
					}

				} else if (resp2.noInternet) {
					UI.showMessageBox(ctx, R.string.sorry, R.string.failedtoconnect, null);

				} else {
					resp2.popupError(ctx);

				}
			}
		});
	}

	/**
	 * Sends a touch, or a skip when skip_reason is non-null, for one checkpoint of the open job,
	 * attaching queued offline rows. On no connection it queues the action instead, plus an
	 * end_patrol row after the last checkpoint.
	 */
	private void submitNfcTagTouchAsync(final DbNfcTag tag, final NfcPatrolCheckpoint cp, final String skip_reason, final String late_reason) {

		// Without an open job there is no route or date to send, so the call does nothing.
		if (atSinglePatrolJob == null) return;

		F.log("submitNfcTagTouchAsync()");
		final String sqlDate = F.dateformatter_sqldate.format(atSinglePatrolJobCalendar.getTime());
		// The UUID is made before the request so a queued offline row carries an identifier too.
		final String uuid = UUID.randomUUID().toString() + "-" + Settings.userid;
		final int id_group = currentIdGroup;

		// Without a skip reason this is a patrol_touch carrying the uuid; with one it becomes
		// skip_patrol_touch carrying the encoded reason and no uuid.
		String params = (skip_reason == null ? "patrol_touch=1&uuid=" + uuid : "skip_patrol_touch=1&skip_reason=" + F.urlEncode(skip_reason)) +
				"&id_group=" + id_group +
				"&id_route=" + atSinglePatrolJob.id_route +
				"&route_index=" + atSinglePatrolJob.route_index +
				"&year=" + atSinglePatrolJobCalendar.get(Calendar.YEAR) +
				"&month=" + (atSinglePatrolJobCalendar.get(Calendar.MONTH) + 1) +
				"&day=" + atSinglePatrolJobCalendar.get(Calendar.DAY_OF_MONTH) +
				"&tag_uid=" + tag.uid +
				"&id_tag=" + tag.id_tag +
				"&checkpoint_index=" + cp.checkpoint_index;

		// An empty late reason is treated like none and not sent.
		if (late_reason != null && late_reason.length() > 0) {
			params += "&late_reason=" + F.urlEncode(late_reason);
		}

		params += ((Settings.nfc_patrol_can_change_patrol_by_name == 1 && Settings.nfc_patrol_person_name.length() > 0) ? "&patrol_by_name=" + F.urlEncode(Settings.nfc_patrol_person_name) : "");


		final OfflineSyncInput sync = getSyncInputForOffline();
		// Same deferral as in startPatrolAsync: while the main sync uploads queued rows, this
		// exact call is parked and replayed after that sync's response.
		if (mainSyncIsSubmittingOfflineTouches && sync.offlineArr.length() > 0) {
			F.log("has offline thing to submit but main sync alrd submitting");
			__showLoadingIndicator(false);
			mainSyncDoneFireRunnable = new Runnable() {
				@Override
				public void run() {
					__hideLoadingIndicator();
					submitNfcTagTouchAsync(tag, cp, skip_reason, late_reason);
				}
			};
			UI.showMessageBox(ctx, R.string.pleasewait, R.string.system_still_submitting_offline_records, null, false);
			return;
		}

		submittingOfflineTouches = (sync.offlineArr.length() > 0);
		if (submittingOfflineTouches) {
			refreshOfflineModeText();
		}

		if (sync.offlineArr.length() > 0) {
			params += "&offline_touches=" + F.urlEncode(sync.offlineArr.toString());
		}

		__showLoadingIndicator(false);
		API.postAsync(ctx, "nfc/sync-patrol.php", params, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse resp2) {
				if (ctx == null || finished) return;

				F.log("PatrolV2: sync-patrol.php (patrol_touch) resp=" + resp2.rawData);
				submittingOfflineTouches = false;
				__hideLoadingIndicator();

				if (resp2.noInternet) {
					F.log("PatrolV2: sync-patrol.php (patrol_touch) no internet");

					DB db = DB.getInstance(ctx);
					try {
						db.beginTransaction(true);
						// Queues the touch or skip with its checkpoint index; null skip or late
						// reasons are stored as empty strings.
						db.execute("INSERT INTO offline_nfc_touch_v2 (id_tag, datetime, uuid, action, id_group, id_route, for_date, route_index, checkpoint_index, skip_reason, late_reason)" +
									" VALUES (" +
									tag.id_tag + ", " +
									"'" + F.getSqlDateTimeString() + "', " +
									"'" + DB.escapeSql(uuid) + "', " +
									"'" + (skip_reason == null ? "patrol_touch" : "skip_patrol_touch") + "', " +
									"'" + id_group + "'," +
									"'" + atSinglePatrolJob.id_route + "'," +
									"'" + DB.escapeSql(sqlDate) + "', " +
									"'" + atSinglePatrolJob.route_index + "'," +
									"'" + cp.checkpoint_index + "'," +
									"'" + DB.escapeSql(skip_reason != null ? skip_reason : "") + "', " +
									"'" + DB.escapeSql(late_reason != null ? late_reason : "") + "'" +
								")"
							);

						// The last checkpoint also queues end_patrol; appending "2" to the uuid
						// keeps its identifier distinct from the touch row's.
						if (cp.is_last_checkpoint) {
							F.log("is_last_checkpoint! add 'end_patrol' offline record");
							db.execute("INSERT INTO offline_nfc_touch_v2 (id_tag, datetime, uuid, action, id_group, id_route, for_date, route_index) VALUES (" +
									"0, '" + F.getSqlDateTimeString() + "', '" + DB.escapeSql(uuid) + "2', 'end_patrol', '" + atSinglePatrolJob.id_group + "', '" + atSinglePatrolJob.id_route + "', '" + DB.escapeSql(sqlDate) + "'," +
									" '" + atSinglePatrolJob.route_index + "')"
							);
						}

						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}

					UI.showMessageBox(ctx, R.string.running_in_offline_mode, R.string.patrolling_offline_explanation, null);

					refreshUI();
					refreshOfflineModeText();

				} else if (resp2.ok()) {
					F.log("PatrolV2: sync-patrol.php (patrol_touch) success");

					// Same handling as for a start: saves returned routes, or falls back to a full
					// sync.
					if (resp2.obj.has("routes")) {

						DB db = DB.getInstance(ctx);
						try {
							db.beginTransaction(false);
							saveRoutesFromSyncResponse(resp2.obj.optJSONArray("routes"), true, resp2.obj.optInt("route_index_only", -1), id_group, db);
							db.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.endTransaction();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshUI();
							}
						});

					} else {
						// otherwise just call sync imediately
						syncPatrolAsync(true, /*showLoadingIndicator*/true);
					}

				} else {
					F.log("PatrolV2: sync-patrol.php (patrol_touch) failed status_code = " + resp2.statusCode);
					resp2.popupError(ctx);

					// An error response may still carry routes; they are saved so the redraw shows
					// the server's state.
					if (resp2.obj != null && resp2.obj.has("routes")) {
						DB db = DB.getInstance(ctx);
						try {
							db.beginTransaction(false);
							saveRoutesFromSyncResponse(resp2.obj.optJSONArray("routes"), true, resp2.obj.optInt("route_index_only", -1), id_group, db);
							db.setTransactionSuccessful();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.endTransaction();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshUI();
							}
						});

					} else {
						// otherwise just call sync imediately
						syncPatrolAsync(true, /*showLoadingIndicator*/true);
					}

				}

				// Deletes only the queued rows captured before this request, and only when the
				// server confirms it saved them.
				if (resp2.obj != null && resp2.obj.optInt("saved_offline_history") == 1 && sync.id_offline_nfc_touch_v2s.size() > 0) {
					DB db = DB.getInstance(ctx);
					try {
						db.beginTransaction(true);
						String cmd = "DELETE FROM offline_nfc_touch_v2 WHERE id_offline_nfc_touch_v2 IN (" + F.joinList(sync.id_offline_nfc_touch_v2s, ", ") + ")";
						db.execute(cmd);
						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}
				}
			}
		}, 99, true);


	}


	/**
	 * Snapshot of the offline queue: the row ids used to delete rows once the server confirms
	 * them, and the JSON array sent as offline_touches.
	 */
	private class OfflineSyncInput {
		ArrayList<Integer> id_offline_nfc_touch_v2s = new ArrayList<>();
		JSONArray offlineArr = new JSONArray();
	}
	/**
	 * Reads every row of offline_nfc_touch_v2 with no group filter, so queued actions of any group
	 * go with whichever request sends them.
	 */
	private OfflineSyncInput getSyncInputForOffline() {
		OfflineSyncInput result = new OfflineSyncInput();

		DB db = DB.getInstance(ctx);
		try {
			db.beginTransaction(false);
			Cursor c = db.rawQuery("SELECT * FROM offline_nfc_touch_v2");
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (! c.isAfterLast()) {
					// The id is recorded before the JSON is built, so a row whose JSON fails is
					// still listed for deletion.
					result.id_offline_nfc_touch_v2s.add(c.getInt(c.getColumnIndex("id_offline_nfc_touch_v2")));

					try {
						JSONObject thisObj = new JSONObject();
						thisObj.put("id_tag", c.getInt(c.getColumnIndex("id_tag")));
						thisObj.put("datetime", c.getString(c.getColumnIndex("datetime")));
						thisObj.put("uuid", c.getString(c.getColumnIndex("uuid")));
						thisObj.put("action", c.getString(c.getColumnIndex("action")));
						thisObj.put("id_route", c.getInt(c.getColumnIndex("id_route")));
						thisObj.put("for_date", c.getString(c.getColumnIndex("for_date")));
						thisObj.put("id_group", c.getInt(c.getColumnIndex("id_group")));
						thisObj.put("route_index", c.getInt(c.getColumnIndex("route_index")));
						thisObj.put("checkpoint_index", c.getInt(c.getColumnIndex("checkpoint_index")));
						thisObj.put("late_reason", c.getString(c.getColumnIndex("late_reason")));
						thisObj.put("skip_reason", c.getString(c.getColumnIndex("skip_reason")));
						result.offlineArr.put(thisObj);
					} catch (Exception e) {
						e.printStackTrace();
					}

					c.moveToNext();
				}
			}
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		return result;
	}


	/**
	 * Periodic sync of the current group without an indicator; syncPatrolAsync reposts it with the
	 * delay from each response.
	 */
	private Runnable syncTimer = new Runnable() {
		@Override
		public void run() {
			syncPatrolAsync(/*current_id_group_Only*/true, /*force_loading*/ false);
		}
	};

	/**
	 * Syncs today's routes and tags with the server. With currentIdGroupOnly it sends the current
	 * group, its local tag ids and any queued offline rows; otherwise it asks for every group
	 * except the current one. The response saves tags and routes, may chain one all-groups sync,
	 * clears confirmed rows, fires a deferred submission and schedules the next tick.
	 */
	public void syncPatrolAsync(final boolean currentIdGroupOnly, boolean forceLoading) {
		//syncs patrol routes and nfc tags, and uploads offline touches

		if (currentIdGroup == 0) return;

		F.log("PatrolV2: syncPatrol()");

		// The indicator shows when requested by the caller or by the one-shot flag, which is
		// cleared here.
		boolean showLoadingIndicator = syncShowLoadingIndicator || forceLoading;
		syncShowLoadingIndicator = false; //reset so that the next timer call doesn't show it

		if (showLoadingIndicator) {
			__showLoadingIndicator(false);
		}

		final int id_group = currentIdGroup;
		final Calendar today = Calendar.getInstance();
		String params = "year=" + today.get(Calendar.YEAR) +
				"&month=" + (today.get(Calendar.MONTH) + 1) +
				"&day=" + today.get(Calendar.DAY_OF_MONTH) +
				"&last_nfc_tag_sync=" + Settings.last_nfc_tag_sync;

		// The queue is read only for the current-group sync, so the all-groups sync never uploads
		// rows and sets the main-sync flag to false.
		final OfflineSyncInput sync = currentIdGroupOnly ? getSyncInputForOffline() : null;
		submittingOfflineTouches = (sync != null && sync.offlineArr.length() > 0);
		if (submittingOfflineTouches) {
			refreshOfflineModeText();
		}
		// Start and touch submissions read this flag to decide whether to defer themselves.
		mainSyncIsSubmittingOfflineTouches = submittingOfflineTouches;

		if (sync != null && sync.offlineArr.length() > 0) {
			params += "&offline_touches=" + F.urlEncode(sync.offlineArr.toString());
		}

		if (currentIdGroupOnly) {
			//only current group stuff

			params += "&id_group=" + currentIdGroup;
			String id_tags = "";
			DB db = DB.getInstance(ctx);
			try {
				db.beginTransaction(true);
				// GROUP_CONCAT joins the group's local tag ids into one comma-separated value such
				// as "3,7,12".
				Cursor c = db.rawQuery("SELECT GROUP_CONCAT(id_tag) FROM nfc_tag WHERE id_group = " + currentIdGroup);
				if (c.getCount() > 0) {
					c.moveToFirst();
					id_tags = c.getString(0);
				}
				c.close();

				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			params += "&id_tags=" + id_tags;

		} else {
			//all other groups

			params += "&except_id_group=" + id_group;

		}

		F.log("params=" + params);

		boolean finalShowLoadingIndicator = showLoadingIndicator;
		API.postAsync(ctx, "nfc/sync-patrol.php", params, new API.APIResponseHandler() {
			@Override
			public void processResponse(API.APIResponse resp2) {
				if (ctx == null || finished) return;

				// Any response without a connection switches the screen to offline mode, and any
				// other response switches it back.
				offlineMode = resp2.noInternet;
				submittingOfflineTouches = false;
				// Default delay of 60 seconds before the next sync, replaced by sync_interval_ms
				// when the server sends it.
				int syncInterval = 60000;


				if (resp2.ok()) {
					F.log("PatrolV2: sync-patrol.php (sync) OK");

					syncInterval = resp2.obj.optInt("sync_interval_ms", 60000);

					// The tag problem list is refreshed on every successful sync and saved, so the
					// skip dialog uses the latest reasons.
					Settings.nfc_patrol_tag_problems = resp2.obj.optString("nfc_patrol_tag_problems");
					DB.saveMySettings(ctx, "nfc_patrol_tag_problems", Settings.nfc_patrol_tag_problems);

					DB db = DB.getInstance(ctx);
					boolean newTagSavedOnCurrentGroup = false;
					try {
						db.beginTransaction(true);

						//save the tags to local db
						newTagSavedOnCurrentGroup = API.saveNfcTagsSyncResponse(ctx, resp2, db);

						// The same transaction holds the tag and route writes, which are committed
						// together.
						saveRoutesFromSyncResponse(resp2.obj.optJSONArray("routes"), currentIdGroupOnly, resp2.obj.optInt("route_index_only", -1), id_group, db);

						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}

					if (newTagSavedOnCurrentGroup) {
						Settings.last_nfc_tag_sync = resp2.obj.optLong("last_nfc_tag_sync", 0);
						DB.saveMySettings(ctx, "last_nfc_tag_sync", Settings.last_nfc_tag_sync + "");
					}

					if (currentIdGroupOnly) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshUI();
							}
						});
					}

					//also sync the other groups, once
					if (! syncAllGroupOnce) {
						syncAllGroupOnce = true; //so that only once
						syncPatrolAsync(false, /*showLoadingIndicator*/false);
					}

				} else if (resp2.statusCode(-2)) {
					//invalid date
					UI.showMessageBox(ctx, R.string.error, R.string.invalid_date, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, false);

				} else if (resp2.noInternet) {
					offlineMode = true;
					// Without a connection the next attempt comes after 10 seconds instead of the
					// usual interval.
					syncInterval = 10000; //try again after 10 seconds

					resp2.toastError(ctx);

					if (currentIdGroupOnly) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshUI();
							}
						});
					}

				} else {
					resp2.popupError(ctx);

				}


				//clear offline data as well
				if (resp2.obj != null && resp2.obj.optInt("saved_offline_history") == 1 && sync != null && sync.id_offline_nfc_touch_v2s.size() > 0) {
					DB db = DB.getInstance(ctx);
					try {
						db.beginTransaction(true);
						String cmd = "DELETE FROM offline_nfc_touch_v2 WHERE id_offline_nfc_touch_v2 IN (" + F.joinList(sync.id_offline_nfc_touch_v2s, ", ") + ")";
						db.execute(cmd);
						db.setTransactionSuccessful();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
					}
				}

				//if waiting for fire only after main sync
				mainSyncIsSubmittingOfflineTouches = false;
				if (mainSyncDoneFireRunnable != null) {
					//fire only once
					Runnable fireRunnable = mainSyncDoneFireRunnable;
					mainSyncDoneFireRunnable = null;
					fireRunnable.run();
				}

				if (finalShowLoadingIndicator) {
					__hideLoadingIndicator();
				}

				refreshOfflineModeText();

				// Removing pending ticks before posting leaves at most one scheduled sync, even
				// when the current-group and all-groups syncs both reschedule.
				handler.removeCallbacks(syncTimer);
				handler.postDelayed(syncTimer, syncInterval);
			}
		}, 99, true);

	}

	/**
	 * Builds the offline banner from the group's last patrol sync time, the number of queued
	 * actions and an uploading note; when online the banner is hidden.
	 */
	private void refreshOfflineModeText() {
		if (offlineMode) {
			DbGroup g = DB.getGroupObject(ctx, currentIdGroup);
			String lastTxt = "";
			if (g.last_nfc_patrol_sync_date_time.length() > 0) {
				Date d = F.convertSqlDateTimeToDate(g.last_nfc_patrol_sync_date_time);
				if (d != null) {
					lastTxt = "\n" + getString(R.string.last_update_x, F.dateformatter_nicedatetime.format(d));
				}
			}
			// A count of zero, or an empty or "null" result, adds no pending-actions line.
			String numTxt = DB.getInstance(ctx).queryDBFor1Item("SELECT COUNT(*) FROM offline_nfc_touch_v2");
			if (numTxt != null && ! numTxt.equals("null") && numTxt.length() > 0 && ! numTxt.equals("0")) {
				lastTxt += "\n" + getString(R.string.x_actions_to_report_back, numTxt);
			}
			if (submittingOfflineTouches) {
				lastTxt += " (" + getString(R.string.uploading) + "..)";
			}
			__setText(R.id.offlineModeTV, getString(R.string.running_in_offline_mode) + lastTxt);
			UI.textviewMakeBold((TextView)findViewById(R.id.offlineModeTV), getString(R.string.running_in_offline_mode));
			__show(R.id.offlineModeTV);
		} else {
			__hide(R.id.offlineModeTV);
		}
	}

	/**
	 * Replaces local routes with those from a response. For the current group it deletes all of
	 * that group's rows, or only one route_index when one is given; for the other-groups sync it
	 * deletes every group but id_group. Nothing is deleted when routes is null.
	 */
	private void saveRoutesFromSyncResponse(JSONArray routes, boolean currentGroupOnly, int currentIdGroupOnly_ROUTEINDEX, int id_group, DB db) {

		try {

			ArrayList<Integer> groupIds = new ArrayList<>();

			if (routes != null) {
				if (currentGroupOnly) {

					if (currentIdGroupOnly_ROUTEINDEX == -1) {
						//replace all routes of this group
						F.log("PatrolV2: delete all routes in id_group " + id_group + " and re-save " + routes.length());
						db.execute("DELETE FROM nfc_patrol_route_local WHERE id_group = " + id_group);
					} else {
						//replace only this route index of this group
						F.log("PatrolV2: delete routes index " + currentIdGroupOnly_ROUTEINDEX + " in id_group " + id_group + " and re-save " + routes.length());
						db.execute("DELETE FROM nfc_patrol_route_local WHERE id_group = " + id_group + " AND route_index = " + currentIdGroupOnly_ROUTEINDEX);
					}

				} else {
					F.log("PatrolV2: delete routes not in id_group " + id_group + " and re-save " + routes.length());
					db.execute("DELETE FROM nfc_patrol_route_local WHERE NOT id_group = " + id_group);
				}
				// Rows that fromJsonObject cannot build are skipped; each distinct group id of an
				// inserted route is collected for the timestamp update.
				for (int i = 0; i < routes.length(); i++) {
					DbNfcPatrolRouteLocal route = DbNfcPatrolRouteLocal.fromJsonObject(routes.getJSONObject(i));
					if (route != null) {
						db.execute(route.getInsertQueryString());
						if (! groupIds.contains(route.id_group)) {
							groupIds.add(route.id_group);
						}
					}
				}
			}

			// The group sync time is stamped only after a full replace, not when a single route
			// index was refreshed.
			if (groupIds.size() > 0 && currentIdGroupOnly_ROUTEINDEX == -1) {
				db.execute("UPDATE groups SET last_nfc_patrol_sync_date_time = '" + F.getSqlDateTimeString() + "' WHERE groupid IN (" + F.joinList(groupIds, ", ") + ");");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void setupPage() {

		//if change name field
		TextView changeName = (TextView)findViewById(R.id.patrolPersonNameET);
		if (Settings.nfc_patrol_can_change_patrol_by_name == 1) {
			findViewById(R.id.patrolPersonNameBorder).setVisibility(View.VISIBLE);
			// Prefills the stored patrol name, or the user's legal name when none is stored.
			changeName.setText(Settings.nfc_patrol_person_name.length() == 0 ? Settings.legalname : Settings.nfc_patrol_person_name);
			changeName.setHint(getString(R.string.patrol_by_name));
			changeName.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}
				@Override
				public void afterTextChanged(Editable editable) {
					// Every change is saved at once, so the next start or touch request sends the
					// current text as patrol_by_name.
					Settings.nfc_patrol_person_name = editable.toString();
					DB.saveMySettings(ctx, "nfc_patrol_person_name", Settings.nfc_patrol_person_name);
				}
				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}
			});
		} else {
			changeName.setVisibility(View.GONE);
			findViewById(R.id.patrolPersonNameBorder).setVisibility(View.GONE);
		}

	}

	private NfcAdapter mNfcAdapter;

	/**
	 * Shows exactly one of three panels: no NFC, NFC disabled with a button to its settings, or
	 * NFC ready; it returns true only for the last.
	 */
	private boolean checkNfcAvailability() {
		F.log("checkNfcAvailability()");
		if (mNfcAdapter == null) {
			findViewById(R.id.nfc_no).setVisibility(View.VISIBLE);
			findViewById(R.id.nfc_disabled).setVisibility(View.GONE);
			findViewById(R.id.nfc_enabled).setVisibility(View.GONE);
			return false;

		}

		if (!mNfcAdapter.isEnabled()) {
			findViewById(R.id.nfc_no).setVisibility(View.GONE);
			findViewById(R.id.nfc_disabled).setVisibility(View.VISIBLE);
			findViewById(R.id.nfc_enabled).setVisibility(View.GONE);
			findViewById(R.id.nfcbtn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The NFC settings screen is opened on Jelly Bean and later, the wireless
					// settings screen on older versions.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
					} else {
						startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
					}
				}
			});
			return false;

		}

		findViewById(R.id.nfc_no).setVisibility(View.GONE);
		findViewById(R.id.nfc_disabled).setVisibility(View.GONE);
		findViewById(R.id.nfc_enabled).setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume syncs at once, and that sync's response schedules the next tick, restarting
		// the timer that onPause stopped.
		syncTimer.run();

		if (resumeCount > 1) {
			checkNfcAvailability();
		}

		// Foreground dispatch routes scanned tags to this activity while it is in front; onPause
		// turns it off again.
		if (mNfcAdapter != null) {
			setupForegroundDispatch(this, mNfcAdapter);
		}
	}

	/**
	 * Sends tags scanned while the activity is in front back to it as a new intent.
	 * FLAG_ACTIVITY_SINGLE_TOP makes them arrive in onNewIntent of the running instance.
	 */
	public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		int flag;
		// The system fills the tag extras into this intent, so on newer versions it is created
		// mutable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flag = PendingIntent.FLAG_MUTABLE;
		} else {
			flag = PendingIntent.FLAG_UPDATE_CURRENT;
		}

		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, flag);

		// One filter matches NDEF tags with plain-text MIME data, the other any tag matching the
		// tech lists below.
		IntentFilter[] filters = new IntentFilter[2];

		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filters[0].addDataType(MIME_TEXT_PLAIN);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			//ignore
		}
		filters[1] = new IntentFilter();
		filters[1].addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
		// Within each inner array all listed technologies must be present; a tag matches if it
		// satisfies any one of the three arrays.
		String[][] techList = new String[][] { new String[] { android.nfc.tech.NdefFormatable.class.getName(), android.nfc.tech.MifareUltralight.class.getName() },
				new String[] { android.nfc.tech.NfcA.class.getName(), android.nfc.tech.Ndef.class.getName() },
				new String[] { android.nfc.tech.NfcB.class.getName(), android.nfc.tech.Ndef.class.getName() } };
		adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
	}

	@Override
	protected void onPause() {
		if (mNfcAdapter != null) {
			// Dispatch is turned off before super.onPause, as the platform requires it while the
			// activity is still in front.
			mNfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();

		// Stops the periodic sync while the screen is not visible; onResume starts it again.
		handler.removeCallbacks(syncTimer);
	}

	private static final String MIME_TEXT_PLAIN = "text/plain";

	@Override
	public void onBackPressed() {

		// From a job, back returns to the day list by clearing the job fields and redrawing; from
		// the day list it leaves the activity.
		if (atSinglePatrolJobId != null && atSinglePatrolJobId.length() > 0) {
			atSinglePatrolJobId = "";
			atSinglePatrolJob = null;
			atSinglePatrolJobCalendar = null;
			refreshUI();
		} else {
			super.onBackPressed();
		}
	}

}
