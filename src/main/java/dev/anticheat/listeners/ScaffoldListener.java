/*
 * Flags scaffold (automatic bridging). A placement counts as bridging when the placed block lies
 * below the player's feet, next to them horizontally, while the player has moved horizontally in
 * the last moment. Two patterns are judged on bridging placements: the player's look ray (eye
 * along getLocation().getDirection()) pointing away from the block placed against by more than
 * that block's angular size plus a margin (Look), and more bridging placements within a second
 * than hand bridging allows (Rate). Look points rise by one per bad placement and fall by a quarter
 * per good one; Rate needs two over-rate seconds close together. Either threshold clears the state
 * and bans. removePlayer should be called on quit.
 */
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

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class ScaffoldListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final ViolationManager vm;
    private final BanManager bm;

    /** Half the diagonal of a block: the radius of the sphere around it. */
    private static final double BLOCK_RADIUS = Math.sqrt(3) / 2.0;
    /** Degrees allowed beyond the block's angular size, for rotation sent a tick late. */
    private static final double LOOK_MARGIN_DEG = 15.0;
    /** A horizontal move this recent makes the player "moving". */
    private static final long MOVING_RECENT_MS = 500L;
    /** Placed block: at most this far horizontally from the player and this far below the feet. */
    private static final double MAX_HORIZONTAL = 1.2;
    private static final double MAX_BELOW = 2.5;

    /** Bridging placements allowed per RATE_WINDOW_MS; settings.scaffold-max-rate overrides it. */
    private static final int  DEFAULT_MAX_RATE = 12;
    private static final long RATE_WINDOW_MS = 1_000L;

    /** Over-rate windows needed for a ban, each within RATE_FLAG_MEMORY_MS of the previous. */
    private static final int  RATE_WINDOWS = 2;
    private static final long RATE_FLAG_MEMORY_MS = 10_000L;

    /** Look points: one per bad placement, a quarter off per good one; threshold 3. */
    private static final double GOOD_DECAY = 0.25;
    private static final int    DEFAULT_VL = 3;

    private final Map<UUID, Double> scaffoldVL = new HashMap<>();
    private final Map<UUID, Integer> rateVL = new HashMap<>();
    private final Map<UUID, Long> lastRateFlag = new HashMap<>();
    private final Map<UUID, Deque<Long>> bridgeTimes = new HashMap<>();
    private final Map<UUID, Long> lastHorizontalMove = new HashMap<>();

    public ScaffoldListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm = plugin.getViolationManager();
        this.bm = plugin.getBanManager();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        if (to == null) return;
        Location from = event.getFrom();
        double h = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        if (h > 0.01) lastHorizontalMove.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!plugin.getConfig().getBoolean("checks.scaffold", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (isExempt(player)) return;

        Block placed = event.getBlockPlaced();
        Block against = event.getBlockAgainst();
        if (against == null) return;
        Location feet = player.getLocation();
        long now = System.currentTimeMillis();
        if (!isBridging(feet, placed)) return;
        Long moved = lastHorizontalMove.get(uuid);
        if (moved == null || now - moved > MOVING_RECENT_MS) return;

        // ── Rate ──────────────────────────────────────────────────────────────
        Deque<Long> times = bridgeTimes.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        times.addLast(now);
        while (!times.isEmpty() && now - times.peekFirst() > RATE_WINDOW_MS) times.pollFirst();
        // Lag bunches placements together, so the allowance grows with it.
        int maxRate = plugin.getConfig().getInt("settings.scaffold-max-rate", DEFAULT_MAX_RATE);
        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        if (speed != null) maxRate += 2 * (speed.getAmplifier() + 1);
        maxRate = (int) Math.ceil(maxRate * TPSUtil.lagCompensationFactor());
        if (times.size() > maxRate) {
            times.clear();
            Long last = lastRateFlag.get(uuid);
            int windowsOver = (last != null && now - last <= RATE_FLAG_MEMORY_MS) ? rateVL.getOrDefault(uuid, 0) + 1 : 1;
            rateVL.put(uuid, windowsOver);
            lastRateFlag.put(uuid, now);
            String info = "Scaffold[Rate] placed>" + maxRate + " in " + RATE_WINDOW_MS + "ms windows=" + windowsOver;
            debugLog(player, info + "/" + RATE_WINDOWS);
            // One busy second can be a burst of lagged packets; a second one soon after cannot.
            if (windowsOver >= RATE_WINDOWS) {
                removePlayer(uuid);
                bm.banPlayer(player, info);
                return;
            }
        }

        // ── Look ──────────────────────────────────────────────────────────────
        Location eye = player.getEyeLocation();
        Vector look = feet.getDirection();
        Vector toBlock = new Vector(against.getX() + 0.5 - eye.getX(),
                against.getY() + 0.5 - eye.getY(),
                against.getZ() + 0.5 - eye.getZ());
        double dist = toBlock.length();
        if (dist <= BLOCK_RADIUS || look.length() == 0) return; // eye inside the block's sphere
        double cos = look.dot(toBlock) / (look.length() * dist);
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
        double limit = Math.toDegrees(Math.asin(BLOCK_RADIUS / dist)) + LOOK_MARGIN_DEG;

        if (angle <= limit) {
            scaffoldVL.put(uuid, Math.max(0, scaffoldVL.getOrDefault(uuid, 0.0) - GOOD_DECAY));
            return;
        }
        double vl = scaffoldVL.getOrDefault(uuid, 0.0) + 1.0;
        scaffoldVL.put(uuid, vl);
        int needed = plugin.getConfig().getInt("settings.scaffold-vl-threshold", DEFAULT_VL);
        String info = "Scaffold[Look] angle=" + fmt(angle) + " max=" + fmt(limit)
                + " against=" + against.getX() + "," + against.getY() + "," + against.getZ();
        debugLog(player, info + " VL=" + fmt(vl) + "/" + needed);
        if (vl >= needed) {
            removePlayer(uuid);
            bm.banPlayer(player, info);
        }
    }

    /**
     * The placed block's top is at or below the feet (by at most MAX_BELOW) and the block is right
     * next to the player horizontally.
     */
    private boolean isBridging(Location feet, Block placed) {
        double below = feet.getY() - (placed.getY() + 1.0);
        if (below < -0.01 || below > MAX_BELOW) return false;
        double dx = Math.max(0, Math.max(placed.getX() - feet.getX(), feet.getX() - (placed.getX() + 1.0)));
        double dz = Math.max(0, Math.max(placed.getZ() - feet.getZ(), feet.getZ() - (placed.getZ() + 1.0)));
        return Math.hypot(dx, dz) <= MAX_HORIZONTAL;
    }

    private boolean isExempt(Player player) {
        UUID uuid = player.getUniqueId();
        GameMode gm = player.getGameMode();
        return player.hasPermission("anticheat.bypass")
                || plugin.getWhitelistManager().isWhitelisted(uuid)
                || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR
                || player.getAllowFlight() || player.isFlying()
                || player.isDead()
                || player.isInsideVehicle()
                || vm.hasJoinGrace(uuid) || vm.hasTeleportGrace(uuid);
    }

    public void removePlayer(UUID uuid) {
        scaffoldVL.remove(uuid);
        rateVL.remove(uuid);
        lastRateFlag.remove(uuid);
        bridgeTimes.remove(uuid);
        lastHorizontalMove.remove(uuid);
    }

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][Scaffold] " + player.getName() + " » " + msg);
    }

    private String fmt(double v) { return String.format("%.2f", v); }
}
