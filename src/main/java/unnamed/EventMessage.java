package unnamed;

/**
 * Mutable holder for a kind code, a flag byte and any payload.
 */
public final class EventMessage {
  public int kind;
  public byte flag;
  public Object payload;

  public EventMessage(int kind, byte flag, Object payload) {
    this.kind = kind;
    this.flag = flag;
    this.payload = payload;
  }
}
