/*
 * Builds one conversation entry from a joined cursor row, handing the user and chat parts to
 * DbUser and DbChat on the same row, then runs a separate count query to fill unreadcnt.
 */
package com.leaf.app.obj;

import android.content.Context;
import android.database.Cursor;

import com.leaf.app.database.DB;
import com.leaf.common.LeafUtility;

public class DbConversation
{
    public DbUser user;
    public DbChat chat;
    public int withuserid;
    public int withgroupid;
    public int lastchatid;
    public String draft;
    public int unreadcnt;
    public boolean isWhoopieCustomerFeedback = false;

    public DbConversation () {
    }

    public DbConversation(Context context, Cursor cursor)
    {
        user = new DbUser(cursor);
        chat = new DbChat(context, cursor);
        int columnIndex = cursor.getColumnIndex("withuserid");
        if(columnIndex >= 0)
        {
            withuserid = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("withgroupid");
        if(columnIndex >= 0)
        {
            withgroupid = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("lastchatid");
        if(columnIndex >= 0)
        {
            lastchatid = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("draft");
        if(columnIndex >= 0)
        {
            draft = cursor.getString(columnIndex);
        }
        //unreadcnt
        DB db = DB.getInstance(context);
        // Uses this.withuserid, so it must run after that column is read; if the column is absent
        // the count is taken for user id 0. The returned string goes through
        // LeafUtility.parseIntOrZero.
        String dbItem = db.queryDBFor1Item("SELECT COUNT(*) AS cnt FROM chats WHERE single_withuserid = " + this.withuserid +" AND read = 0", false);
        unreadcnt = LeafUtility.parseIntOrZero(dbItem);
    }
}
