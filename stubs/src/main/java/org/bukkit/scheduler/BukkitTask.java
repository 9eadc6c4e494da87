// Stand-in for the Paper API (org.bukkit.scheduler.BukkitTask): a task of the stand-in's single queue.
package org.bukkit.scheduler;

import standin.Scheduler;

public class BukkitTask {
    private final Scheduler.Job job;

    public BukkitTask(Scheduler.Job job) {
        this.job = job;
    }

    public boolean isCancelled() { return job.isCancelled(); }
    public void cancel() { job.cancel(); }
}
