/*
 * Callback contract through which a component receives each dispatched EventMessage.
 */
package unnamed;

public interface EventListener {
  /**
   * 当某个需要传递事件的事情发生时被调用
   */
  void onEvent(EventMessage event);
}
