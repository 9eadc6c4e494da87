// Stand-in for the Paper API (io.papermc.paper.threadedregions.scheduler.AsyncScheduler): runs on the stand-in's
// tick thread, times turned into ticks (50 ms = 1 tick).
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.Scheduler;

public class AsyncScheduler {
    private final Scheduler queue;

    public AsyncScheduler(Scheduler queue) {
        this.queue = queue;
    }

    private static long ticks(long time, TimeUnit unit) { return unit.toMillis(time) / 50; }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return ScheduledTask.schedule(queue, plugin, task, 0, 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        return ScheduledTask.schedule(queue, plugin, task, ticks(initialDelay, unit), Math.max(1, ticks(period, unit)));
    }
}
