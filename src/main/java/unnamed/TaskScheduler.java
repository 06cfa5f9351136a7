/*
 * Background thread that ticks every 100 ms and advances each queued ScheduledTask. It calls
 * onTimeout for each task whose elapsed time reaches its delay, then drops those tasks. Tasks join
 * through addTask, and shutdown ends the loop after the current pass.
 */
package unnamed;

import java.util.Vector;

public final class TaskScheduler extends Thread {

    private Vector tasks = new Vector();
    /**
     * Volatile, so a shutdown called from another thread is seen by the loop.
     */
    private volatile boolean running = true;

    public final void run() {
        while (running) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
            Vector expired = new Vector();
            for (int i = 0; i < tasks.size(); i++) {
                ScheduledTask task = (ScheduledTask)tasks.elementAt(i);
                if (task != null) {
                    task.elapsed = task.elapsed + 100;
                    // A delay of 250 fires on the third tick, at elapsed 300; a delay of zero or
                    // less fires on the first tick.
                    if (task.elapsed >= task.delay) {
                        expired.addElement(task);
                        if (task.listener != null) {
                            task.listener.onTimeout(task);
                        }
                    }
                }
            }
            // Removal waits until after the scan so that indexes do not shift during the loop.
            int expiredCount = expired.size();
            if (expiredCount > 0) {
                for (int i = 0; i < expiredCount; i++) {
                    tasks.removeElement(expired.elementAt(i));
                }
            }
        }
    }

    public final void addTask(ScheduledTask task) {
        tasks.addElement(task);
    }

    public final void clearTasks() {
        tasks.removeAllElements();
    }

    public final void shutdown() {
        running = false;
    }
}
