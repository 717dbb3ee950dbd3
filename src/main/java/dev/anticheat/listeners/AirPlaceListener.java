package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.utils.TPSUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/**
 * AirPlaceListener — blocks:
 *   A) Placing blocks floating in air (no non-air neighbor).
 *   B) Fast-placing blocks in rapid succession.
 *   C) X-Ray / wall-break — breaking a solid block that is NOT the one the
 *      player's crosshair is aimed at (i.e., breaking blocks through walls).
 */
public class AirPlaceListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final ViolationManager vm;
    private final BanManager bm;

    // place fast-tracking
    private final Map<UUID, Deque<Long>> placeTimes = new HashMap<>();

    private static final int     FAST_PLACE_BASE_MAX = 4;
    private static final long    FAST_PLACE_WINDOW_MS = 200L;

    // Ray-trace distance for the wall-break check
    private static final double  MAX_REACH = 5.5;

    private static final BlockFace[] FACES = {
        BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST,
        BlockFace.WEST,  BlockFace.UP,    BlockFace.DOWN
    };

    public AirPlaceListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm     = plugin.getViolationManager();
        this.bm     = plugin.getBanManager();
    }

    // ── Block Place ─────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.getConfig().getBoolean("checks.airplace", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        Player player = event.getPlayer();
        UUID   uid    = player.getUniqueId();

        if (isExempt(player)) {
            placeTimes.remove(uid);
            return;
        }
        if (vm.hasDamageGrace(uid) || vm.hasTeleportGrace(uid) || vm.hasJoinGrace(uid)) {
            placeTimes.remove(uid);
            return;
        }

        Block placed = event.getBlockPlaced();

        // ── A) Floating block check ──────────────────────────────────────────────
        boolean hasNeighbor = false;
        for (BlockFace face : FACES) {
            Material mat = placed.getRelative(face).getType();
            if (mat != Material.AIR && mat != Material.CAVE_AIR && mat != Material.VOID_AIR) {
                hasNeighbor = true;
                break;
            }
        }

        if (!hasNeighbor) {
            event.setCancelled(true);
            placed.setType(Material.AIR);
            placeTimes.remove(uid);
            debugLog(player, String.format("AirPlace[NoRealNeighbor] placedY=%d playerY=%.2f",
                    placed.getY(), player.getLocation().getY()));
            bm.banPlayer(player, "AirPlace[NoRealNeighbor]");
            return;
        }

        // ── B) Fast-place check ──────────────────────────────────────────────────
        int amp    = player.hasPotionEffect(PotionEffectType.HASTE)
                ? player.getPotionEffect(PotionEffectType.HASTE).getAmplifier() + 1 : 0;
        int maxAllowed = FAST_PLACE_BASE_MAX + amp;

        long now = System.currentTimeMillis();
        Deque<Long> times = placeTimes.computeIfAbsent(uid, k -> new ArrayDeque<>());
        times.addLast(now);
        while (!times.isEmpty() && (now - times.peekFirst()) > FAST_PLACE_WINDOW_MS) {
            times.pollFirst();
        }

        if (times.size() > maxAllowed) {
            event.setCancelled(true);
            placed.setType(Material.AIR);
            placeTimes.remove(uid);
            debugLog(player, String.format("FastPlace[Rate] %d blocks in %dms (max %d)",
                    times.size(), FAST_PLACE_WINDOW_MS, maxAllowed));
            bm.banPlayer(player, "FastPlace[Rate]");
        }
    }

    // ── X-Ray / Break-through-wall check ──────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        UUID uid = player.getUniqueId();

        if (isExempt(player)) return;
        if (vm.hasDamageGrace(uid) || vm.hasTeleportGrace(uid) || vm.hasJoinGrace(uid)) return;

        Block broken = event.getBlock();

        // ── 1. X-Ray WALL CHECK ───────────────────────────────────────────────
        if (isBreakingThroughWall(player, broken)) {
            debugLog(player, "AirPlace[XRay] block=" + broken.getType() +
                             "@" + fmtLoc(broken.getLocation()) + " (instant ban)");
            event.setCancelled(true);
            bm.banPlayer(player, "AirPlace[XRay]");
        }
    }

    // ── X-Ray helpers ─────────────────────────────────────────────────────────

    /**
     * Returns true only if ALL of the following are true:
     *   1. The block is solid.
     *   2. The player's eye is NOT inside a solid block.
     *   3. The block centre is at least 0.5 blocks from the player's eyes.
     *   4. A ray-trace along the player's view direction hits a DIFFERENT
     *      block first.
     */
    private boolean isBreakingThroughWall(Player player, Block block) {
        // Only monitor solid blocks
        if (!block.getType().isSolid()) return false;

        Location eye = player.getEyeLocation();

        // 2. Eye inside solid block — skip (corner / climb situations)
        if (eye.getBlock().getType().isSolid()) return false;

        // 3. Point-blank — skip
        double dist = eye.distance(block.getLocation().add(0.5, 0.5, 0.5));
        if (dist < 0.5) return false; // point-blank, not relevant for AirPlace
        

        // 4. Ray-trace: does it hit a DIFFERENT block first?
        org.bukkit.World world = eye.getWorld();
        RayTraceResult hit = world.rayTraceBlocks(
                eye,
                eye.getDirection(),
                MAX_REACH,
                FluidCollisionMode.NEVER,
                true // ignorePassableBlocks
        );

        if (hit == null || hit.getHitBlock() == null) return false; // nothing hit

        Block hitBlock = hit.getHitBlock();
        // If the first hit block IS the broken block, it's a direct shot — not X-Ray
        if (hitBlock.getX() == block.getX() &&
            hitBlock.getY() == block.getY() &&
            hitBlock.getZ() == block.getZ()) return false;

        // The player is looking at a different block → flagged as X-Ray
        return true;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private boolean isExempt(Player player) {
        GameMode gm = player.getGameMode();
        return player.hasPermission("anticheat.bypass")
                || plugin.getWhitelistManager().isWhitelisted(player.getUniqueId())
                || gm == GameMode.CREATIVE
                || gm == GameMode.SPECTATOR
                || player.isDead()
                || player.isFlying()
                || player.isGliding();
    }

    public void removePlayer(UUID uid) {
        placeTimes.remove(uid);
    }



    private void debugLog(Player player, String message) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][AirPlace] " + player.getName() + " » " + message);
    }

    private String fmtLoc(Location loc) {
        return loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ();
    }
}
