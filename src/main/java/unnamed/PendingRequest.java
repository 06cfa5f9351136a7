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
  public Request request = null;

  /**
   * Whether the cancel command is shown; passed on when the request is sent again.
   */
  public boolean showCancel = true;


  /**
   * Creates a PendingRequest object.
   *
   * @param action     Current action associated with the URL
   * @param request    HTTP request associated with the URL
   * @param showCancel Whether the cancel command is shown; passed on when the request is sent again
   */
  public PendingRequest(Browser browser, String action, Request request, boolean showCancel) {
    // PageResponseHandler compares action with "refresh" and "new", so action must not be null.
    this.action = action;
    this.request = request;
    this.showCancel = showCancel;
  }
}
