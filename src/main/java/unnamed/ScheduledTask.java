/*
 * Timer entry: TaskScheduler raises elapsed by 100 per tick and calls the listener's onTimeout
 * once elapsed reaches delay.
 */
package unnamed;

public final class ScheduledTask {

    public Object payload;
    public ResultListener listener;
    public int delay;
    public int elapsed;

    public ScheduledTask(ResultListener listener, int delay, Object payload) {
        this.payload = payload;
        this.listener = listener;
        this.delay = delay;
        this.elapsed = 0;
    }
}
