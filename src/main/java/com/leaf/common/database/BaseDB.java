/*
 * Serializes access to one SQLite database with a fair, single-permit semaphore. beginTransaction
 * takes the permit and opens a fresh writable connection, the query and execute helpers use that
 * connection, and endTransaction closes it and releases the permit. The single-statement helpers
 * wrap that cycle. The inner BaseDBSchema runs inside one such transaction to create missing
 * tables and rebuild changed ones, copying over shared columns.
 */
package com.leaf.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.leaf.common.LeafUtility;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class BaseDB {
    protected Context context;
    protected String DATABASE_NAME;
    private final int DATABASE_VERSION = 1;

    /**
     * Fair, so waiting threads get the permit in arrival order. It is not reentrant: a thread that
     * holds it and calls beginTransaction again blocks forever.
     */
    protected final Semaphore semaphore = new Semaphore(1, true);
    protected SQLiteDatabase sqLiteDatabase;
    protected SQLiteHelper sqLiteHelper;

    protected BaseDB(Context context, String DATABASE_NAME) {
        this.context = context;
        this.DATABASE_NAME = DATABASE_NAME;
    }

    /**
     * Each call builds a new helper and connection and overwrites both fields. endTransaction
     * closes only the current pair, so a call belongs between taking and releasing the permit.
     */
    public SQLiteDatabase getDb() {
        sqLiteHelper = new SQLiteHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        sqLiteDatabase = sqLiteHelper.getWritableDatabase();

        return sqLiteDatabase;
    }

    /**
     * Returns only once the permit is held. If the wait is interrupted, the permit is still taken
     * uninterruptibly and the interrupt flag is set again for the caller.
     */
    public void get_permit() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            semaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }

    public void beginTransaction() {
        beginTransaction(true);
    }

    /**
     * Blocking mode starts an exclusive transaction. Otherwise, on API 11 and later, write-ahead
     * logging is enabled and a non-exclusive transaction starts, so readers on other connections
     * can proceed. Older releases lack beginTransactionNonExclusive and use the exclusive form.
     */
    public void beginTransaction(boolean isBlocking) {
        get_permit();

        getDb();

        if (isBlocking || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            sqLiteDatabase.beginTransaction();
        else {
            sqLiteDatabase.enableWriteAheadLogging();
            sqLiteDatabase.beginTransactionNonExclusive();
        }
    }

    public void setTransactionSuccessful() {
        sqLiteDatabase.setTransactionSuccessful();
    }

    /**
     * Each step is guarded separately so that a failing end or close still reaches the release.
     * Without it the permit would stay taken and every later beginTransaction would hang. Ending
     * without setTransactionSuccessful rolls the work back.
     */
    public void endTransaction() {
        try {
            sqLiteDatabase.endTransaction();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (sqLiteHelper != null)
                sqLiteHelper.close();
            if (sqLiteDatabase != null)
                sqLiteDatabase.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        semaphore.release();
    }

    public Cursor rawQuery(String query) {
        return sqLiteDatabase.rawQuery(query, null);
    }

    public void execute(String query) {
        sqLiteDatabase.execSQL(query);
    }

    public void execute(String query, Object[] bindArgs) {
        sqLiteDatabase.execSQL(query, bindArgs);
    }

    /**
     * Splitting on semicolon-plus-newline strips that semicolon, so one is appended back to each
     * piece. Empty pieces, such as from two separators in a row, are skipped.
     */
    public void executeMultipleSQL(String strSQL) {
        String arrSQL[] = strSQL.split(";\n");
        for (String query : arrSQL) {
            if (query.length() > 0) {
                sqLiteDatabase.execSQL(query+";");
            }
        }
    }

    /**
     * SQLite's changes() counts the rows modified by the latest INSERT, UPDATE or DELETE on this
     * connection, so this must run on the same open connection right after that statement. It
     * returns 0 when no row comes back.
     */
    public long getAffectedRowCount() {
        Cursor c = sqLiteDatabase.rawQuery("SELECT changes()", null);
        if (c.getCount() > 0 && c.moveToFirst()) {
            long ret = c.getLong(0);
            c.close();
            LeafUtility.log("affectedRowCount = " + ret);
            return ret;
        }
        c.close();
        return 0;
    }

    public boolean executeWithTransaction(String query) {
        return executeWithTransaction(query, true);
    }

    /**
     * Returns false instead of throwing; the finally still ends the transaction, which then rolls
     * back. With useTransaction false, the caller must already have an open connection.
     */
    public boolean executeWithTransaction(String query, boolean useTransaction) {
        boolean result = true;
        try {
            if (useTransaction)
                beginTransaction(true);
            execute(query);
            if (useTransaction)
                setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (useTransaction)
                endTransaction();
        }
        return result;
    }

    public String queryDBFor1Item(String query) {
        return queryDBFor1Item(query, true);
    }

    /**
     * Returns column 0 of the first row as a string, or an empty string when nothing matches.
     * Unlike executeWithTransaction, exceptions propagate, after the finally releases the permit.
     */
    public String queryDBFor1Item(String query, boolean useTransaction) {
        String result = "";
        try {
            if (useTransaction)
                beginTransaction(false);

            Cursor c = rawQuery(query);
            if (c.getCount() > 0) {
                c.moveToFirst();
                result = c.getString(0);
            }
            c.close();

            if (useTransaction)
                setTransactionSuccessful();
        }
        finally {
            if (useTransaction)
                endTransaction();
        }
        return result;
    }

    /**
     * Doubles single quotes so the value fits inside a quoted SQL literal, e.g. it's becomes
     * it''s. Concatenating with an empty string turns null into the text null.
     */
    public static String escapeSql(String str) {
        return (""+str).replace("'", "''");
    }

    public static String escapeSql(int str) {
        return ""+str;
    }

    /**
     * onCreate and onUpgrade are empty, so opening the database creates no tables; those come from
     * createOrModifyDatabase.
     */
    public class SQLiteHelper extends SQLiteOpenHelper {
        public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }

    /**
     * Parallel lists indexed by table position: entry i of columns, columntypes, constraints and
     * extraqueries describes entry i of tables. Within a table, columns and columntypes line up by
     * position.
     */
    public abstract class BaseDBSchema {
        public ArrayList<String> tables;
        public ArrayList<ArrayList<String>> columns;
        public ArrayList<ArrayList<String>> columntypes;
        public ArrayList<ArrayList<String>> constraints;
        public ArrayList<ArrayList<String>> extraqueries;
        public int DbVersion = 1;
        public int index = 0;


        /**
         * Called inside the open transaction with the permit held, so it must write through
         * baseDb's execute methods, not beginTransaction, which would block on the same permit.
         * Its writes commit or roll back with the schema changes.
         */
        abstract protected void saveDbVersion(BaseDB baseDb);

        public void createOrModifyDatabase() {
            LeafUtility.log("BaseDB: createOrModifyDatabase()");

            BaseDB baseDb = BaseDB.this;
            try {
                baseDb.beginTransaction();

                for (int i_table = 0; i_table < tables.size(); i_table++) {
                    Cursor cur = baseDb.rawQuery("PRAGMA table_info(" + tables.get(i_table) + ")");
                    LeafUtility.log("BaseDB: table = " + tables.get(i_table));
                    if (cur.getCount() == 0) {
                        // if the table doesn't exists, create table
                        LeafUtility.log("need to create table: " + tables.get(i_table));
                        String SQL = "CREATE TABLE IF NOT EXISTS " + tables.get(i_table) + " (";
                        for (int j = 0; j < columns.get(i_table).size(); j++) {
                            if (j > 0)
                                SQL += ", ";
                            SQL += columns.get(i_table).get(j) + " " + columntypes.get(i_table).get(j);
                        }
                        for (int k = 0; k < constraints.get(i_table).size(); k++) {
                            SQL += ", " + constraints.get(i_table).get(k);
                        }
                        SQL += ");";
                        baseDb.execute(SQL);

                        // put in extra queries if necessary
                        for (int l = 0; l < extraqueries.get(i_table).size(); l++) {
                            baseDb.execute(extraqueries.get(i_table).get(l));
                        }
                    }
                    else {
                        // if the table exists, check to see if they are same
                        boolean rebuid_table = false;
                        // If the counts match and every existing name is found in the declared
                        // list, the name sets match, and then each type is checked.
                        if (cur.getCount() == columns.get(i_table).size()) {
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                if (columns.get(i_table).indexOf(cur.getString(cur.getColumnIndex("name"))) == -1) {
                                    rebuid_table = true;
                                    LeafUtility.log(cur.getString(cur.getColumnIndex("name")) + "cannot be found in " + tables.get(i_table));
                                    break;
                                }
                                else {
                                    int index = columns.get(i_table).indexOf(cur.getString(cur.getColumnIndex("name")));
                                    String ori_ColType = columntypes.get(i_table).get(index);
                                    String cur_ColType = cur.getString(cur.getColumnIndex("type")).split(" ")[0];
                                    // The first word of the stored type must begin the declared
                                    // type. Declared INTEGER PRIMARY KEY against stored INTEGER
                                    // gives indexOf 0 and keeps the table; stored TEXT against
                                    // declared INTEGER gives -1 and forces a rebuild.
                                    if (ori_ColType.indexOf(cur_ColType) != 0) {
                                        rebuid_table = true;
                                        LeafUtility.log(cur.getString(cur.getColumnIndex("name")) +
                                                "("+cur_ColType+") has different column type than original ("+ori_ColType+")");
                                        break;
                                    }
                                }
                                cur.moveToNext();
                            }
                        }
                        else {
                            LeafUtility.log(tables.get(i_table) +
                                    ": have different column count. ori=" + cur.getCount() +
                                    " ; new=" + columns.get(i_table).size());
                            rebuid_table = true;
                        }

                        // Data in columns dropped from the declaration, or renamed, is not carried
                        // into the rebuilt table.
                        if (rebuid_table) {
                            // if the columns are different
                            // rename the current table
                            String SQL = "ALTER TABLE " + tables.get(i_table) + " RENAME TO 'temp_" + tables.get(i_table) + "'";
                            baseDb.execute(SQL);
                            // then create the table again with current (new) columns
                            SQL = "CREATE TABLE IF NOT EXISTS " + tables.get(i_table) + " (";
                            for (int j = 0; j < columns.get(i_table).size(); j++) {
                                if (j > 0)
                                    SQL += ", ";
                                SQL += columns.get(i_table).get(j) + " " + columntypes.get(i_table).get(j);
                            }
                            for (int k = 0; k < constraints.get(i_table).size(); k++) {
                                SQL += ", " + constraints.get(i_table).get(k);
                            }
                            SQL += ");";
                            baseDb.execute(SQL);

                            // put in extra queries if necessary
                            for (int l = 0; l < extraqueries.get(i_table).size(); l++) {
                                baseDb.execute(extraqueries.get(i_table).get(l));
                            }

                            // put in back details from temp_ table which has same columns name (column name might change)
                            ArrayList<String> original_column = new ArrayList<String>();
                            cur.moveToFirst();
                            while (!cur.isAfterLast()) {
                                // Inserting at index 0 reverses the order, which does no harm
                                // because the list is only searched for membership.
                                original_column.add(0, cur.getString(cur.getColumnIndex("name")));
                                cur.moveToNext();
                            }

                            // Only columns found in both tables are copied, in declared order. For
                            // example, old (id, name, age) and new (id, name, email) copy id and
                            // name.
                            String tmp_columns = LeafUtility.joinList(getCommonDBColumns(columns.get(i_table), original_column));
                            SQL = "INSERT OR REPLACE INTO " + tables.get(i_table) + " (" + tmp_columns + ") " +
                                    "SELECT " + tmp_columns + " FROM temp_" + tables.get(i_table);
                            baseDb.execute(SQL);

                            // delete the temp_ table
                            SQL = "DROP TABLE IF EXISTS temp_" + tables.get(i_table);
                            baseDb.execute(SQL);
                        }
                    }
                    cur.close();
                }
                LeafUtility.log("BaseDB: createOrModifyDatabase() done");

                saveDbVersion(baseDb);
                baseDb.setTransactionSuccessful();
            }
            catch (Exception e) {
                e.printStackTrace();
                LeafUtility.log("STILL FAIL TO CREATE TABLE");
                LeafUtility.reportLogNow(context);
            }
            finally {
                baseDb.endTransaction();
            }
        }

        private ArrayList<String> getCommonDBColumns(ArrayList<String> new_columns, ArrayList<String> original_column) {
            ArrayList<String> common_columns = new ArrayList<String>();
            for (int i = 0; i < new_columns.size(); i++) {
                // include it only if the column can be found in both old and new
                if (original_column.indexOf(new_columns.get(i)) != -1) {
                    common_columns.add(new_columns.get(i));
                }
            }
            return common_columns;
        }
    }
}
