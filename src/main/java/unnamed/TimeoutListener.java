package unnamed;

/**
 * Told by TaskScheduler when a ScheduledTask's delay has run out.
 */
public interface TimeoutListener {

    void onTimeout(ScheduledTask task);
}
