package unnamed;

final class RefreshTimeoutListener implements TimeoutListener {
  private final Browser pageManager;
  
  RefreshTimeoutListener(Browser manager) {
    this.pageManager = manager;
  }

  /**
   * Each callback is removed before the dialog check, so it fires at most once per schedule. While
   * a dialog is open it is rescheduled with the same delay.
   */
  public final void onTimeout(ScheduledTask task) {
    if (task != null) {
      PageData page = (PageData)Browser.getRefreshPages(this.pageManager).get(task.payload);
      if (page == null)
        return;
      Browser.getRefreshPages(this.pageManager).remove(task.payload);
      if (this.pageManager.quickInputOpen || this.pageManager.confirmOpen) {
        Browser.scheduleRefreshFor(this.pageManager, task.delay, page);
        return;
      }
      if (page.needsRefresh) {
        page.needsRefresh = false;
        String url = page.url;
        // The load goes through Browser.getInstance(), not pageManager.
        Browser.getInstance().load(url, null, false, "refresh");
      }
    }
  }
}
