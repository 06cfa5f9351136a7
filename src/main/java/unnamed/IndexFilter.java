package unnamed;

public interface IndexFilter {
  /**
   * A single test on an integer index, answered true or false.
   */
  boolean accept(int index);
}
