/*
 * Holds a group id, user id and group name with an account type; the defaults are zero ids, an
 * empty name and None.
 */
package com.leaf.app.obj;

public class SystemAccount {
    public int groupid = 0;
    public int userid = 0;
    public String groupname = "";

    public enum SystemAccountType {
        None,
        GuardHouse,
        ManagementOffice
    }

    public SystemAccountType accountType = SystemAccountType.None;
}
