/*
 * Shows appointment requests one at a time and lets the user accept one (optionally with a new
 * date, time and tolerance) or cancel it. processIntent reads an "appointmentid" extra: 0 means
 * step through the list of pending requests, and any other value means show that single
 * appointment. It sets the title, clears the matching notification and hands off to setupPage,
 * which fetches the appointments and calls showCurrentAppointment to render the item at
 * currApptIndex. The tolerance seek bar and the date and time pickers change the shared apptCal,
 * tolerance and timechanged fields; updateDateAndRangeTv and the approve button read them.
 * respondBack sends the answer, then appointmentUpdatedAction either moves on to the next item or
 * reloads.
 */
package com.leaf.app.iwantto.appointment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.leaf.app.database.DB;
import com.leaf.app.iwantto.LeafIDCardActivity;
import com.leaf.app.iwantto.MyBookingAndAppointmentActivity;
import com.leaf.app.obj.LeafActivity;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.NotifyManager;
import com.leaf.app.util.Settings;
import com.leaf.app.util.UI;
import com.leaf.app.view.MyImageView;
import com.leaf.appsdk.R;
import com.leaf.common.LeafUI;
import com.leaf.common.LeafUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentRequestActivity extends LeafActivity
{
	/**
	 * fromuid, touid, appointmentid and agreed are copied from the item being shown. From the
	 * status branches, agreed is 0 while pending, -1 when canceled and above 0 when accepted. dp50
	 * is 50dp in pixels and sizes the profile photo; status icons use half of it.
	 */
	private int fromuid,touid,appointmentid,agreed,dp50;
	private String fromname;
	
	/**
	 * apptarr holds the server's appointment list; only the entry at currApptIndex is ever on
	 * screen.
	 */
	private JSONArray apptarr;
	/**
	 * Snapshot of the clock taken when an item is rendered; both picker listeners compare against
	 * it to reject times already gone.
	 */
	private int thisYear,thisMonth,thisDay,thisHour,thisMinute;
	/**
	 * Date picked in the date dialog, kept so the time dialog that follows can build the full date
	 * and time.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * apptCal is the visit time shown on screen and edited by the pickers; approving sends it only
	 * when timechanged is set.
	 */
	private Calendar apptCal;
	/**
	 * ispast is set when the visit is older than now minus tolerance or its ID was already used;
	 * it stops updateDateAndRangeTv from writing the range text.
	 */
	private boolean ispast;
	private int currApptIndex = 0;
	
	/**
	 * 0 selects list mode (walk every pending request); a positive value shows that one
	 * appointment only.
	 */
	private int check_appointmentid = 0;
	
	
	/**
	 * timechanged decides whether approve sends newdate/newtime. ispendingatfirst records that the
	 * item loaded with agreed == 0, so the pending counter drops once after a reply.
	 */
	private boolean timechanged = false, ispendingatfirst = false;
	
	/**
	 * Tolerance is in minutes (callers multiply by 60*1000 to get milliseconds); the rendered item
	 * replaces the default, and step, min and max define the seek bar.
	 */
	private int tolerance = Settings.appointment_tolerance_default;
	private int toleranceStep = Settings.appointment_tolerance_step;
	private int minTolerance = Settings.appointment_tolerance_min;
	private int maxTolerance = Settings.appointment_tolerance_max;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_linearlayout);
        __setSideMenuAndBackBtn(false, true);
        __setupWindowTitle("");
        // First launch and onNewIntent share this path so both reset state the same way.
        processIntent();
    }
	
	@Override
	public void onNewIntent(Intent intent)
	{
		// Replacing the stored intent is what lets processIntent read the new extras instead of
		// the launching ones.
		setIntent(intent);
		processIntent();
	}
	
	private void processIntent()
	{
		check_appointmentid = getIntent().getIntExtra("appointmentid",0);
		// Each new intent starts again from the first item.
		currApptIndex = 0;
		if (check_appointmentid == 0)
		{
			__updateWindowTitle(getString(R.string.appointment_request));
			// The notification id is a string hash: list mode clears "appointment", and single
			// mode adds the id, e.g. id 42 clears "appointment42".hashCode().
			NotifyManager.cancel(ctx, "appointment".hashCode());
		}
		else
		{
			__updateWindowTitle(getString(R.string.view_appointment));
			NotifyManager.cancel(ctx,("appointment"+check_appointmentid).hashCode());
		}
		__delaySetupPage();
	}
	
	@Override
    protected void setupPage()
    {
		dp50 = LeafUI.convertDpToPx(ctx, 50);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainContent);
		mainLayout.removeAllViews();
		
		
		// In list mode this sends appointmentid=0, so the server decides which appointments come
		// back.
		String params = "action=get&appointmentid="+check_appointmentid;
		
		API.postAsyncWithRetryButton(ctx, "iwantto/appointment-request.php", params, new API.APIResponseHandler()
		{
			@Override
			public void processResponse(API.APIResponse response)
			{
				// Stops when ctx is null, because every later step needs the context.
				if (ctx == null) return;
				if (response.ok())
				{
					try
					{
						JSONObject obj = response.obj;
						// A failed or malformed response leaves the page blank apart from the
						// printed stack trace.
						apptarr = obj.getJSONArray("appointment");
                        
                        showCurrentAppointment();
					}
					catch (Exception e) {e.printStackTrace();}
				}
			}
		});
    }
	
	private void showCurrentAppointment()
	{
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainContent);
		mainLayout.removeAllViews();
		
		try
		{
			// An empty array shows the "none at the moment" text instead of a card.
			if (apptarr.length() > 0) for (int i = 0 ; i < apptarr.length() ; i++)
            {
				// Only the item at currApptIndex is rendered. The index is kept across retries and
				// reset by each new intent.
				if (currApptIndex == i)
                {
					LayoutInflater inflater = LayoutInflater.from(ctx.getBaseContext());
					View newView = inflater.inflate(R.layout.infl_appointment_item, mainLayout, false);
					JSONObject obj = apptarr.getJSONObject(i);
					
					fromuid = obj.getInt("fromuserid");
					touid = obj.getInt("touserid");
					// True when the current user is not the request's from-user. This flag alone
					// gates the tolerance bar and the change, approve and cancel buttons, and past
					// or used appointments force it false below.
					boolean isSender = (fromuid != Settings.userid);
					appointmentid = obj.getInt("appointmentid");
					tolerance = obj.getInt("tolerance");
					agreed = obj.getInt("agreed");
					// Reset for each item so flags from a previously shown appointment don't carry
					// over.
					timechanged = false;
					ispendingatfirst = false;
					if (agreed == 0) ispendingatfirst = true;
					String group_name = obj.getString("group_name");
					// When the current user is the recipient, the card shows the requester's
					// photo, name and options popup. Otherwise it shows the other party plus a
					// button to the ID card screen.
					if (touid == Settings.userid)
					{
						((MyImageView)newView.findViewById(R.id.img)).setupProfilePhoto(fromuid, dp50);
						newView.findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								UI.showUserOptionsPopup(ctx, fromuid, 0, new UI.UserOptions.Feature[]{
										UI.UserOptions.Feature.Chat,
										UI.UserOptions.Feature.Profile,
										UI.UserOptions.Feature.Call
								}, true, false);
							}
						});
						DB db = DB.getInstance(ctx);
						// Kept in a field because updateDateAndRangeTv puts fromname into the
						// range text when the current user isn't the from-user.
						fromname = db.queryDBFor1Item("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = "+fromuid);
						((TextView)newView.findViewById(R.id.name)).setText(fromname);
						((TextView)newView.findViewById(R.id.want)).setText(Html.fromHtml(String.format(getString(R.string.want_to_visit_at_x),group_name)));
						newView.findViewById(R.id.howitworks).setVisibility(View.GONE);
					}
					else
					{
						((MyImageView)newView.findViewById(R.id.img)).setupProfilePhoto(touid, dp50);
                        newView.findViewById(R.id.img).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UI.showUserOptionsPopup(ctx, touid, 0, new UI.UserOptions.Feature[]{
										UI.UserOptions.Feature.Chat,
										UI.UserOptions.Feature.Profile,
										UI.UserOptions.Feature.Call
								}, true, false);
                            }
                        });
						DB db = DB.getInstance(ctx);
						String name = db.queryDBFor1Item("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = "+touid);
						((TextView)newView.findViewById(R.id.name)).setText(name);
						((TextView)newView.findViewById(R.id.want)).setText(Html.fromHtml(String.format(getString(R.string.you_visit_x_at_y),name,group_name)));
						newView.findViewById(R.id.leafidcardbtn).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                F.openActivity(ctx, LeafIDCardActivity.class);
                            }
                        });
						// The "how it works" section stays only for a visit the current user made
						// that has agreed == 1.
						if (agreed != 1)
						{
							newView.findViewById(R.id.howitworks).setVisibility(View.GONE);
						}
					}
					
					String msg = obj.getString("msg");
					// The message bubble appears only for non-empty text. The arrow becomes
					// INVISIBLE, not GONE, for the non-recipient, so it keeps its space.
					if (msg != null && msg.length() > 0)
					{
						newView.findViewById(R.id.msgTV).setVisibility(View.VISIBLE);
						newView.findViewById(R.id.msg_arrow).setVisibility(View.VISIBLE);
						((TextView)newView.findViewById(R.id.msgTV)).setText(msg);
						if (touid != Settings.userid) newView.findViewById(R.id.msg_arrow).setVisibility(View.INVISIBLE);
					}
					else
					{
						newView.findViewById(R.id.msgTV).setVisibility(View.GONE);
						newView.findViewById(R.id.msg_arrow).setVisibility(View.GONE);
					}
					
					Calendar cal = Calendar.getInstance();
					// With tolerance 30 and the time now 14:00 the limit is 13:30, so a 13:20
					// visit counts as over and a 13:40 one does not.
					long pastLimitTime = cal.getTime().getTime()-(tolerance*60*1000);
			        thisYear = cal.get(Calendar.YEAR);
			        thisMonth = cal.get(Calendar.MONTH);
			        thisDay = cal.get(Calendar.DAY_OF_MONTH);
			        thisHour = cal.get(Calendar.HOUR_OF_DAY);
			        thisMinute = cal.get(Calendar.MINUTE);
					
			        apptCal = LeafUtility.convertSqlDateTimeToCalendar(obj.getString("visitdate"));
			        
			        ispast = false;
			        if (apptCal.getTime().getTime() < pastLimitTime)
			        {
			        	ispast = true;
			        	newView.findViewById(R.id.rangetv).setVisibility(View.GONE);
			        	((TextView)newView.findViewById(R.id.tolerancetv)).setText(R.string.appointment_is_over);
			        	isSender = false;
			        	// In list mode an expired item is skipped: the pending count drops, the
			        	// next item is shown, and this return leaves the current card unadded. In
			        	// single mode the card stays, marked as over.
			        	if (check_appointmentid == 0)
			        	{
				        	decrementPendingCount();
				        	appointmentUpdatedAction();
				        	return;
			        	}
			        }
			        
			        String usedtime = obj.getString("usedtime");
			        // A non-empty usedtime means the ID was already used; the card shows when and
			        // locks all editing.
			        if (usedtime.length() > 0)
			        {
			        	Date d = LeafUtility.convertSqlDateTimeToDate(usedtime);
			        	newView.findViewById(R.id.rangetv).setVisibility(View.GONE);
			        	((TextView)newView.findViewById(R.id.tolerancetv)).setText(String.format(getString(R.string.used_on_x), LeafUtility.dateformatter_nicedatetime.format(d)));
			        	isSender = false;
			        	ispast = true;
			        }
			        
			        // The status row appears only in single mode: accepted, canceled, "request
			        // sent" for the user's own pending request, or hidden.
			        if (check_appointmentid > 0)
			        {
			        	if (agreed > 0)
			        	{
				        	((MyImageView)newView.findViewById(R.id.status_img)).setupResourcePhoto(R.drawable.icon_tick, dp50/2,dp50/2);
				        	((TextView)newView.findViewById(R.id.statustv)).setText(R.string.appointment_accepted);
			        	}
			        	else if (agreed == -1)
			        	{
				        	((MyImageView)newView.findViewById(R.id.status_img)).setupResourcePhoto(R.drawable.icon_exit, dp50/2,dp50/2);
				        	((TextView)newView.findViewById(R.id.statustv)).setText(R.string.appointment_canceled);
			        	}
			        	else if (fromuid == Settings.userid)
			        	{
			        		((MyImageView)newView.findViewById(R.id.status_img)).setupResourcePhoto(R.drawable.icon_ques, dp50/2,dp50/2);
				        	((TextView)newView.findViewById(R.id.statustv)).setText(R.string.appointment_request_sent);
			        	}
			        	else
			        	{
			        		newView.findViewById(R.id.status_img).setVisibility(View.GONE);
				        	newView.findViewById(R.id.statustv).setVisibility(View.GONE);
						}
			        }
			        else
			        {
			        	newView.findViewById(R.id.status_img).setVisibility(View.GONE);
			        	newView.findViewById(R.id.statustv).setVisibility(View.GONE);
			        }
			        
			        SeekBar seekbar = (SeekBar)newView.findViewById(R.id.seekbar);
			        
			        if (isSender)
			        {
			        	int toleranceMax = maxTolerance;
			        	// Integer division, so with a min of 15, max of 100 and step of 30 there
			        	// are 2 steps.
			        	int steps = (toleranceMax - minTolerance) / toleranceStep;
			        	seekbar.setMax(steps);
			        	
			        	
			        	// Hours appear only above 60 and on a whole hour: 60 shows "60m" and 120
			        	// shows "2h".
			        	String fromTv = minTolerance > 60 && minTolerance%60 == 0 ? minTolerance/60 + "h":minTolerance+"m";
			        	((TextView)newView.findViewById(R.id.fromtv)).setText(fromTv);
			        	
			        	// Recomputed from the step count so the label matches the bar's real end;
			        	// the example above ends at 75, not 100.
			        	toleranceMax = minTolerance + (seekbar.getMax() * toleranceStep);
			        	String untilTv = toleranceMax > 60 && toleranceMax%60 == 0 ? toleranceMax/60 + "h":toleranceMax+"m";
			        	((TextView)newView.findViewById(R.id.untiltv)).setText(untilTv);
			        	
			        	// Turns the item's tolerance into a step index; a value between steps
			        	// rounds down.
			        	seekbar.setProgress((tolerance-minTolerance)/toleranceStep);
			            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			            {
			                @Override
			                public void onStopTrackingTouch(SeekBar seekBar) {
			                }
			                @Override
			                public void onStartTrackingTouch(SeekBar seekBar) {
			                }
			                @Override
			                public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
			                {
			                    LeafUtility.vibrate(ctx, 30);
			                	// Inverse of the progress mapping: progress 3 with min 15 and step
			                	// 15 gives 60 minutes. This does not set timechanged, since
			                	// respondBack sends tolerance on every request anyway.
			                	tolerance = progress*toleranceStep + minTolerance;
			                	
			                    updateDateAndRangeTv();
			                }
			            });
			        }
			        else
			        {
			        	seekbar.setVisibility(View.GONE);
			        	newView.findViewById(R.id.fromtv).setVisibility(View.GONE);
			        	newView.findViewById(R.id.untiltv).setVisibility(View.GONE);
			        }
			        
			        if (isSender)
			        {
			        	newView.findViewById(R.id.changedatetimebtn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The date dialog opens on the current visit date; its listener
								// then chains to the time dialog.
								LeafUI.selectDateDialog(ctx, apptCal, mDateSetListener);
							}
						});
			        	
			        	// An appointment already accepted can only be updated: the current apptCal
			        	// is always sent, and the "Update" label is later read back by respondBack
			        	// to choose its message.
			        	if (check_appointmentid > 0 && agreed > 0)
			        	{
			        		timechanged = true;
			        		((Button)newView.findViewById(R.id.approvebtn)).setText(R.string.update);
			        	}
			        	newView.findViewById(R.id.approvebtn).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Calendar months start at 0, hence the +1, and no field is
								// zero-padded: month index 2, day 5, 9:05 gives newdate=...-3-5
								// and newtime=9-5.
								String param = timechanged?("&timechanged=1&newdate=" + apptCal.get(Calendar.YEAR) + "-" + (apptCal.get(Calendar.MONTH)+1) + "-" + apptCal.get(Calendar.DAY_OF_MONTH)
				 	        			+ "&newtime=" + apptCal.get(Calendar.HOUR_OF_DAY) + "-" + apptCal.get(Calendar.MINUTE)
				 	        			):("&timechanged=0");
								respondBack(true,"action=approve"
						                	+ param);
							}
						});
			        	
			        	// Cancelling is offered unless the item is already canceled (agreed -1),
			        	// and it asks for confirmation first.
			        	if (agreed >= 0)
			        	{
			        		newView.findViewById(R.id.rejectbtn).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									LeafUI.showPrompt(ctx, getString(R.string.confirmation), getString(R.string.confirm_cancel_appointment), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											respondBack(false,"action=reject");
										}
									}, null);
								}
							});
			        	}
			        	else
			        	{
			        		newView.findViewById(R.id.rejectbtn).setVisibility(View.GONE);
			        	}
			        }
			        else
			        {
			        	newView.findViewById(R.id.changedatetimebtn).setVisibility(View.GONE);
			        	newView.findViewById(R.id.changedatetimelabel).setVisibility(View.GONE);
			        	newView.findViewById(R.id.approvebtn).setVisibility(View.GONE);
			        	newView.findViewById(R.id.rejectbtn).setVisibility(View.GONE);
			        }
			        
			        // The card has to be attached first because updateDateAndRangeTv looks views
			        // up on the activity, not on newView.
			        mainLayout.addView(newView);
			        
			        updateDateAndRangeTv();
                }
            }
			else
			{
				__addNoneAtTheMomentTextView(mainLayout);
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	private void appointmentUpdatedAction()
	{
		// List mode moves on; single mode reloads the same appointment through processIntent to
		// show its new state.
		if (check_appointmentid == 0)
        {
	        // With 3 items and index 1, 2 > 1, so index 2 is shown; at index 2 the list is done
	        // and the empty text appears.
	        if (apptarr.length()-1 > currApptIndex)
	        {
	        	currApptIndex++;
	        	showCurrentAppointment();
	        }
	        else
	        {
	        	LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainContent);
	    		mainLayout.removeAllViews();
	    		__addNoneAtTheMomentTextView(mainLayout);
	        }
        }
        else
        {
        	processIntent();
        }
	}
	
	private void respondBack(final boolean approved, String paramString)
	{
		__showLoadingIndicator(false);
        // Every answer carries the appointment id and the current tolerance, then the approve or
        // reject parameters.
        API.postAsync(ctx, "iwantto/appointment-request.php", "appointmentid="+appointmentid+"&tolerance="+tolerance+"&"+paramString, new API.APIResponseHandler() {
            @Override
            public void processResponse(API.APIResponse response)
            {
            	if (ctx == null) return;
            	__hideLoadingIndicator();
                if (response.ok())
                {
                	if (approved)
                    {
                        // The button label is the only signal here of whether this was an update
                        // or a first acceptance.
                        String v = ( (Button)findViewById(R.id.approvebtn) ).getText().toString();
                        boolean updated = v.equals(getString(R.string.update));
                        LeafUI.showMessageBox(ctx, R.string.success, (updated ? R.string.appointment_updated : R.string.appointment_accepted), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								appointmentUpdatedAction();
							}
                        });
                    }
                	else
                	{
                		LeafUI.showMessageBox(ctx, R.string.success, R.string.appointment_canceled, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                appointmentUpdatedAction();
                            }
                        });
                	}
                    
                    
                    // The count drops only for items that were still pending when loaded.
                    if (ispendingatfirst) {decrementPendingCount();}
                    
                    // Marks the other appointment lists to refresh.
                    MyBookingAndAppointmentActivity.needToRefreshList = true;
                    PreAppointmentActionActivity.needToRefreshList = true;
                }
                else
                {
                    response.toastError(ctx);
                }
            }
        });
	}
	
	private void decrementPendingCount()
    {
        // Clamped at zero, then saved both to the settings store and the in-memory copy so they
        // stay in step.
        int spa = Settings.pending_appointment_count-1;
        if (spa < 0) spa = 0;
        DB.saveMySettings(ctx, "pending_appointment",""+spa);
		Settings.pending_appointment_count = spa;
    }
	
	private void updateDateAndRangeTv()
    {
		// Date and time are written even for past items; everything after the ispast check is
		// range and tolerance text.
		Date d = apptCal.getTime();
		((TextView)findViewById(R.id.datetv)).setText(LeafUtility.dateformatter_nicedate_withday.format(d));
		((TextView)findViewById(R.id.timetv)).setText(LeafUtility.dateformatter_nicetime.format(d));
		if (ispast) return;
		// The user's own request that isn't accepted yet hides the range and tolerance views,
		// although their text is still filled in below.
		if (fromuid == Settings.userid && agreed <= 0)
        {
            findViewById(R.id.rangetv).setVisibility(View.GONE);
            findViewById(R.id.tolerancetv).setVisibility(View.GONE);
        }
		
		// "D" is day of year, used to check whether a range end falls on the visit's day. For
		// example, 23:30 with 60 minutes ends at 00:30 on a different day, so that end shows date
		// and time rather than time alone.
		SimpleDateFormat dateformatter = new SimpleDateFormat("D");
		Date fromDate = new Date(d.getTime()-(tolerance*60*1000));
		String fromDateStr;
		if (dateformatter.format(fromDate).equals(dateformatter.format(d))) fromDateStr = LeafUtility.dateformatter_nicetime.format(fromDate);
		else fromDateStr = LeafUtility.dateformatter_nicedatetime.format(fromDate);

		Date toDate = new Date(d.getTime()+(tolerance*60*1000));
		String toDateStr;
		if (dateformatter.format(toDate).equals(dateformatter.format(d))) toDateStr = LeafUtility.dateformatter_nicetime.format(toDate);
		else toDateStr = LeafUtility.dateformatter_nicedatetime.format(toDate);
		
		// The other party's name is used when the current user isn't the requester; otherwise the
		// "your ID" wording is used.
		if (fromuid != Settings.userid) ((TextView) findViewById(R.id.rangetv)).setText(String.format(getString(R.string.x_leaf_id_valid_between_x_to_x), fromname, fromDateStr, toDateStr));
		else ((TextView) findViewById(R.id.rangetv)).setText(String.format(getString(R.string.your_leaf_id_valid_between_x_to_x), fromDateStr, toDateStr));
		
		String toleranceStr;
		// Same rule as the seek bar labels: hours only above 60 and on a whole hour.
		if (tolerance > 60 && tolerance%60 == 0) toleranceStr = String.format(getString(R.string.x_hours),""+tolerance/60);
		else toleranceStr = String.format(getString(R.string.x_mins),""+tolerance);
		((TextView)findViewById(R.id.tolerancetv)).setText(getString(R.string.tolerance)+": "+toleranceStr);
	}
	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, 
                                  int monthOfYear, int dayOfMonth) {
                if (!view.isShown()) return; // ignore callbacks while the picker isn't shown
            	
                Calendar selCal = Calendar.getInstance();
                selCal.set(year, monthOfYear, dayOfMonth);
                // getInstance keeps today's time of day, and both calendars share it, so this
                // compares days. A day before today is rejected unless the tolerance covers the
                // gap.
                long selectedTime = selCal.getTimeInMillis() + (tolerance*60*1000);
            	selCal.set(thisYear, thisMonth, thisDay);
            	long thisTime = selCal.getTimeInMillis();
            	if (selectedTime < thisTime)
            	{
            		LeafUI.showMessageBox(ctx, R.string.sorry, R.string.passed_date, null);
            		return;
            	}
            	
            	// Saved for the time listener, which rebuilds the full date from these fields.
            	mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                
            	timechanged = true;
            	// Only the date changes here; the hour and minute wait for the time dialog.
            	apptCal.set(year, monthOfYear, dayOfMonth);
                
            	updateDateAndRangeTv();
                
            	// The time dialog opens on the visit's current hour and minute.
            	LeafUI.selectTimeDialog(ctx, apptCal.get(Calendar.HOUR_OF_DAY), apptCal.get(Calendar.MINUTE), timePickerListener);
            }
        };
    private TimePickerDialog.OnTimeSetListener timePickerListener = 
        new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (!view.isShown()) return; // ignore callbacks while the picker isn't shown
            	Calendar selCal = Calendar.getInstance();
                // Checked to the minute against the snapshot: at 14:00 with tolerance 30, 13:40
                // passes (14:10 is not before 14:00) and 13:20 is refused.
                selCal.set(mYear, mMonth, mDay, hourOfDay, minute);
                long selectedTime = selCal.getTimeInMillis() + (tolerance*60*1000);
            	selCal.set(thisYear, thisMonth, thisDay, thisHour, thisMinute);
            	long thisTime = selCal.getTimeInMillis();
            	if (selectedTime < thisTime)
            	{
            		LeafUI.showMessageBox(ctx, R.string.sorry, R.string.passed_date, null);
            		return;
            	}
            	
            	
            	
            	timechanged = true;
            	apptCal.set(mYear, mMonth, mDay, hourOfDay, minute);
            	
            	updateDateAndRangeTv();
            	
            }
        };
	

    @Override
    public void onResume()
    {
    	super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // Default back handling runs only when the base activity's hook returns true.
        if (!__onBackPressedBehaviors()) return;
        super.onBackPressed();
    }
    
    @Override
    public void onDestroy()
    {
   	 	super.onDestroy();
    }
}
