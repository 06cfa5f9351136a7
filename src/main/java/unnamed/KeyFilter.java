/*
 * A test that decides whether a key code is accepted.
 */
package unnamed;

public interface KeyFilter {
    boolean accepts(int keyCode);
}
