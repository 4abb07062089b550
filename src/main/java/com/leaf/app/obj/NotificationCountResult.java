/*
 * Plain mutable holder of notification counters, one public int per kind of item, each starting at
 * zero so an unset count reads as none; several kinds are split into an all-groups count and a
 * current-group count.
 */
package com.leaf.app.obj;

public class NotificationCountResult {
    public int totalCount = 0;
    public int totalChatCount = 0;
    public int totalPendingAppointmentCount = 0;
    public int totalPendingReviewCount = 0;
    public int totalOngoingEventCount = 0;
    public int totalUnreadEventRepliesCount = 0;
    public int totalFriendRequestCount = 0;
    public int totalJoinGroupRequestCount = 0;
    public int totalNewsCount_AllGroup = 0;
    public int totalNewsCount_AllGroup_XDays = 0;
    public int totalNewsCount_CurrentGroup = 0;
    public int totalFeedbackCount_AllGroup = 0;
    public int totalFeedbackCount_CurrentGroup = 0;
    public int totalNoticeCount_AllGroup = 0;
    public int totalNoticeCount_CurrentGroup = 0;
    public int totalWorkOrderCount_AllGroup = 0;
    public int totalWorkOrderCount_CurrentGroup = 0;
    public int totalAppIconBadgeCount = 0;

    public NotificationCountResult(){}
}
