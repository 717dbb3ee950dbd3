/*
 * Detects machine-like attack timing from the gaps between a player's melee hits on living
 * entities. Each attack records the time since the previous one into a 10-slot ring buffer in a
 * per-player TriggerState. Once four intervals exist, three independent checks run on every hit:
 * repeated near-identical intervals, very low spread around a slow average, and a long run of
 * 70–100 ms gaps. Every check feeds one VL counter stored in that state, and reaching BAN_VL
 * removes the state and bans the player. removePlayer should be called on quit so buffers do not
 * carry over to the next session.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.managers.WhitelistManager;
import dev.anticheat.utils.TPSUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * TriggerBotListener — looks for machine-like attack timing. It tracks the
 * gap between consecutive attacks in a rolling buffer and runs three checks:
 *
 * PERFECT TIMING — at least 3 recent intervals lie within 2ms of the latest
 *   one; a streak of such attacks adds a VL.
 *
 * CONSISTENCY — the standard deviation of the recent intervals is below
 *   10ms while the average is above 80ms.
 *
 * MAX RATE — a streak of attacks with intervals of 70–100ms.
 *
 * Bans once the VL reaches 3.
 */
public class TriggerBotListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final BanManager      bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    // ── Per-player state ──────────────────────────────────────────────────────

    private static class TriggerState {
        // Attack timing
        int   vl                  = 0;
        /**
         * Zero means no attack has been recorded yet, so the first hit only stores a time.
         */
        long  lastAttackMs        = 0L;

        // Rolling interval buffer (ms between attacks)
        long[] recentIntervals    = new long[10];
        /**
         * Next slot to write in recentIntervals; it wraps back to 0 after 9.
         */
        int    intervalIndex      = 0;
        /**
         * Number of valid slots, capped at 10. Checks loop over slots 0 to intervalCount-1, which
         * after wrapping is simply the whole buffer.
         */
        int    intervalCount      = 0;

        // Perfect timing tracker
        int    perfectTimingStreak = 0;

        // Reaction time tracking
        long   lastTargetAcquiredMs = 0L;
        long[] reactionTimes        = new long[10];
        int    reactionIndex        = 0;
        int    reactionCount        = 0;

        // Attack rate tracking in combat
        int    maxAttackRateStreak  = 0;
    }

    /**
     * Concurrent map, so lookups and removal during a ban do not need outside locking.
     */
    private final Map<UUID, TriggerState> state = new ConcurrentHashMap<>();

    // ── Thresholds ────────────────────────────────────────────────────────────

    private static final int  BAN_VL                   = 3;

    // Perfect timing detection: intervals within 2ms of the latest count as close.
    private static final long PERFECT_TIMING_THRESHOLD_MS = 2L;
    /**
     * Number of near-identical hits needed before a PerfectTiming flag.
     */
    private static final int  PERFECT_STREAK_THRESHOLD    = 5;

    // Consistency detection: only averages above this interval are considered.
    private static final long MIN_HUMAN_INTERVAL_MS   = 80L;
    /**
     * Number of 70–100 ms hits needed before a MaxRate flag.
     */
    private static final int  MAX_RATE_STREAK          = 8;

    // Standard deviation limit for the consistency check.
    private static final long REACTION_VARIANCE_THRESHOLD_MS = 10L;
    /**
     * Attack intervals needed before the consistency check runs.
     */
    private static final int  REACTION_SAMPLES_NEEDED        = 6;

    public TriggerBotListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();
    }

    // ── Attack event ──────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!plugin.getConfig().getBoolean("checks.triggerbot", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        // Only melee damage dealt directly by a player to a living entity is timed; projectile
        // damage has a different damager, and sweep or thorns damage is no attack of its own.
        if (event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity)) return;

        UUID uuid = player.getUniqueId();
        if (isExempt(player)) return;

        long now = System.currentTimeMillis();
        // State is created lazily on the first counted attack.
        TriggerState s = state.computeIfAbsent(uuid, k -> new TriggerState());

        if (s.lastAttackMs > 0L) {
            long interval = now - s.lastAttackMs;
            // The latest interval is written into the buffer before the checks run, so each check
            // sees it as one of the samples.
            s.recentIntervals[s.intervalIndex % s.recentIntervals.length] = interval;
            s.intervalIndex = (s.intervalIndex + 1) % s.recentIntervals.length;
            if (s.intervalCount < s.recentIntervals.length) s.intervalCount++;

            // With fewer than four intervals none of the checks run, but the buffer still fills.
            if (s.intervalCount >= 4) {
                // If an earlier check bans, the state is removed from the map, and later checks in
                // the same call reach flag, find no state and return without banning twice.
                checkPerfectTiming(s, interval, player, uuid);
                checkInhumanConsistency(s, player, uuid);
                checkMaxRateStreak(s, interval, player, uuid);
            }
        }

        s.lastAttackMs = now;
    }

    // ── Detection methods ─────────────────────────────────────────────────────

    /**
     * Perfect timing — at least 3 recent intervals are within
     * PERFECT_TIMING_THRESHOLD_MS of the latest interval.
     */
    private void checkPerfectTiming(TriggerState s, long latestInterval,
                                     Player player, UUID uuid) {
        // The latest interval always matches itself, so it takes two other intervals within 2 ms
        // to reach the count of 3. Example: buffer 150, 151, 149, 300 with latest 150 gives
        // withinCount 3.
        boolean close = false;
        for (int i = 0; i < s.intervalCount; i++) {
            if (Math.abs(s.recentIntervals[i] - latestInterval) <= PERFECT_TIMING_THRESHOLD_MS) {
                // Confirm at least 3 of the intervals are close (not just coincidence)
                int withinCount = 0;
                // The inner count does not depend on i, so the first match of the outer loop
                // already settles the result.
                for (int j = 0; j < s.intervalCount; j++) {
                    if (Math.abs(s.recentIntervals[j] - latestInterval) <= PERFECT_TIMING_THRESHOLD_MS)
                        withinCount++;
                }
                if (withinCount >= 3) {
                    close = true;
                    break;
                }
            }
        }

        if (close) {
            s.perfectTimingStreak++;
            if (s.perfectTimingStreak >= PERFECT_STREAK_THRESHOLD) {
                flag(player, uuid, "TriggerBot[PerfectTiming] streak="
                        + s.perfectTimingStreak
                        + " interval=" + latestInterval + "ms");
                // The streak restarts after a flag, so five more matching hits are needed for the
                // next VL.
                s.perfectTimingStreak = 0;
            }
        } else {
            // A non-matching hit lowers the streak by one instead of clearing it, so occasional
            // misses do not erase the progress.
            s.perfectTimingStreak = Math.max(0, s.perfectTimingStreak - 1);
        }
    }

    /**
     * Inhuman consistency — standard deviation of recent attack intervals
     * is suspiciously low across 6+ attacks.
     */
    private void checkInhumanConsistency(TriggerState s, Player player, UUID uuid) {
        if (s.intervalCount < REACTION_SAMPLES_NEEDED) return;

        // Calculate mean
        long sum = 0;
        for (int i = 0; i < s.intervalCount; i++) sum += s.recentIntervals[i];
        // Mean and deviation are taken over the whole buffer, not only recent hits.
        double mean = (double) sum / s.intervalCount;

        // Calculate standard deviation
        double variance = 0;
        for (int i = 0; i < s.intervalCount; i++) {
            variance += Math.pow(s.recentIntervals[i] - mean, 2);
        }
        // Population standard deviation. Example: 100, 102, 98, 100, 101, 99 give mean 100,
        // squared deviations summing to 10, variance 1.67 and SD about 1.3 ms, which flags.
        double stdDev = Math.sqrt(variance / s.intervalCount);

        // Flag if the average is above the minimum interval AND the SD is suspiciously low
        if (stdDev < REACTION_VARIANCE_THRESHOLD_MS && mean > MIN_HUMAN_INTERVAL_MS) {
            // There is no streak or cooldown here, so every hit while the buffer stays this tight
            // adds a VL.
            flag(player, uuid, "TriggerBot[Consistency] stdDev="
                    + String.format("%.1f", stdDev) + "ms avg="
                    + String.format("%.0f", mean) + "ms");
        }
    }

    /**
     * Max rate streak — consecutive attacks with intervals between 70 and 100ms.
     */
    private void checkMaxRateStreak(TriggerState s, long interval,
                                     Player player, UUID uuid) {
        // Both bounds are inclusive.
        if (interval >= 70L && interval <= 100L) {
            s.maxAttackRateStreak++;
            if (s.maxAttackRateStreak >= MAX_RATE_STREAK) {
                flag(player, uuid, "TriggerBot[MaxRate] streak="
                        + s.maxAttackRateStreak + " interval=" + interval + "ms");
                // The streak restarts after a flag.
                s.maxAttackRateStreak = 0;
            }
        } else {
            // An out-of-range hit removes two from the streak, floored at zero, so this streak
            // decays faster than the perfect-timing one.
            s.maxAttackRateStreak = Math.max(0, s.maxAttackRateStreak - 2);
        }
    }

    // ── VL flagging ───────────────────────────────────────────────────────────

    private void flag(Player player, UUID uuid, String info) {
        // This VL lives in the listener's own state and not in the ViolationManager.
        TriggerState s = state.get(uuid);
        if (s == null) return;
        s.vl++;
        debugLog(player, info + " vl=" + s.vl + "/" + BAN_VL);
        if (s.vl >= BAN_VL) {
            // State is removed before banning, so any later flag call for the same player returns
            // early.
            state.remove(uuid);
            // The full detail string, including the interval values, is used as the ban reason.
            bm.banPlayer(player, info);
        }
    }

    // ── Exemptions ────────────────────────────────────────────────────────────

    private boolean isExempt(Player player) {
        GameMode mode = player.getGameMode();
        // Flying, gliding and movement state are not part of this exemption; only permission,
        // whitelist, game mode, death, vehicles and join grace are.
        return player.hasPermission("anticheat.bypass")
            || wm.isWhitelisted(player.getUniqueId())
            || mode == GameMode.CREATIVE
            || mode == GameMode.SPECTATOR
            || player.isDead()
            || player.isInsideVehicle()
            || vm.hasJoinGrace(player.getUniqueId());
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    public void removePlayer(UUID uuid) { state.remove(uuid); }

    // ── Debug ─────────────────────────────────────────────────────────────────

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][TriggerBot] " + player.getName() + " » " + msg);
    }
}
