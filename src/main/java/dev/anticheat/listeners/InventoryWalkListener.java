/*
 * Bans players whose horizontal position drifts while an inventory window is open, using two
 * checks that share the invOpen, openSince and refPos maps. Opening a window adds the player to
 * invOpen and clears old timing. The per-tick task then records a start time and a reference
 * location, keeps refreshing that reference for OPEN_GRACE_MS (and while knockback, a mount or
 * water moves the player), and afterwards compares every tick's XZ position with the frozen
 * reference. Clicks are measured against the same reference, so a click can only cause a ban once
 * the tick task has frozen it. Closing, quitting, exemption
 * and banning all end in clearTracking, which empties all three maps for that player.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.managers.WhitelistManager;
import dev.anticheat.utils.TPSUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Detects inventory/GUI walk hacks.
 *
 * ═══════════════════════════════════════════════════════════════════ DETECTION STRATEGY ═════════════════════════════════════════════════════
 *
 * Check A — Move + Click (priority=MONITOR):
 * Player clicks inside any inventory window but their (x, z) position moved
 * beyond the noise floor from the recorded reference position.
 * Instant ban on the first such click.
 *
 * Check B — Passive GUI Walk (scheduler task, every tick):
 * For each player with an inventory open, compare current (x, z) to the
 * reference position recorded when the grace period ended.
 * Instant ban on the first tick the position shifts beyond the noise floor.
 * (x, z) only — Y-axis changes from jump/gravity are excluded.
 *
 * Both checks use {@link #MOVE_THRESHOLD} as the hard noise floor.
 * {@link #OPEN_GRACE_MS} covers settling after GUI open.
 */
public class InventoryWalkListener implements Listener {

    // Players currently tracked with an open inventory.
    private final Set<UUID>          invOpen    = new HashSet<>();

    private final AntiCheatPlugin plugin;
    private final BanManager      bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    /** Time (ms) after GUI open before movement checking begins. */
    private static final long   OPEN_GRACE_MS    = 300L;
    // ── Check B state ────────────────────────────────────────────────────────
    private final Map<UUID, Long>     openSince      = new HashMap<>();
    /**
     * Holds clones written only by tick; the open handler and clearTracking remove entries but
     * never store one.
     */
    private final Map<UUID, Location> refPos         = new HashMap<>();

    /**
     * Single hard noise floor (blocks, XZ) — used for BOTH Check A and Check B.
     */
    private static final double MOVE_THRESHOLD   = 0.12;

    /**
     * The repeating task starts one tick after construction and runs every tick; its handle is not
     * kept, so nothing here cancels it.
     */
    public InventoryWalkListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    // ── Inventory lifecycle ───────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // The enable flag, lag guard and exemption only decide whether tracking starts; a player
        // already in invOpen keeps being checked by tick and by clicks.
        if (!plugin.getConfig().getBoolean("checks.inventorywalk", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        if (!(event.getPlayer() instanceof Player p)) return;
        if (isExempt(p)) return;
        UUID uuid = p.getUniqueId();
        invOpen.add(uuid);
        // Clearing openSince and refPos on reopen makes tick treat its next poll as a fresh open,
        // restarting the grace period rather than reusing an old reference.
        openSince.remove(uuid);
        refPos.remove(uuid);
        debugLog(p, "inventory opened (" + event.getInventory().getType().name() + ") — tracking started");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player p)) return;
        clearTracking(p.getUniqueId());
    }

    // ── Check A: Move + Click ────────────────────────────────────────────────
    //
    // Movement gate: Euclidean XZ distance between the reference position
    // and the current position on click.
    //
    // Both x and z axes are checked. Y-axis changes (jump/gravity) are ignored.

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        if (isExempt(p)) return;
        // Players who were exempt or skipped when the window opened are never in invOpen, so their
        // clicks are ignored here.
        if (!invOpen.contains(p.getUniqueId())) return;

        Location ref = refPos.get(p.getUniqueId());
        // tick stores the reference on its first poll after the open, so a click before that poll
        // has nothing to compare against.
        if (ref == null) return; // no reference position yet — skip
        // Inside the grace period, or while knockback, a mount or water moves the player, the
        // reference is only last tick's position, so a click is not judged.
        if (System.currentTimeMillis() - openSince.get(p.getUniqueId()) < OPEN_GRACE_MS
                || vm.hasDamageGrace(p.getUniqueId()) || p.isInsideVehicle() || p.isInWater()) return;

        Location cur = p.getLocation();
        double dx   = Math.abs(cur.getX() - ref.getX());
        double dz   = Math.abs(cur.getZ() - ref.getZ());
        // Example: ref (10.00, 5.00) and current (10.10, 5.08) give dx 0.10 and dz 0.08, so dist
        // is about 0.128. That is at least 0.12, so the click bans; Y is never read.
        double dist = Math.sqrt(dx * dx + dz * dz);

        if (dist < MOVE_THRESHOLD) return; // within noise — legit click

        // Stop Check B tracking before banning.
        clearTracking(p.getUniqueId());
        debugLog(p, "InventoryWalk[Click] moved " + String.format("%.3f", dist)
            + "b while clicking inventory (banning)");
        // The ban reason carries the measured distance to three decimals.
        bm.banPlayer(p, "InventoryWalk moved=" + String.format("%.3f", dist) + "b while clicking");
    }

    // ── Tasks & State ─────────────────────────────────────────────────────────

    private void tick() {
        // Iterates a copy because clearTracking removes from invOpen inside the loop, which would
        // otherwise throw ConcurrentModificationException.
        for (UUID uuid : new HashSet<>(invOpen)) {
            Player p = plugin.getServer().getPlayer(uuid);
            // A player who went offline or became exempt stops being tracked entirely and is only
            // checked again after opening a new window.
            if (p == null || !p.isOnline() || isExempt(p)) { clearTracking(uuid); continue; }

            // Wall-clock time is used, so the grace period is 300 ms of real time regardless of
            // how many ticks pass.
            long now = System.currentTimeMillis();

            // ── First poll after GUI open: start the grace period ──────────
            if (!openSince.containsKey(uuid)) {
                // First poll: the start time and reference are taken here, not at the open event,
                // so the grace period begins on the tick after opening.
                openSince.put(uuid, now);
                refPos.put(uuid, p.getLocation().clone());
                continue;
            }

            // ── Grace period: still settling after GUI open, or moved by ──
            // knockback (damage grace), a mount or water rather than by walking
            if (now - openSince.get(uuid) < OPEN_GRACE_MS
                    || vm.hasDamageGrace(uuid) || p.isInsideVehicle() || p.isInWater()) {
                // Update reference position while grace period runs.
                refPos.put(uuid, p.getLocation().clone());
                // Because the reference follows the player throughout the grace period, movement
                // in the first 300 ms is never judged; the last position seen inside it becomes
                // the baseline.
                continue;
            }

            // ── Post-grace: XZ-only distance check ─────────────────────────
            Location ref = refPos.get(uuid);
            // refPos is normally present at this point; if it is missing it is re-seeded, and
            // comparison begins on the following tick.
            if (ref == null) {
                refPos.put(uuid, p.getLocation().clone());
                continue;
            }

            Location cur = p.getLocation();
            double dx   = Math.abs(cur.getX() - ref.getX());
            double dz   = Math.abs(cur.getZ() - ref.getZ());
            double dist = Math.sqrt(dx * dx + dz * dz);
            // When debug is on, every post-grace poll is logged, once per tick per tracked player.
            debugLog(p, "GUI open poll dist=" + String.format("%.4f", dist));

            if (dist >= MOVE_THRESHOLD) {
                // Tracking is cleared before banning so later ticks cannot ban the same player
                // again.
                clearTracking(uuid);
                debugLog(p, "InventoryWalk — dist=" + String.format("%.3f", dist) + " (banning)");
                bm.banPlayer(p, "InventoryWalk");
            }
        }
    }

    private boolean isExempt(Player p) {
        GameMode gm = p.getGameMode();
        // Evaluated on open, on every click and on every tick, so a player who becomes exempt
        // mid-session is dropped by the next tick.
        return p.hasPermission("anticheat.bypass")
            || wm.isWhitelisted(p.getUniqueId())
            || gm == GameMode.CREATIVE
            || gm == GameMode.SPECTATOR
            || p.isDead()
            || vm.hasJoinGrace(p.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        removePlayer(e.getPlayer().getUniqueId());
    }

    /**
     * Same cleanup as the quit handler, for callers outside the event system.
     */
    public void removePlayer(UUID uuid) { clearTracking(uuid); }

    /**
     * All three maps are cleared together; tick relies on openSince and refPos being absent to
     * recognise a fresh open.
     */
    private void clearTracking(UUID uuid) {
        invOpen.remove(uuid);
        openSince.remove(uuid);
        refPos.remove(uuid);
    }

    private void debugLog(Player p, String msg) {
        // debug.enabled is checked per call, so the per-tick poll logging stops as soon as it is
        // disabled.
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][InvWalk] " + p.getName() + " » " + msg);
    }
}
