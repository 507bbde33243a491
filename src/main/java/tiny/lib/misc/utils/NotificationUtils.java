package tiny.lib.misc.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class for quick work with notification system.
 * Contains notification tune for {@link NotificationCompat} only;
 *
 * @see android.support.v4.app.NotificationCompat
 */
public class NotificationUtils {
    public static final int DEFAULT_NOTIFICATION_ID = 262143;

    /**
     * Create default initialized {@link Notification}, using by internal methods.
     *
     * @param context current context to work with.
     * @param iconId  resource ID of typical icon.
     * @param tickerText   text for ticker (in status bar).
     * @param contentTitle context title text.
     * @param contextMessage  context text.
     * @param pendingIntent  optional if {@code null} is passed then a broadcast
     *                       pending intent with a placeholder action is used
     * @return not null notification instance
     */
    @NotNull
    public static Notification createNotification(@NotNull final Context context, final int iconId, @Nullable final String tickerText,
                                                  @NotNull final CharSequence contentTitle, @NotNull final CharSequence contextMessage,
                                                  @Nullable final PendingIntent pendingIntent) {
        final Notification retNotification = new Notification(iconId, tickerText, System.currentTimeMillis());
        PendingIntent finalIntent = pendingIntent;
        if (pendingIntent == null) {
            // Every null-intent call builds the same placeholder broadcast with request code 0 and
            // FLAG_UPDATE_CURRENT, so all such notifications share one PendingIntent.
            finalIntent = PendingIntent.getBroadcast(context, 0, new Intent("faked.unknown.pending.intent.action"), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        final Notification notification = new NotificationCompat.Builder(context)
          .setSmallIcon(iconId)
          .setTicker(tickerText)
          .setContentTitle(contentTitle)
          .setContentText(contextMessage)
          .setContentIntent(finalIntent)
            .build();
        return notification;
    }

    /**
     * Create and push notification to status bar.
     *
     * @param context current context to work with.
     * @param notificationId a value of unique notification ID.
     * @param notificationKey optional notification <i>tag</i>, may be {@code null}.
     * @param iconId  resource ID of typical icon.
     * @param tickerText optional text for ticker (in status bar).
     * @param contentTitle context title text.
     * @param contentMessage context text.
     * @param pendingIntent  optional if {@code null} is passed then a broadcast
     *                       pending intent with a placeholder action is used
     * @return not null notification instance
     */
    @NotNull
    public static Notification notify(@NotNull final Context context,
                                      final int notificationId,
                                      @Nullable final String notificationKey,
                                      final int iconId,
                                      @Nullable final String tickerText,
                                      @NotNull final CharSequence contentTitle,
                                      @NotNull final CharSequence contentMessage,
                                      @Nullable final PendingIntent pendingIntent) {
        final Notification notification =
                createNotification(context, iconId, tickerText, contentTitle, contentMessage, pendingIntent);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag and id together identify the notification. Posting the same pair again replaces the
        // earlier one; a null tag leaves only the id.
        manager.notify(notificationKey, notificationId, notification);
        return notification;
    }

    /**
     * Create and push notification to status bar with specifying resource IDs for all required strings.
     *
     * @param context current context to work with.
     * @param notificationId a value of unique notification ID.
     * @param notificationKey optional notification <i>tag</i>.
     *                 See {@link Notification} class, may be {@code null}.
     * @param iconId  resource ID of typical icon.
     * @param tickerStrResId optional resource ID of string for ticker (in status bar), {@code 0} for none.
     * @param contentTitleStrResId resource ID of string for context title text.
     * @param contextMessageStrResId resource ID of string for context text.
     * @param pendingIntent  optional if {@code null} is passed then a broadcast
     *                       pending intent with a placeholder action is used
     * @return not null notification instance
     */
    @NotNull
    public static Notification notify(@NotNull final Context context,
                                      final int notificationId,
                                      @Nullable final String notificationKey,
                                      final int iconId,
                                      final int tickerStrResId,
                                      final int contentTitleStrResId,
                                      final int contextMessageStrResId,
                                      @Nullable final PendingIntent pendingIntent) {
        final Notification notification =
                createNotification(context, iconId,
                        tickerStrResId != 0 ? context.getString(tickerStrResId) : null,
                                   context.getString(contentTitleStrResId),
                                   context.getString(contextMessageStrResId),
                        pendingIntent);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationKey, notificationId, notification);
        return notification;
    }

    /**
     * Create and push notification to status bar.
     *
     * @param context current context to work with.
     * @param notificationId a value of unique notification ID.
     * @param iconId  resource ID of typical icon.
     * @param contentTitle   context title text.
     * @param contentMessage   context text.
     * @param pendingIntent  optional if {@code null} is passed then a broadcast
     *                       pending intent with a placeholder action is used
     * @return generated notification
     */
    @NotNull
    public static Notification notify(@NotNull final Context context, final int notificationId,
                                      final int iconId, @NotNull final CharSequence contentTitle, @NotNull final CharSequence contentMessage,
                                      @Nullable final PendingIntent pendingIntent) {
        // No tag and no ticker, so notifications with the same id replace each other.
        return notify(context, notificationId,
                   null,
                   iconId,
                   null,
                   contentTitle,
                   contentMessage,
                   pendingIntent);
    }

    /**
     * Create and push notification to status bar with specifying resource IDs for all required strings.
     *
     * @param context current context to work with.
     * @param notificationId a value of unique notification ID.
     * @param iconId  resource ID of typical icon.
     * @param contentTitleStrResId resource ID of string for context title text.
     * @param contentMessageStrResId resource ID of string for context text.
     * @param pendingIntent  optional if {@code null} is passed then a broadcast
     *                       pending intent with a placeholder action is used
     * @return generated notification
     */
    @NotNull
    public static Notification notify(@NotNull final Context context, final int notificationId, final int iconId,
                                      final int contentTitleStrResId, final int contentMessageStrResId,
                                      @Nullable final PendingIntent pendingIntent) {
        // A ticker resource id of 0 means no ticker text.
        return notify(context, notificationId,
                      null,
                      iconId,
                      0,
                      contentTitleStrResId,
                      contentMessageStrResId,
                      pendingIntent);
    }

    /**
     * Cancels a previously shown notification with the given ID.
     *
     * @param context current context to work with.
     * @param notificationId ID of the notification to cancel.
     */
    public static void cancel(@NotNull final Context context, int notificationId){
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel(id) removes only the notification posted with a null tag. Tagged notifications
        // need cancel(tag, id).
        manager.cancel(notificationId);
    }
}
