// Stand-in server part: the one task queue behind every Bukkit and Paper scheduler, run on the tick thread.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class Scheduler {
    /** One scheduled task: runs at a tick, then every period ticks when period > 0. */
    public static final class Job {
        private final int id;
        private final Plugin plugin;
        private final long period;
        private long runAt;
        private Runnable action;
        private boolean cancelled;
        private boolean done;

        private Job(int id, Plugin plugin, long runAt, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runAt = runAt;
            this.period = period;
        }

        public Plugin plugin() { return plugin; }
        public boolean isCancelled() { return cancelled; }
        public boolean isDone() { return done; }
        public void cancel() { cancelled = true; }
        public void action(Runnable action) { this.action = action; }
    }

    private final List<Job> jobs = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    public Job add(Plugin plugin, long delay, long period) {
        Job job = new Job(nextId++, plugin, currentTick + Math.max(0, delay), Math.max(0, period));
        jobs.add(job);
        return job;
    }

    public void cancelAll(Plugin plugin) { jobs.forEach(j -> { if (j.plugin == plugin) j.cancel(); }); }

    /** Advances one tick and runs what is due. */
    public void tick() {
        currentTick++;
        runDue();
    }

    /** Runs every task due by now, also those that the tasks schedule for now. */
    public void runDue() {
        for (int round = 0; round < 1000; round++) {
            jobs.removeIf(j -> j.cancelled || j.done);
            List<Job> due = new ArrayList<>();
            for (Job j : jobs) if (j.runAt <= currentTick && j.action != null) due.add(j);
            if (due.isEmpty()) return;
            due.sort(Comparator.comparingLong((Job j) -> j.runAt).thenComparingInt(j -> j.id));
            for (Job job : due) {
                if (job.cancelled) continue;
                if (job.period > 0) job.runAt = currentTick + job.period;
                else job.done = true;
                try {
                    job.action.run();
                } catch (Throwable t) {
                    StandInServer.get().printError("[server] Task #" + job.id + " for " + (job.plugin == null ? "server" : job.plugin.getName()) + " generated an exception", t);
                }
            }
        }
    }
}
