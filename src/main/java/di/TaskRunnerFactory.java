/*
 * Dagger factory that builds a TaskRunner from a Scheduler and an ExecutorService, obtaining both
 * from providers each time get() runs.
 */
package di;

import common.Scheduler;
import java.util.concurrent.ExecutorService;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class TaskRunnerFactory implements Factory<TaskRunner> {
    private final Provider<Scheduler> schedulerProvider;

    /**
     * The factory only passes on the executor that the provider returns, and nothing here shuts it
     * down.
     */
    private final Provider<ExecutorService> executorProvider;

    public TaskRunnerFactory(final Provider<Scheduler> schedulerProvider,
                             final Provider<ExecutorService> executorProvider) {
        this.schedulerProvider = schedulerProvider;
        this.executorProvider = executorProvider;
    }

    public static TaskRunnerFactory create(final Provider<Scheduler> schedulerProvider,
                                           final Provider<ExecutorService> executorProvider) {
        return new TaskRunnerFactory(schedulerProvider, executorProvider);
    }

    public static TaskRunner newInstance(final Scheduler scheduler,
                                         final ExecutorService executor) {
        return new TaskRunner(scheduler, executor);
    }

    @Override
    public TaskRunner get() {
        // The Scheduler is resolved before the executor, and each call returns a new TaskRunner.
        return newInstance(schedulerProvider.get(), executorProvider.get());
    }
}
