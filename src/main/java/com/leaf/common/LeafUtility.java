/*
 * Collects stateless static helpers for an Android app: parsing and pretty-printing SQL-style date
 * strings, sharing text, photos and files through chooser intents and a FileProvider, creating
 * home-screen shortcuts, deleting and copying files, numeric and string parsing, hashing, and
 * launching other apps. The date helpers all go through convertStringToDate and the shared
 * formatter fields, and they return the input string or 0/null when parsing fails. The only
 * mutable state is the lazily created call-history map behind methodCalledTwice, plus the
 * process-wide exception handler that printStackTraceToLogcat installs. The Context or Activity
 * passed in supplies resources, system services and the package name.
 */
package com.leaf.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.leaf.common.activity.ViewPhotoActivity;
import com.leaf.common.interfaces.IntegrationInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class LeafUtility {

	/**
	 * The display formatters below are built once with the default locale at class load, so month
	 * and day names and the AM/PM marker follow that locale; the h-based patterns give 12-hour
	 * clock output.
	 */
	public static SimpleDateFormat dateformatter_nicedatetime = new SimpleDateFormat(
			"dd MMM yyyy h:mm a");
	public static SimpleDateFormat dateformatter_nicedatetime_withday = new SimpleDateFormat(
			"EEE, dd MMM yyyy h:mm a");
	public static SimpleDateFormat dateformatter_nicedatetimesecond_withday = new SimpleDateFormat(
			"EEE, dd MMM yyyy h:mm:ss a");// with seconds

	public static SimpleDateFormat dateformatter_nicedate = new SimpleDateFormat(
			"dd MMM yyyy");
	public static SimpleDateFormat dateformatter_nicedate_withday = new SimpleDateFormat(
			"EEE, dd MMM yyyy");
	public static SimpleDateFormat dateformatter_nicemonthyear = new SimpleDateFormat(
			"MMMM yyyy");

	public static SimpleDateFormat dateformatter_nicetime = new SimpleDateFormat(
			"h:mm a");

	/**
	 * These sql formatters produce and match the yyyy-MM-dd HH:mm:ss layout that the convertSql*
	 * helpers parse, so the write and read sides stay symmetric.
	 */
	public static SimpleDateFormat dateformatter_sqldatetime = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat dateformatter_sqldate = new SimpleDateFormat(
			"yyyy-MM-dd");
	public static SimpleDateFormat dateformatter_sqltime = new SimpleDateFormat(
			"HH:mm:ss");

	/**
	 * Compares only day, month and year, each read in its own Calendar's time zone, so the time of
	 * day is ignored.
	 */
	public static boolean calendarIsSameDay(Calendar cal1, Calendar cal2) {
	    return cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)
	            && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
	            && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
	}

    /**
     * A new SimpleDateFormat is built on each call, so the pattern can vary per call; only
     * ParseException is caught, and a failed parse gives null. parse(String) may stop before the
     * end of the text, so a shorter pattern can accept a longer string.
     */
    public static Date convertStringToDate(String s, String format) {
        Date d = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            d = sdf.parse(s);
            return d;
        } catch (ParseException e) {
        }
        return null;
    }

	/**
	 * The full pattern is tried first and the minute-only pattern second, so "2014-03-18 07:24"
	 * still parses; the result is seconds since the epoch in the default time zone, and 0 when
	 * neither pattern matches.
	 */
	public static long convertSqlDateTimeToEpochSeconds(String sqldatetime) {

		Date dt = convertStringToDate(sqldatetime, "yyyy-MM-dd HH:mm:ss");

		if (dt != null) {
			return dt.getTime() / 1000L;
		} else {
			dt = convertStringToDate(sqldatetime, "yyyy-MM-dd HH:mm");
			if (dt != null) {
				return dt.getTime() / 1000L;
			}
		}
		return 0;
	}

	/**
	 * Returns midnight of that date in the default time zone, as epoch seconds, or 0 when the
	 * string does not parse.
	 */
	public static long convertSqlDateToEpochSeconds(String sqldate) {
		Date dt = convertStringToDate(sqldate, "yyyy-MM-dd");
		if (dt != null) {
			return dt.getTime() / 1000L;
		}
		return 0;
	}

	/**
	 * Turns "13:05:00" or "13:05" into the 12-hour form, for example "1:05 PM"; when neither
	 * pattern parses, the input comes back unchanged.
	 */
	public static String convert24HourTimeToLocalTime(String time24) {
		Date dt = convertStringToDate(time24, "HH:mm:ss");
		if (dt != null) {
			return dateformatter_nicetime.format(dt);
		} else {
			dt = convertStringToDate(time24, "HH:mm");
			if (dt != null) {
				return dateformatter_nicetime.format(dt);
			}
		}

		return time24;
	}

	/**
	 * The index uses the Monday-first numbering produced by getDayOfWeek_Monday0, so 0 is Monday
	 * and 6 is Sunday; any other value gives an empty string.
	 */
	public static String getDayOfWeekName(Context ctx, int iDay) {
		if (iDay == 0)
			return ctx.getString(R.string.monday);
		if (iDay == 1)
			return ctx.getString(R.string.tuesday);
		if (iDay == 2)
			return ctx.getString(R.string.wednesday);
		if (iDay == 3)
			return ctx.getString(R.string.thursday);
		if (iDay == 4)
			return ctx.getString(R.string.friday);
		if (iDay == 5)
			return ctx.getString(R.string.saturday);
		if (iDay == 6)
			return ctx.getString(R.string.sunday);
		return "";
	}

	/**
	 * Monday = 0, Sunday = 6
	 * */
	public static int getDayOfWeek_Monday0(Calendar cal) {
		// Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 2 gives Monday 0 up
		// to Saturday 5, and Sunday becomes -1 and is moved to 6.
		int orghari = cal.get(Calendar.DAY_OF_WEEK);
		orghari -= 2;// so monday = 0
		if (orghari == -1)
			orghari = 6;
		return orghari;
	}

	public static String convertToSmartDateTime(Context ctx, String sqldatetime) {
		return convertToSmartDateTime(ctx, sqldatetime, false, false);
	}

	/**
	 * relativeDateAndTimeOnly only changes the same-day case, dropping the "today" label.
	 * relativeDateOnly drops the time in the yesterday and tomorrow cases and makes the fallback a
	 * plain date.
	 */
	public static String convertToSmartDateTime(Context ctx, String sqldatetime, boolean relativeDateAndTimeOnly, boolean relativeDateOnly) {
		Date dt = convertStringToDate(sqldatetime, "yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		if (dt != null) {
			// The relative labels apply only when month and year match the current local date; a
			// date on the 31st seen on the 1st of the next month therefore falls through to the
			// full date format.
			if (dt.getMonth() == now.getMonth()
					&& dt.getYear() == now.getYear()) {
				// Yesterday and tomorrow are detected by a day-of-month difference of exactly one,
				// so with now on the 10th, the 9th gives yesterday and the 11th gives tomorrow.
				if (dt.getDate() == now.getDate()) {
					if (relativeDateAndTimeOnly)
						return dateformatter_nicetime.format(dt);
					else
						return ctx.getString(R.string.today) + " " + dateformatter_nicetime.format(dt);
				} else if (dt.getDate() + 1 == now.getDate()) {
					if (relativeDateOnly)
						return ctx.getString(R.string.yesterday);
					else
						return ctx.getString(R.string.yesterday) + " "
							+ dateformatter_nicetime.format(dt);
				} else if (dt.getDate() - 1 == now.getDate()) {
					if (relativeDateOnly)
						return ctx.getString(R.string.tomorrow);
					else
						return ctx.getString(R.string.tomorrow) + " "
							+ dateformatter_nicetime.format(dt);
				}
			}
			
			// Reached for any parsed date that matched no relative case, including the same month
			// with a gap of two or more days.
			if (relativeDateOnly)
				return LeafUtility.dateformatter_nicedate.format(dt);
			return LeafUtility.dateformatter_nicedatetime_withday.format(dt);
		} else {
			return sqldatetime;
		}

	}
	
	/**
	 * Uses the same relative rules as convertToSmartDateTime but on a date-only string; a
	 * non-relative day shows with its weekday name, and an unparsable input is returned as is.
	 */
	public static String convertToSmartDay(Context ctx, String sqldate) {

		Date dt = convertStringToDate(sqldate, "yyyy-MM-dd");
		Date now = new Date();
		if (dt != null) {
			if (dt.getMonth() == now.getMonth()
					&& dt.getYear() == now.getYear()) {
				if (dt.getDate() == now.getDate()) {
					return ctx.getString(R.string.today);
				} else if (dt.getDate() + 1 == now.getDate()) {
					return ctx.getString(R.string.yesterday);
				} else if (dt.getDate() - 1 == now.getDate()) {
					return ctx.getString(R.string.tomorrow);
				}
			}
			return LeafUtility.dateformatter_nicedate_withday.format(dt);
		} else
			return sqldate;
	}

	/**
	 * Only accepts the full seconds pattern; anything else is returned unchanged for display. The
	 * Context argument is not used.
	 */
	public static String convertSqlDateTimeToTimeString(Context ctx,
			String datetime) {
		Date dt = convertStringToDate(datetime, "yyyy-MM-dd HH:mm:ss");
		if (dt != null) {
			return LeafUtility.dateformatter_nicetime.format(dt);
		} else {
			return datetime;
		}
	}

	public static String convertSqlDateTimeToDateString(Context ctx,
			String datetime) {
		Date dt = convertStringToDate(datetime, "yyyy-MM-dd HH:mm:ss");
		if (dt != null) {
			return LeafUtility.dateformatter_nicedate.format(dt);
		} else {
			return datetime;
		}
	}

	/**
	 * Returns the parsed Date or null, so callers must check for null before use.
	 */
	public static Date convertSqlDateTimeToDate(String datetime) {
		Date dt = convertStringToDate(datetime, "yyyy-MM-dd HH:mm:ss");
		if (dt != null)
			return dt;
		return null;
	}

	/**
	 * Wraps the parsed date in a Calendar set to the default time zone and locale, or returns null
	 * when parsing fails.
	 */
	public static Calendar convertSqlDateTimeToCalendar(String datetime) {
		Date dt = convertSqlDateTimeToDate(datetime);
		if (dt != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(dt);
			return cal;
		}
		return null;
	}

	/** @return MySQL format of date+time e.g. 2014-03-18 07:24:10 */
	public static String getSqlDateTimeString() {
		// Uses the shared formatter, so the result is local time without any zone marker.
		return dateformatter_sqldatetime.format(new Date());
	}

	public static String getSqlDateString() {
		return dateformatter_sqldate.format(new Date());
	}

	/**
	 * Every debug line from this class shares the one log tag, so filtering on that tag shows
	 * toasts, copies and deletes together.
	 */
	public static void log(String s) {
		Log.d("leafdebug", s);
	}

	/**
	 * Writes one log line per byte with its signed decimal value, so 0xFF appears as -1.
	 */
	public static void dumpBytes(byte[] buff) {
		int i = 0;
		int length = buff.length;

		for (int c = 0; c < length; c++) {
			log("bytes[" + i + "]=" + buff[c]);
			i++;
		}
		
	}

	/**
	 * The result can be up to length plus three characters because of the ellipsis; for example
	 * ("Hello world", 5) gives "Hello...".
	 */
	public static String getStringExcerpt(String s, int length) {
		if (s.length() > length) {
			return s.substring(0, length) + "...";
		}
		return s;
	}
	
	/**
	 * Maps each caller-chosen id to the time of its last call in milliseconds; it is created on
	 * first use and never cleared.
	 */
	private static LinkedHashMap<String, Long> methodCallHistory;
	/**
	 * Acts as a debounce. A call more than 500 ms after the previous one with the same id returns
	 * false, and a call within 500 ms returns true. Each call stores the current time, so a burst
	 * of taps every 300 ms keeps returning true.
	 */
	public static boolean methodCalledTwice(String id) {
		if(methodCallHistory==null) {
			methodCallHistory = new LinkedHashMap<String, Long>();
		}
		
		if(!methodCallHistory.containsKey(id)) {
			// A new id starts at time 0, so its first call is always more than 500 ms later and
			// returns false.
			methodCallHistory.put(id, 0L);
		}
		
		if(System.currentTimeMillis() - methodCallHistory.get(id) > 500L) {
			// OK
			methodCallHistory.put(id, System.currentTimeMillis());
			return false;
		}
		
		LeafUtility.log("id "+id+" called twice!");
		methodCallHistory.put(id, System.currentTimeMillis());
		return true;
	}

	/**
	 * Compares against the running device's SDK level, so the checks below are true on that level
	 * and every later one.
	 */
	public static boolean apiAtLeast(int level) {
		return (Build.VERSION.SDK_INT >= level);
	}

	public static boolean api11above() {
		return apiAtLeast(11);
	}

	public static boolean api23above() {
		return apiAtLeast(23);
	}

	public static ArrayList<String> splitStringToArrayList(String commaseparated) {
		return splitStringToArrayList(commaseparated, ",");
	}

	/**
	 * The separator is a regular expression passed to String.split, so characters such as "|" or
	 * "." must be escaped; trailing empty items are dropped, and null or empty input gives an
	 * empty list rather than a list with one blank item.
	 */
	public static ArrayList<String> splitStringToArrayList(
			String commaseparated, String separator) {
        ArrayList<String> output = null;

		if (commaseparated == null || commaseparated.length() == 0) {
            output = new ArrayList<String>();
		} else {
            // Wrapping in a new ArrayList makes the result resizable, unlike the fixed-size list
            // that Arrays.asList returns.
            output = new ArrayList<String>(Arrays.asList(commaseparated.split(separator)));
        }

        return output;
	}
	
	public static String joinList(List list) {
		return joinList(list, ",");
	}
	
	/**
	 * The delimiter is placed before every element except the first, so ["a","b"] with "," gives
	 * "a,b"; each element's toString is called, so elements must be non-null.
	 */
	public static String joinList(List list, String joiner) {
		StringBuilder sb = new StringBuilder();
        String loopDelim = "";
        for(Object s : list) {
            sb.append(loopDelim);
            sb.append(s.toString());            
            loopDelim = joiner;		    
        }	 

        return sb.toString();
	}

	/**
	 * Appends every element of each array in argument order into one new array; the input arrays
	 * are not changed.
	 */
	public static JSONArray combineJSONArray(JSONArray... arrays)
			throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONArray arr : arrays) {
			for (int i = 0; i < arr.length(); i++) {
				result.put(arr.get(i));
			}
		}
		return result;
	}

	public static Intent openExternalURL(Context ctx, String url) {
		return openExternalURL(ctx, url, false);
	}

	/**
	 * When cancelled is true the intent is built and returned without being started, so the caller
	 * can launch it later; any failure while starting, such as no handling app, is logged and
	 * gives null.
	 */
	public static Intent openExternalURL(Context ctx, String url, boolean cancelled) {
		if(url==null || url.length()==0) return null;

		if (url.indexOf("http://") == -1 && url.indexOf("https://") == -1
				&& url.indexOf("//") == -1) {
			url = "http://" + url;
		}

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			// NEW_TASK is set so the call also works from a non-Activity Context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if(!cancelled)
				ctx.startActivity(intent);
			return intent;
		} catch (Exception error) {
			error.printStackTrace();
		}

		return null;
	}

	/**
	 * Matches the running services against the class's fully qualified name; any failure from the
	 * system service is treated as not running.
	 */
	public static boolean isServiceRunning(Class aClass, Context context) {
		try {
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> serviceList = manager
					.getRunningServices(Integer.MAX_VALUE);
			if (serviceList != null) {
				for (ActivityManager.RunningServiceInfo serv : serviceList) {
					if (aClass.getName().equals(serv.service.getClassName())) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Reports true only when there is an active network that is also connected; errors count as no
	 * network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();

			if (activeNetworkInfo != null && activeNetworkInfo.isConnected())
				return true;
		} catch (Exception balik) {
		}
		return false;
	}

	/**
	 * The image file is decoded through LeafUI to about 72×72 pixels before being used as the
	 * icon.
	 */
	public static void createShortcut(Context ctx, Intent intent,
			String title, String bitmapPath) {
		createShortcut(ctx, intent, title, LeafUI.decodeSampledBitmapFromFile(
				bitmapPath, 72, 72));
	}

	public static void createShortcut(Context ctx, Intent intent,
			String title, int icon) {
		createShortcut(ctx, intent, title, (Object) icon);
	}

	/**
	 * The title doubles as the pin request id, so pinning two shortcuts with the same title reuses
	 * one shortcut id.
	 */
	public static void createShortcut(Context ctx, Intent intent,
			String title, Object icon) {
		// icon can be integer or Bitmap object
		createShortcut(ctx, intent, title, icon, title);
	}

	/**
	 * @param icon Bitmap or Integer only
	 * */
	public static void createShortcut(Context ctx, Intent intent,
			String title, Object icon, String requestPinId) {
		try {
			intent.setAction(Intent.ACTION_MAIN);
			
			// Below API 26 the shortcut is installed through the legacy launcher broadcast; from
			// 26 on it goes through ShortcutManager pin requests.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {//api 26
				Intent addIntent = new Intent();

				// support icon as Bitmap or as Integer (resource ID)
				if (icon instanceof Bitmap) {
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, (Bitmap) icon);
				} else if (icon instanceof Integer) {
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, 
						Intent.ShortcutIconResource.fromContext(ctx, (int) icon));
				} else {
					// On the broadcast path an icon that is neither a Bitmap nor an Integer aborts
					// without creating anything, while the ShortcutManager path below just skips
					// the icon.
					return;
				}

				addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
				addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

				ctx.getApplicationContext().sendBroadcast(addIntent);
			} else {
				ShortcutManager shortcutManager = ctx.getSystemService(ShortcutManager.class);				
				
				if(shortcutManager!=null && shortcutManager.isRequestPinShortcutSupported()) {			
					// The shortcut id is prefixed so pinned ids do not collide with the "dynamic_"
					// ids made by createDynamicShortcut.
					ShortcutInfo.Builder shortcutInfoBuilder = new ShortcutInfo.Builder(ctx, "requestPinShortcut_" + requestPinId)
						.setIntent(intent).setShortLabel(title);
					
					if(icon instanceof Integer) {
						shortcutInfoBuilder.setIcon(Icon.createWithResource(ctx, (int) icon));
					} else if (icon instanceof Bitmap) {
						shortcutInfoBuilder.setIcon(Icon.createWithBitmap((Bitmap) icon));
					} // else ignore
					
					shortcutManager.requestPinShortcut(shortcutInfoBuilder.build(), null);
				} else { 
					// Shown when the launcher cannot pin shortcuts, so the user gets feedback
					// instead of a silent no-op.
					LeafUtility.toast(ctx, "Sorry, your launcher does not support this feature");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing below API 26. Otherwise it publishes one dynamic shortcut whose id comes from
	 * the title.
	 */
	public static void createDynamicShortcut(Context ctx, Intent intent,
			String title, Object icon) {		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {// api 26
			return;
		}
		
		try {
			intent.setAction(Intent.ACTION_MAIN);
			ShortcutManager shortcutManager = ctx.getSystemService(ShortcutManager.class);
			if(shortcutManager==null) return;
			
			String ourDynamicShortcutId = "dynamic_"+title;
	
			ShortcutInfo.Builder shortcutInfoBuilder = new ShortcutInfo.Builder(ctx, ourDynamicShortcutId)
				.setIntent(intent)
				.setShortLabel(title);
			
			if(icon!=null) {
				if (icon instanceof Integer) {
					shortcutInfoBuilder.setIcon(Icon.createWithResource(ctx, (int) icon));
				} else if (icon instanceof Bitmap) {
					shortcutInfoBuilder.setIcon(Icon.createWithBitmap((Bitmap) icon));
				} // else ignore
			} // else dont have icon
			
			ShortcutInfo addTheseShortcuts = shortcutInfoBuilder.build();
	
			// Removing the id before adding means that calling again with the same title replaces
			// the existing shortcut rather than stacking a second one.
			shortcutManager.removeDynamicShortcuts(Arrays.asList(ourDynamicShortcutId));
			shortcutManager.addDynamicShortcuts(Arrays.asList(addTheseShortcuts));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits the part after "?" on "&" and "=" and URL-decodes each key and value as UTF-8. A key
	 * without "=" maps to "", and a repeated key keeps its last value while keeping its first
	 * position.
	 */
	public static Map<String, String> splitUrlQuery(String url) {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		
		int startquerypos = url.indexOf("?");

		// Requires "?" after position 0, so a string that is only "?a=1" yields an empty map.
		if (startquerypos > 0) {
			String query = url.substring(startquerypos + 1);
			
			String[] pairs = query.split("&");

			for (String pair : pairs) {
				int idx = pair.indexOf("=");
				try {
					query_pairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx), "UTF-8"),
							URLDecoder.decode(idx < 0 ? "" : pair.substring(idx + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		return query_pairs;
	}

	/**
	 * Sends plain text through a chooser; when no app can take ACTION_SEND, the text is copied to
	 * the clipboard and a message box explains this instead.
	 */
	public static void shareText(final Activity Y, final String text) {		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");

		if (sendIntent.resolveActivity(Y.getPackageManager()) != null) {
			Y.startActivity(Intent.createChooser(sendIntent,
					Y.getString(R.string.share_using)));
		} else {
			copyText(Y, text);
			LeafUI.showMessageBox(Y, Y.getString(R.string.sorry),
					Y.getString(R.string.no_app_can_perform_intent_copied_text),
					null);
		}
	}

	/**
	 * Picks the MIME type from the file extension and grants the receiving app read access to a
	 * FileProvider URI instead of exposing the raw path.
	 */
	public static void sharePhoto(Activity Y, String photoLocalPath) {
		String ext = LeafUtility.getExtensionFromPath(photoLocalPath)
				.toLowerCase();

		// getExtensionFromPath returns the whole path when there is no dot, and extensions longer
		// than four characters are also treated as jpg, so the type falls back to image/jpeg.
		if (ext.length() > 4) {
			ext = "jpg";
		}

		File file = new File(photoLocalPath);
		// The authority is the package name plus ".fileprovider", so a matching provider must be
		// declared in the app manifest, and getUriForFile throws for paths outside its configured
		// roots.
		Uri photoUri = FileProvider.getUriForFile(Y, Y.getPackageName() + ".fileprovider", file);
		Intent share = new Intent(Intent.ACTION_SEND);
		if (ext.equals("jpg"))
			share.setType("image/jpeg");
		else if (ext.equals("jpeg"))
			share.setType("image/jpeg");
		else if (ext.equals("png"))
			share.setType("image/png");
		else if (ext.equals("gif"))
			share.setType("image/gif");
		else
			share.setType("image/jpeg");

		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);
		Y.startActivity(Intent.createChooser(share, Y.getString(R.string.share_using)));
	}
	
	/**
	 * Same FileProvider flow as sharePhoto, but the caller supplies the MIME type.
	 */
	public static void shareFile(Activity Y, String filepath, String mimeType) {
		File file = new File(filepath);
		Uri photoUri = FileProvider.getUriForFile(Y, Y.getPackageName() + ".fileprovider", file);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType(mimeType);

		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);

		Y.startActivity(Intent.createChooser(share, Y.getString(R.string.share_using)));
	}
	
	/**
	 * Reads the DATA column of the first row as a file path; an empty result, a missing cursor or
	 * an IllegalStateException from the query gives null.
	 */
	public static String getFilePathFromContentResolver(Context Y, Uri contentUri) {
        Cursor returnCursor = null;
		try {
	        returnCursor =
	                Y.getContentResolver().query(contentUri, new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA}, null, null, null);

			if(returnCursor!=null && returnCursor.moveToFirst()) {
		        int nameIndex = returnCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);	        
		        String picturePath = returnCursor.getString(nameIndex);
				
				returnCursor.close();
				return picturePath;
			}
		} catch (IllegalStateException ise) {
			// error getting cursor, maybe ContentResolver does not support
		} finally {
			// The finally block closes the cursor on every path that did not already close it,
			// including the exception path.
			if (returnCursor != null && !returnCursor.isClosed()) returnCursor.close();
		}
        
		return null;
	}
	
	public static void shareAudio(Activity Y, String filepath) {		
		File file = new File(filepath);
		Uri photoUri = FileProvider.getUriForFile(Y, Y.getPackageName() + ".fileprovider", file);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("audio/*");

		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.putExtra(android.content.Intent.EXTRA_STREAM, photoUri);

		Y.startActivity(Intent.createChooser(share, Y.getString(R.string.share_using)));

	}

	public static void copyText(final Activity ctx, final String text) {
		// Clipboard access is posted to the UI thread, so this may be called from a background
		// thread.
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				// Before Honeycomb only the text.ClipboardManager exists; later versions use
				// ClipData, here with the text also used as the clip label.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboard = (ClipboardManager) ctx
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(text);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx
							.getSystemService(Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData
							.newPlainText(text, text);
					clipboard.setPrimaryClip(clip);
				}
			}
		});
	}

	/** deletes the direct children of the directory, and the directory itself */
	public static void deleteFolderRecursive(File dir) {
		// Deletes only the direct children, without descending, and then the directory itself.
		if (dir != null && dir.exists()
				&& dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				File thisFile = new File(dir, children[i]); // don't delete dir
															// yet..
				thisFile.delete();
			}
			dir.delete();
		}
	}
	
	/**
	 * Recurses into subdirectories and deletes them after emptying them, but leaves dir itself in
	 * place; every file delete is logged with 1 for success and 0 for failure.
	 */
	public static void deleteAllFilesInDir(File dir) {
		if (dir != null && dir.exists() && dir.isDirectory()) {
			String[] children = dir.list();

			if(children!=null) {
				for (int i = 0; i < children.length; i++) {
					File thisFile = new File(dir, children[i]); // don't delete
																// dir yet
	
					if (thisFile.isDirectory()) {
						deleteAllFilesInDir(thisFile);
						thisFile.delete();
					} else {
						int deleted = thisFile.delete() ? 1 : 0;
						LeafUtility.log("deleteAllFilesInDir() " + dir + "/"
								+ children[i] + ". deleted ? " + deleted);
					}
				}
			}
		}
	}

	/**
	 * Builds a new array with every element except the given object.
	 */
	public static JSONArray deleteJSONObjectFromJSONArray(JSONArray jary,
			JSONObject obj) {
		JSONArray newa = new JSONArray();

		try {
			if (jary != null) {
				int length = jary.length();
				for (int i = 0; i < length; i++) {
					// The test is by reference, so only the exact same JSONObject instance is left
					// out, not an equal copy; if an element is not a JSONObject the exception
					// stops the loop and the partial array is returned.
					if (jary.getJSONObject(i) != obj) {
						newa.put(jary.get(i));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return newa;
	}

	/**
	 * Gives "" for null and otherwise the object's toString, so string concatenation never prints
	 * "null".
	 */
	public static String blankIfNull(Object o) {
		if (o == null)
			return "";
		return o.toString();
	}

	/**
	 * A bad resource id or null Context raises inside getString; it is caught and logged, so no
	 * toast appears.
	 */
	public static void toast(Context ctx, int id) {
		try {
			toast(ctx, ctx.getString(id));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With an Activity the toast is posted to its UI thread, so background callers are allowed;
	 * with any other Context it is shown on the calling thread.
	 */
	public static void toast(final Context c, final String s) {
		log("toast: " + s);

		try {
			if (c != null && c instanceof Activity) {
				((Activity) c).runOnUiThread(new Runnable() {
					public void run() {
						try {
							Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				// Toast.makeText on a thread without a Looper throws, and the outer catch logs it
				// instead of crashing.
				Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same threading rules as toast, with the long duration and without the debug log line.
	 */
	public static void toastLong(final Context c, final String s) {
		try {
			if (c != null && c instanceof Activity) {
				((Activity) c).runOnUiThread(new Runnable() {
					public void run() {
						try {
							Toast.makeText(c, s, Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else {
				Toast.makeText(c, s, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the system app-details screen for this package, then shows a long toast telling the
	 * user to press the permission entry.
	 */
	public static void goToAndroidSettingsCurrentAppPermission(Context ctx) {
		Intent intent = new Intent();
		intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
		intent.setData(uri);
		ctx.startActivity(intent);

		toastLong(ctx, ctx.getString(R.string.settings_press_permission));
	}

	/**
	 * getIdentifier returns 0 when no drawable has this name, so callers must check for 0 before
	 * using the id.
	 */
	public static int getDrawableIdByString(Context ctx, String id) {
		return ctx.getResources().getIdentifier(id, "drawable",
				ctx.getPackageName());
	}

	public static int getStringResourceIdByString(Context ctx, String key) {
		return ctx.getResources()
				.getIdentifier(key, "string", ctx.getPackageName());
	}

	public static int getDrawableResourceIdByString(Context ctx,
			String drawableName) {
		return ctx.getResources().getIdentifier(drawableName, "drawable",
				ctx.getPackageName());
	}
	
	/**
	 * Inverse of getStringResourceIdByString; an id that does not exist makes getResourceEntryName
	 * throw.
	 */
	public static String getStringResourceKeyByResourceId(Context ctx, int id) {
		return ctx.getResources().getResourceEntryName(id);
	}

	/**
	 * Adds a leading zero for values 0 to 9, so 5 gives "05" and 12 gives "12".
	 */
	public static String padZero(int number) {
		if (number >= 10) {
			return "" + number;
		} else {
			return "0" + number;
		}
	}

	/**
	 * Copies in 1 KB chunks and returns false on any failure. The finally block closes both
	 * streams again, which is harmless after the close calls on success and needed after an error.
	 */
	public static boolean copyFile(File oldLocation, File newLocation) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(oldLocation);
			out = new FileOutputStream(newLocation);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			log("copyFile() src=" + oldLocation + " ; dst=" + newLocation
					+ ". OK");
			return true;
		} catch (Exception e) {
			log("copyFile() src=" + oldLocation + " ; dst=" + newLocation
					+ ". ERROR");
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		return false;
	}

	/**
	 * Swallows close failures, so it can sit in finally blocks without hiding the original
	 * exception.
	 */
	public static void closeQuietly(java.io.Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Uses form encoding, so a space becomes "+" and "a b&c" becomes "a+b%26c".
	 */
	public static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * MATCH_DEFAULT_ONLY keeps only activities that can answer an implicit intent.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Haversine great-circle distance on a sphere of radius 6371 km; for example one degree of
	 * latitude along a meridian gives about 6371 × π/180 ≈ 111.19 km.
	 */
	public static double getDistanceFromLatLonInKm(double lat1, double lon1,
			double lat2, double lon2) {

		double R = 6371; // Radius of the earth in km
		double dLat = convertDegreeToRadius(lat2 - lat1); // deg2rad below
		double dLon = convertDegreeToRadius(lon2 - lon1);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(convertDegreeToRadius(lat1))
				* Math.cos(convertDegreeToRadius(lat2)) * Math.sin(dLon / 2)
				* Math.sin(dLon / 2);

		// atan2 of sqrt(a) and sqrt(1 − a) gives the central angle; multiplied by R this becomes
		// the arc length in km.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c; // Distance in km
		return d;
	}

	/**
	 * Multiplies degrees by π/180 to get radians, so 180 gives π.
	 */
	public static double convertDegreeToRadius(double deg) {
		return deg * (Math.PI / 180);
	}

	public static int parseIntOrZero(String s) {
		return parseIntOrDefault(s, 0);
	}

	/**
	 * Any exception, including a null or non-numeric string or a value out of int range, gives the
	 * default.
	 */
	public static int parseIntOrDefault(String s, int defaultValue) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public static long parseLongOrDefault(String s, long defaultValue) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public static float parseFloatOrDefault(String s, float defaultValue) {
		try {
			return Float.parseFloat(s);
		} catch (Exception e) {
		}
		return defaultValue;
	}
	
	/**
	 * An existing file is left untouched and still counts as success, so true does not guarantee
	 * that this bitmap was written; compressQuality is the 0–100 JPEG quality passed to
	 * Bitmap.compress.
	 */
	public static boolean saveBitmapToJpegFile(Bitmap bitmap, File outputFile, int compressQuality) {
		try {
			if (!outputFile.exists()) {
				OutputStream fOut = new FileOutputStream(outputFile);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fOut);
				} finally {
					fOut.close();
				}
			}
		} catch (Exception e) {
			log("saveBitmapToJpegFile() failed.. e=" + e.toString());
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the music-stream volume as a percent of its maximum, or 1 if the audio service
	 * fails.
	 */
	public static int getCurrentVolume(Context ctx) {
		int vol = 1;

		AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

		try {
			int streamMaxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The product is divided as integers before rounding, so 7 of 15 gives 700 / 15 = 46.
			vol = Math.round(streamVolume * 100 / streamMaxVolume);
		} catch (Exception e) {
			log("getVolume error: " + e);
		}
		return vol;
	}
	
	public static boolean validEmail(String email) {
		   return email.indexOf("@") >= 1;
	}
	
	/**
	 * Removes dashes, spaces and plus signs and then needs the rest to parse as a positive long;
	 * "+12 345-678" becomes 12345678 and passes, while letters, parentheses or more than 19 digits
	 * give 0 and fail.
	 */
	public static boolean validPhoneNumber(String phone) {
		// get digits only.
		long number = parseLongOrDefault(phone.replace("-", "")
				.replace(" ", "").replace("+", ""), 0);
		return number > 0;
	}
	
	/**
	 * Builds a string like "Manufacturer MODEL (release)" from Build fields, capitalizing only the
	 * manufacturer's first letter.
	 */
	public static String getDeviceModelAndVersion() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		String version = "("+Build.VERSION.RELEASE+")";
		return capitalizeFirstChar(manufacturer) + " " + model + " " + version;
	}
	
	/**
	 * Null or empty input gives "", and only the first character changes, so "samsung" gives
	 * "Samsung".
	 */
	public static String capitalizeFirstChar(String s) {
	    if(s == null || s.length() == 0) {
	    	return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
	/**
	 * Each word longer than one character is rebuilt as one upper-case letter plus the rest in
	 * lower case in the US locale, so "hELLO wORLD" gives "Hello World"; single-character words
	 * are kept as they are.
	 */
	public static String capitalizeAllWords(String s) {
		String output = "";
		if(s==null) s = "";
		
		s = s.trim();
		
		// Splitting on single spaces keeps runs of spaces as empty words, so inner double spaces
		// survive in the output.
		String [] words = s.split(" ");
		for(String w : words) {
			if(w.length() > 1)
				w = w.substring(0, 1).toUpperCase(Locale.US) + w.substring(1, w.length()).toLowerCase(Locale.US);
			output += w + " ";
		}

		return output.trim();
	}
	
	/**
	 * @return epoch unix seconds
	 * */
	public static long getEpochSeconds() {
		// Integer division drops the milliseconds, matching the other epoch-seconds helpers here.
		Date d = new Date();
		return d.getTime() / 1000;
	}

	public static void vibrate(Context ctx, int ms) {
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(ms);
	}
	
	/**
	 * Plays a raw resource once on the notification stream; the player releases itself on
	 * completion, or right away when setup fails.
	 */
	public static void playSoundEffect(Context ctx, int res_id) {
		MediaPlayer mp = null;
		try {
			mp = new MediaPlayer();
			AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(
					res_id);

			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			try {
				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getLength());
			} finally {
				// The descriptor is closed right after setDataSource, which has already taken what
				// it needs from it.
				afd.close();
			}
			
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						mp.release();
					} catch (Exception e) {
						
					}
				}
			});

			mp.prepare();
			mp.start();
		} catch (Exception e) {			
			e.printStackTrace();
			if (mp != null) mp.release();
		}
	}
	
	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters, or "" if hashing fails.
	 */
	public static String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	                .getInstance(MD5);
	        digest.update(s.getBytes("UTF-8"));
	        byte messageDigest[] = digest.digest();
	 
	        // Create Hex String
	        StringBuffer hexString = new StringBuffer();
	        // The %02x format with 0xFF masking turns each signed byte into two hex digits, so -1
	        // becomes "ff".
	        for (int i = 0; i < messageDigest.length; i++)
	            hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
	        return hexString.toString();
	 
	    } catch (Exception e) {
	        
	    }
	    return "";
	}
	
	public static String getFilenameFromPath(String path) {
		return getFilenameFromPath(path, true);
	}
	
	/**
	 * Takes the text after the last slash, but only when that slash is past position 0. A name
	 * that still contains "?" after position 0 is replaced by its MD5 hex, so "a/img.png?v=2"
	 * becomes a 32-character hash with no extension.
	 */
	public static String getFilenameFromPath(String path, boolean includeExtension) {
		int dirpos = path.lastIndexOf('/');
		if(dirpos>0) {
			path = path.substring(dirpos+1, path.length());
		}
		
		if(path.lastIndexOf('?')>0) {
			path = md5(path);
		}
		
		// Removes everything from the last dot onward, so "archive.tar.gz" gives "archive.tar".
		if(!includeExtension && path.lastIndexOf('.') >= 0) {
			return path.substring(0, path.lastIndexOf('.'));
		}
		
		return path;
	}
	
	/**
	 * With no dot, lastIndexOf gives -1 and substring(0) returns the whole path.
	 */
	public static String getExtensionFromPath(String path) {
		return path.substring(path.lastIndexOf(".")+1);
	}
	
	public static String formatPrice2DecimalPoint(double input) {
		return formatPrice2DecimalPoint(input, ".00");
	}
	
	public static String formatPrice2DecimalPointOrNone(double input) {
		return formatPrice2DecimalPoint(input, "");
	}
	
	/**
	 * Formats with grouping and two decimals, then replaces ".00" with the ending; 1234 gives
	 * "1,234.00" with the default ending and "1,234" with "", while 12.5 gives "12.50" either way.
	 */
	public static String formatPrice2DecimalPoint(double input, String ending) {
		String output = new DecimalFormat("#,##0.00").format(input);
		// The format uses the default locale's symbols, so this match works only where the decimal
		// separator is a dot.
		if(output.indexOf(".00")>0) {
			output = output.replace(".00", ending);
		}
		return output;
	}
	

	/**
	 * Returns a new LinkedHashMap whose iteration order is ascending by value; Collections.sort is
	 * stable, so entries with equal values keep their original relative order.
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map) {
	    List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>( map.entrySet() );
	    Collections.sort( list, new Comparator<Map.Entry<K, V>>()
	    {
	        @Override
	        public int compare( Map.Entry<K, V> o1, Map.Entry<K, V> o2 )
	        {
	            return (o1.getValue()).compareTo( o2.getValue() );
	        }
	    });

	    Map<K, V> result = new LinkedHashMap<K, V>();
	    for (Map.Entry<K, V> entry : list)
	    {
	        result.put(entry.getKey(), entry.getValue());
	    }
	    return result;
	}

	/**
	 * Accepts a key holding either an array or a single object. For an array it returns the first
	 * element, and an empty array gives null without trying the object form.
	 */
	public static JSONObject getSingleJsonObjectByKey(JSONObject root, String key) {
		JSONObject output = null;
		
		try{
			JSONArray jary = root.getJSONArray(key);			
			if(jary.length()>0) {				
				output = jary.getJSONObject(0);				
			}
		}catch(Exception E) {
			// Reached when the value is not an array or the first element is not an object; a
			// missing key leaves the result null.
			try{
				output = root.getJSONObject(key);				
			}catch(JSONException e2){}
		}
		return output;
	}
	
	public static void openViewPhotoActivity_WebPhoto(Context ctx, String theURL, File cachedFile) {
		openViewPhotoActivity_WebPhoto(ctx, theURL, cachedFile, true, null);
	}
	
	/**
	 * Passes the URL, the optional cache path, the save-and-share flag and the caption to
	 * ViewPhotoActivity under the extras keys it reads.
	 */
	public static void openViewPhotoActivity_WebPhoto(Context ctx, String theURL, File cachedFile, boolean allowSaveToLibrary, String caption) {
		
		Intent intent = new Intent(ctx, ViewPhotoActivity.class);
		intent.putExtra("theurl", theURL);
		intent.putExtra("cacheFile", cachedFile!=null ? cachedFile.getAbsolutePath() : null);
		intent.putExtra("save_and_share", allowSaveToLibrary);
		intent.putExtra("caption", caption);
		ctx.startActivity(intent);
	}

	/**
	 * Passes several photos as comma-joined strings, one for URLs and one for cached file paths,
	 * with the index of the photo to show first.
	 */
	public static void openViewPhotoActivity_WebPhoto(Context ctx, ArrayList<String> theURL, ArrayList<File> cachedFile, int initial_photo_index, boolean allowSaveToLibrary) {
		
		ArrayList<String> photoUrls = new ArrayList<>();
		if(cachedFile!=null) {
			for(int i=0; i<cachedFile.size(); i++) {
				photoUrls.add(cachedFile.get(i).getAbsolutePath());
			}
		}
		
		Intent intent = new Intent(ctx, ViewPhotoActivity.class);
		intent.putExtra("theurl", LeafUtility.joinList(theURL));
		// The path list is built only when cachedFile is non-null, and a null list sends a null
		// extra rather than an empty string.
		intent.putExtra("cacheFile", cachedFile!=null ? LeafUtility.joinList(photoUrls) : null);
		intent.putExtra("save_and_share", allowSaveToLibrary);
		intent.putExtra("initial_photo_index", initial_photo_index);

		ctx.startActivity(intent);
	}
	
	/**
	 * get class of IntegrationInterface
	 * */
	public static IntegrationInterface getIntegrator(Context ctx) {
		// create classname FQDN
		String classNameFQDN = ctx.getString(R.string.INTEGRATION_INTERFACE_IMPLEMENTATION_CLASS);
		try {
			// The class name comes from a string resource, so the implementation is chosen by
			// resources and needs a public no-argument constructor; any reflection or cast failure
			// gives null.
			Class<?> clazz = Class.forName(classNameFQDN);
			return (IntegrationInterface) clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Attempt to print to logcat, then force close the app.
	 */
	public static void printStackTraceToLogcat() {
		// Replaces the process-wide default handler, so any uncaught exception on any thread is
		// written to logcat and then the process is killed.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				final StringWriter result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				Log.e("leafdebug", "" + result.toString());
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(10);
			}
		});
	}
	
	public static void reportLogNow(Context ctx) {
	}
	
	/**
	 * Reads the string two hex digits at a time, so "0aFF" gives {10, -1}; null or odd-length
	 * input gives null, and a non-hex pair throws NumberFormatException.
	 */
	protected static byte[] hexToBytes(String sHex) {
		if(sHex == null)
			return null;
		int nHex = sHex.length();
		if(nHex % 2 == 1)
			return null;
		int nBin = nHex / 2;
		byte bt[] = new byte[nBin];
		for(int i = 0; i < nBin; i++) {
			int i1 = i * 2;
			bt[i] = (byte)Integer.parseInt(sHex.substring(i1, i1 + 2), 16);
		}

		return bt;
	}
	
	 /**
	  * Lowercase inverse of hexToBytes, with each byte padded to two digits, so {10, -1} gives
	  * "0aff".
	  */
	 public static String bytesToHex(byte[] bt) {
		if (bt == null)
			return null;
		String s = "";
 
		for (int i = 0; i < bt.length; i++) {
			if ((bt[i] & 0xff) < 0x10)
				s += "0" + Integer.toHexString(bt[i] & 0xff);
			else
				s += Integer.toHexString(bt[i] & 0xff);
		}
		return s;
	 }

	 /**
	  * Pads with NUL characters up to the next multiple of 16 UTF-8 bytes; a 10-byte message gets
	  * 6 NULs, and an exact multiple such as 16 bytes gets a full extra 16.
	  */
	 protected static String padString16WithNull(String origmsg) throws UnsupportedEncodingException {
		    // pad the rest with \0
		    int msgLen = origmsg.getBytes("UTF-8").length;
		    int padLen = 16 - (msgLen % 16);
		    for(int i=0; i<padLen; i++) {
		    	origmsg += '\0';
		    }
		    
		    return origmsg;
		}
	 
	 /**
	  * Unlike a plain null check, a key that is present but mapped to null returns null rather
	  * than the default.
	  */
	 public static <K, V> V mapGetOrDefault( Map<K, V> map, K key, V defaultValue ) {
	    V v;
	    return ((v = map.get(key)) != null) || map.containsKey(key)
	        ? v
	        : defaultValue;
	 }
	 
	 /**
	  * Returns false when the package has no launcher intent or the activity cannot be started,
	  * and true after starting it.
	  */
	 public static boolean launchAnotherApp(Context ctx, String packageName) {
		    PackageManager pm = ctx.getPackageManager();
		    Intent appStartIntent = null;
		    try {
		        appStartIntent = pm.getLaunchIntentForPackage(packageName);
		        if (null == appStartIntent) return false;
		        appStartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		        ctx.startActivity(appStartIntent);
		        return true;
		    } catch (ActivityNotFoundException ex) {
		        return false;
		    }
		}
	 
	 /**
	  * Opens the web store page for the package with ACTION_VIEW, so the store app or a browser
	  * can handle it; with no handler, startActivity throws.
	  */
	 public static void launchPlayStoreWithAppPackage(Context ctx, String packageName) {
		final Intent intent = new Intent(Intent.ACTION_VIEW).setData(
			      Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		ctx.startActivity(intent);
	 }
	 
	 /**
	  * Flag 0 asks for no extra package details; only the lookup's success or
	  * NameNotFoundException is used.
	  */
	 public static boolean isPackageInstalled(Context ctx, String packagename) {
		    PackageManager pm = ctx.getPackageManager();
		    try {
		        pm.getPackageInfo(packagename, 0);
		        return true;
		    } catch (PackageManager.NameNotFoundException e) {
		        return false;
		    }
		}
}
