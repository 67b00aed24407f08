/*
 * Posts a system notification for a push payload. handleMessage turns the payload into a title and
 * text, and the raw payload and channel ride in the extras of an Intent that opens MainActivity
 * when the notification is tapped. On Android 8.0 and later a channel with id "1" is created
 * before posting; earlier versions use NotificationCompat with a priority instead. Both branches
 * give every notification an id from the current time.
 */
package me.welvelor.cos.widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;

import me.welvelor.cos.R;
import me.welvelor.cos.ui.MainActivity;
import me.welvelor.support.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification {

    private static final String TAG = PushNotification.class.getSimpleName();

    /**
     * 通知
     */
    public static void notify(Context context, String channel, String message) {
        // 8.0及以上使用通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "1" must match the id passed to the Builder on the next lines.
            // Creating a channel that already exists does not reset the importance it already has.
            NotificationChannel notificationChannel = new NotificationChannel("1", context.getString(R.string.app_name) + "_Channel", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
                Notification.Builder builder = new Notification.Builder(context, "1");
                // This content intent and title are defaults. Both are replaced further down,
                // because the last setter call wins.
                builder.setContentIntent(getDefaultIntent(context, Notification.FLAG_AUTO_CANCEL))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                        .setWhen(System.currentTimeMillis())
                        .setNumber(3)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                Pair<String, String> messagePair = handleMessage(message);
                LogUtil.d(TAG, messagePair.toString());
                // When the payload is not a recognised JSON object, the title becomes an empty
                // string and the text is the whole raw payload.
                builder.setContentTitle(messagePair.first);
                builder.setContentText(messagePair.second);

                Intent intent = new Intent(context, MainActivity.class);
                // The full raw payload is passed on, not the parsed title and text, so
                // MainActivity can parse it itself.
                intent.putExtra("Message", message);
                intent.putExtra("Channel", channel);
                // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity is brought to the front
                // with activities above it cleared, instead of a second instance being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Using the time in milliseconds as the id makes each notification separate
                // instead of replacing the previous one; the cast to int truncates, so two ids can
                // still collide. The id is the request code, so each keeps its own PendingIntent.
                int notificationId = (int) System.currentTimeMillis();
                // FLAG_UPDATE_CURRENT makes a PendingIntent that matches one already held take
                // this Intent's extras.
                builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                NotificationManager systemService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (systemService != null) {
                    systemService.notify(notificationId, builder.build());
                }
            }
        } else {
            // Before Android 8.0 there are no channels, so the builder takes only the context, and
            // setPriority replaces channel importance.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(getDefaultIntent(context, Notification.FLAG_AUTO_CANCEL))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round))
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            Pair<String, String> messagePair = handleMessage(message);
            LogUtil.d(TAG, messagePair.toString());
            builder.setContentTitle(messagePair.first);
            builder.setContentText(messagePair.second);

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("Message", message);
            intent.putExtra("Channel", channel);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Same time-based id scheme as the Android 8.0 branch, used both as request code and
            // as notification id.
            int notificationId = (int) System.currentTimeMillis();
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager systemService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (systemService != null) {
                systemService.notify(notificationId, builder.build());
            }
        }
    }

    /**
     * Every pushType, listed or not, goes through the same check: both "title" and "message" must
     * be present and non-empty. Examples: {"pushType":"CONSOLE_PUSH","title":"T","message":"M"}
     * gives ("T","M"). {"title":"T","message":"M"} has no pushType and gives ("", raw). Plain text
     * such as "hi" fails to parse and gives ("", "hi").
     */
    private static Pair<String, String> handleMessage(String message) {
        LogUtil.d(TAG, "Receive notification data: " + message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("pushType")) {
                String pushType = jsonObject.getString("pushType");
                switch (pushType) {
                    case "DEVICE_ALERT":
                    case "CONSOLE_PUSH":
                    case "REVERSE_AUTHORIZATION":
                    case "REVERSE_AUTHORIZATION_RESULT":
                    case "DEVICE_FORCEBIND":
                        if (jsonObject.has("message")
                                && jsonObject.has("title")
                                && !TextUtils.isEmpty(jsonObject.getString("title"))
                                && !TextUtils.isEmpty(jsonObject.getString("message"))) {
                            String title = jsonObject.getString("title");
                            String value = jsonObject.getString("message");
                            return new Pair<>(title, value);
                        } else {
                            LogUtil.e(TAG, "Push message has not title or message");
                        }
                        break;
                    default:
                        if (jsonObject.has("message")
                                && jsonObject.has("title")
                                && !TextUtils.isEmpty(jsonObject.getString("title"))
                                && !TextUtils.isEmpty(jsonObject.getString("message"))) {
                            String title = jsonObject.getString("title");
                            String value = jsonObject.getString("message");
                            return new Pair<>(title, value);
                        } else {
                            LogUtil.e(TAG, "Push message has not title or message");
                        }
                        break;
                }
            }
        } catch (JSONException ex) {
            LogUtil.e(TAG, "Push message body does not meet the requirements:" + message);
            ex.printStackTrace();
        }
        // Shared fallback for a missing pushType, a missing or empty field, and unparsable JSON.
        return new Pair<>("", message);
    }

    private static PendingIntent getDefaultIntent(Context context, int flags) {
        // An empty Intent that serves only as a placeholder.
        return PendingIntent.getActivity(context, 1, new Intent(), flags);
    }
}
