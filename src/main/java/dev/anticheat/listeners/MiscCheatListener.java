/*
 * Watches player movement for two conditions and bans on either. One is sprinting with a food
 * level of zero on two consecutive move events. The other is any position change while sleeping
 * once SLEEP_GRACE_MS has passed since a successful bed entry. onMove runs both checks after
 * shared config, lag and exemption gates. The bed enter and leave handlers maintain the bedEnterMs
 * timestamps the sleep check relies on. Exemption, quit and removePlayer all clear both maps
 * through reset.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.managers.WhitelistManager;
import dev.anticheat.utils.TPSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Detects miscellaneous cheats: Sleep movement, ZeroHungerSprint.
 *
 * SleepMovement pakai SLEEP_GRACE_MS (500ms) setelah PlayerBedEnterEvent
 * sebelum gerakan saat tidur dianggap pelanggaran.
 */
public class MiscCheatListener implements Listener {

    private final AntiCheatPlugin  plugin;
    private final BanManager       bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    // ── ZeroHungerSprint state ────────────────────────────────────────────────
    private final Map<UUID, Integer> hungerSprintVL = new HashMap<>();

    // ── Sleep movement state ──────────────────────────────────────────────────
    // Waktu masuk tempat tidur — untuk grace setelah PlayerBedEnterEvent
    private final Map<UUID, Long> bedEnterMs = new HashMap<>();
    /**
     * Milliseconds after a successful bed entry during which movement while sleeping is ignored.
     */
    private static final long SLEEP_GRACE_MS = 500L;

    public MiscCheatListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();
    }

    // ── move handler (ZeroHungerSprint + SleepMovement) ──────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("checks.misc", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        Player   p    = event.getPlayer();
        UUID     uid  = p.getUniqueId();
        Location from = event.getFrom(), to = event.getTo();
        // Both endpoints are needed for the sleep distance test, so a move without a destination
        // is skipped entirely.
        if (to == null) return;

        // Exempt players lose their sprint count and bed timestamp, so a player exempted mid-sleep
        // is not checked again until a new bed entry is recorded.
        if (isExempt(p)) { reset(uid); return; }

        checkHungerSprint(p, uid);
        checkSleepMovement(p, uid, from, to);
    }

    // ── ZeroHungerSprint ──────────────────────────────────────────────────────
    // Sprint dengan food level 0 pada 2 move event berturut = ban.

    private void checkHungerSprint(Player p, UUID uid) {
        // Any move where the player is not sprinting or has food above zero clears the count, so
        // the two hits must come from consecutive move events.
        if (!p.isSprinting() || p.getFoodLevel() != 0) {
            hungerSprintVL.remove(uid); return;
        }
        // Example: the first qualifying move sets VL 1 and only logs; the next consecutive one
        // reaches 2 and bans.
        int vl = hungerSprintVL.getOrDefault(uid, 0) + 1;
        hungerSprintVL.put(uid, vl);
        debugLog(p, "ZeroHungerSprint VL=" + vl);
        if (vl >= 2) {
            hungerSprintVL.remove(uid);
            bm.banPlayer(p, "ZeroHungerSprint");
        }
    }

    // ── Sleep ─────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedEnter(PlayerBedEnterEvent event) {
        // Only successful entries get a timestamp, so rejected attempts never start the sleep
        // check.
        if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) return;
        // Catat waktu masuk tempat tidur untuk grace period
        bedEnterMs.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onBedLeave(PlayerBedLeaveEvent event) {
        // Leaving the bed removes the timestamp; a later sleep needs a new successful entry before
        // it is checked.
        bedEnterMs.remove(event.getPlayer().getUniqueId());
    }

    private void checkSleepMovement(Player p, UUID uid, Location from, Location to) {
        // Not sleeping also clears the timestamp, so a stale entry cannot apply to a later sleep.
        if (!p.isSleeping()) { bedEnterMs.remove(uid); return; }

        // Skip jika masih dalam SLEEP_GRACE_MS setelah masuk tempat tidur
        Long enteredAt = bedEnterMs.get(uid);
        // A sleeping player with no recorded entry is never checked.
        if (enteredAt == null) return;
        // Example: entered at 0 ms, a move at 400 ms is ignored, while one at 600 ms is measured.
        if (System.currentTimeMillis() - enteredAt < SLEEP_GRACE_MS) return;

        double dx = Math.abs(to.getX() - from.getX());
        double dy = Math.abs(to.getY() - from.getY());
        double dz = Math.abs(to.getZ() - from.getZ());

        // Each axis is compared separately against 0.01 blocks, so a dx of 0.02 alone is enough to
        // ban.
        if (dx > 0.01 || dy > 0.01 || dz > 0.01) {
            debugLog(p, "SleepMovement dx=" + fmt(dx) + " dy=" + fmt(dy) + " dz=" + fmt(dz));
            // The timestamp is removed before banning, so further move events do not ban again.
            bedEnterMs.remove(uid);
            bm.banPlayer(p, "SleepMovement");
        }
    }

    // ── Quit / cleanup ────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) { reset(event.getPlayer().getUniqueId()); }

    public void removePlayer(UUID uid) { reset(uid); }

    /**
     * Clears both checks' state together; called on exemption, quit and external removal.
     */
    private void reset(UUID uid) {
        hungerSprintVL.remove(uid);
        bedEnterMs.remove(uid);
    }

    // ── Exemption ─────────────────────────────────────────────────────────────

    private boolean isExempt(Player p) {
        GameMode gm = p.getGameMode();
        // Teleport and join grace exempt players here, as do creative, spectator and death.
        return p.hasPermission("anticheat.bypass")
            || wm.isWhitelisted(p.getUniqueId())
            || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR
            || p.isDead() || vm.hasJoinGrace(p.getUniqueId()) || vm.hasTeleportGrace(p.getUniqueId());
    }

    // ── Debug ─────────────────────────────────────────────────────────────────

    private void debugLog(Player p, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][Misc] " + p.getName() + " » " + msg);
    }

    /**
     * Three decimals, enough to show values just above the 0.01 threshold.
     */
    private String fmt(double v) { return String.format("%.3f", v); }
}
