// Stand-in for the Paper API (io.papermc.paper.threadedregions.scheduler.AsyncScheduler): runs on the stand-in's
// tick thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.Scheduler;

public class AsyncScheduler {
    private final Scheduler queue;

    public AsyncScheduler(Scheduler queue) {
        this.queue = queue;
    }

    /**
     * Paper's AsyncScheduler starts the task at once on a separate thread; this stub only queues
     * it with no delay.
     */
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return ScheduledTask.schedule(queue, plugin, task, 0, 0);
    }
}
