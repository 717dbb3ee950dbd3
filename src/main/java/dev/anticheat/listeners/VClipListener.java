/*
 * Detects large vertical jumps between two consecutive positions in the same world. A move whose
 * vertical change exceeds a configured up or down trigger is held for one event: if the next move
 * is normal it is flagged as a single-tick clip, while a run of big moves is ignored. Smaller
 * moves of at least 1.1 blocks are checked for a solid, occluding block in the column between the
 * two heights. Flags go through a 200 ms cooldown and a per-listener VL that bans at a configured
 * threshold.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.utils.TPSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

public class VClipListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final ViolationManager vm;
    private final BanManager       bm;

    /**
     * Default limits in blocks; config values under settings override them.
     */
    private static final double DEFAULT_UP_TRIGGER   = 1.0;
    private static final double DEFAULT_DOWN_TRIGGER = 2.0;
    private static final double THROUGH_WALL_MIN_DY  = 1.1;
    /**
     * Flags closer together than this, in milliseconds, are dropped.
     */
    private static final long   FLAG_COOLDOWN_MS     = 200L;

    private final Map<UUID, Integer> vclipVL      = new HashMap<>();
    private final Map<UUID, Long>    lastFlagTime = new HashMap<>();

    // Big-dy move held for one tick before flagging + count of consecutive big-dy ticks
    private final Map<UUID, String> pendingFlag = new HashMap<>();
    /**
     * Number of back-to-back moves above the trigger; it is 1 on the first such move.
     */
    private final Map<UUID, Integer> consecutiveBigDy = new HashMap<>();

    public VClipListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm     = plugin.getViolationManager();
        this.bm     = plugin.getBanManager();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("checks.vclip", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        if (event.getTo() == null) return;

        Player player = event.getPlayer();
        UUID   uuid   = player.getUniqueId();

        if (isExempt(player)) {
            // Only the pending flag is cleared here; the consecutive counter keeps its last value
            // until a checked move arrives.
            pendingFlag.remove(uuid);
            return;
        }

        Location from = event.getFrom();
        Location to   = event.getTo();

        // Moves across worlds have no meaningful dy, so they cancel any pending flag.
        if (to.getWorld() == null || from.getWorld() == null
                || !to.getWorld().equals(from.getWorld())) {
            pendingFlag.remove(uuid);
            return;
        }

        double dy    = to.getY() - from.getY();
        double absDy = Math.abs(dy);

        // Triggers are read from config.yml under "settings"
        double upTrigger   = plugin.getConfig().getDouble("settings.vclip-up-trigger", DEFAULT_UP_TRIGGER);
        // Triggers are read on every move, so config changes apply immediately.
        double downTrigger = plugin.getConfig().getDouble("settings.vclip-down-trigger", DEFAULT_DOWN_TRIGGER);

        // Zero dy takes the downward branch and never exceeds. Example with defaults: dy = 1.5
        // exceeds (1.5 > 1.0), dy = -1.5 does not (1.5 ≤ 2.0).
        boolean exceedsCap = (dy > 0) ? (dy > upTrigger) : (-dy > downTrigger);

        // Count consecutive exceed ticks
        int consecutive = consecutiveBigDy.getOrDefault(uuid, 0);
        if (exceedsCap) consecutive++; else consecutive = 0;
        // Updated before the pending check so the pending logic sees the current move.
        consecutiveBigDy.put(uuid, consecutive);

        // ── Check any pending "one-tick" clip from last tick ──
        String pending = pendingFlag.get(uuid);
        if (pending != null) {
            if (!exceedsCap) {
                // Single big-dy tick followed by a normal move — flag it
                flag(player, pending);
                pendingFlag.remove(uuid);
                return;
            }
            // Still moving a large dy — drop the pending flag
            pendingFlag.remove(uuid);
        }

        // ── Main detection ─────────────────────────────────────────────────────
        if (exceedsCap) {
            // Consecutive big-dy ticks are not flagged
            if (consecutive > 1) {
                // Only the first big move in a run is buffered; the pending flag was already
                // dropped above.
                return;
            }
            // single-tick: buffer once; next tick will confirm (or clear)
            pendingFlag.put(uuid, "VClip dy=" + String.format("%.3f", dy) + " (above " + ((dy>0)?upTrigger:downTrigger) + "b cap)");
            return;
        }

        // Clip through wall directly
        if (absDy < THROUGH_WALL_MIN_DY) return;

        // The scan uses the destination column only.
        World world   = to.getWorld();
        int   blockX  = to.getBlockX();
        int   blockZ  = to.getBlockZ();
        int   fromY   = (int) Math.floor(from.getY());
        int   toY     = (int) Math.floor(to.getY());
        int   lower   = Math.min(fromY, toY);
        // Floors of both heights, ordered, so the same range works for upward and downward moves.
        int   upper   = Math.max(fromY, toY);

        // Look for a solid, occluding block between the two heights. Going down, lower + 1 (the
        // landing head's block) is included: a drop of up to 2 blocks only passes through it.
        for (int y = lower + (dy > 0 ? 2 : 1); y <= upper - 1; y++) {
            Material mat = world.getBlockAt(blockX, y, blockZ).getType();
            // A block must be both solid and occluding; the first such block flags and ends the
            // scan.
            if (mat.isSolid() && mat.isOccluding()) {
                flag(player, "VClip dy=" + String.format("%.3f", dy)
                        + " through " + mat + " @y=" + y);
                return;
            }
        }
    }

    // ── Flag with cooldown + configurable threshold ────────────────────────────
    private void flag(Player player, String reason) {
        UUID uuid = player.getUniqueId();

        long now = System.currentTimeMillis();
        Long last = lastFlagTime.get(uuid);
        // A flag inside the cooldown is dropped completely and adds no VL.
        if (last != null && (now - last) < FLAG_COOLDOWN_MS) return;

        lastFlagTime.put(uuid, now);

        // Each flag adds 2 VL
        int vl = vclipVL.getOrDefault(uuid, 0) + 2;
        vclipVL.put(uuid, vl);

        int cfgThreshold = plugin.getConfig().getInt("settings.vclip-vl-threshold", 2);

        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("[DEBUG][VClip] " + player.getName() + " " + reason + " VL=" + vl + "/" + cfgThreshold);
        }

        if (vl >= cfgThreshold) {
            // Only the VL is cleared on ban; lastFlagTime and the pending state stay until
            // removePlayer.
            vclipVL.remove(uuid);
            bm.banPlayer(player, reason);
        }
    }

    private boolean isExempt(Player player) {
        UUID     uuid = player.getUniqueId();
        GameMode mode = player.getGameMode();

        // Unlike the speed check, allowed-but-not-active flight, vehicles and water are not exempt
        // here, while levitation and teleport grace are.
        return player.hasPermission("anticheat.bypass")
                || plugin.getWhitelistManager().isWhitelisted(uuid)
                || mode == GameMode.SPECTATOR
                || mode == GameMode.CREATIVE
                || player.isFlying()
                || player.isGliding()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.isDead()
                || vm.hasJoinGrace(uuid)
                || vm.hasTeleportGrace(uuid);
    }

    /**
     * Clears all per-player state held by this listener.
     */
    public void removePlayer(UUID uuid) {
        vclipVL.remove(uuid);
        lastFlagTime.remove(uuid);
        pendingFlag.remove(uuid);
        consecutiveBigDy.remove(uuid);
    }
}
