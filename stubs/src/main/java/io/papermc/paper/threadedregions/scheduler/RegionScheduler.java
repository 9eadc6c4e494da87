// Stand-in for the Paper API (io.papermc.paper.threadedregions.scheduler.RegionScheduler): the stand-in's one queue.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

import standin.Scheduler;

public class RegionScheduler {
    private final Scheduler queue;

    public RegionScheduler(Scheduler queue) {
        this.queue = queue;
    }

    /**
     * Location ignored: one queue, unlike Paper's per-region scheduling.
     */
    public void execute(Plugin plugin, Location location, Runnable run) { queue.add(plugin, 0, 0).action(run); }

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return ScheduledTask.schedule(queue, plugin, task, 0, 0);
    }
}
