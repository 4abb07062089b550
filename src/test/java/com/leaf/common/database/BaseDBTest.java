package com.leaf.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.leaf.app.AppRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class BaseDBTest {

    static class TestDB extends BaseDB {
        TestDB(Context ctx) {
            super(ctx, "test.db");
        }

        /**
         * One table "residents" with the given columns, all TEXT except the INTEGER key.
         */
        BaseDBSchema schema(final int version, String... columns) {
            BaseDBSchema s = new BaseDBSchema() {
                @Override
                protected void saveDbVersion(BaseDB baseDb) {
                    baseDb.execute("CREATE TABLE IF NOT EXISTS myversion (dbversion INTEGER)");
                    baseDb.execute("DELETE FROM myversion");
                    baseDb.execute("INSERT INTO myversion (dbversion) VALUES (" + version + ")");
                }
            };
            s.tables = new ArrayList<>(Arrays.asList("residents"));
            ArrayList<String> types = new ArrayList<>();
            for (String c : columns) types.add(c.equals("id") ? "INTEGER PRIMARY KEY" : "TEXT");
            s.columns = new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList(columns))));
            s.columntypes = new ArrayList<>(Arrays.asList(types));
            s.constraints = new ArrayList<>(Arrays.asList(new ArrayList<String>()));
            s.extraqueries = new ArrayList<>(Arrays.asList(new ArrayList<String>()));
            return s;
        }
    }

    @Test
    public void createsTablesRunsQueriesAndKeepsRowsWhenTheSchemaChanges() {
        TestDB db = new TestDB(RuntimeEnvironment.getApplication());
        db.schema(1, "id", "name").createOrModifyDatabase();
        assertEquals("1", db.queryDBFor1Item("SELECT dbversion FROM myversion"));

        db.beginTransaction();
        db.executeMultipleSQL("INSERT INTO residents (id, name) VALUES (1, 'Ali');\nINSERT INTO residents (id, name) VALUES (2, '" + BaseDB.escapeSql("O'Neil") + "');\n");
        db.execute("UPDATE residents SET name = name || ' B' WHERE id >= 1");
        assertEquals(2, db.getAffectedRowCount());
        db.setTransactionSuccessful();
        db.endTransaction();
        assertEquals("O'Neil B", db.queryDBFor1Item("SELECT name FROM residents WHERE id = 2"));
        assertEquals("", db.queryDBFor1Item("SELECT name FROM residents WHERE id = 3"));
        assertFalse(db.executeWithTransaction("INSERT INTO residents (id, name) VALUES (1, 'duplicate')"));

        // A new column rebuilds the table and copies the rows over.
        db.schema(2, "id", "name", "unit").createOrModifyDatabase();
        assertEquals("2", db.queryDBFor1Item("SELECT dbversion FROM myversion"));
        db.beginTransaction();
        Cursor c = db.rawQuery("SELECT id, name, unit FROM residents ORDER BY id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Ali B", c.getString(1));
        c.close();
        db.endTransaction();
        assertEquals("0", db.queryDBFor1Item("SELECT COUNT(*) FROM sqlite_master WHERE name = 'temp_residents'"));
    }
}
