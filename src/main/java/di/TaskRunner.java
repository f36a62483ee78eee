/*
 * Immutable pairing of a Scheduler with an ExecutorService; it submits no tasks and never shuts
 * the executor down.
 */
package di;

import common.Scheduler;
import java.util.concurrent.ExecutorService;

public final class TaskRunner {
    public final Scheduler scheduler;
    public final ExecutorService executor;

    public TaskRunner(final Scheduler scheduler, final ExecutorService executor) {
        this.scheduler = scheduler;
        this.executor = executor;
    }
}
