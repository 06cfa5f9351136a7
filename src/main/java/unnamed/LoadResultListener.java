package unnamed;

final class LoadResultListener implements ResultListener {
  private final Browser browser;
  
  LoadResultListener(Browser browser) {
    this.browser = browser;
  }

  /**
   * Each page entry is removed before the dialog check, so it fires at most once per schedule.
   * While a dialog is open it is rescheduled with the same delay.
   */
  public final void onTimeout(ScheduledTask task) {
    if (task != null) {
      PageData page = (PageData)Browser.getRefreshPages(this.browser).get(task.payload);
      if (page == null)
        return;
      Browser.getRefreshPages(this.browser).remove(task.payload);
      if (this.browser.quickInputOpen || this.browser.confirmOpen) {
        Browser.scheduleRefreshFor(this.browser, task.delay, page);
        return;
      }
      if (page.needsRefresh) {
        page.needsRefresh = false;
        // The load goes through Browser.getInstance(), not this.browser.
        Browser.getInstance().load(page.url, null, false, "refresh");
      }
    }
  }
}
