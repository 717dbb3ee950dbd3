/*
 * Runs a horizontal speed check on every player move. It keeps each player's last X/Z, the time of
 * their last move and a count of consecutive over-limit moves, and compares the distance of each
 * move against a cap built from potion effects and ground state. Exempt players, long gaps between
 * moves and the violation manager's grace windows all refresh the baseline or reset the counter
 * instead of checking. Flags add speed VL in the shared ViolationManager and ban once the
 * configured threshold is reached. removePlayer must be called on quit so the per-player maps do
 * not keep stale baselines.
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
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffectType;

public class SpeedListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final ViolationManager vm;
    private final BanManager       bm;

    // Per-player state
    private final Map<UUID, Double>  prevX        = new HashMap<>();
    private final Map<UUID, Double>  prevZ        = new HashMap<>();
    /**
     * Count of back-to-back moves above the cap; an entry is removed (never set to zero) whenever
     * a move is legal, tiny or under grace.
     */
    private final Map<UUID, Integer> fastTicks    = new HashMap<>();
    /**
     * Wall-clock time of the previous checked move, used to spot gaps larger than LAG_MS.
     */
    private final Map<UUID, Long>    lastMoveMs   = new HashMap<>();

    // ── Speed constants ────────────────────────────────────────
    private static final double BASE        = 0.30;  // base horizontal cap per move
    private static final double PER_LEVEL   = 0.065; // added per Speed amplifier level
    private static final double AIR_ADD     = 0.22;  // extra allowed while airborne
    private static final double DOLPHIN     = 0.35;  // dolphin's grace bonus
    private static final double TOLERANCE   = 0.05;  // small margin

    /**
     * Number of consecutive over-cap moves needed before a Fast flag is raised.
     */
    private static final int  FAST_TICKS = 3;
    /**
     * A gap between moves longer than this, in milliseconds, resets the baseline instead of
     * measuring one long jump.
     */
    private static final long LAG_MS     = 200L;

    public SpeedListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm     = plugin.getViolationManager();
        this.bm     = plugin.getBanManager();
    }

    // ═══════════════════════════════════════════════════════════
    //  MONITOR — checks are read-only, never cancels
    // ═══════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // The check can be turned off in config, and is skipped entirely while the server is
        // severely lagging.
        if (!plugin.getConfig().getBoolean("checks.speed", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        Player player = event.getPlayer();
        UUID uuid     = player.getUniqueId();

        // ── Always update tracking so exemption transitions are clean ──
        // Position is updated even when exempt so the first tick after an
        // exemption ends has a valid baseline.
        if (isExempt(player)) {
            // The baseline is where this move ends, and lastMoveMs is not touched, so the first
            // move after the exemption may also take the gap-reset path.
            Location loc = event.getTo() != null ? event.getTo() : player.getLocation();
            prevX.put(uuid, loc.getX());
            prevZ.put(uuid, loc.getZ());
            fastTicks.remove(uuid);
            return;
        }

        Location to = event.getTo();
        if (to == null) return;

        // ── Detect long gaps between moves ────────────────────
        long now = System.currentTimeMillis();
        // Map.put returns the previous time, so one call both reads the old timestamp and stores
        // the new one; the first move has no previous value and skips the gap test.
        Long lastMs = lastMoveMs.put(uuid, now);

        if (lastMs != null && (now - lastMs) > LAG_MS) {
            // Reset baseline after a big gap
            prevX.put(uuid, to.getX());
            prevZ.put(uuid, to.getZ());
            fastTicks.remove(uuid);
            return;
        }

        // Old positions are read before they are overwritten below, so the distance is measured
        // from the previous move to this one.
        Double px = prevX.get(uuid);
        Double pz = prevZ.get(uuid);

        prevX.put(uuid, to.getX());
        prevZ.put(uuid, to.getZ());

        // ── No baseline yet ───────────────────────────────────
        if (px == null || pz == null) return;

        // ── Temporary grace checks ────────────────────────────
        if (vm.hasDamageGrace(uuid))    { fastTicks.remove(uuid); return; }
        if (vm.hasTeleportGrace(uuid))  { fastTicks.remove(uuid); return; }
        if (vm.hasJoinGrace(uuid))      { fastTicks.remove(uuid); return; }
        if (vm.hasJumpGrace(uuid))      { fastTicks.remove(uuid); return; }

        // ── Calculate horizontal distance ─────────────────────
        double dx  = to.getX() - px;
        double dz  = to.getZ() - pz;
        // Only horizontal distance is measured; for example dx 0.3 and dz 0.4 give spd 0.5.
        double spd = Math.sqrt(dx * dx + dz * dz);

        // Below meaningful movement — still, just reset
        if (spd < 0.005) { fastTicks.remove(uuid); return; }

        // With no effects on the ground the cap is 0.30 + 0.05 = 0.35.
        double max = computeMaxSpeed(player, to);

        if (spd > max) {
            int fast = fastTicks.getOrDefault(uuid, 0) + 1;
            fastTicks.put(uuid, fast);
            debugLog(player, String.format(
                "above cap spd=%.4f max=%.4f fastTick=%d/%d",
                spd, max, fast, FAST_TICKS));
            // The counter is not reset after flagging, so every further over-cap move after the
            // third one raises another flag.
            if (fast >= FAST_TICKS) {
                flag(player, uuid, String.format(
                    "Speed[Fast] spd=%.3f max=%.3f", spd, max));
            }
        } else {
            // Reset counter on any legal movement
            fastTicks.remove(uuid);
        }

        // ── Cobweb — very low speed cap ───────────────────────
        if (isInCobweb(player) && spd > 0.08) {
            flag(player, uuid, String.format(
                "Speed[Web] spd=%.3f in cobweb", spd));
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  Max speed calculation
    // ═══════════════════════════════════════════════════════════

    private double computeMaxSpeed(Player player, Location to) {
        double max = BASE;

        // Speed potion
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            // getPotionEffect is read only after hasPotionEffect returned true for the same type.
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            max += (amp + 1) * PER_LEVEL;
        }

        // Airborne
        if (!player.isOnGround()) max += AIR_ADD;

        // Dolphin's grace
        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            max += DOLPHIN;
        }

        return max + TOLERANCE;
    }

    // ═══════════════════════════════════════════════════════════
    //  Exemptions
    // ═══════════════════════════════════════════════════════════

    private boolean isExempt(Player player) {
        // Any one of these conditions skips the check. The block tests below read blocks under the
        // current position, so ice, slime, soul sand or soul soil just underfoot also exempts the
        // player.
        GameMode mode = player.getGameMode();

        if (player.hasPermission("anticheat.bypass"))               return true;
        if (plugin.getWhitelistManager().isWhitelisted(player.getUniqueId())) return true;
        if (mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR)           return true;
        if (player.getAllowFlight() || player.isFlying())           return true;
        if (player.isDead())                                        return true;
        if (player.isInsideVehicle())                               return true;
        if (player.isGliding())                                     return true;
        if (player.isInWater() || player.isSwimming())              return true;

        // ── Join grace ────────────────────────────────────────
        if (vm.hasJoinGrace(player.getUniqueId())) return true;

        // Ice/slime beneath the player
        if (isOnSlipperyOrBouncy(player.getLocation())) return true;

        // Soul sand/soil beneath the player
        if (isOnSoulBlock(player.getLocation())) return true;

        return false;
    }

    // ── Cobweb ────────────────────────────────────────────────

    private boolean isInCobweb(Player player) {
        // Checks the block at the feet and the block one above, so a web at head height alone
        // counts.
        Material feet = player.getLocation().getBlock().getType();
        Material head = player.getLocation().clone().add(0, 1, 0).getBlock().getType();
        return feet == Material.COBWEB || head == Material.COBWEB;
    }

    // ── Slippery / bouncy blocks ───────────────────────────────

    /** Returns true if ice or slime is 0.1 or 0.6 blocks below the given location. */
    private boolean isOnSlipperyOrBouncy(Location loc) {
        // Check the block 0.1 below and the block 0.6 below
        Block below = loc.clone().subtract(0, 0.1, 0).getBlock();
        // Sampling two depths also catches a player standing on the top of a block while their Y
        // sits a little above it.
        Block below2 = loc.clone().subtract(0, 0.6, 0).getBlock();
        return isIceOrSlime(below) || isIceOrSlime(below2);
    }

    private boolean isIceOrSlime(Block b) {
        return switch (b.getType()) {
            case ICE -> true;
            case PACKED_ICE -> true;
            case BLUE_ICE -> true;
            case FROSTED_ICE -> true;
            case SLIME_BLOCK -> true;
            default -> false;
        };
    }

    // ── Soul sand / soil ───────────────────────────────────────

    private boolean isOnSoulBlock(Location loc) {
        // Same two sample depths as the ice and slime check.
        Block below  = loc.clone().subtract(0, 0.1, 0).getBlock();
        Block below2 = loc.clone().subtract(0, 0.6, 0).getBlock();
        return isSoulBlock(below) || isSoulBlock(below2);
    }

    private boolean isSoulBlock(Block b) {
        return b.getType() == Material.SOUL_SAND
                || b.getType() == Material.SOUL_SOIL;
    }

    // ═══════════════════════════════════════════════════════════
    //  Flag + cleanup
    // ═══════════════════════════════════════════════════════════

    private void flag(Player player, UUID uuid, String reason) {
        // Each Speed flag adds exactly one VL to the shared counter.
        vm.incrementSpeedVL(uuid, 1);
        int vl        = vm.getSpeedVL(uuid);
        // The threshold is read on every flag, so a config change applies without restarting; it
        // defaults to 6.
        int threshold = plugin.getConfig().getInt("settings.speed-vl-threshold", 6);
        debugLog(player, reason + " VL=" + vl + "/" + threshold);
        if (vl >= threshold) {
            // Shared violations and this listener's own state are cleared before the ban, so a
            // player who rejoins starts from zero.
            vm.remove(uuid);
            removePlayer(uuid);
            // Only the first word of the reason is passed, e.g. "Speed[Fast]" or "Speed[Web]".
            bm.banPlayer(player, reason.split(" ")[0]);
        }
    }

    /**
     * Clears every per-player map; also used by flag just before a ban.
     */
    public void removePlayer(UUID uuid) {
        prevX.remove(uuid);
        prevZ.remove(uuid);
        fastTicks.remove(uuid);
        lastMoveMs.remove(uuid);
    }

    private void debugLog(Player player, String msg) {
        // Logging depends on debug.enabled, which is read again for each message.
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][Speed] " + player.getName() + " » " + msg);
    }
}
