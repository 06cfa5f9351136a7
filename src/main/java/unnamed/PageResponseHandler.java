/*
 * Routes network events for the browser's pending requests. It first finds the PendingRequest that
 * holds the request. On event 100 it decodes the body, parses it into a PageData, picks the page's
 * host and pushes the page onto the browser. Event 101 sends the request again, and event -1
 * reports a failure. Refresh responses are deferred while a dialog is open, are dropped once the
 * user has left that page, and skip the empty-content and page-error alerts.
 */
package unnamed;

import com.wellebex.me.midlet.Parser;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;

final class PageResponseHandler implements ResponseCallback {
  private final Browser pageManager;
  
  PageResponseHandler(Browser manager) {
    this.pageManager = manager;
  }

  /**
   * Invoked when an event occurs for one of the browser's pending requests.
   *
   * @param request  Request the event belongs to
   * @param event    Event that occurred
   * @param data     Response data
   * @param contentType  Content type passed to the content decoder together with the data
   * @param stage    Stage of a failure: 1 connect, 2 send, 3 receive
   * @param message  Error message for the response or event, if any
   */
  public final void onResponse(Request request, int event, byte[] data, String contentType, int stage, String message) {
    int count = Browser.getPendingRequests(pageManager).size();
    PendingRequest pending = null;
    // pending is reset after each miss, so it is still null after the loop when no entry's request
    // equals the request.
    for (int i = 0; i < count; i++) {
      pending = (PendingRequest)Browser.getPendingRequests(pageManager).elementAt(i);
      if (request.equals(pending.request))
        break;
      pending = null;
    }

    if (pending == null || pending.request == null)
      return;

    switch (event) {
    case 0:
      break;

    case 10:
      break;

    case 30:
      break;

    case 50:
      break;

    case 100:
      // Removed before any early return, so a completed request can no longer be matched.
      Browser.getPendingRequests(pageManager).removeElement(pending);
      boolean isRefresh = pending.action.equals("refresh");
      if (isRefresh) {
        // A refresh that arrives while a dialog is open is queued again as a refresh action
        // instead of replacing the screen.
        if (pageManager.quickInputOpen || pageManager.confirmOpen) {
          pageManager.handleAction("refresh(#system.sys-refresh)");
          return;
        }
        // A refresh result is dropped unless the current page's URL equals either the request's
        // source or its tag.
        if (!pageManager.currentPage.url.equals(request.target.source)
            && !pageManager.currentPage.url.equals(request.tag)
            )
          return;
      }

      if (message != null) {
        // Stage 1 offers an exit. Other errors alert only for non-refresh requests.
        if (stage == 1) {
          // Stage 1 is a connect failure. The alert gets 退出 as its only added command, and it is
          // shown even for refreshes.
          ExitAlert alert = new ExitAlert(this, "确认提示", "无法使用网络，请退出程序稍后再试！", null);
          alert.addCommand(new Command("退出", Command.BACK, 1));
          BackScreen.show(Parser.display, alert, null);
        } else if (!isRefresh) {
          Browser.showAlertFor(this.pageManager, "提示信息", message);
        }
        return;
      }
      Object[] decoded = new Object[2];
      // decodeContent fills slot 0 with the markup that gets parsed and slot 1 with the chart
      // data.
      Browser.decodeContent(contentType, data, decoded);
      byte[] html = (byte[])decoded[0];
      byte[] chartData = (byte[])decoded[1];

      if (html == null || html.length <= 0) {
        if (!isRefresh)
          Browser.showAlertFor(this.pageManager, "提示信息", "暂时没有内容，请稍后再试");
        return;
      }

      String total = this.pageManager.getRuntimeValue("brw_down", false);
      int num = 0;
      if (total != null && TextUtil.isNumeric(total))
        num += Integer.parseInt(total);
      // Adds the raw data length, not the decoded length, to the running total. For example, a
      // stored 1200 plus a 300-byte response stores 1500. A missing or non-numeric stored value
      // restarts the count at zero.
      num += data.length;

      this.pageManager.setRuntimeValue("brw_down", num + "");

      HtmlPageParser parser = new HtmlPageParser();
      ByteArrayInputStream in = new ByteArrayInputStream(html);
      PageData pageData = Browser.buildPageFor(this.pageManager, parser, in, request.target.source, chartData);
      if (pageData != null) {
        // Host precedence: the base parsed from the page, then the six pending host parts joined
        // by colons (used once, then cleared), then the current page's host, then the sys-curhost
        // setting.
        if (parser.pageBase != null) {
          pageData.host = parser.pageBase;
        } else if (Browser.getPendingHosts(pageManager) != null) {
          pageData.host = "" + Browser.getPendingHosts(pageManager)[0] + ":" + Browser.getPendingHosts(pageManager)[1] + ":" + Browser.getPendingHosts(pageManager)[2] + ":" + Browser.getPendingHosts(pageManager)[3] + ":" + Browser.getPendingHosts(pageManager)[4] + ":" + Browser.getPendingHosts(pageManager)[5];
          Browser.setPendingHosts(this.pageManager, null);
        } else if (this.pageManager.currentPage != null && this.pageManager.currentPage.host != null) {
          pageData.host = this.pageManager.currentPage.host;
        } else {
          pageData.host = this.pageManager.getSetting("sys-curhost");
        }
      } else if (!isRefresh) {
        Browser.showAlertFor(this.pageManager, "提示信息", "页面无内容或存在错误");
      }

      // The dialog and page checks run again after parsing, and this time the stream is closed and
      // the parser released before returning.
      if (isRefresh) {
        if (pageManager.quickInputOpen || pageManager.confirmOpen) {
          pageManager.handleAction("refresh(#system.sys-refresh)");
          try { in.close(); } catch (Exception error) {}
          parser.release();
          return;
        }
        if (!pageManager.currentPage.url.equals(request.target.source)
            && !pageManager.currentPage.url.equals(request.tag)
            ) {
          try { in.close(); } catch (Exception error) {}
          parser.release();
          return;
        }
      } else if (this.pageManager.currentPage != null && this.pageManager.currentPage.screen != null) {
        // For a normal load, the current screen's transition is ended before the new page is
        // pushed.
        this.pageManager.currentPage.screen.endTransition();
      }
      if (Browser.awaitingFirstPage)
        Browser.awaitingFirstPage = false;
      // The flag tells pushPageFor whether the request's action was "new".
      Browser.pushPageFor(this.pageManager, pageData, pending.action.equals("new"));
      try { in.close(); } catch (Exception error) {}
      parser.release();
      break;

    case 101:
      Browser.getPendingRequests(pageManager).removeElement(pending);
      // Sends the same source, body and tag again with the same action and cancel flag, and passes
      // this handler as the callback.
      pageManager.sendRequest(pending.action, request.target.source, request.body, pending.showCancel, this, request.tag);
      return;

    case -1:
      // Failures of refresh requests raise no alert.
      if (message != null && !pending.action.equals("refresh")) {
        Browser.showAlertFor(this.pageManager, "提示信息", "当前页面无法打开，请重试，并检查手机信号是否正常，或者退出程序后切换站点后再尝试。");
      }
      break;

    default:
      break;
    }
  }
  
  /**
   * Lets ExitAlert reach the browser held in the private field.
   */
  static Browser getPageManager(PageResponseHandler handler) {
    return handler.pageManager;
  }
}
