package unnamed;

/**
 * Told by TaskScheduler when a ScheduledTask's delay has run out.
 */
public interface ResultListener {

    void onTimeout(ScheduledTask task);
}
