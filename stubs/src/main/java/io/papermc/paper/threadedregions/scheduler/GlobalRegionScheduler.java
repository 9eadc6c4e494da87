// Stand-in for the Paper API (io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler): the stand-in's one queue.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.Scheduler;

public class GlobalRegionScheduler {
    private final Scheduler queue;

    public GlobalRegionScheduler(Scheduler queue) {
        this.queue = queue;
    }

    public void execute(Plugin plugin, Runnable run) { queue.add(plugin, 0, 0).action(run); }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return ScheduledTask.schedule(queue, plugin, task, 0, 0); }

    /**
     * Paper throws IllegalArgumentException when either tick count is below one; this stub passes
     * any value on unchecked.
     */
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return ScheduledTask.schedule(queue, plugin, task, initialDelayTicks, periodTicks);
    }
}
