/*
 * Shows one notification with the app's own icon, the given title, text and tap intent. Sound and
 * vibration use the system defaults when asked for.
 */
package com.torrobex.sdk.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {
  
  public static void notify(Context ctx, String title, String content, boolean autoCancel, boolean sound, boolean vibrate, PendingIntent intent) {
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx);
    b.setSmallIcon(ctx.getApplicationInfo().icon);
    b.setContentTitle(title);
    b.setContentText(content);
    b.setAutoCancel(autoCancel);

    if (sound || vibrate) {
      int defaults = 0;
      if (sound) {
        defaults |= Notification.DEFAULT_SOUND;
      }

      if (vibrate) {
        defaults |= Notification.DEFAULT_VIBRATE;
      }
      b.setDefaults(defaults);
    }

    b.setContentIntent(intent).build();

    final int FIXED_NOTIFICATION_SEQUENCE = 100;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting under the same id each time replaces whatever this helper showed before, so at most
    // one of its notifications is visible.
    nm.notify(FIXED_NOTIFICATION_SEQUENCE, b.build());
  }
}
