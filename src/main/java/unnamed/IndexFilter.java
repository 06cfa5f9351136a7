package unnamed;

public interface IndexFilter {
  /**
   * Offered a key code the screen did not handle itself; answers true when it acted on it.
   */
  boolean accept(int keyCode);
}
