/*
 * Watches a TextEditor while its multi-tap state is active and, once 1000 ms pass after the last
 * tap, clears multi-tap and zeroes the last key, tap index and tap time.
 */
package unnamed;

final class SpeedWindowResetThread extends Thread {
  private final TextEditor editor;

  SpeedWindowResetThread(TextEditor editor) {
    this.editor = editor;
  }

  public final void run() {
    while (TextEditor.isMultiTapActive(editor)) {
      long now;
      if ((now = System.currentTimeMillis()) - TextEditor.getLastTapTime(editor) >= 1000L) {
        TextEditor.clearMultiTap(editor, false);
        TextEditor.resetLastKey(editor, 0);
        TextEditor.resetTapIndex(editor, 0);
        TextEditor.resetLastTapTime(editor, 0L);
      }
    }
  }
}
