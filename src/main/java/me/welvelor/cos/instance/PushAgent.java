package me.welvelor.cos.instance;

import android.content.Context;

import com.push.PushClient;

import org.greenrobot.eventbus.EventBus;

import me.welvelor.cos.widget.PushNotification;
import me.welvelor.support.event.ClientIdEvent;
import me.welvelor.support.event.PushMessageEvent;
import me.welvelor.support.utils.Constants;
import me.welvelor.support.utils.LogUtil;

/**
 * Joins the app to the push service: the client id and the pushed messages go on the event bus.
 */
public class PushAgent {

    private static final String TAG = PushAgent.class.getSimpleName();
    private static final String CHANNEL = Constants.PUSH_GETUI;

    public static void initialize(Context context) {
        // Application context, because the receiver outlives any activity that was passed in.
        final Context appContext = context.getApplicationContext();
        PushClient.register(appContext, CHANNEL, new PushClient.Receiver() {
            @Override
            public void onMessage(String message) {
                LogUtil.d(TAG, "Push message: " + message);
                // Sticky, so a message that arrives before the main page is held for it.
                EventBus.getDefault().postSticky(new PushMessageEvent(CHANNEL, message));
                // The notification is shown whether or not a page took the event.
                PushNotification.notify(appContext, CHANNEL, message);
            }
        });
    }

    public static void getToken(Context context) {
        // Whatever comes back is posted as is, without any check.
        String clientId = PushClient.getClientId(context.getApplicationContext(), CHANNEL);
        LogUtil.d(TAG, "Client id: " + clientId);
        // Sticky for the same reason as the messages: a subscriber that registers later still gets
        // the latest id.
        EventBus.getDefault().postSticky(new ClientIdEvent(clientId, CHANNEL));
    }
}
