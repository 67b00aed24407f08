package me.welvelor.cos.event;

/**
 * A notification for the main page, posted on the event bus.
 */
public class NotificationEvent {

    /**
     * Final, so subscribers that share one event cannot change it for each other.
     */
    private final String mChannel;
    private final String mData;

    public NotificationEvent(String channel, String data) {
        mChannel = channel;
        mData = data;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getData() {
        return mData;
    }
}
