package PribeNex;

import java.util.Timer;
import java.util.TimerTask;

// Runs one HttpTask at a time on a thread of its own; starting a task cancels the one before.
final class Loader
{
    // seconds a task may take before it is given up with an error
    private final int timeout;
    private final Timer timer;
    private HttpTask current;
    private TimerTask watch;

    Loader(final int timeout) {
        this.timeout = timeout;
        this.timer = new Timer();
    }

    synchronized void start(final HttpTask task) {
        // The running task and its timer are cancelled first, so only the newest task can call
        // back.
        this.cancel();
        this.current = task;
        this.watch = new TimerTask() {
            public void run() {
                task.timeout();
            }
        };
        // timeout is in seconds, e.g. 30 gives 30000 ms. task.timeout does nothing if the task has
        // already ended.
        this.timer.schedule(this.watch, this.timeout * 1000L);
        new Thread(task).start();
    }

    synchronized void cancel() {
        if (this.current != null) {
            this.current.cancel();
            this.current = null;
        }
        if (this.watch != null) {
            this.watch.cancel();
            this.watch = null;
        }
    }
}
