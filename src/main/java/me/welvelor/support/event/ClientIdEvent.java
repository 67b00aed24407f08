package me.welvelor.support.event;

/**
 * The client id a push channel handed out, posted sticky for the page.
 */
public class ClientIdEvent {

    /**
     * Both fields are final, so a sticky copy reads as it was posted.
     */
    private final String mClientId;
    private final String mChannel;

    public ClientIdEvent(String clientId, String channel) {
        mClientId = clientId;
        mChannel = channel;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getChannel() {
        return mChannel;
    }
}
