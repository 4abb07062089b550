/*
 * Keeps the app's local SQL database: a single shared DB instance runs raw SQL through its base
 * class, and static helpers read and write the one-row settings table, users, groups, carts,
 * beacons, web-view menu items and queued reports. Each static helper gets the instance from
 * getInstance(context), builds its SQL by string concatenation (text values go through escapeSql),
 * and usually wraps the work in beginTransaction, setTransactionSuccessful and endTransaction.
 * Group rows are also cached in a static map that buildGroupData fills; every group-ID list helper
 * rebuilds that map first whenever needRebuildGroupData is set. The inner DBSchema class lists
 * every table, column type, constraint and follow-up query that createOrModifyDatabase hands to
 * the schema code. It also declares the settings row with rowid 1 that the settings helpers read
 * and update.
 */
package com.leaf.app.database;

import android.content.Context;
import android.database.Cursor;

import com.leaf.app.obj.CartItem;
import com.leaf.app.obj.DbGroup;
import com.leaf.app.obj.DbNfcTag;
import com.leaf.app.obj.DbUser;
import com.leaf.app.obj.IwanttoWebviewItem;
import com.leaf.app.obj.Store;
import com.leaf.app.obj.StoreProduct;
import com.leaf.app.obj.SystemAccount;
import com.leaf.app.service.GetPhotoIntentService;
import com.leaf.app.util.API;
import com.leaf.app.util.F;
import com.leaf.app.util.Settings;
import com.leaf.appsdk.R;
import com.leaf.common.LeafHttp;
import com.leaf.common.LeafUtility;
import com.leaf.common.database.BaseDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public helper is static and looks up the shared instance itself, so callers never hold a
 * DB reference. Because getInstance swaps in the latest context, resource lookups and the schema's
 * package-name check use whichever context was passed most recently.
 */
public class DB extends BaseDB
{
	/**
	 * Shared instance, created by the first getInstance call and reused afterwards.
	 * saveMySettingsFromJson reads it directly, so it must already exist when that method runs.
	 */
	private static DB instance = null;
	/**
	 * Cache of group rows keyed by groupid, in insertion order. buildGroupData fills it with the
	 * optional pseudo-group -1 first, then system-created groups sorted by groupname. It stays
	 * null until the first build, and each rebuild replaces the whole map rather than editing it.
	 */
	private static LinkedHashMap<Integer, DbGroup> groupData = null;
	/**
	 * Starts true, so the first group lookup builds the cache. buildGroupData sets it to false
	 * when it finishes. Setting it back to true from anywhere makes the next group helper rebuild
	 * groupData from the table.
	 */
	public static boolean needRebuildGroupData = true;

	protected DB(Context context)
	{
		// The fixed name DB.db goes to BaseDB, so every construction refers to the same database.
		super(context, "DB.db");
	}

	/**
	 * Creates the instance on the first call only. On every later call it replaces the stored
	 * context with the one given, so database work and resource lookups use the caller's current
	 * context rather than the one from creation.
	 */
	public static DB getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DB(context);
		}
		else
		{
			instance.context = context;
		}
		return instance;
	}

	/**
	 * The context parameter is not used. The inner DBSchema is built against this instance,
	 * because its constructor reads DB.this.context to decide which settings columns exist. All
	 * table creation and modification is then delegated to it.
	 */
	public void createOrModifyDatabase(Context context)
	{
		DBSchema dbSchema = new DBSchema();
		dbSchema.createOrModifyDatabase();
	}

	/**
	 * Reads one value from the settings row with rowid 1. The column is part of the mysettings
	 * column list, so saveMySettingsFromJson can overwrite it when the key is present in its JSON.
	 */
	public static String getGroupUserDbMd5(Context context)
	{
		return getInstance(context).queryDBFor1Item("SELECT group_user_db_md5 FROM mysettings WHERE rowid = 1");
	}

	/**
	 * Like the group variant above, this reads user_db_md5 from the single settings row.
	 */
	public static String getUserDbMd5(Context context)
	{
		return getInstance(context).queryDBFor1Item("SELECT user_db_md5 FROM mysettings WHERE rowid = 1");
	}

	/**
	 * Uses logging by default. Callers that read a column often can call the three-argument form
	 * with showLog false.
	 */
	public static String getSettings(Context context, String column)
	{
		return getSettings(context, column, true);

	}

	/**
	 * The column name goes into the SELECT unescaped, so callers must pass one of the mysettings
	 * column names declared in DBSchema. The row is always rowid 1, the only row the schema seeds.
	 */
	public static String getSettings(Context context, String column, boolean showLog)
	{
		return getInstance(context).queryDBFor1Item("SELECT " + column + " FROM mysettings WHERE rowid = 1", showLog);
	}

	/**
	 * Shorthand for the logging variant of getUserName below.
	 */
	public static String getUserName(Context context, int userid)
	{
		return getUserName(context, userid, true);
	}

	/**
	 * The SQL CASE prefers the locally saved contact_name and falls back to the account name. For
	 * example, contact_name 'Home' with name 'Sam' gives 'Home', while contact_name '' gives
	 * 'Sam'. A NULL contact_name also falls through, because NULL <> '' is not true.
	 */
	public static String getUserName(Context context, int userid, boolean showLog)
	{
		return getInstance(context).queryDBFor1Item("SELECT CASE WHEN contact_name <> '' THEN contact_name ELSE name END as name FROM users WHERE userid = " + userid, showLog);
	}

	/**
	 * Shorthand for the logging variant of getGroupName below.
	 */
	public static String getGroupName(Context context, int groupid)
	{
		return getGroupName(context, groupid, true);
	}

	/**
	 * Looks up the name by primary key directly in the groups table, so it also finds groups the
	 * cache leaves out (issystemcreated other than 1).
	 */
	public static String getGroupName(Context context, int groupid, boolean showLog)
	{
		return getInstance(context).queryDBFor1Item("SELECT groupname FROM groups WHERE groupid = " + groupid, showLog);
	}

	/**
	 * Returns null when no users row has this id; otherwise the first row is turned into a DbUser.
	 * There is no catch block: a failing query propagates to the caller after the finally block
	 * has ended the transaction. The cursor is closed before the transaction is marked successful.
	 */
	public static DbUser getUserObject(Context context, int userid)
	{
		DbUser result = null;
		DB db = DB.getInstance(context);

		try
		{
			db.beginTransaction(false);

			// The integer id is written as a quoted literal, so the lookup relies on the database
			// comparing it with the integer primary key column.
			Cursor c = db.rawQuery("SELECT * FROM users WHERE userid = '" + userid + "'");

			if (c.getCount() > 0)
			{
				c.moveToFirst();
				result = new DbUser(c);
			}

			c.close();

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return result;
	}

	/**
	 * The uid is escaped before going into the quotes, so tag uids containing quotes still match.
	 * The nfc_tag.uid column is indexed but not unique; if several rows share a uid, only the
	 * first row the cursor returns becomes the result. Returns null when none match.
	 */
	public static DbNfcTag getNfcTagFromUid(Context context, String uid)
	{
		DbNfcTag result = null;
		DB db = DB.getInstance(context);

		try
		{
			db.beginTransaction(false);

			Cursor c = db.rawQuery("SELECT * FROM nfc_tag WHERE uid = '" + escapeSql(uid) + "'");

			if (c.getCount() > 0)
			{
				c.moveToFirst();
				result = DbNfcTag.fromCursor(c);
			}

			c.close();

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Same pattern as getUserObject, but for the groups table: null when the id is absent,
	 * otherwise the first row is wrapped in a DbGroup. Exceptions propagate after the transaction
	 * is ended.
	 */
	public static DbGroup getGroupObject(Context context, int groupid)
	{
		DbGroup result = null;
		DB db = DB.getInstance(context);

		try
		{
			db.beginTransaction(false);

			Cursor c = db.rawQuery("SELECT * FROM groups WHERE groupid = '" + groupid + "'");
			
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				result = new DbGroup(c);
			}
			
			c.close();

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return result;
	}

	/**
	 * True as soon as any groups row has grouptype 'taman'. It queries the table directly, so
	 * unlike getTamanGroupIDs it ignores issystemcreated and does not depend on the cached
	 * groupData or its rebuild flag.
	 */
	public static boolean iHaveResidentialGroup(Context context)
	{
		boolean result = false;
		DB db = DB.getInstance(context);

		try
		{
			db.beginTransaction(false);

			Cursor c = db.rawQuery("SELECT * FROM groups WHERE grouptype = 'taman'");
			
			if (c.getCount() > 0)
			{
				result = true;
			}
			
			c.close();

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Builds a map from each uid string listed in managementoffice_uids to a SystemAccount tagged
	 * ManagementOffice with that row's group. It covers every group, or only the given one when
	 * groupid is above zero. With useTransaction false, the reads run inside whatever transaction
	 * the caller already holds. Any exception is printed, and the partly filled map is returned.
	 */
	public static LinkedHashMap<String, SystemAccount> getManagementUserIds(Context context, int groupid, boolean useTransaction)
	{
		LinkedHashMap<String, SystemAccount> result = new LinkedHashMap<String, SystemAccount>();
		DB db = DB.getInstance(context);

		try
		{
			if (useTransaction) db.beginTransaction(false);

			// A groupid of zero or below adds no AND clause, so all groups with a non-empty list
			// are scanned.
			Cursor c = db.rawQuery("SELECT managementoffice_uids, groupid, groupname FROM groups WHERE managementoffice_uids <> '' " + (groupid > 0 ? "AND groupid = " + groupid : ""));

			if (c.getCount() > 0)
			{
				c.moveToFirst();

				while (!c.isAfterLast())
				{
					String Uids = c.getString(c.getColumnIndex("managementoffice_uids"));

					// The stored text is split into separate uids by F.splitStringToArrayList.
					// Each uid becomes one map entry.
					ArrayList<String> arr = F.splitStringToArrayList(Uids);
					if (arr.size() > 0)
					{
						for (int i = 0; i < arr.size(); i++)
						{
							
							String uid = arr.get(i);
							
							SystemAccount systemAccount = new SystemAccount();
							systemAccount.groupname = c.getString(c.getColumnIndex("groupname"));  
							systemAccount.groupid = c.getInt(c.getColumnIndex("groupid"));
							systemAccount.userid = F.parseIntOrZero(uid);
							systemAccount.accountType = SystemAccount.SystemAccountType.ManagementOffice;
							
							// Keys are unique, so a uid listed under two groups keeps only the
							// later row's group. For example, if uid 9 appears for group 5 and
							// then for group 8, the entry for 9 points at group 8 but keeps its
							// first insertion position.
							result.put(uid, systemAccount);
						}
					}

					c.moveToNext();
				}
			}

			c.close();

			if (useTransaction) db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (useTransaction) db.endTransaction();
		}

		return result;
	}

	/**
	 * Mirrors getManagementUserIds over the guardhouse_uids column and tags each entry GuardHouse.
	 * The same groupid filter, transaction flag, duplicate-key overwrite and
	 * print-and-return-partial error handling apply.
	 */
	public static LinkedHashMap<String, SystemAccount> getGuardHouseUserIds(Context context, int groupid, boolean useTransaction)
	{
		LinkedHashMap<String, SystemAccount> result = new LinkedHashMap<String, SystemAccount>();
		DB db = DB.getInstance(context);

		try
		{
			if (useTransaction) db.beginTransaction(false);
			
			Cursor c = db.rawQuery("SELECT guardhouse_uids, groupname, groupid FROM groups WHERE guardhouse_uids <> '' " + (groupid > 0 ? "AND groupid = " + groupid : ""));

			if (c.getCount() > 0)
			{
				c.moveToFirst();

				while (!c.isAfterLast())
				{
					String Uids = c.getString(c.getColumnIndex("guardhouse_uids"));

					ArrayList<String> arr = F.splitStringToArrayList(Uids);
					if (arr.size() > 0)
					{
						for (int i = 0; i < arr.size(); i++)
						{
							
							String uid = arr.get(i);
							
							SystemAccount systemAccount = new SystemAccount();
							systemAccount.groupname = c.getString(c.getColumnIndex("groupname"));  
							systemAccount.groupid = c.getInt(c.getColumnIndex("groupid"));
							systemAccount.userid = F.parseIntOrZero(uid);
							systemAccount.accountType = SystemAccount.SystemAccountType.GuardHouse;
							
							result.put(uid, systemAccount);
						}
					}

					c.moveToNext();
				}
			}

			c.close();
			
			if (useTransaction) db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (useTransaction) db.endTransaction();
		}

		return result;
	}

	/**
	 * Collects the private_uids of every matching group into one flat list in row order. Unlike
	 * the two map-based helpers, duplicates are kept, so a uid listed under two groups appears
	 * twice. The split uses LeafUtility.splitStringToArrayList rather than the F variant.
	 */
	public static ArrayList<String> getPrivateUserIds(Context context, int groupid, boolean useTransaction)
	{
		ArrayList<String> result = new ArrayList<String>();
		DB db = DB.getInstance(context);

		try
		{
			if (useTransaction) db.beginTransaction(false);
			
			Cursor c = db.rawQuery("SELECT private_uids FROM groups WHERE private_uids <> '' " + (groupid > 0 ? "AND groupid = " + groupid : ""));

			if (c.getCount() > 0)
			{
				c.moveToFirst();

				while (!c.isAfterLast())
				{
					String privateUids = c.getString(c.getColumnIndex("private_uids"));

					if (privateUids.length() > 0) result.addAll(LeafUtility.splitStringToArrayList(privateUids));

					c.moveToNext();
				}
			}

			c.close();
			
			if (useTransaction) db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (useTransaction) db.endTransaction();
		}

		return result;
	}

	/**
	 * Always returns a SystemAccount object. When the user is in neither list, its fields keep
	 * whatever defaults SystemAccount sets. Management office rows are scanned first and the first
	 * match breaks out. Guard house rows are then scanned regardless, so a user listed in both
	 * ends up tagged GuardHouse with the guard house group. Exceptions are swallowed without
	 * logging, and whatever was filled in so far is returned.
	 */
	public static SystemAccount isManagementOfficeOrGuardHouse(Context context, int userid, boolean useTransaction)
	{
		SystemAccount result = new SystemAccount();
		DB db = DB.getInstance(context);

		try
		{
			if (useTransaction) db.beginTransaction(false);
			
			Cursor c = db.rawQuery("SELECT managementoffice_uids, groupid, groupname FROM groups WHERE managementoffice_uids <> ''");
			
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				
				while (!c.isAfterLast())
				{
					String Uids = c.getString(c.getColumnIndex("managementoffice_uids"));

					if (Uids.length() > 0)
					{
						ArrayList<String> arr = LeafUtility.splitStringToArrayList(Uids);
						
						// The match is an exact string comparison against the decimal text of
						// userid. For 12, an entry must equal "12" after splitting; "012" would
						// not match.
						if (arr.contains("" + userid))
						{
							int groupID = c.getInt(c.getColumnIndex("groupid"));
							String groupname = c.getString(c.getColumnIndex("groupname"));
							result.accountType = SystemAccount.SystemAccountType.ManagementOffice;
							result.groupname = groupname;
							result.groupid = groupID;
							break;
						}
					}
					
					c.moveToNext();
				}
			}
			
			c.close();
			
			// The same cursor variable is reused after the first one was closed. This second pass
			// can overwrite the management office result set above.
			c = db.rawQuery("SELECT guardhouse_uids, groupid, groupname FROM groups WHERE guardhouse_uids <> ''");
			
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				
				while (!c.isAfterLast())
				{
					String Uids = c.getString(c.getColumnIndex("guardhouse_uids"));

					if (Uids.length() > 0)
					{
						ArrayList<String> arr = LeafUtility.splitStringToArrayList(Uids);

						if (arr.contains("" + userid))
						{
							int groupID = c.getInt(c.getColumnIndex("groupid"));
							String groupname = c.getString(c.getColumnIndex("groupname"));
							result.accountType = SystemAccount.SystemAccountType.GuardHouse;
							result.groupname = groupname;
							result.groupid = groupID;
							break;
						}
					}
					
					c.moveToNext();
				}
			}
			
			c.close();
			
			if (useTransaction) db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (useTransaction) db.endTransaction();
		}
		
		return result;
	}

	/**
	 * Rebuilds the cache if flagged, then projects one field per cached group: "md5" gives
	 * group_photo_md5 and "name" gives groupname. Any other fieldName skips every entry and
	 * returns an empty map. The result follows the cache order, so the pseudo-group -1 comes first
	 * when it is present.
	 */
	public static LinkedHashMap<Integer, String> getGroupDataOfField(Context context, String fieldName)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		LinkedHashMap<Integer, String> result = new LinkedHashMap<Integer, String>();
		try
		{
			for (HashMap.Entry<Integer, DbGroup> entry : groupData.entrySet())
			{
				if (fieldName.equals("md5"))
				{
					result.put(entry.getKey(), entry.getValue().group_photo_md5);
				}
				else if (fieldName.equals("name"))
				{
					result.put(entry.getKey(), entry.getValue().groupname);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The declared type is HashMap, but the object is the LinkedHashMap from getGroupDataOfField,
	 * so iteration still follows the cache order.
	 */
	public static HashMap<Integer, String> getGroupMd5(Context context)
	{
		return getGroupDataOfField(context, "md5");
	}

	/**
	 * Same as getGroupMd5, but mapping group ids to names.
	 */
	public static HashMap<Integer, String> getGroupNames(Context context)
	{
		return getGroupDataOfField(context, "name");
	}

	/**
	 * Filters the cached groups by grouptype 'taman'. Because it reads the cache, only
	 * system-created groups are considered, in groupname order. Compare iHaveResidentialGroup,
	 * which queries every row.
	 */
	public static ArrayList<Integer> getTamanGroupIDs(Context context)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		ArrayList<Integer> result = new ArrayList<Integer>();
		for (HashMap.Entry<Integer, DbGroup> entry : groupData.entrySet())
		{
			if (entry.getValue().grouptype.equals("taman")) result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Same cache filter, keeping groups whose grouptype is exactly 'developer'.
	 */
	public static ArrayList<Integer> getDeveloperGroupIDs(Context context)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		ArrayList<Integer> result = new ArrayList<Integer>();
		for (HashMap.Entry<Integer, DbGroup> entry : groupData.entrySet())
		{
			if (entry.getValue().grouptype.equals("developer")) result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Treats any non-zero value as enabled. The column default is -1, so a group whose
	 * intercom_enabled was never set counts as enabled, while only an explicit 0 excludes it.
	 */
	public static ArrayList<Integer> getIntercomEnabledGroupIDs(Context context)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		ArrayList<Integer> result = new ArrayList<Integer>();
		for (HashMap.Entry<Integer, DbGroup> entry : groupData.entrySet())
		{
			if (entry.getValue().intercom_enabled != 0) result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Uses a greater-than-zero test, so a negative value counts as disabled here, unlike the
	 * intercom check above.
	 */
	public static ArrayList<Integer> getWriteFeedbackEnabledGroupIDs(Context context)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		ArrayList<Integer> result = new ArrayList<Integer>();
		for (HashMap.Entry<Integer, DbGroup> entry : groupData.entrySet())
		{
			if (entry.getValue().write_feedback_enabled > 0) result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Requires exactly 1; any other value, such as 2 or -1, leaves the group out. The other ==1
	 * filters below follow the same rule.
	 */
	public static ArrayList<Integer> getMemberListEnabledGroupIDs(Context context)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		ArrayList<Integer> result = new ArrayList<Integer>();
		for (HashMap.Entry<Integer, DbGroup> entry : groupData.entrySet())
		{
			if (entry.getValue().member_list_enabled == 1) result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Exact-1 filter on nfc_check_in_enabled over the cached groups.
	 */
	public static ArrayList<Integer> getNfcCheckInEnabledGroupIDs(Context context)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		ArrayList<Integer> result = new ArrayList<Integer>();
		for (HashMap.Entry<Integer, DbGroup> entry : groupData.entrySet())
		{
			if (entry.getValue().nfc_check_in_enabled == 1) result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Exact-1 filter on pre_appointment_enabled over the cached groups.
	 */
	public static ArrayList<Integer> getPreAppointmentEnabledGroupIDs(Context context)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		ArrayList<Integer> result = new ArrayList<Integer>();
		for (HashMap.Entry<Integer, DbGroup> entry : groupData.entrySet())
		{
			if (entry.getValue().pre_appointment_enabled == 1) result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Exact-1 filter on about_group_enabled over the cached groups.
	 */
	public static ArrayList<Integer> getAboutGroupEnabledGroupIDs(Context context)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		ArrayList<Integer> result = new ArrayList<Integer>();
		for (HashMap.Entry<Integer, DbGroup> entry : groupData.entrySet())
		{
			if (entry.getValue().about_group_enabled == 1) result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Exact-1 filter on write_news_enabled over the cached groups.
	 */
	public static ArrayList<Integer> getWriteNewsEnabledGroupIDs(Context context)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		ArrayList<Integer> result = new ArrayList<Integer>();
		for (HashMap.Entry<Integer, DbGroup> entry : groupData.entrySet())
		{
			if (entry.getValue().write_news_enabled == 1) result.add(entry.getKey());
		}
		return result;
	}

	/**
	 * Returns a new list of cache keys, so callers can change it without touching groupData. It
	 * includes -1 when the friends pseudo-group is enabled.
	 */
	public static ArrayList<Integer> getGroupIDs(Context context)
	{
		if (needRebuildGroupData || groupData == null) buildGroupData(context);

		return new ArrayList<Integer>(groupData.keySet());
	}

	/**
	 * Fills a local map and assigns it to groupData only at the end, so other readers switch to
	 * the new content all at once. Query errors are printed, but the cache is still replaced with
	 * whatever was gathered, and the rebuild flag is cleared either way. An empty or failed read
	 * therefore stays cached until someone sets needRebuildGroupData again.
	 */
	public static void buildGroupData(Context context)
	{
		LinkedHashMap<Integer, DbGroup> result = new LinkedHashMap<Integer, DbGroup>();

		// The pseudo-group is added only when the app's string resource reads exactly "1". It
		// takes key -1, so it never collides with a real groupid, and it is inserted first, so it
		// leads the iteration order. Its md5 "0" means the photo download step below never runs
		// for it.
		if (context.getString(R.string.appspecific_show_friends_group).equals("1"))
		{
			DbGroup friendGroup = new DbGroup();
			friendGroup.groupname = context.getString(R.string.friends);
			friendGroup.group_photo_md5 = "0";
			result.put(-1, friendGroup);
		}
		
		DB db = DB.getInstance(context);

		try
		{
			db.beginTransaction(false);

			Cursor c = db
			        .rawQuery("SELECT * FROM groups WHERE issystemcreated = 1 order by groupname asc");
			// On an empty result, isAfterLast is already true after moveToFirst, so the loop body
			// is skipped and only the pseudo-group (if any) remains.
			c.moveToFirst();

			while (!c.isAfterLast())
			{
				DbGroup groupobj = new DbGroup(c);
				result.put(groupobj.groupid, groupobj);

				// Skips null and the "0" marker that this class uses to mean "no photo" (see the
				// defaults in the users and groups tables).
				if (groupobj.group_photo_md5 != null && !groupobj.group_photo_md5.equals("0"))
				{
					// The local file is named after the group id only. For example, group 12
					// becomes g12.jpg in F.PROFILEPHOTO_FOLDER_PATH.
					File groupPhotoFile = new File(
					        F.PROFILEPHOTO_FOLDER_PATH + "g" + groupobj.groupid + ".jpg");
					if (!groupPhotoFile.exists())
					{
						// The remote name adds the md5, for example g12_<md5>.jpg under the cloud
						// upload URL. Only the local file's existence is checked, so a changed md5
						// does not trigger a new download here while g12.jpg still exists. The
						// download is started asynchronously, and the rebuild does not wait for
						// it.
						LeafHttp.downloadFileAsync(context, context.getString(R.string.appspecific_cloud_upload_url) + "profilephotos/g" + groupobj.groupid + "_" + groupobj.group_photo_md5 + ".jpg", groupPhotoFile, null, null, null);
					}
				}

				c.moveToNext();
			}
			c.close();

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}

		groupData = result;

		needRebuildGroupData = false;
	}

	/*
	 * For Iwantto
	 */

	public static ArrayList<IwanttoWebviewItem> getIwanttoWebviewItemsArray(Context context)
	{
		// With no group filter, only items whose show_in_welcome_rightmenu is 0 are returned.
		return getIwanttoWebviewItemsArray(context, 0, false);
	}

	/**
	 * Starts the WHERE clause with the constant 1, so each optional condition can be appended as
	 * an AND. show_in_welcome_rightmenu always filters to exactly 1 or exactly 0. Rows whose
	 * fromCursor result is null are dropped. Errors are printed, and the items collected so far
	 * are returned.
	 */
	public static ArrayList<IwanttoWebviewItem> getIwanttoWebviewItemsArray(Context context, int groupID, boolean show_in_welcome_rightmenu)
	{
		ArrayList<IwanttoWebviewItem> result = new ArrayList<IwanttoWebviewItem>();

		DB db = DB.getInstance(context);
		try
		{
			db.beginTransaction();

			// The four id_groups tests cover an exact match, a middle, a leading and a trailing
			// list entry. For groupID 7 they match '7', '3,7,9', '7,9' and '3,7', but not '17' or
			// '70,1', so partial numbers never match. A groupID of zero or below adds no group
			// condition.
			Cursor c = db.rawQuery("SELECT * FROM iwantto_webview_item WHERE 1" + (show_in_welcome_rightmenu ? " AND show_in_welcome_rightmenu = 1" : " AND show_in_welcome_rightmenu = 0") + (groupID > 0 ? " AND (id_groups = '" + groupID + "' OR id_groups LIKE '%," + groupID + ",%' OR id_groups LIKE '" + groupID + ",%' OR id_groups LIKE '%," + groupID + "')" : ""));

			if (c.getCount() > 0)
			{
				c.moveToFirst();
				while (!c.isAfterLast())
				{
					IwanttoWebviewItem nextItem = IwanttoWebviewItem.fromCursor(c);
					if (nextItem != null) result.add(nextItem);
					c.moveToNext();
				}
			}
			c.close();

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}

		return result;
	}

	/**
	 * Replaces the whole table: the old rows are deleted and each valid item is inserted, all
	 * inside one transaction. Entries that fromJsonObject returns as null, or that fail valid(),
	 * are skipped. An exception such as a non-object array element jumps past
	 * setTransactionSuccessful before endTransaction runs.
	 */
	public static void saveIwanttoWebviewItemsArray(Context context, JSONArray itemArr)
	{
		DB db = DB.getInstance(context);
		try
		{
			db.beginTransaction();

			db.execute("DELETE FROM iwantto_webview_item");

			if (itemArr.length() > 0)
			{
				for (int i = 0; i < itemArr.length(); i++)
				{
					IwanttoWebviewItem nextObj = IwanttoWebviewItem.fromJsonObject(context, itemArr.getJSONObject(i));
					if (nextObj == null) continue;

					if (nextObj.valid())
					{
						// titles is stored as the JSON array's text and id_groups as F.joinList
						// output, which is the stored form the LIKE patterns in
						// getIwanttoWebviewItemsArray search. use_external_browser is not written,
						// so new rows take its default of 0.
						db.execute("INSERT INTO iwantto_webview_item (id, webview_url, "
						        + "app_package_name, use_app_session, position_from_top, "
						        + "position_from_bottom, icon_url, titles, id_groups, show_in_welcome_rightmenu, is_write_feedback_for_newstype, app_write_feedback_enabled) VALUES ('"
						        + nextObj.id + "', '" + escapeSql(nextObj.webview_url)
						        + "', '" + escapeSql(nextObj.app_package_name) + "', '"
						        + nextObj.use_app_session + "', '" + nextObj.position_from_top
						        + "', '" + nextObj.position_from_bottom + "', '"
						        + escapeSql(nextObj.icon_url) + "', '"
						        + escapeSql(nextObj.titleJsonArray.toString()) + "', '"
						        + escapeSql(F.joinList(nextObj.id_groups)) + "', '" + nextObj.show_in_welcome_rightmenu + "', '" + escapeSql(nextObj.is_write_feedback_for_newstype) + "', " + nextObj.app_write_feedback_enabled +")");
					}
				}
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/*
	 * replace beacon table contents with the given array
	 */
	public static void saveBeaconsArray(Context context, JSONArray beaconsArr, boolean useTransaction)
	{
		DB db = DB.getInstance(context);
		try
		{
			if (useTransaction) db.beginTransaction();

			db.execute("DELETE FROM beacon");
			try
			{
				if (beaconsArr.length() > 0)
				{
					for (int i = 0; i < beaconsArr.length(); i++)
					{
						JSONObject nextObj = beaconsArr.getJSONObject(i);

						int beaconid = nextObj.getInt("beaconid");
						int groupid = nextObj.getInt("groupid");
						int guarduserid = nextObj.getInt("guarduserid");
						int guardid = nextObj.getInt("guardid");
						String uuid = nextObj.getString("uuid");
						String major = nextObj.getString("major");
						String minor = nextObj.getString("minor");
						String type = nextObj.getString("type");
						String uniqueid = nextObj.getString("uniqueid");
						String brand = nextObj.getString("brand");
						String name = nextObj.getString("name");
						String url = nextObj.getString("url");
						String btoken = nextObj.getString("btoken");
						String lanetype = nextObj.getString("lanetype");
						String direction = nextObj.getString("direction");

						db.execute("INSERT INTO beacon (beaconid, type, uuid, major, minor, groupid, uniqueid, brand, name, guarduserid, guardid, url, btoken, lanetype, direction) VALUES ('" + beaconid + "', '" + escapeSql(type) + "', '" + escapeSql(uuid) + "', '" + escapeSql(major) + "', '" + escapeSql(minor) + "', '" + groupid + "', '" + escapeSql(uniqueid) + "', '" + escapeSql(brand) + "', '" + escapeSql(name) + "', '" + guarduserid + "', '" + guardid + "', '" + escapeSql(url) + "', '" + escapeSql(btoken) + "', '" + escapeSql(lanetype) + "', '" + escapeSql(direction) + "')");
					}
				}

				if (useTransaction) db.setTransactionSuccessful();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			if (useTransaction) db.endTransaction();
		}
	}

	/**
	 * Shorthand for the variant below that runs the update inside its own transaction.
	 */
	public static void saveMySettings(Context context, String column, String value)
	{
		saveMySettings(context, column, value, true);
	}
	
	/**
	 * The column name is spliced in raw and only the value is escaped, so column must be a
	 * declared mysettings column. The update always targets the row with rowid 1, which the
	 * schema's extra query inserts. useTransaction is passed on to executeWithTransaction.
	 */
	public static void saveMySettings(Context context, String column, String value, boolean useTransaction)
	{
		// the value is not logged, settings may hold session or credential data
		F.log("### UPDATE mysettings SET " + column + " = '***' WHERE rowid = 1");
		DB.getInstance(context).executeWithTransaction("UPDATE mysettings SET " + column + " = '" + escapeSql(value) + "' WHERE rowid=1", useTransaction);
	}

	/**
	 * Builds a single UPDATE from the JSON keys that name a mysettings column; keys that are not
	 * columns are ignored. For example, {"name":"A","leafpoints":5,"x":1} gives SET name = 'A',
	 * leafpoints = '5' WHERE rowid = 1, since getString returns numbers as text. When no key
	 * matches, it returns without running any SQL. It depends on mysettings staying at position 0
	 * in DBSchema, and on the shared instance already existing, because the schema is built
	 * through instance.
	 */
	public static void saveMySettingsFromJson(Context context, JSONObject obj)
	{
		DBSchema dbSchema = instance.new DBSchema();
		ArrayList<ArrayList<String>> cols = dbSchema.columns;

		String sql = "UPDATE mysettings SET ";

		try
		{
			boolean valueAdded = false;
			for (int i=0; i<cols.get(0).size(); i++)
			{
				if (obj.has(cols.get(0).get(i)))
				{
					// Adds a comma only before the second and later assignments, so the SET list
					// never starts or ends with one.
					if (valueAdded) sql += ",";
					
					sql += " " + cols.get(0).get(i) + " = '" + escapeSql(obj.getString(cols.get(0).get(i))) + "'";
					valueAdded = true;
				}
			}

			if (!valueAdded) return;
			
			sql += " WHERE rowid = 1";
			
			// the values are not logged, settings may hold session or credential data
			F.log("### UPDATE mysettings (values hidden) WHERE rowid = 1");
			
			DB.getInstance(context).executeWithTransaction(sql);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Leaves contact fields, face photo md5 and request date null. On insert they take defaults;
	 * on update they stay unchanged.
	 */
	public static void saveOneUser(Context context, int userid, String name, String profile_photo_md5, String email, String telno)
	{
		saveOneUser(context, userid, name, profile_photo_md5, email, telno, null, null, null, null, null, true);
	}

	/**
	 * Inserts the user if absent, otherwise updates it; a userid of zero or below is ignored. On
	 * update, only the non-null optional fields are changed, while name is always written. There
	 * is no catch block, so a failure propagates after the finally block ends any transaction
	 * opened here. With useTransaction false the caller must hold the transaction, as
	 * saveUserArray does.
	 */
	public static void saveOneUser(Context context, int userid, String name, String profile_photo_md5, String email, String telno,
								   String contact_name, String contact_phonenumber, String contact_email, String face_photo_md5, String request_date, boolean useTransaction)
	{
		if (userid <= 0) return;
		
		DB db = DB.getInstance(context);

		try
		{
			if (useTransaction) db.beginTransaction();

			Cursor c = db.rawQuery("SELECT * FROM users WHERE userid = " + userid);

			if (c.getCount() == 0)
			{
				c.close();
				
				// On the insert path nulls become defaults: empty strings for text, and "0" for
				// photo md5s, which the pending logic below reads as "no photo".
				if (contact_name == null) contact_name = "";
				if (contact_phonenumber == null) contact_phonenumber = "";
				if (contact_email == null) contact_email = "";
				if (email == null) email = "";
				if (telno == null) telno = "";
				if (profile_photo_md5 == null) profile_photo_md5 = "0";
				if (face_photo_md5 == null) face_photo_md5 = "0";
				if (request_date == null) request_date = "";
				
				boolean pending = false;
				// A new user with a real photo md5 is marked pending (1) so its photo can be
				// fetched; a "0" or empty md5 leaves pending at 0.
				if (profile_photo_md5 != null && !profile_photo_md5.equals("0") && profile_photo_md5.length() > 0) pending = true;

				boolean face_pending = false;
				if (face_photo_md5 != null && !face_photo_md5.equals("0") && face_photo_md5.length() > 0) face_pending = true;
				
				db.execute(
						"INSERT INTO users (userid, email, name, profile_photo_md5, profile_photo_pending, phonenumber, contact_name, contact_email, contact_phonenumber, face_photo_md5, face_photo_pending, request_date) VALUES ("
								+ userid + ", '" + escapeSql(email) + "', '" + escapeSql(name) + "', '" + escapeSql(profile_photo_md5) + "', " + (pending ? 1 : 0) + ",'" + escapeSql(telno) + "', '" + escapeSql(contact_name) + "', '" + escapeSql(contact_email) + "', '" + escapeSql(contact_phonenumber) + "', '" + escapeSql(face_photo_md5) + "', '" + (face_pending ? 1 : 0) + "', '" + escapeSql(request_date) + "')");
			}
			else
			{
				c.moveToFirst();

				String OldMd5 = c.getString(c.getColumnIndex("profile_photo_md5"));
				// The pending flags are read as text and later spliced unquoted into the UPDATE,
				// so they must stay numeric strings such as "0" or "1".
				String OldPending = c.getString(c.getColumnIndex("profile_photo_pending"));

				String OldFaceMd5 = c.getString(c.getColumnIndex("face_photo_md5"));

				String OldFacePending = c.getString(c.getColumnIndex("face_photo_pending"));

				c.close();

				String updatequery = "";
				if (contact_name != null) updatequery += "contact_name = '" + escapeSql(contact_name) + "', ";
				if (contact_phonenumber != null) updatequery += "contact_phonenumber = '" + escapeSql(contact_phonenumber) + "', ";
				if (contact_email != null) updatequery += "contact_email = '" + escapeSql(contact_email) + "', ";
				if (email != null) updatequery += "email = '" + escapeSql(email) + "', ";
				
				// A null md5 argument keeps the stored value, so callers can update other fields
				// without touching the photo state.
				String NewMd5 = OldMd5;
				if (profile_photo_md5 != null) NewMd5 = profile_photo_md5;

				String NewFaceMd5 = OldFaceMd5;
				if (face_photo_md5 != null) NewFaceMd5 = face_photo_md5;

				if (telno != null) updatequery += "phonenumber = '" + escapeSql(telno) + "', ";
				
				if (request_date != null) updatequery += "request_date = '" + escapeSql(request_date) + "', ";
				
				// Sets pending only when the md5 actually changes to something other than "0". It
				// never clears an existing pending flag here. Example: old "abc" with pending 0
				// and new "def" gives pending 1; new "0" stores "0" and keeps pending 0.
				if (!OldMd5.equals(NewMd5) && !NewMd5.equals("0")) OldPending = "1";
				
				if (!OldFaceMd5.equals(NewFaceMd5) && !NewFaceMd5.equals("0")) OldFacePending = "1";

				// Whenever the profile photo is pending (newly set or left pending from before),
				// the in-memory photo cache entry for this user and the cached file "userb-" plus
				// the derived filename in the cache directory are removed, so the photo is fetched
				// again instead of served stale. A face photo change does not trigger this.
				if (OldPending.equals("1"))
				{
					GetPhotoIntentService.removeCache("" + userid);
					
					// The cached file's name comes from the profile-photo API URL for this userid,
					// through LeafUtility.getFilenameFromPath.
					String filename = LeafUtility.getFilenameFromPath(context.getString(R.string.appspecific_cloud_api_url) + "user/get-profile-photo.php?userid=" + userid);
					
					File file = new File(context.getCacheDir(), "userb-" + filename);
					file.delete();
				}

				db.execute(
						"UPDATE users SET " + updatequery + " name = '" + escapeSql(name)
								+ "' , profile_photo_md5 = '" + escapeSql(NewMd5)
								+ "', profile_photo_pending = " + OldPending + "," + " face_photo_md5 = '" + escapeSql(NewFaceMd5)
								+ "', face_photo_pending = " + OldFacePending + " WHERE userid = " + userid);
			}

			if (useTransaction) db.setTransactionSuccessful();
		}
		finally
		{
			if (useTransaction) db.endTransaction();
		}
	}
	
	/**
	 * Wraps the single object in a one-element array so it goes through the same parsing as bulk
	 * saves. Exceptions are printed rather than thrown.
	 */
	public static void saveUserJSONObject(final Context context, final JSONObject nextObj)
	{
		try
		{
			JSONArray userArr = new JSONArray();
			userArr.put(nextObj);
			
			saveUserArray(context, userArr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves all users in one transaction and calls saveOneUser with useTransaction false so every
	 * row joins it. Entries whose userid is missing or not above zero are skipped, because optInt
	 * returns 0 for a missing key. A missing "name" throws a JSONException that ends the loop and
	 * skips setTransactionSuccessful. Absent optional keys become null, which leaves the stored
	 * values unchanged; the face photo md5 is always passed as null, so it is never touched here.
	 */
	public static void saveUserArray(final Context context, final JSONArray userArr)
	{
		if (userArr == null || userArr.length() == 0) return;
		
		DB db = DB.getInstance(context);

		try
		{
			db.beginTransaction();

			for (int i = 0; i < userArr.length(); i++)
			{
				JSONObject obj = userArr.getJSONObject(i);

				int userid = obj.optInt("userid");
				if (userid > 0)
				{
					String md5;
					// The photo md5 is taken from the first non-empty key among profilephotomd5,
					// md5 and profile_photo_md5, in that order, and is "0" when none has a value.
					// For example, {"md5":"x"} gives "x".
					if (obj.optString("profilephotomd5").length() > 0)
					{
						md5 = obj.getString("profilephotomd5");
					}
					else if (obj.optString("md5").length() > 0)
					{
						md5 = obj.getString("md5");
					}
					else if (obj.optString("profile_photo_md5").length() > 0)
					{
						md5 = obj.getString("profile_photo_md5");
					}
					else
					{
						md5 = "0";
					}

					String name = obj.getString("name");
					String email = obj.optString("email", null); 
					String contact_email = obj.optString("contact_email", null); 
					String contact_name = obj.optString("contact_name", null);
					String contact_phonenumber = obj.optString("contact_phonenumber", null);
					String phonenumber = obj.optString("phonenumber", null);
					
					String request_date = obj.optString("request_date", null);
					
					saveOneUser(context, userid, name, md5, email, phonenumber, contact_name, contact_phonenumber, contact_email, null, request_date, false);
				}
			}

			db.setTransactionSuccessful();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}


	/*
	 * For Cart
	 */
	public static boolean cartRemoveItem(Context context, int storeid, int productid, int arrayindex, int quantity)
	{
		boolean success = false;
		DB db = DB.getInstance(context);
		try
		{
			db.beginTransaction();
			
			Cursor c = db.rawQuery("SELECT * FROM cart WHERE storeid = " + storeid);
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				String items = c.getString(c.getColumnIndex("items"));
				if (items.length() > 0)
				{
					JSONArray itemsArray = new JSONArray(items);
					if (itemsArray.length() > 0)
					{
						// optJSONObject returns null for an index outside the array, so an
						// out-of-range arrayindex falls through without an exception.
						JSONObject nextObj = itemsArray.optJSONObject(arrayindex);
						if (nextObj != null)
						{
							int curProductID = nextObj.getInt("productid");

							if (curProductID == productid)
							{
								int currentQty = nextObj.getInt("quantity");
								int newQty = currentQty - quantity;
								if (newQty > 0)
								{
									itemsArray.getJSONObject(arrayindex).put("quantity", newQty);
								}
								else
								{
									// delete this item from array
									itemsArray = LeafUtility.deleteJSONObjectFromJSONArray(itemsArray, nextObj);
								}

								// The whole array is written back as escaped text and lastupdate
								// is refreshed with the current SQL datetime.
								db.execute("UPDATE cart SET items = '" + escapeSql(itemsArray.toString()) + "', lastupdate = '" + LeafUtility.getSqlDateTimeString() + "' WHERE storeid = " + storeid);
								
								success = true;
							}
						}
					}
				}
			}
			c.close();

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
		
		return success;
	}
	
	/**
	 * Clears both the items and the remark but keeps the row, so storename, storephotourl and
	 * lastupdate remain. Returns what executeWithTransaction returns.
	 */
	public static boolean cartClearAll(Context context, int storeid)
	{
		DB db = DB.getInstance(context);
		return db.executeWithTransaction("UPDATE cart SET remark = '', items = '' WHERE storeid = " + storeid);
	}
	
	/**
	 * Only the remark changes; a store without a cart row is simply not updated.
	 */
	public static boolean cartSaveRemark(Context context, int storeid, String remark)
	{
		DB db = DB.getInstance(context);
		return db.executeWithTransaction("UPDATE cart SET remark = '" + escapeSql(remark) + "' WHERE storeid = " + storeid);
	}
	
	/**
	 * Appends one entry to the store's cart and returns true once the update has been marked
	 * successful. A quantity of zero or below is rejected before any database work. The entry is
	 * never merged with an existing one, so adding the same product twice gives two entries. Store
	 * name and photo URL are refreshed on every add.
	 */
	public static boolean cartAddItem(Context context, int storeid, Store store, CartItem item)
	{
		boolean success = false;
		if (item.quantity <= 0) return success;
		
		DB db = DB.getInstance(context);
		try
		{
			db.beginTransaction();
			
			Cursor c = db.rawQuery("SELECT * FROM cart WHERE storeid = " + storeid);
			
			JSONArray itemsJsonArray = new JSONArray();
			
			// Creates the cart row with empty items first, so the single UPDATE below works for
			// both new and existing carts.
			if (c.getCount() == 0)
			{
				// insert row first
				db.execute("INSERT INTO cart (storeid, items) VALUES (" + storeid + ", '');");
			}
			else
			{
				// already exists
				c.moveToFirst();
				
				String items = c.getString(c.getColumnIndex("items"));
				
				if (items.length() > 0)
				{
					// Stored items that fail to parse are silently replaced by an empty array, so
					// the update below overwrites them with just the new item.
					try
					{
						itemsJsonArray = new JSONArray(items);
					}
					catch (Exception e)
					{
					}
				}
			}
			c.close();
			
			JSONArray attributeJsonArray = new JSONArray();
			if (item.attributes.size() > 0)
			{
				for (Integer nextID : item.attributes)
				{
					attributeJsonArray.put(nextID.intValue());
				}
			}
			
			/* JSON Schema:
			 * 
			 * @productid
			 * @quantity
			 * @attributes - JSONArray
			 * @deliverymethod
			 * @leafpoints
			 */
			JSONObject itemJson = new JSONObject();
			itemJson.put("productid", item.productId);
			itemJson.put("quantity", item.quantity);
			itemJson.put("attributes", attributeJsonArray);
			// The delivery method is stored as the lowercased text of item.deliveryMethod, which
			// is the form that cartRemoveObsoleteOrUnsupportedProducts compares with names such as
			// "delivery" or "cashondelivery".
			itemJson.put("deliverymethod", item.deliveryMethod.toString().toLowerCase());
			// getLeafPointsAvailable later reads this value back with optInt and subtracts it.
			itemJson.put("leafpoints", item.useLeafPoints);
			
			itemsJsonArray.put(itemJson);
			
			// Uses the first store photo URL, or an empty string when the list is null or empty.
			String storePhotoUrl = (store.storePhotoUrls != null && store.storePhotoUrls.size() > 0) ? store.storePhotoUrls.get(0) : "";

			db.execute("UPDATE cart SET storename = '" + escapeSql(store.storeName) + "', storephotourl = '" + escapeSql(storePhotoUrl) + "', items = '" + escapeSql(itemsJsonArray.toString()) + "', lastupdate = '" + LeafUtility.getSqlDateTimeString() + "' WHERE storeid = " + storeid);
			
			db.setTransactionSuccessful();
			
			success = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
		
		return success;
	}
	
	/**
	 * Removes cart entries whose product is missing from newProductsArray or no longer supports
	 * the entry's delivery method. A null list means nothing is checked; an empty list clears the
	 * whole cart. Each removal goes through cartRemoveItem with the entry's full quantity, which
	 * deletes it. JSON errors are printed and stop further checks.
	 */
	public static void cartRemoveObsoleteOrUnsupportedProducts(Context context, int storeid, ArrayList<StoreProduct> newProductsArray)
	{
		if (newProductsArray == null) return;
		
		if (newProductsArray.size() == 0)
		{
			cartClearAll(context, storeid);
			return;
		}
		
		DB db = DB.getInstance(context);
		String itemsJson = db.queryDBFor1Item("SELECT items FROM cart WHERE storeid =" + storeid);
		if (itemsJson.length() > 0)
		{
			try
			{
				JSONArray itemsJsonArray = new JSONArray(itemsJson);
				
				// Walks backwards, so deleting entry i only shifts entries after it, all already
				// checked. The index passed to cartRemoveItem, which re-reads the stored array,
				// still points at the same item.
				for (int i=itemsJsonArray.length()-1; i>=0; i--)
				{
					JSONObject itemObj = itemsJsonArray.getJSONObject(i);
					
					int productid = itemObj.getInt("productid");
					
					// read older deliveryMethod format and convert to the new one
					String deliveryMethodString = itemObj.optString("deliverymethod", null);
					// Entries without "deliverymethod" are mapped in memory only, from the legacy
					// boolean, so the checks below use the current names; the stored entry is not
					// rewritten.
					if (deliveryMethodString == null)
					{
						// older items only stored a boolean "delivery" flag
						if (itemObj.optBoolean("delivery"))
						{
							deliveryMethodString = "delivery";
						}
						else
						{
							deliveryMethodString = "pickup";
						}
					}

					boolean found = false;
					boolean unsupported = false;
					// Stops at the first product with a matching id; later duplicates in the list
					// are never looked at. A method string that matches none of the checks below
					// counts as supported as long as the product allows ordering.
					for (StoreProduct nextProduct : newProductsArray)
					{
						if (nextProduct.productId == productid)
						{
							// HIT
							found = true;
							
							if (nextProduct.allowOrder == false)
							{
								F.log("not allow order");
								unsupported = true;
								break;
							}
							
							if (deliveryMethodString.equals("delivery"))
							{
								if (nextProduct.allowDelivery == false)
								{
									F.log("not allow delivery");
									unsupported = true;
									break;
								}
							}
							
							if (deliveryMethodString.equals("cashonpickup"))
							{
								if (nextProduct.allowCashOnPickup == false)
								{
									F.log("not allow cop");
									unsupported = true;
									break;
								}
							}
							
							if (deliveryMethodString.equals("pickup"))
							{
								if (nextProduct.allowPickup == false)
								{
									F.log("not allow pickup");
									unsupported = true;
									break;
								}
							}
							
							if (deliveryMethodString.equals("cashondelivery"))
							{
								if (nextProduct.allowCashOnDelivery == false)
								{
									F.log("not allow cod");
									unsupported = true;
									break;
								}
							}
							
							if (deliveryMethodString.equals("cashoncommunitypickup"))
							{
								if (nextProduct.allowCashOnCommunityPickup == false)
								{
									F.log("not allow ccop");
									unsupported = true;
									break;
								}
							}
							
							break;
						}						
					}
					
					// A product missing from the new list is removed just like one that no longer
					// supports the method.
					if (unsupported || !found)
					{
						F.log("foundProduct=" + found);
						
						cartRemoveItem(context, storeid, productid, i, itemObj.getInt("quantity"));
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts from Settings.leafpoints and subtracts every cart entry's "leafpoints" value across
	 * all stores. For example, 100 with entries of 20 and 30 gives 50. The result is not clamped
	 * and can go negative. Carts whose items fail to parse are skipped silently, and entries
	 * without the key subtract 0.
	 */
	public static int getLeafPointsAvailable(Context context)
	{
		int result = Settings.leafpoints;
		
		DB db = DB.getInstance(context);
		try
		{
			db.beginTransaction(false);
			
			Cursor c = db.rawQuery("SELECT * FROM cart");
			
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				
				while (!c.isAfterLast())
				{
					String items = c.getString(c.getColumnIndex("items"));
					
					if (items.length() > 0)
					{
						try
						{
							JSONArray itemsJsonArray = new JSONArray(items);
							
							if (itemsJsonArray.length() > 0)
							{
								for (int i=0; i<itemsJsonArray.length(); i++)
								{
									JSONObject nextItem = itemsJsonArray.getJSONObject(i);
									
									result -= nextItem.optInt("leafpoints");
								}
							}
						}
						catch (Exception e)
						{
						}
					}
					
					c.moveToNext();
				}
			}
			
			c.close();
			
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
		
		return result;
	}
	
	/**
	 * Stores the report JSON and a timestamp as a new pending_report row, then asks
	 * API.sendPendingReport to deliver queued reports. A null report is ignored before either
	 * step.
	 */
	public static void addPendingReportJson(Context context, JSONObject reportJson)
	{
		if (reportJson == null) return;
		
		DB db = DB.getInstance(context);
		db.executeWithTransaction("INSERT INTO pending_report (report_json, date) VALUES ('" + escapeSql(reportJson.toString()) + "', '" + F.getSqlDateTimeString() + "')");
		
		API.sendPendingReport(context);
	}
	
	/**
	 * Non-static inner class, so it can read DB.this.context. It fills five parallel lists indexed
	 * by table position: tables, columns, columntypes, constraints and extraqueries. Each table
	 * must add exactly one entry to all five at the same index, and the k-th column name pairs
	 * with the k-th column type. Adding a table without its constraints or extraqueries entry
	 * would shift every later table.
	 */
	public class DBSchema extends BaseDBSchema
	{
		/**
		 * Written into mysettings.dbversion by saveDbVersion below.
		 */
		public static final int DbVersion = 224;
		
		public DBSchema()
		{
			tables = new ArrayList<String>();
			columns = new ArrayList<ArrayList<String>>();
			columntypes = new ArrayList<ArrayList<String>>();
			constraints = new ArrayList<ArrayList<String>>();
			extraqueries = new ArrayList<ArrayList<String>>();

			// mysettings must stay at index 0, because saveMySettingsFromJson and
			// getSettingsColumns read columns.get(0) as the settings column list.
			index = 0;
			tables.add(index, "mysettings");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			
			// Declared as the integer primary key, the rowid that every settings query fixes at 1.
			columns.get(index).add("rowid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("userid");
			columntypes.get(index).add("integer");
			columns.get(index).add("email");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("name");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("legalname");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("sessionid");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("pushid");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("dob");
			columntypes.get(index).add("text not null default '0000-00-00'");
			columns.get(index).add("ic");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("occupation");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("phonenumber");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("home_phonenumber");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("alarm_phonenumber");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("panicpushto");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("panic_email_to");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("locationpublicto");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("blocked");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("friends");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("seenfriends");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("friendrequests");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("sentfriendrequests");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("myhome");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("lastversioncheck");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("pushid_outsync");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("maxpanicto");
			columntypes.get(index).add("integer default 25");
			columns.get(index).add("managedgroups");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("role_permissions");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("lastlocation");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("lastgroupid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("login_synced");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("introlesson_shown");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("annids_viewed");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("has_ongoing_event");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("panic_active_hours");
			columntypes.get(index).add("integer default 6");
			columns.get(index).add("dbversion");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("lastsynccontact");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("suggestedfriends");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("chat_voice_popup");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("lastremind_no_em_contact");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("notf_last_chatid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("notf_last_announcementid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("notf_last_announcementchatid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("notf_last_eventchatid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("notf_last_calendareventid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("sipcred");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("pending_appointment");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("rcv_nearby_event");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("pending_review");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("auto_add_contact");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("auto_accept_contact");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("beacon_ads_distance");
			columntypes.get(index).add("text default '4.0'");
			columns.get(index).add("beacon_opengate_distance");
			columntypes.get(index).add("text default '0.5'");
			columns.get(index).add("beacon_secs_till_next_auto_unlock");
			columntypes.get(index).add("integer default 5");
			columns.get(index).add("beacon_report_idle_secs");
			columntypes.get(index).add("integer default 3600");
			columns.get(index).add("leafpoints");
			columntypes.get(index).add("integer default 0");
			
			// These display flags take either 0 or 1 as their default. A new column added here is
			// also accepted by saveMySettingsFromJson automatically.
			columns.get(index).add("iwantto_show_leaf_accounting");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_nfc_check_in");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_wallet");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_smart_lock");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_make_appointment");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_guestlist");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_guestlist_delivery");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_pre_appointment");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_visit_friend");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_book_facility");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_access_card");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_in_out_records");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_home_service");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_application_form");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_shared_files");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_vp_appointment");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_inspection_appointment");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_my_property");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_my_company");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_season_pass");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_pay_management_fee");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_cctv");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_sunway_pals");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_id_card");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_scanner");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_my_booking_appointment");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_location_check_in");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_power_meter");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_wall");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("iwantto_show_calendar");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("iwantto_show_add_friend");
			columntypes.get(index).add("integer default 1");
			
			columns.get(index).add("isgroupreseller");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("settings_show_add_new_resident");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("settings_show_report_problem");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("settings_show_beacon_admin");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("settings_show_news_notification");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("settings_show_logout");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("settings_show_integration");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("settings_show_upload_face_photo");
			columntypes.get(index).add("integer default 0");
			
			columns.get(index).add("chatlist_show_whoopie_feedback");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("memberlist_show_whoopie_feedback");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("memberlist_show_suggested_friend");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("chatlist_show_search_tab");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("chatlist_show_member_tab");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("add_friend_show_facebook_tab");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("add_friend_show_search_tab");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("add_friend_show_invite_tab");
			columntypes.get(index).add("integer default 1");

			columns.get(index).add("feedback_list_show_completed_tabs");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("address1");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("address2");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("postcode");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("id_city");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("id_state");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("id_country");
			columntypes.get(index).add("integer default 0");
			// The two md5 columns below are the ones returned by getGroupUserDbMd5 and
			// getUserDbMd5.
			columns.get(index).add("group_user_db_md5");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("user_db_md5");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("auto_report_sip_logs");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("force_report_sip_logs");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("force_allow_log_report");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("auto_report_location");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("auto_report_location_interval_secs");
			columntypes.get(index).add("integer default 900");

			columns.get(index).add("smart_lock_debug");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("smart_lock_control_parameters");
			columntypes.get(index).add("text default ''");

			columns.get(index).add("last_location_date");
			columntypes.get(index).add("integer default 0");
			
			columns.get(index).add("enable_map");
			columntypes.get(index).add("integer default 1");
			
			columns.get(index).add("enable_emergency");
			columntypes.get(index).add("integer default 1");
			
			columns.get(index).add("enable_emergency_receive");
			columntypes.get(index).add("integer default -1");
			
			columns.get(index).add("emergency_button_explanation");
			columntypes.get(index).add("text not null default ''");
			
			columns.get(index).add("enable_stores");
			columntypes.get(index).add("integer default 1");
			
			columns.get(index).add("enable_ai");
			columntypes.get(index).add("integer default 0");
			
			columns.get(index).add("enable_verification_code");
			columntypes.get(index).add("integer default 1");

			columns.get(index).add("register_show_verification_code");
			columntypes.get(index).add("integer default 1");

			columns.get(index).add("register_show_nickname");
			columntypes.get(index).add("integer default 1");

			columns.get(index).add("created_smartlock_shortcut");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("store_open_url");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("store_open_url_inject_js_onload");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("store_default_id_store");
			columntypes.get(index).add("integer not null default 0");

			columns.get(index).add("appointment_tolerance_default");
			columntypes.get(index).add("integer not null default 30");

			columns.get(index).add("appointment_tolerance_min");
			columntypes.get(index).add("integer not null default 30");

			columns.get(index).add("appointment_tolerance_max");
			columntypes.get(index).add("integer not null default 120");

			columns.get(index).add("appointment_tolerance_step");
			columntypes.get(index).add("integer not null default 15");

			columns.get(index).add("website_url");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("about_me");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("phonenumber_visible_to");
			columntypes.get(index).add("text not null default 'none'");

			columns.get(index).add("email_visible_to");
			columntypes.get(index).add("text not null default 'none'");

			columns.get(index).add("birthday_wish_image_url");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("birthday_last_wish_date");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("autostart_guide_brand");
			columntypes.get(index).add("text not null default 'oppo,xiaomi,asus,huawei,vivo,samsung'");

			columns.get(index).add("webview_user_agent");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("user_manual_pdf_url");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("menu_user_manual_pdf_url");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("webview_native_actions");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("last_app_sync");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("last_nfc_tag_sync");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("appicon_badge_notf_news_days");
			columntypes.get(index).add("integer default 14");

			columns.get(index).add("loginvia");
			columntypes.get(index).add("text not null default 'email'");

			columns.get(index).add("nfc_patrol_job_cache");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("nfc_patrol_report_back_device_info");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("nfc_patrol_enable_geotagging");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("nfc_patrol_person_name");
			columntypes.get(index).add("text not null default ''");

			columns.get(index).add("nfc_patrol_can_change_patrol_by_name");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("nfc_patrol_tag_problems");
			columntypes.get(index).add("text not null default ''");

			// Two extra columns exist only when the running package name equals this specific
			// value. As a result, the mysettings column list, and with it the JSON keys
			// saveMySettingsFromJson accepts, differs between apps built from this code.
			if (DB.this.context.getPackageName().equals("com.leaf.hajjumrah"))
			{
				columns.get(index).add("tourism_open_url");
				columntypes.get(index).add("text not null default ''");

				columns.get(index).add("tourism_open_url_inject_js_onload");
				columntypes.get(index).add("text not null default ''");
			}
			
			
			// mysettings has no table constraints, but the empty list keeps constraints aligned
			// with the other lists.
			constraints.add(index, new ArrayList<String>());

			extraqueries.add(index, new ArrayList<String>());
			// Seeds the single settings row. INSERT OR IGNORE leaves an existing row 1 alone, and
			// the UPDATE ... WHERE rowid = 1 helpers rely on that row being present.
			extraqueries.get(index).add("INSERT OR IGNORE INTO mysettings (rowid) VALUES (1)");
			
			// ---------------------------------------------

			index++;
			// users rows are written by saveOneUser and read by getUserObject and getUserName.
			tables.add(index, "users");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("userid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("email");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("name");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("contact_name");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("contact_phonenumber");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("contact_email");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("phonenumber");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("profile_photo_md5");
			// Both md5 columns default to '0', the "no photo" marker that saveOneUser's pending
			// logic checks.
			columntypes.get(index).add("text default '0'");
			columns.get(index).add("face_photo_md5");
			columntypes.get(index).add("text default '0'");
			columns.get(index).add("profile_photo_pending");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("face_photo_pending");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("has_taman");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("request_date");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("dummy");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			// These two indexes each cover an account field together with its locally saved
			// contact variant.
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_name ON users (name, contact_name);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_email ON users (email, contact_email);");

			// -------------------------------------------------------------------------------------
			
			index++;
			tables.add(index, "emergency_histories");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("eid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("userid");
			columntypes.get(index).add("integer not null");
			columns.get(index).add("msg");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("image_filename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("sound_filename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("date");
			columntypes.get(index).add("text not null");
			columns.get(index).add("eventid");
			// Each event id can occur in only one history row, and it cannot be null.
			columntypes.get(index).add("integer unique not null");
			columns.get(index).add("isactive");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("following");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("lastlocation");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("lastupdate");
			columntypes.get(index).add("text");
			columns.get(index).add("notified");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("saw");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("triggerhome");
			columntypes.get(index).add("text not null default ''");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// ---------------------------------------------------------------------------------

			index++;
			tables.add(index, "emergency_chats");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("emergency_chatid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("eventid");
			columntypes.get(index).add("integer");
			columns.get(index).add("fromuserid");
			columntypes.get(index).add("integer");
			columns.get(index).add("type");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("message");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("image_filename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("date");
			columntypes.get(index).add("text");
			columns.get(index).add("read");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("deleted");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// ---------------------------------------------------------------------------------

			index++;
			tables.add(index, "conversations");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("withuserid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("withgroupid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("lastchatid");
			columntypes.get(index).add("integer");
			columns.get(index).add("dummy");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("draft");
			columntypes.get(index).add("text default ''");
			constraints.add(index, new ArrayList<String>());
			// One conversation per (withuserid, withgroupid) pair. The side not in use keeps its
			// default of 0.
			constraints.get(index).add("PRIMARY KEY (withuserid, withgroupid)");
			extraqueries.add(index, new ArrayList<String>());

			// -------------------------------------------------------------------------------

			index++;
			tables.add(index, "chats");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("chatid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("single_withuserid");
			columntypes.get(index).add("integer");
			columns.get(index).add("group_withgroupid");
			columntypes.get(index).add("integer");
			columns.get(index).add("group_fromuserid");
			columntypes.get(index).add("integer");
			columns.get(index).add("group_changes");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("isincoming");
			columntypes.get(index).add("integer");
			columns.get(index).add("type");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("message");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("image_filename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("date");
			columntypes.get(index).add("text");
			columns.get(index).add("read");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("deleted");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_single_withuserid ON chats (single_withuserid);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_deleted ON chats (deleted);");

			// -------------------------------------------------------------------------------

			index++;
			tables.add(index, "unsentchats");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("unsentchatid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("withuserid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("withgroupid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("withannouncementid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("withemergencyeventid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("withcalendareventid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("unsentmessage");
			columntypes.get(index).add("text default ''");
			
			columns.get(index).add("unsent_image_filename");
			columntypes.get(index).add("text default ''");
			
			columns.get(index).add("unsent_sound_filename");
			columntypes.get(index).add("text default ''");
			
			columns.get(index).add("unsent_sticker_json");
			columntypes.get(index).add("text default ''");
			
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_withuserid ON unsentchats (withuserid);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_withgroupid ON unsentchats (withgroupid);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_withannouncementid ON unsentchats (withannouncementid);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_withemergencyeventid ON unsentchats (withemergencyeventid);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_withcalendareventid ON unsentchats (withcalendareventid);");

			// ------------------------------------------------------------------------------------

			index++;
			// groups feeds buildGroupData (system-created rows only), the lookups by id, and the
			// uid-list helpers.
			tables.add(index, "groups");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("groupid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("groupname");
			columntypes.get(index).add("text");
			columns.get(index).add("groupdesc");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("owner1userid");
			columntypes.get(index).add("integer");
			columns.get(index).add("datecreated");
			columntypes.get(index).add("text");
			columns.get(index).add("issystemcreated");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("group_photo_md5");
			columntypes.get(index).add("text default '0'");
			columns.get(index).add("group_photo_pending");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("grouptype");
			columntypes.get(index).add("text default 'public'");
			columns.get(index).add("group_developer");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("location");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("iscp");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("requestedtojoin");
			columntypes.get(index).add("text default ''");
			
			// The uid columns hold lists that the helpers above split with splitStringToArrayList.
			// An empty string means no uids and is excluded by their WHERE clauses.
			columns.get(index).add("private_uids");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("guardhouse_uids");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("managementoffice_uids");
			columntypes.get(index).add("text default ''"); // could be more than 1 uids
			
			columns.get(index).add("wall_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("member_invite_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("intercom_enabled");
			// Its default of -1 is non-zero, so getIntercomEnabledGroupIDs treats unset groups as
			// enabled.
			columntypes.get(index).add("integer default -1");
			columns.get(index).add("panic_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("write_news_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("write_notice_enabled");
			columntypes.get(index).add("integer default 1");
			// getWriteFeedbackEnabledGroupIDs tests this with > 0, so the default of 1 counts as
			// enabled.
			columns.get(index).add("write_feedback_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("pre_appointment_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("season_pass_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("visit_friend_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("guestlist_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("guestlist_event_pass_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("guestlist_delivery_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("home_service_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("application_form_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("access_card_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("in_out_records_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("shared_files_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("vp_appointment_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("inspection_appointment_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("cctv_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("book_facility_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("smart_lock_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("my_property_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("my_company_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("my_booking_appointment_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("location_check_in_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("power_meter_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("calendar_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("id_card_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("scanner_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("sunway_pals_enabled");
			columntypes.get(index).add("integer default 1");
			// member_list_enabled, about_group_enabled, nfc_check_in_enabled,
			// pre_appointment_enabled and write_news_enabled all default to 1, which is exactly
			// the value their ==1 filters require.
			columns.get(index).add("member_list_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("about_group_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("nfc_check_in_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("nfc_patrol_v2_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("nfc_patrol_enable_end_route_option");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("memberlist_chat_without_friend");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("wallet_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("map_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("news_list_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("notice_list_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("feedback_list_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("hide_bottom_icon_if_disabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("news_list_display_format");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("notice_list_display_format");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_list_display_format");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_list_display_formats");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_list_select_newstype_first");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_list_extra_icons");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_list_extra_filters");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_categories_api_cache");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("pre_appointment_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("guestlist_delivery_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("season_pass_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("id_card_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("my_booking_appointment_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("my_property_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("intercom_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("wall_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("calendar_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("news_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("notice_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("write_feedback_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("access_card_icon_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("guestlist_event_pass_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("extra_project_icons");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("all_icon_arrangement");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("last_nfc_patrol_sync_date_time");
			columntypes.get(index).add("text default ''");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// -------------------------------------------------------------------------------

			index++;
			tables.add(index, "groupusers");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("groupid");
			columntypes.get(index).add("integer");
			columns.get(index).add("userid");
			columntypes.get(index).add("integer");
			columns.get(index).add("roletype");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("extra_info");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("chat_without_friend");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			// One membership row per (groupid, userid); the extra index below serves lookups by
			// userid alone.
			constraints.get(index).add("PRIMARY KEY (groupid, userid)");
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_userid ON groupusers (userid);");

			// -------------------------------------------------------------------------------

			index++;
			// announcements carries many indexes, added through the extra queries below.
			tables.add(index, "announcements");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("announcementid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("byuserid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("togroupid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("label");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("label_color");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("content");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("images_filename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("pdf_filename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("date");
			columntypes.get(index).add("text");
			columns.get(index).add("lastupdate");
			columntypes.get(index).add("text");
			columns.get(index).add("read");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("sent");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("newstype");
			columntypes.get(index).add("text default 'news'");
			columns.get(index).add("notice_touserid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("chat_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("group_chat_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("group_chat_user_options_popup_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("group_chat_with_role");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("group_chat_button_text");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("notification_enabled");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("list_icon_url");
			columntypes.get(index).add("text default ''");
			
			columns.get(index).add("is_feedback_module");
			columntypes.get(index).add("integer default -1");
			columns.get(index).add("id_feedback_category");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("feedback_category_name");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_status");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_status_translated");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_status_date");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_can_change_status");
			columntypes.get(index).add("integer default -99");
			columns.get(index).add("feedback_comment");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_house_unitid");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_ticket_number");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_rating");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("feedback_rating_comment");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_ask_resolved");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("feedback_ask_rating_if_status");
			columntypes.get(index).add("text default 'resolved'");
			columns.get(index).add("feedback_auto_resolved_hours");
			columntypes.get(index).add("integer default 48");
			columns.get(index).add("feedback_summary");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_summary_filename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_can_change_summary");
			columntypes.get(index).add("integer default -99");
			columns.get(index).add("feedback_can_upload_summary_photo");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("feedback_can_upload_summary_file_extension");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_job_scope_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_job_scope_text");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_job_scope_button_text");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_job_scope_button_url");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_severity");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_can_change_severity");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("feedback_assigned_to_id_user");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("flexible_ui_items");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_priority");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_due_date");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_id_asset");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("feedback_asset_name");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("feedback_id_maintenance_plan");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("feedback_maintenance_plan_name");
			columntypes.get(index).add("text default ''");
			//--------------------------------------------------------
			columns.get(index).add("deleted");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("is_sticky");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("is_pinned");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("inner_webview_url");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("inner_webview_height");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("button_url");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("button_title");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("dummy");
			columntypes.get(index).add("text default ''");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_togroupid ON announcements (togroupid);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_newstype ON announcements (newstype);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_severity ON announcements (feedback_severity);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_priority ON announcements (feedback_priority);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_sticky ON announcements (is_sticky);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_pinned ON announcements (is_pinned);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_deleted ON announcements (deleted);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_id_asset ON announcements (feedback_id_asset);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_id_maintenance_plan ON announcements (feedback_id_maintenance_plan);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_status ON announcements (feedback_status);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_title ON announcements (title);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_sent ON announcements (sent);");
			// A composite index over newstype, deleted, read and sent.
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_type_deleted_sent_read ON announcements (newstype, deleted, read, sent);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_is_feedback_module ON announcements (is_feedback_module);");

			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_due_date ON announcements (feedback_due_date);");

			// -------------------------------------------------------------------------------

			index++;
			tables.add(index, "announcement_chats");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("announcement_chatid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("announcementid");
			columntypes.get(index).add("integer");
			columns.get(index).add("fromuserid");
			columntypes.get(index).add("integer");
			columns.get(index).add("message");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("type");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("image_filename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("date");
			columntypes.get(index).add("text");
			columns.get(index).add("read");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("deleted");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("dummy");
			columntypes.get(index).add("integer default 0");

			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_read ON announcement_chats (read);");

			// -------------------------------------------------------------------------------

			index++;
			tables.add(index, "calendar_event");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("calendareventid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("togroupid");
			columntypes.get(index).add("integer");
			columns.get(index).add("title");
			columntypes.get(index).add("text");
			columns.get(index).add("content");
			columntypes.get(index).add("text");
			columns.get(index).add("images_filename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("date");
			columntypes.get(index).add("text");
			columns.get(index).add("start_date");
			columntypes.get(index).add("text");
			columns.get(index).add("end_date");
			columntypes.get(index).add("text");
			columns.get(index).add("start_time");
			columntypes.get(index).add("text");
			columns.get(index).add("end_time");
			columntypes.get(index).add("text");
			columns.get(index).add("read");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("chat_enabled");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("notification_enabled");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// -------------------------------------------------------------------------------

			index++;
			tables.add(index, "calendarevent_chats");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("calendarevent_chatid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("calendareventid");
			columntypes.get(index).add("integer");
			columns.get(index).add("fromuserid");
			columntypes.get(index).add("integer");
			columns.get(index).add("message");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("type");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("date");
			columntypes.get(index).add("text");
			columns.get(index).add("read");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("deleted");
			columntypes.get(index).add("integer default 0");

			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// ------------------------------------------------------------------------------------

			index++;
			tables.add(index, "sticker_set");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("sticker_setid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("md5");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("name");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("desc");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("groupid");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// ------------------------------------------------------------------------------------

			index++;
			tables.add(index, "sticker");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("stickerid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("sticker_setid");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("filename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("ord");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("local_use_count");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_sticker_setid ON sticker (sticker_setid);");

			// -------------------------------------------------------------------------------

			index++;
			// One cart row per store. items holds the JSON array of entries described in
			// cartAddItem, and lastupdate is rewritten on each add or removal.
			tables.add(index, "cart");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("storeid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("storename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("storephotourl");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("items");
			columntypes.get(index).add("text default ''"); // json
			columns.get(index).add("remark");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("lastupdate");
			columntypes.get(index).add("text default ''"); // sql datetime format
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// -------------------------------------------------------------------------------

			index++;
			// Rows are replaced as a whole by saveBeaconsArray, using beaconid as the primary key.
			tables.add(index, "beacon");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("beaconid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("type");
			columntypes.get(index).add("text");
			columns.get(index).add("groupid");
			columntypes.get(index).add("integer");
			columns.get(index).add("guardid");
			columntypes.get(index).add("integer");
			columns.get(index).add("guarduserid");
			columntypes.get(index).add("integer");
			columns.get(index).add("uuid");
			columntypes.get(index).add("text");
			columns.get(index).add("major");
			columntypes.get(index).add("integer");
			columns.get(index).add("minor");
			columntypes.get(index).add("integer");
			columns.get(index).add("name");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("lanetype");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("direction");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("uniqueid");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("brand");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("url");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("btoken");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("lastuse");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			// Indexes uuid, major and minor together.
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_beacon_uuidmm ON beacon (uuid, major, minor);");

			// -------------------------------------------------------------------------------

			index++;
			tables.add(index, "beacon_history");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("beaconhistoryid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("uuid");
			columntypes.get(index).add("text");
			columns.get(index).add("major");
			columntypes.get(index).add("text");
			columns.get(index).add("minor");
			columntypes.get(index).add("text");
			columns.get(index).add("lastdetectms");
			columntypes.get(index).add("integer default 0"); // timestamp
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_uuidmm ON beacon_history (uuid, major, minor);");

			// -------------------------------------------------------------------------------
			
			index++;
			tables.add(index, "store_disabled_advertisement");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("storeid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("storename");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("date");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// -------------------------------------------------------------------------------

			index++;
			tables.add(index, "smartdoor");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("smartdoorid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("doorname");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("id_group");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("doorsn");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("distancecm");
			columntypes.get(index).add("integer");
			columns.get(index).add("cardnumber");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("doortype");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("doormac");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("door_version");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("ekey");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("clone_id_smart_lock");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("distancerssi");
			columntypes.get(index).add("integer");
			columns.get(index).add("report_back");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("door_bluetooth_name");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("door_bluetooth_name2");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("door_mechanism");
			columntypes.get(index).add("text default 'bluetooth'");
			columns.get(index).add("qrcode_get_online");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("open_door_online");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("can_manage");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("order_index");
			columntypes.get(index).add("integer default 99");
			columns.get(index).add("lock_icon_url");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("cool_down_secs");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("last_use_epoch");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_smartdoor_sn ON smartdoor (doorsn);");

			// -------------------------------------------------------------------------------

			index++;
			tables.add(index, "received_push");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("pushid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("uniquekey");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("date");
			columntypes.get(index).add("text default ''");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_push_uniquekey ON received_push (uniquekey);");

			// -------------------------------------------------------------------------------

			index++;
			// Rows are appended by addPendingReportJson; the primary key is assigned by the
			// database because reportid is not supplied.
			tables.add(index, "pending_report");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("reportid");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("report_json");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("date");
			columntypes.get(index).add("text default ''");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// -------------------------------------------------------------------------------

			index++;
			tables.add(index, "local_notification_reminder");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("reminder_id");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("notification_content");
			columntypes.get(index).add("text");
			columns.get(index).add("reminder_type");
			columntypes.get(index).add("text");
			columns.get(index).add("primary_id");
			columntypes.get(index).add("text");
			columns.get(index).add("fire_milliseconds");
			columntypes.get(index).add("integer");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// -------------------------------------------------------------------------------

			index++;
			// Filled by saveIwanttoWebviewItemsArray and read by getIwanttoWebviewItemsArray;
			// use_external_browser only ever holds its default, because that save does not write
			// it.
			tables.add(index, "iwantto_webview_item");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("id");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("webview_url");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("app_package_name");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("use_app_session");
			columntypes.get(index).add("integer default 1");
			columns.get(index).add("position_from_top");
			columntypes.get(index).add("integer default -1");
			columns.get(index).add("position_from_bottom");
			columntypes.get(index).add("integer default -1");
			columns.get(index).add("use_external_browser");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("icon_url");
			columntypes.get(index).add("text not null default ''");
			columns.get(index).add("titles");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("id_groups");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("show_in_welcome_rightmenu");
			columntypes.get(index).add("integer default 0");

			columns.get(index).add("is_write_feedback_for_newstype");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("app_write_feedback_enabled");
			columntypes.get(index).add("integer default 1");

			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());

			// -------------------------------------------------------------------------------
			
			index++;
			tables.add(index, "contact_directory");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("id_contact_directory");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("id_group");
			columntypes.get(index).add("integer");
			columns.get(index).add("contact_type");
			columntypes.get(index).add("text");
			columns.get(index).add("contact_name");
			columntypes.get(index).add("text");
			columns.get(index).add("phone_number");
			columntypes.get(index).add("text");
			columns.get(index).add("email_address");
			columntypes.get(index).add("text");
			columns.get(index).add("address");
			columntypes.get(index).add("text");
			columns.get(index).add("is_police_bantuan");
			columntypes.get(index).add("integer default 0");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			
			// -------------------------------------------------------------------------------
			
			index++;
			tables.add(index, "offline_nfc_touch");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("id_offline_nfc_touch");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("tagid");
			columntypes.get(index).add("text");
			columns.get(index).add("datetime");
			columntypes.get(index).add("text");
			columns.get(index).add("uuid");
			columntypes.get(index).add("text");
			columns.get(index).add("dummy");
			columntypes.get(index).add("text");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_datetime ON offline_nfc_touch (datetime);");
			
			// -------------------------------------------------------------------------------
			
			index++;
			tables.add(index, "offline_nfc_touch_v2");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("id_offline_nfc_touch_v2");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("id_tag");
			columntypes.get(index).add("integer");
			columns.get(index).add("datetime");
			columntypes.get(index).add("text");
			columns.get(index).add("uuid");
			columntypes.get(index).add("text");
			columns.get(index).add("action");
			columntypes.get(index).add("text");
			columns.get(index).add("skip_reason");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("late_reason");
			columntypes.get(index).add("text default ''");
			columns.get(index).add("id_route");
			columntypes.get(index).add("integer");
			columns.get(index).add("for_date");
			columntypes.get(index).add("text");
			columns.get(index).add("id_group");
			columntypes.get(index).add("integer");
			columns.get(index).add("route_index");
			columntypes.get(index).add("integer");
			columns.get(index).add("checkpoint_index");
			columntypes.get(index).add("integer");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_datetime ON offline_nfc_touch_v2 (datetime);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_id_group ON offline_nfc_touch_v2 (id_group);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_search_touch ON offline_nfc_touch_v2 (id_group, for_date, id_route, route_index, action, checkpoint_index);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_search_patrol ON offline_nfc_touch_v2 (id_group, for_date, id_route, route_index, action);");
			
			// -------------------------------------------------------------------------------
			
			index++;
			// The uid index supports getNfcTagFromUid. The column is not unique.
			tables.add(index, "nfc_tag");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("id_tag");
			columntypes.get(index).add("integer primary key");
			columns.get(index).add("id_group");
			columntypes.get(index).add("integer");
			columns.get(index).add("name");
			columntypes.get(index).add("text");
			columns.get(index).add("uid");
			columntypes.get(index).add("text");
			columns.get(index).add("is_possible_faulty");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("possible_faulty_date");
			columntypes.get(index).add("text");
			columns.get(index).add("is_faulty");
			columntypes.get(index).add("integer default 0");
			columns.get(index).add("faulty_date");
			columntypes.get(index).add("text");
			columns.get(index).add("lat");
			columntypes.get(index).add("text");
			columns.get(index).add("lng");
			columntypes.get(index).add("text");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_uid ON nfc_tag (uid);");
			
			// -------------------------------------------------------------------------------
			
			index++;
			tables.add(index, "nfc_patrol_route_local");
			columns.add(index, new ArrayList<String>());
			columntypes.add(index, new ArrayList<String>());
			columns.get(index).add("id_nfc_patrol_route_local");
			// Unlike the other tables, this key is text, so rows are identified by a caller-built
			// string id rather than an assigned integer.
			columntypes.get(index).add("text primary key");
			columns.get(index).add("for_date");
			columntypes.get(index).add("text");
			columns.get(index).add("route_index");
			columntypes.get(index).add("integer");
			columns.get(index).add("id_group");
			columntypes.get(index).add("integer");
			columns.get(index).add("id_route");
			columntypes.get(index).add("integer");
			columns.get(index).add("route_name");
			columntypes.get(index).add("text");
			columns.get(index).add("start_epoch");
			columntypes.get(index).add("integer");
			columns.get(index).add("start_time_hi");
			columntypes.get(index).add("text");
			columns.get(index).add("start_time_formatted");
			columntypes.get(index).add("text");
			columns.get(index).add("start_epoch_with_tolerance");
			columntypes.get(index).add("integer");
			columns.get(index).add("start_time_hi_with_tolerance");
			columntypes.get(index).add("text");
			columns.get(index).add("start_time_formatted_with_tolerance");
			columntypes.get(index).add("text");
			columns.get(index).add("end_epoch");
			columntypes.get(index).add("integer");
			columns.get(index).add("end_time_hi");
			columntypes.get(index).add("text");
			columns.get(index).add("end_time_formatted");
			columntypes.get(index).add("text");
			columns.get(index).add("end_epoch_with_tolerance");
			columntypes.get(index).add("integer");
			columns.get(index).add("end_time_hi_with_tolerance");
			columntypes.get(index).add("text");
			columns.get(index).add("end_time_formatted_with_tolerance");
			columntypes.get(index).add("text");
			columns.get(index).add("tolerance_minute");
			columntypes.get(index).add("integer");
			columns.get(index).add("length_minute");
			columntypes.get(index).add("integer");
			columns.get(index).add("max_late_start_minute");
			columntypes.get(index).add("integer");
			columns.get(index).add("checkpoints");
			columntypes.get(index).add("text");
			columns.get(index).add("nfc_patrol_status");
			columntypes.get(index).add("text");
			columns.get(index).add("nfc_patrol_can_start_patrol");
			columntypes.get(index).add("integer");
			columns.get(index).add("nfc_patrol_started");
			columntypes.get(index).add("integer");
			columns.get(index).add("nfc_patrol_started_by_id_user");
			columntypes.get(index).add("integer");
			columns.get(index).add("nfc_patrol_started_by_name");
			columntypes.get(index).add("text");
			columns.get(index).add("nfc_patrol_skipped_by_name");
			columntypes.get(index).add("text");
			constraints.add(index, new ArrayList<String>());
			extraqueries.add(index, new ArrayList<String>());
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_for_date ON nfc_patrol_route_local (for_date);");
			extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_route_index ON nfc_patrol_route_local (route_index);");
			// The final increment leaves index equal to the number of tables declared.
			index++;
		}

		/**
		 * Returns a fresh array of the mysettings column names (table 0), including any
		 * package-specific columns added in the constructor.
		 */
		public String[] getSettingsColumns()
		{
			return columns.get(0).toArray(new String[0]);
		}

		/**
		 * Records DbVersion in the settings row through the database object passed in, and logs
		 * the statement first.
		 */
		@Override
		protected void saveDbVersion(BaseDB db)
		{
			F.log("### UPDATE mysettings SET dbversion = " + DBSchema.DbVersion + " WHERE rowid = 1");
			db.execute("UPDATE mysettings SET dbversion = " + DBSchema.DbVersion
					+ " WHERE rowid = 1");
		}
	}
}
