package unnamed;

/**
 * Detailed information on a pending request.
 */
public final class PendingRequest {

  /**
   * Current action associated with the URL.
   */
  public String action = "";

  /**
   * HTTP request associated with the URL.
   */
  public Request address = null;

  /**
   * Flag passed on when the request is sent again.
   */
  public boolean cacheable = true;


  /**
   * Creates a PendingRequest object.
   *
   * @param action     Current action associated with the URL
   * @param address    HTTP request associated with the URL
   * @param cacheable  Flag passed on when the request is sent again
   */
  public PendingRequest(Browser browser, String action, Request address, boolean cacheable) {
    // PageResponseHandler compares action with "refresh" and "new", so action must not be null.
    this.action = action;
    this.address = address;
    this.cacheable = cacheable;
  }
}
