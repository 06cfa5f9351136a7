package unnamed;

/**
 * Message passed to EventListener.handleEvent. TabbedPanel sends kind 23 with itself as the
 * payload.
 */
public final class Event {
    public int kind;
    public byte code;
    public Object payload;

    public Event(final int kind, final byte code, final Object payload) {
    	super();
        this.kind = kind;
        this.code = code;
        this.payload = payload;
    }
}
