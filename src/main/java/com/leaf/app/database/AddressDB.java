/*
 * Keeps country, state and city lookup data in a local database named "Address.db" and reads it
 * back as DbCountry lists or id-to-name maps. A single shared instance comes from getInstance,
 * which runs checkVersion. checkVersion compares the stored dbversion with
 * AddressDBSchema.DbVersion and probes every table; on a mismatch or any error it has the schema
 * create or modify the database. Writers load JSON inside a transaction. Readers wrap their query
 * in beginTransaction(false) and close the cursor before ending it. All SQL is built by string
 * concatenation, and text values go through escapeSql.
 */
package com.leaf.app.database;

import android.content.Context;
import android.database.Cursor;

import com.leaf.app.obj.DbCountry;
import com.leaf.app.util.F;
import com.leaf.common.database.BaseDB;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressDB extends BaseDB {
    private static AddressDB instance = null;
    /**
     * Creates the instance on the first call; later calls only swap in the newest context.
     * checkVersion runs on every call but returns at once after a check has succeeded.
     */
    public static AddressDB getInstance(Context context){
        if(instance == null){
            instance = new AddressDB(context);
        } else {
            instance.context = context;
        }
        instance.checkVersion();
        return instance;
    }
    protected AddressDB(Context context){
        super(context, "Address.db");
    }
    /**
     * Set only after the version matched and every table probe passed. After a rebuild it stays
     * false, so the next getInstance checks the rebuilt database again.
     */
    private boolean checkedVersion = false;
    public void checkVersion(){
        if(checkedVersion)return;
        boolean needCreate = false;
        try {
            beginTransaction(false);
            // Row 1 is the only row the schema seeds. If the myversion table does not exist, this
            // query throws and the catch forces a rebuild.
            Cursor c = rawQuery("SELECT * FROM myversion WHERE rowid=1");
            if(c.getCount() > 0){
                c.moveToFirst();
                // Example: a stored dbversion of 4 against DbVersion 5 sets needCreate. Reading
                // exactly 5 leaves the database as it is.
                if(c.getInt(c.getColumnIndex("dbversion")) == AddressDBSchema.DbVersion){
                    F.log("dbversion not changed, ignore");
                } else {
                    F.log("dbversion changed, needcreate");
                    needCreate = true;
                }
            } else {
                needCreate = true;
            }
            c.close();
            // Reads one row from each schema table so that a missing table throws here. That
            // exception is caught and turns into a rebuild even though the version matched.
            if(!needCreate){
                AddressDBSchema dbschema = new AddressDBSchema();
                for (String table: dbschema.tables) {
                    rawQuery("SELECT * FROM "+table+" LIMIT 1").close();
                }
            }

            setTransactionSuccessful();
        } catch (Exception e) {
            needCreate = true;
        } finally{
            endTransaction();
        }
        // The rebuild runs only after endTransaction, outside the probing transaction.
        if(needCreate){
            F.log("needCreate AddressDB!!!");
            AddressDBSchema dbschema = new AddressDBSchema();
            dbschema.createOrModifyDatabase();
        } else {
            checkedVersion = true;
        }
    }
    /**
     * Describes four tables through five parallel lists: tables, columns, columntypes, constraints
     * and extraqueries. Each table adds one entry to every list at the same index, so a table
     * added without all five entries would misalign every later table.
     */
    public class AddressDBSchema extends BaseDBSchema{
        /**
         * Raising this number makes checkVersion see a mismatch on the next check and call
         * createOrModifyDatabase.
         */
        public static final int DbVersion = 5;

        public AddressDBSchema(){
            tables = new ArrayList<String>();
            columns = new ArrayList<ArrayList<String>>();
            columntypes = new ArrayList<ArrayList<String>>();
            constraints = new ArrayList<ArrayList<String>>();
            extraqueries = new ArrayList<ArrayList<String>>();
            index = 0;
            tables.add(index, "myversion");
            columns.add(index, new ArrayList<String>());columntypes.add(index, new ArrayList<String>());
                columns.get(index).add("rowid");columntypes.get(index).add("integer primary key");
                columns.get(index).add("dbversion");columntypes.get(index).add("integer default 0");
                columns.get(index).add("md5");columntypes.get(index).add("text default ''");
            constraints.add(index, new ArrayList<String>());
            extraqueries.add(index, new ArrayList<String>());
                // Seeds row 1, which saveDbVersion and the md5 update in saveAddressJson both
                // target with UPDATE. OR IGNORE lets the statement run again without failing.
                extraqueries.get(index).add("INSERT OR IGNORE INTO myversion (rowid) VALUES (1)");
            index += 1;
            tables.add(index, "country");
            columns.add(index, new ArrayList<String>());columntypes.add(index, new ArrayList<String>());
                columns.get(index).add("id_country");columntypes.get(index).add("integer primary key");
                columns.get(index).add("country_name");columntypes.get(index).add("text default ''");
                columns.get(index).add("country_display_name");columntypes.get(index).add("text default ''");
                columns.get(index).add("country_priority");columntypes.get(index).add("integer default 0");
                columns.get(index).add("otp_ready");columntypes.get(index).add("integer default 0");
                columns.get(index).add("dialing_code");columntypes.get(index).add("text default ''");
                // The default of 9 matches the fallback that saveCountriesJson uses when the JSON
                // leaves the length out.
                columns.get(index).add("minimum_phonenumber_length");columntypes.get(index).add("integer default 9");
            constraints.add(index, new ArrayList<String>());
            extraqueries.add(index, new ArrayList<String>());
                extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_otp_ready ON country (otp_ready);");
            index += 1;
            tables.add(index, "state");
            columns.add(index, new ArrayList<String>());columntypes.add(index, new ArrayList<String>());
                columns.get(index).add("id_state");columntypes.get(index).add("integer primary key");
                columns.get(index).add("id_country");columntypes.get(index).add("integer");
                columns.get(index).add("state_name");columntypes.get(index).add("text default ''");
            constraints.add(index, new ArrayList<String>());
            extraqueries.add(index, new ArrayList<String>());
                extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_id_country ON state (id_country);");
            index += 1;
            tables.add(index, "city");
            columns.add(index, new ArrayList<String>());columntypes.add(index, new ArrayList<String>());
                columns.get(index).add("id_city");columntypes.get(index).add("integer primary key");
                columns.get(index).add("id_state");columntypes.get(index).add("integer");
                columns.get(index).add("city_name");columntypes.get(index).add("text default ''");
                columns.get(index).add("dummy");columntypes.get(index).add("integer");
            constraints.add(index, new ArrayList<String>());
            extraqueries.add(index, new ArrayList<String>());
                extraqueries.get(index).add("CREATE INDEX IF NOT EXISTS idx_id_state ON city (id_state);");
            index += 1;
        }
        @Override
        protected void saveDbVersion(BaseDB db){
            // Records the schema version in the seeded row 1. On the next check this value is
            // compared with DbVersion.
            db.execute("UPDATE myversion SET dbversion = "+DbVersion+" WHERE rowid = 1");
        }
    }
    /**
     * Returns the md5 saved by the last forced saveAddressJson, or the column default '' if none
     * has been saved.
     */
    public static String getAddressDbMd5(Context context){
        return AddressDB.getInstance(context).queryDBFor1Item("SELECT md5 FROM myversion WHERE rowid = 1");
    }
    public static String getCountryName(Context context,int id_country){
        // Ids of zero or less return "" at once, without opening the database. The state and city
        // lookups below follow the same rule.
        if(id_country <= 0) return "";
        AddressDB _adb = AddressDB.getInstance(context);
        return _adb.queryDBFor1Item("SELECT country_name FROM country WHERE id_country = "+id_country);
    }
    public static String getStateName(Context context,int id_state){
        if (id_state <= 0)return "";
        AddressDB _adb = AddressDB.getInstance(context);
        return _adb.queryDBFor1Item("SELECT state_name FROM state WHERE id_state = "+id_state);
    }
    public static String getCityName(Context context,int id_city){
        if(id_city <= 0)return "";
        AddressDB _adb = AddressDB.getInstance(context);
        return _adb.queryDBFor1Item("SELECT city_name FROM city WHERE id_city = "+id_city);
    }

    /**
     * Deletes every country, then writes each array element, all in one transaction. If an element
     * lacks a required key, the exception is printed and not rethrown, and the transaction is
     * never marked successful.
     */
    public static void saveCountriesJson(Context context,JSONArray jArr){
        AddressDB _adb = AddressDB.getInstance(context);
        try {
            _adb.beginTransaction();
            _adb.execute("DELETE FROM country");
            for(int index=0; index<jArr.length(); index++){
                JSONObject jo = jArr.getJSONObject(index);
                // id_country, country_name and country_display_name are required and throw when
                // absent. The opt calls fall back to 0 for priority, 0 for otp_ready, "" for
                // dialing_code and 9 for the minimum length.
                int id_country = jo.getInt("id_country");
                String country_name = jo.getString("country_name");
                String country_display_name = jo.getString("country_display_name");
                int country_priority = jo.optInt("country_priority");
                int otp_ready = jo.optInt("otp_ready", 0);
                String dialing_code = jo.optString("dialing_code");
                int minimum_phonenumber_length = jo.optInt("minimum_phonenumber_length", 9);
                // The numeric fields are written as quoted strings such as '5'. The integer column
                // affinity stores them as numbers, so the ORDER BY on country_priority still sorts
                // numerically.
                _adb.execute(
                "REPLACE INTO country (" +
                    "id_country, " +
                    "country_name, " +
                    "country_display_name, " +
                    "country_priority, " +
                    "otp_ready, " +
                    "dialing_code, " +
                    "minimum_phonenumber_length" +
                    ") VALUES (" +
                        id_country+", " +
                        "'"+escapeSql(country_name)+"', " +
                        "'"+escapeSql(country_display_name)+"', " +
                        "'"+country_priority+"', " +
                        "'"+otp_ready+"', " +
                        "'"+escapeSql(dialing_code)+"', " +
                        "'"+minimum_phonenumber_length+"'" +
                ");");
            }
            _adb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _adb.endTransaction();
        }
    }
    /**
     * Does nothing unless the JSON has "hasnew" set to true. With forceupdate, the state and city
     * tables are emptied first and the md5 is saved. Without it, INSERT OR IGNORE keeps any
     * existing row with the same id, so changed names for known ids are not applied.
     */
    public static void saveAddressJson(Context context,JSONObject jo,boolean forceupdate){
        if(jo.optBoolean("hasnew")){
            AddressDB _adb = AddressDB.getInstance(context);
            try {
                _adb.beginTransaction();
                //save state
                JSONArray jArr = jo.getJSONArray("state");
                if(forceupdate)_adb.execute("DELETE FROM state");
                for(int index=0; index < jArr.length(); index++){
                    JSONObject _jo = jArr.getJSONObject(index);
                    int id_state = _jo.getInt("id_state");
                    int id_country = _jo.getInt("id_country");
                    String state_name = _jo.getString("state_name");
                    _adb.execute("INSERT OR IGNORE INTO state (id_state, id_country, state_name) VALUES ("+id_state+", "+id_country+", '"+escapeSql(state_name)+"');");
                }
                //save city
                jArr = jo.getJSONArray("city");
                if(forceupdate)_adb.execute("DELETE FROM city");
                for(int index=0; index < jArr.length(); index++){
                    JSONObject _jo = jArr.getJSONObject(index);
                    int id_city = _jo.getInt("id_city");
                    int id_state = _jo.getInt("id_state");
                    String city_name = _jo.getString("city_name");
                    _adb.execute("INSERT OR IGNORE INTO city (id_city, id_state, city_name) VALUES ("+id_city+", "+id_state+", '"+escapeSql(city_name)+"');");
                }
                //save version
                if(forceupdate){
                    String md5 = jo.getString("md5");
                    _adb.execute("UPDATE myversion SET md5 = '"+escapeSql(md5)+"' WHERE rowid = 1");
                }
                _adb.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                _adb.endTransaction();
            }
        }
    }

    /**
     * Reduces the country list to id-to-name pairs. The LinkedHashMap keeps the query order of
     * priority descending, then name ascending.
     */
    public static LinkedHashMap<Integer, String> getCountriesIdCountryAndCountryName(Context context, String whereClause){
        LinkedHashMap<Integer, String> countriesIdCountryAndCountryNames = new LinkedHashMap<>();

        ArrayList<DbCountry> countryOs = AddressDB.getCountryObjects(context, whereClause);

        for(DbCountry co : countryOs){
            countriesIdCountryAndCountryNames.put(co.id_country, co.country_name);
        }

        return countriesIdCountryAndCountryNames;
    }

    public static ArrayList<DbCountry> getCountryObjects(Context context){
        return getCountryObjects(context, "");
    }
    /**
     * whereClause is raw SQL appended as given, with "WHERE" added when the trimmed, upper-cased
     * text does not already start with it. Example: "otp_ready = 1" becomes "SELECT * FROM country
     * WHERE otp_ready = 1 ORDER BY ...". A null or empty clause selects every country.
     */
    public static ArrayList<DbCountry> getCountryObjects(Context context, String whereClause){
        AddressDB db = AddressDB.getInstance(context);

        ArrayList<DbCountry> objects = new ArrayList<>();
        try {
            db.beginTransaction(false);
            String _query = "SELECT * FROM country ";
            if (whereClause != null && whereClause.length() > 0) {
                if (!whereClause.toUpperCase().trim().startsWith("WHERE")){
                    _query += "WHERE ";
                }
                _query += whereClause;
            }
            _query += " ORDER BY country_priority DESC, country_name ASC";
            Cursor c = db.rawQuery(_query);
            // The count check skips moveToFirst on an empty result. The loop then builds one
            // DbCountry from each row at the cursor's current position.
            if(c.getCount() > 0){
                c.moveToFirst();
                while(!c.isAfterLast()){
                    DbCountry c0 = new DbCountry(c);
                    objects.add(c0);
                    c.moveToNext();
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // On failure the exception is printed, and the rows collected before the error are
            // still returned, possibly none.
            e.printStackTrace();
        } finally{
            db.endTransaction();
        }
        return objects;
    }

    /**
     * Returns the states of one country as id-to-name pairs, ordered by name. An unknown country
     * or a query error gives an empty or partly filled map rather than null.
     */
    public static LinkedHashMap<Integer, String> getStates(Context context,int id_country){
        LinkedHashMap<Integer, String> li = new LinkedHashMap<Integer, String>();
        AddressDB _adb = AddressDB.getInstance(context);
        try {
            _adb.beginTransaction(false);
            String _query = "SELECT * FROM state WHERE id_country = "+id_country+" ORDER BY state_name ASC";
            Cursor c = _adb.rawQuery(_query);
            if(c.getCount() > 0){
                c.moveToFirst();
                while(!c.isAfterLast()){
                    int id_state = c.getInt(c.getColumnIndex("id_state"));
                    String state_name = c.getString(c.getColumnIndex("state_name"));
                    li.put(id_state, state_name);
                    c.moveToNext();
                }
            }
            c.close();
            _adb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            _adb.endTransaction();
        }
        return li;
    }
    /**
     * Works the same way as getStates, one level down: the cities of one state, keyed by id_city
     * and ordered by city_name.
     */
    public static LinkedHashMap<Integer, String> getCities(Context context,int id_state){
        LinkedHashMap<Integer, String> li = new LinkedHashMap<Integer, String>();
        AddressDB _adb = AddressDB.getInstance(context);
        try {
            _adb.beginTransaction(false);
            String _query = "SELECT * FROM city WHERE id_state = "+id_state+" ORDER BY city_name ASC";
            Cursor c = _adb.rawQuery(_query);
            if(c.getCount() > 0){
                c.moveToFirst();
                while(!c.isAfterLast()){
                    int id_city = c.getInt(c.getColumnIndex("id_city"));
                    String city_name = c.getString(c.getColumnIndex("city_name"));
                    li.put(id_city, city_name);
                    c.moveToNext();
                }
            }
            c.close();
            _adb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            _adb.endTransaction();
        }
        return li;
    }
}
