package unnamed;

/**
 * Mutable holder for the sender's type, an event code and any payload.
 */
public final class EventMessage {
  public int sourceType;
  public byte code;
  public Object payload;

  public EventMessage(int sourceType, byte code, Object payload) {
    this.sourceType = sourceType;
    this.code = code;
    this.payload = payload;
  }
}
