package unnamed;

/**
 * Message passed to EventListener.handleEvent. TabbedPanel sends type and code 23 with itself as
 * the payload.
 */
public final class Event {
    public int sourceType;
    public byte code;
    public Object payload;

    public Event(final int sourceType, final byte code, final Object payload) {
    	super();
        this.sourceType = sourceType;
        this.code = code;
        this.payload = payload;
    }
}
