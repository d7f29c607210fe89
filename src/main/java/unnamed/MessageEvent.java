package unnamed;

/**
 * EventBus message. Type 1: open the message (a URL) in the browser; 2: the download list
 * changed; 4: restored downloads are ready.
 */
public class MessageEvent {
    public final String message;
    public final int type;

    public MessageEvent(String message, int type) {
        this.message = message;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }
}
