package unnamed;

final class LowerCaseTapThread extends Thread {
  private final TextEditor meter;

  LowerCaseTapThread(TextEditor meter) {
    this.meter = meter;
  }

  public final void run() {
    while (TextEditor.isMultiTapActive(meter)) {
      long now;
      // Once a full second passes with no new tap, the pending multi-tap is dropped and its key,
      // index and time are zeroed.
      if ((now = System.currentTimeMillis()) - TextEditor.getLastTapTime(meter) >= 1000L) {
        TextEditor.clearMultiTap(meter, false);
        TextEditor.resetLastKey(meter, 0);
        TextEditor.resetTapIndex(meter, 0);
        TextEditor.resetLastTapTime(meter, 0L);
      }
    }
  }
}
