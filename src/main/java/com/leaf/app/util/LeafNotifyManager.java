/*
 * Extends NotifyManager with two helpers. One mirrors the total badge count onto the launcher icon
 * through ShortcutBadger. The other posts a notification for a store advertisement that opens
 * either the store page or an advertisement popup, and records the advertisement in history as
 * published before the notification is posted.
 */
package com.leaf.app.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.leaf.app.beacon.BeaconAdvertisementPopupActivity;
import com.leaf.app.obj.NotificationCountResult;
import com.leaf.app.store.ViewStoreActivity;

import java.io.File;

import me.leolin.shortcutbadger.ShortcutBadger;

public class LeafNotifyManager extends NotifyManager {

    public static void updateAppIconBadgeNotificationCount(Context ctx) {
        NotificationCountResult res = NotifyManager.getNotificationCountResult(ctx, 0);

        try {
            ShortcutBadger.applyCount(ctx, res.totalAppIconBadgeCount);
            // After applying a count of zero, the badge is also removed outright.
            if (res.totalAppIconBadgeCount == 0) {
                ShortcutBadger.removeCount(ctx);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void notifyStoreAdvertisement(Context ctx, String storeName, String content, File attachment, int storeId, int productId, boolean allowOrder, int advertisementId, String advertisementRequestId) {
        Intent intent;

        // The same per-store id serves as both the PendingIntent request code and the notification
        // id. A newer advertisement from a store therefore replaces the earlier notification, and
        // FLAG_UPDATE_CURRENT overwrites the earlier intent's extras.
        int id = ("store-ads-"+storeId).hashCode();

        // Without an image, a tap goes straight to the store and product. With one, it opens the
        // popup carrying every advertisement detail.
        if (attachment == null) {
            intent = new Intent(ctx, ViewStoreActivity.class);

            intent.putExtra("storeid", storeId);
            intent.putExtra("productid", productId);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        }else {

            intent = new Intent(ctx, BeaconAdvertisementPopupActivity.class);
            intent.putExtra("advertisement_photo", attachment.getAbsolutePath());
            intent.putExtra("storeid", storeId);
            intent.putExtra("productid", productId);
            intent.putExtra("storename", storeName);
            intent.putExtra("description", content);
            intent.putExtra("advertisement_requestid", advertisementRequestId);
            intent.putExtra("advertisementid", advertisementId);
            intent.putExtra("alloworder", allowOrder);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        //save to advertisement history
        BeaconAdvertisementPopupActivity.insertAdvertisementHistory(ctx, advertisementId, advertisementRequestId, "published");

        PendingIntent pIntent = PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notification = getDefaultNotificationBuilder(ctx, content)
                .setContentTitle(storeName)
                .setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification.build());
    }
}
