// Stand-in for the Paper API (org.bukkit.scheduler.BukkitScheduler): sync and "async" tasks all run on the
// stand-in's tick thread, delays and periods in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import standin.Scheduler;

public class BukkitScheduler {
    private final Scheduler queue;

    public BukkitScheduler(Scheduler queue) {
        this.queue = queue;
    }

    private BukkitTask add(Plugin plugin, Runnable task, long delay, long period) {
        Scheduler.Job job = queue.add(plugin, delay, period);
        job.action(task);
        return new BukkitTask(job);
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, 0, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }
    /**
     * A period of zero or less repeats every tick here; Paper also turns zero into one but runs a
     * negative period only once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }
}
