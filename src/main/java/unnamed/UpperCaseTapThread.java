package unnamed;

final class UpperCaseTapThread extends Thread {
  private final TextEditor meter;

  UpperCaseTapThread(TextEditor meter) {
    this.meter = meter;
  }

  public final void run() {
    while (TextEditor.isMultiTapActive(meter)) {
      long now;
      // After one second with no new tap, the pending multi-tap is cleared and its key, index and
      // time reset to zero.
      if ((now = System.currentTimeMillis()) - TextEditor.getLastTapTime(meter) >= 1000L) {
        TextEditor.clearMultiTap(meter, false);
        TextEditor.resetLastKey(meter, 0);
        TextEditor.resetTapIndex(meter, 0);
        TextEditor.resetLastTapTime(meter, 0L);
      }
    }
  }
}
