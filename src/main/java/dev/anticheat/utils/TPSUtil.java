/*
 * Measures the server's real tick rate with a one-tick repeating task and turns it into the lag
 * figures the checks read. The rate is the average over the last SAMPLES tick intervals, capped at
 * 20. The task is started by the first call from an enabled plugin, since every check asks before
 * it measures anything. Until enough ticks are sampled the server counts as running at full speed.
 */
package dev.anticheat.utils;

import dev.anticheat.AntiCheatPlugin;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public final class TPSUtil {

    private static final int    SAMPLES          = 40;
    private static final double FULL_TPS         = 20.0;
    /** Below this many ticks per second every check skips. */
    private static final double SEVERE_LAG_TPS   = 12.0;
    /** Thresholds are never scaled by more than this. */
    private static final double MAX_COMPENSATION = 3.0;

    private static final long[] intervals = new long[SAMPLES];
    private static int        sampled;
    private static int        next;
    private static long       lastTickNanos;
    private static BukkitTask task;

    private TPSUtil() {}

    /** Ticks per second over the last SAMPLES ticks, at most 20. */
    public static synchronized double getTPS() {
        ensureStarted();
        if (sampled < SAMPLES) return FULL_TPS;
        long total = 0;
        for (long interval : intervals) total += interval;
        double tps = SAMPLES * 1_000_000_000.0 / Math.max(1L, total);
        return Math.min(FULL_TPS, tps);
    }

    public static boolean isSeverelyLagging() {
        return getTPS() < SEVERE_LAG_TPS;
    }

    /** 1.0 at full speed, larger as the tick rate falls (20 / TPS, capped). */
    public static double lagCompensationFactor() {
        return Math.min(MAX_COMPENSATION, FULL_TPS / Math.max(1.0, getTPS()));
    }

    private static void ensureStarted() {
        if (task != null && !task.isCancelled()) return;
        AntiCheatPlugin plugin = AntiCheatPlugin.getInstance();
        if (plugin == null || !plugin.isEnabled()) return;
        sampled = 0;
        next = 0;
        lastTickNanos = 0L;
        task = Bukkit.getScheduler().runTaskTimer(plugin, TPSUtil::sample, 1L, 1L);
    }

    private static synchronized void sample() {
        long now = System.nanoTime();
        if (lastTickNanos != 0L) {
            intervals[next] = now - lastTickNanos;
            next = (next + 1) % SAMPLES;
            if (sampled < SAMPLES) sampled++;
        }
        lastTickNanos = now;
    }
}
