// Stand-in for the Bukkit scheduler (org.bukkit.scheduler.BukkitScheduler), driven by the server tick.
package standin;

import java.util.Map;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger(), threads = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentSkipListMap<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    StandInScheduler(StandInServer server) { this.server = server; }

    /** Due at server tick nextRun (delay counted in ticks, at least 1); sync ones run on the main thread, async ones on the pool. */
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            // Bukkit throws IllegalPluginAccessException here; this stub throws
            // IllegalStateException, so code that catches the Bukkit type will not see it.
            if (!owner.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
            this.owner = owner; this.body = body; this.sync = sync; this.period = period;
            nextRun = server.currentTick() + Math.max(1, delay);
            tasks.put(id, this);
        }

        void execute() {
            try { body.run(); }
            catch (Throwable t) { owner.getLogger().log(Level.WARNING, "Plugin " + owner.getName() + " generated an exception while executing task " + id, t); }
        }

        public int getTaskId() { return id; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelled = true; tasks.remove(id); }
    }

    void mainThreadHeartbeat(long tick) {
        for (Task t : tasks.values()) {
            if (t.cancelled || t.nextRun > tick) continue;
            if (t.period > 0) t.nextRun = tick + t.period; else tasks.remove(t.id);
            if (t.sync) t.execute(); else async.execute(() -> { if (!t.cancelled) t.execute(); });
        }
    }

    void cancelTasks(Plugin p) { tasks.values().stream().filter(t -> t.owner == p).forEach(Task::cancel); }

    void shutdown() {
        tasks.values().forEach(Task::cancel);
        async.shutdown();
        try { if (!async.awaitTermination(5, TimeUnit.SECONDS)) async.shutdownNow(); }
        catch (InterruptedException e) { async.shutdownNow(); Thread.currentThread().interrupt(); }
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return new Task(p, r, true, 0, 0); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return new Task(p, r, false, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return new Task(p, r, true, delay, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return new Task(p, r, false, delay, 0); }
    /**
     * A negative period repeats every tick here, whereas CraftBukkit turns a negative period into
     * a one-shot task and raises only a zero period to 1.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return new Task(p, r, true, delay, Math.max(1, period)); }
}
