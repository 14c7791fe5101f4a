// Stand-in for Velocity's API: runs tasks on the proxy's one thread
package com.velocitypowered.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public record Scheduler(ScheduledExecutorService executor) {
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return (time, unit) -> () -> executor.scheduleAtFixedRate(task, 0, time, unit);
    }

    public interface TaskBuilder {
        Task repeat(long time, TimeUnit unit);
    }

    public interface Task {
        void schedule();
    }
}
