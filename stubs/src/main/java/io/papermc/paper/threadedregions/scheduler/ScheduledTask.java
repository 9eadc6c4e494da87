// Stand-in for the Paper API (io.papermc.paper.threadedregions.scheduler.ScheduledTask): a task of the stand-in's queue.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.Scheduler;

public class ScheduledTask {
    public enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, ALREADY_EXECUTED }

    private final Scheduler.Job job;

    private ScheduledTask(Scheduler.Job job) {
        this.job = job;
    }

    public boolean isCancelled() { return job.isCancelled(); }

    public CancelledState cancel() {
        if (job.isCancelled()) return CancelledState.CANCELLED_ALREADY;
        if (job.isDone()) return CancelledState.ALREADY_EXECUTED;
        job.cancel();
        return CancelledState.CANCELLED_BY_CALLER;
    }

    /** Stand-in: puts a task in the queue; its action gets this task. */
    public static ScheduledTask schedule(Scheduler queue, Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        Scheduler.Job job = queue.add(plugin, delay, period);
        ScheduledTask scheduled = new ScheduledTask(job);
        job.action(() -> task.accept(scheduled));
        return scheduled;
    }
}
