// Stand-in for the library life.knowledge4.videotrimmer (not served by any registry here),
// written from the callers in this tree: only the members they use.
package life.knowledge4.videotrimmer.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on background threads, after an optional delay. Tasks that name the same serial run
 * one after another in the order given; other tasks run in parallel.
 */
public final class BackgroundExecutor {

    private static final ScheduledExecutorService EXECUTOR =
            Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors());
    private static final List<Task> QUEUE = new ArrayList<>();

    private BackgroundExecutor() {
    }

    public static synchronized void execute(Task task) {
        if (task.serial != null && hasSerialRunning(task.serial)) {
            QUEUE.add(task);
            return;
        }
        start(task);
    }

    private static void start(final Task task) {
        task.running = true;
        if (task.serial != null) {
            QUEUE.add(task);
        }
        EXECUTOR.schedule(task, Math.max(0L, task.delay), TimeUnit.MILLISECONDS);
    }

    private static boolean hasSerialRunning(String serial) {
        for (Task task : QUEUE) {
            if (task.running && serial.equals(task.serial)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized void finished(Task finished) {
        QUEUE.remove(finished);
        if (finished.serial == null) {
            return;
        }
        for (Task task : QUEUE) {
            if (!task.running && finished.serial.equals(task.serial)) {
                QUEUE.remove(task);
                start(task);
                return;
            }
        }
    }

    public abstract static class Task implements Runnable {
        private final String id;
        private final long delay;
        private final String serial;
        private boolean running;

        /**
         * @param id     a name for the task
         * @param delay  milliseconds to wait before running
         * @param serial tasks with the same non-null serial run one at a time
         */
        public Task(String id, long delay, String serial) {
            this.id = id;
            this.delay = delay;
            this.serial = serial;
        }

        @Override
        public void run() {
            try {
                execute();
            } finally {
                finished(this);
            }
        }

        public abstract void execute();
    }
}
