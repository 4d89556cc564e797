/*
 * Shows a single status-bar notification, under one fixed id, about incoming content; tapping it
 * opens MainActivity. Two static flags form a small state machine. The first new-content call
 * shows "arriving", the first completion call switches the same notification to "arrived", and
 * cancel removes it and resets both flags. The public methods are synchronized on the class, so
 * the flags and the notification change together.
 */
package edu.mit.media.ie.shair.filesharing_app.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import edu.mit.media.ie.shair.filesharing_app.R;
import edu.mit.media.ie.shair.filesharing_app.activity.MainActivity;

public class NotificationUtil {

    private static final int NOTIFICATION_ID = 0;

    private static boolean isInProgress = false;
    private static boolean isComplete = false;

    /**
     * Reusing NOTIFICATION_ID replaces any notification already shown instead of adding another
     * one. FLAG_UPDATE_CURRENT reuses the pending intent with the new intent's extras. This method
     * is called only from the synchronized methods.
     */
    private static void notify(Context context) {
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.notification);
        builder.setContentTitle("ShAir");
        if (isComplete) {
            builder.setContentText("New content has arrived.");
        } else {
            builder.setContentText("New content is arriving.");
        }
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.from(context);
        taskStackBuilder.addParentStack(MainActivity.class);
        taskStackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
            taskStackBuilder.getPendingIntent(NOTIFICATION_ID,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.getNotification());
    }

    public static synchronized void notifyNewContent(Context context) {
        // Ignored once content is in progress or complete, so later arrivals before cancel cannot
        // turn "arrived" back into "arriving".
        if (!isInProgress && !isComplete) {
            isInProgress = true;
            notify(context);
        }
    }

    public static synchronized void notifyCompleteContent(Context context) {
        if (!isComplete) {
            isComplete  = true;
            notify(context);
        }
    }

    public static synchronized void cancel(Context context) {
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        isInProgress = false;
        isComplete = false;
    }
}
