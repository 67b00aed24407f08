package me.welvelor.support.event;

/**
 * A pushed message, posted sticky so it waits for the main page.
 */
public class PushMessageEvent {

    /**
     * Both fields are final, so a sticky copy reads as it was posted.
     */
    private final String mChannel;
    private final String mContent;

    public PushMessageEvent(String channel, String content) {
        mChannel = channel;
        mContent = content;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getContent() {
        return mContent;
    }
}
