/*
 * Measures each player's move rate, horizontal distance and spacing between position-changing
 * moves in windows of about half a second, scaled by TPSUtil's lag factor. onMove accumulates
 * counters into a per-UUID TimerState. Once a window has lasted WINDOW_MS, checkWindow evaluates
 * three tests and the counters reset. A repeating task every 10 ticks closes windows for players
 * who stopped moving and drops offline players. Each test must trip twice before calling flag,
 * which bans at BAN_VL.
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

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Anti Timer
 *
 * Detects game speed exploits (timer/tick manipulation) by measuring
 * how many position-changing PlayerMoveEvents a player fires per second.
 * Thresholds are scaled by the server's lag compensation factor.
 *
 * Three-layer detection:
 *   1. Per-window packet rate  — fires if >= FAST_PACKETS_PER_SEC for 2 consecutive windows
 *   2. Horizontal speed        — fires if >= FAST_SPEED_THRESHOLD b/s in 2 windows
 *   3. Inter-packet interval   — fires if average interval < MIN_AVG_INTERVAL ms
 */
public class AntiTimerListener implements Listener {

    private final AntiCheatPlugin  plugin;
    private final BanManager       bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    /**
     * One state per player, removed on quit, exemption, ban, removePlayer, or by tickAll once the
     * player is offline.
     */
    private final Map<UUID, TimerState> state = new ConcurrentHashMap<>();

    private BukkitTask tickTask;

    private static final int    BAN_VL               = 2;
    /**
     * About ten ticks at 20 TPS; a window closes on the first move or task run after this much
     * time, so real lengths vary.
     */
    private static final long   WINDOW_MS            = 505L;
    /**
     * Rates are per second, so a 505 ms window with 13 moves gives about 25.7 moves per second,
     * over the limit.
     */
    private static final double FAST_PACKETS_PER_SEC = 24.5; // 20 normal + 4.5 tolerance
    private static final int    CONSISTENT_FAST_THRESH = 2; // windows in a row before flag
    /**
     * 50 ms is one tick at 20 TPS, and an average under 46 ms means more than about 21.7 moves per
     * second.
     */
    private static final double MIN_AVG_INTERVAL     = 46.0; // ms (avg < this = too fast)
    private static final double FAST_SPEED_THRESHOLD = 7.0;  // b/s

    private static class TimerState {
        int      vl               = 0;
        int      packetsThisWindow= 0;
        long     windowStartMs    = 0;
        long     lastPacketMs     = 0;
        /**
         * Ring buffer of up to 20 intervals; intervalCount stops growing at its length.
         */
        long[]   recentIntervals  = new long[20];
        int      intervalIdx      = 0;
        int      intervalCount    = 0;
        double   avgInterval      = 50.0;
        int      fastWindows      = 0;
        int      consistentFast   = 0;
        double   distanceThisWindow = 0;
        double   prevX            = Double.MIN_VALUE;
        double   prevZ            = Double.MIN_VALUE;
        int      speedVL          = 0;
        int      intervalVL       = 0;
    }

    public AntiTimerListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();

        // Starts 10 ticks after construction and repeats every 10 ticks on the main thread.
        this.tickTask = Bukkit.getScheduler()
                .runTaskTimer(plugin, this::tickAll, 10L, 10L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID uuid     = player.getUniqueId();

        // Exempt players lose all accumulated state, so detection restarts from zero once the
        // exemption ends.
        if (isExempt(player)) {
            state.remove(uuid);
            return;
        }

        /* Skip rotation-only packets */

        if (event.getFrom().getX() == event.getTo().getX()
                && event.getFrom().getY() == event.getTo().getY()
                && event.getFrom().getZ() == event.getTo().getZ()) return;

        long now    = System.currentTimeMillis();
        TimerState st = state.computeIfAbsent(uuid, k -> new TimerState());

        // The first move of a fresh state opens the window and seeds the previous position, so the
        // first distance added is zero.
        if (st.windowStartMs == 0) {
            st.windowStartMs = now;
            st.prevX = event.getTo().getX();
            st.prevZ = event.getTo().getZ();
        }

        /* Movement distance */
        double dx   = event.getTo().getX() - st.prevX;
        double dz   = event.getTo().getZ() - st.prevZ;
        st.distanceThisWindow += Math.sqrt(dx * dx + dz * dz);
        st.prevX    = event.getTo().getX();
        st.prevZ    = event.getTo().getZ();

        /* Inter-packet timing */
        if (st.lastPacketMs > 0) {
            long interval = now - st.lastPacketMs;
            // Gaps of 0 ms or of 200 ms and more are not recorded, but lastPacketMs still
            // advances.
            if (interval > 0 && interval < 200) { /* ignore > 200ms (lag spike) */
                st.recentIntervals[st.intervalIdx] = interval;
                st.intervalIdx = (st.intervalIdx + 1) % st.recentIntervals.length;
                if (st.intervalCount < st.recentIntervals.length) st.intervalCount++;
            }
        }
        st.lastPacketMs = now;

        /* Tick up packet counter */
        st.packetsThisWindow++;

        /* Check window */
        if (now - st.windowStartMs >= WINDOW_MS) {
            // Evaluated before the reset, so the closing window includes this move.
            checkWindow(st, player, uuid, now);
            st.packetsThisWindow  = 0;
            st.windowStartMs      = now;
            st.distanceThisWindow = 0;
        }
    }
    private void checkWindow(TimerState st, Player player, UUID uuid, long now) {
        // The factor widens every threshold; 1.2 gives 29.4 moves per second, 8.4 b/s and an
        // interval floor of about 38.3 ms.
        double lagFactor      = TPSUtil.lagCompensationFactor(); 
        double effectiveFast  = FAST_PACKETS_PER_SEC * lagFactor;
        double effectiveSpeed = FAST_SPEED_THRESHOLD * lagFactor;
        double effectiveMin   = MIN_AVG_INTERVAL / lagFactor;

        double windowSec   = (now - st.windowStartMs) / 1000.0;
        // Windows under 0.1 s are treated as 0.5 s, so a tiny denominator cannot inflate the
        // rates.
        if (windowSec < 0.1) windowSec = 0.5;
        double packetsPerSec = st.packetsThisWindow / windowSec;
        double blocksPerSec  = st.distanceThisWindow  / windowSec;

        /* Packet rate */
        if (packetsPerSec >= effectiveFast) {
            // fastWindows is counted and reset here, while consistentFast is what triggers the
            // flag.
            st.fastWindows++;
            st.consistentFast++;
            debugLog(player, "Timer[Fast] pps=" + String.format("%.0f", packetsPerSec)
                    + " consistent=" + st.consistentFast);
            if (st.consistentFast >= CONSISTENT_FAST_THRESH) {
                flag(player, uuid, "Timer[Fast] " + String.format("%.0f", packetsPerSec) + " packets/sec");
                st.consistentFast = 0;
                st.fastWindows    = 0;
            }
        } else {
            // The streak decays by one and is floored at zero; after a flag resets it, two more
            // fast windows are needed.
            st.consistentFast = Math.max(0, st.consistentFast - 1);
        }

        /* Speed cross-check */
        if (blocksPerSec >= effectiveSpeed && st.packetsThisWindow > 8) {
            // Only windows with more than 8 moves are judged for speed; 4 blocks in 0.505 s is
            // about 7.9 b/s.
            st.speedVL++;
            debugLog(player, "Timer[Speed] speed=" + String.format("%.1f", blocksPerSec)
                    + " b/s vl=" + st.speedVL + "/2");
            if (st.speedVL >= 2) {
                flag(player, uuid, "Timer[Speed] moving " + String.format("%.1f", blocksPerSec) + " b/s");
                st.speedVL = 0;
            }
        } else {
            st.speedVL = Math.max(0, st.speedVL - 1);
        }

        /* Inter-packet interval */
        if (st.intervalCount >= 8) {
            // The filled slots are 0 to intervalCount - 1, because the index restarts at zero each
            // time the buffer is reset.
            long sum = 0;
            for (int i = 0; i < st.intervalCount; i++) sum += st.recentIntervals[i];
            st.avgInterval = (double) sum / st.intervalCount;

            // Example: ten intervals of 40 ms average 40.0, below 46 at factor 1, so intervalVL
            // rises if the window also saw more than 10 moves.
            if (st.avgInterval < effectiveMin && st.packetsThisWindow > 10) {
                st.intervalVL++;
                debugLog(player, "Timer[Interval] avg="
                        + String.format("%.1f", st.avgInterval) + "ms vl=" + st.intervalVL + "/2");
                if (st.intervalVL >= 2) {
                    flag(player, uuid, "Timer[Interval] avg "
                            + String.format("%.1f", st.avgInterval) + "ms");
                    st.intervalVL = 0;
                }
            } else {
                st.vl = Math.max(0, st.vl - 1);
                st.intervalVL = Math.max(0, st.intervalVL - 1);
            }

            /* Reset interval buffer each window */
            st.intervalCount = 0;
            // With fewer than 8 recorded intervals, the buffer carries over into the next window.
            st.intervalIdx   = 0;
        }
    }

    /* Tick: safety net force window close */

    private void tickAll() {
        long now = System.currentTimeMillis();
        // Iterates over a copy, so entries can be removed from state during the loop.
        for (Map.Entry<UUID, TimerState> entry : new ConcurrentHashMap<>(state).entrySet()) {
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p == null || !p.isOnline()) { state.remove(entry.getKey()); continue; }
            TimerState st = entry.getValue();
            // Only windows holding at least one move are closed; the new window then starts at
            // now.
            if (now - st.windowStartMs >= WINDOW_MS && st.packetsThisWindow > 0) {
                checkWindow(st, p, entry.getKey(), now);
                st.packetsThisWindow  = 0;
                st.windowStartMs      = now;
                st.distanceThisWindow = 0;
            }
        }
    }

    /* Helpers */

    private void flag(Player player, UUID uuid, String desc) {
        // Returns without counting if the player's state was already removed.
        TimerState st = state.get(uuid);
        if (st == null) return;
        st.vl++;
        debugLog(player, desc + " vl=" + st.vl + "/" + BAN_VL);
        // With BAN_VL 2, the second flag bans, and state is removed first.
        if (st.vl >= BAN_VL) { state.remove(uuid); bm.banPlayer(player, desc); }
    }

    /**
     * Riding a vehicle also exempts here, in addition to the exemptions the other listeners share.
     */
    private boolean isExempt(Player p) {
        GameMode gm = p.getGameMode();
        return p.hasPermission("anticheat.bypass")
                || wm.isWhitelisted(p.getUniqueId())
                || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR
                || p.isDead() || p.isInsideVehicle()
                || vm.hasJoinGrace(p.getUniqueId());
    }

    /**
     * Clears a player's state when they leave.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) { state.remove(event.getPlayer().getUniqueId()); }

    public void removePlayer(UUID uuid) { state.remove(uuid); }

    private void debugLog(Player p, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][AntiTimer] " + p.getName() + " \u00bb " + msg);
    }
}
