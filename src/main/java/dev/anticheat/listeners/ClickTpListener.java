/*
 * Flags suspicious instant horizontal jumps and over-long block or entity reaches. Move events
 * feed a per-player history of horizontal step length, which three jump patterns compare against.
 * Interact events feed a reach check whose limit grows with a config buffer, interaction-range
 * attribute and Speed. Every hit goes through flag, which adds weighted points to a per-player
 * counter and calls BanManager.banPlayer once the configured threshold is reached. The move and
 * reach checks share one 150 ms cooldown map, so a flag from either one silences both for that
 * player.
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
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ClickTpListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final ViolationManager vm;
    private final BanManager bm;

    /**
     * Horizontal step length in blocks per move event above which the Blink pattern can fire;
     * settings.clicktp-blink-threshold overrides it.
     */
    private static final double DEFAULT_BLINK_THRESHOLD = 2.5;
    /**
     * FromRest only fires when the previous step was shorter than this, meaning the player was
     * nearly still.
     */
    private static final double FROM_REST_PREV_MAX = 0.5;
    private static final double FROM_REST_TRIGGER = 1.5;
    private static final double ACCEL_TRIGGER = 2.0;

    private static final double MAX_INTERACT_DISTANCE = 6.0;
    private static final double MAX_INTERACT_DISTANCE_CREATIVE = 7.0;

    /**
     * Points per player; only flag raises them, and only reaching the threshold or removePlayer
     * clears them.
     */
    private final Map<UUID, Integer> clickTpVL = new HashMap<>();
    private static final long FLAG_COOLDOWN_MS = 150L;
    private final Map<UUID, Long> lastFlagTime = new HashMap<>();
    /**
     * Last horizontal step length per player, which the next move reads as prev.
     */
    private final Map<UUID, Double> prevDelta = new HashMap<>();

    public ClickTpListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm = plugin.getViolationManager();
        this.bm = plugin.getBanManager();
    }

    // ── Movement ──────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("checks.clicktp", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        if (event.getTo() == null) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        Location from = event.getFrom();
        Location to = event.getTo();

        if (from.getWorld() == null || to.getWorld() == null) return;
        if (!from.getWorld().equals(to.getWorld())) return;

        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        // h ignores vertical movement, so falls and jumps add nothing to the step length.
        double h = Math.sqrt(dx * dx + dz * dz);

        // Mostly vertical moves still record h so the next step has a baseline, but they are never
        // judged.
        if (Math.abs(dy) > h) { prevDelta.put(uuid, h); return; }

        // prev must be read before the put below overwrites it; a player's first move uses 0.0, so
        // a large first step can match FromRest.
        double prev = prevDelta.getOrDefault(uuid, 0.0);
        prevDelta.put(uuid, h);

        // History is updated before exemption and ground checks, so prev stays current while a
        // player is exempt or airborne.
        if (isExempt(player)) return;
        // Only ground-to-ground moves are judged, so jumps and falls never count as a teleport.
        if (!serverOnGround(from) || !serverOnGround(to)) return;

        // Cooldown — не спамим флагами
        long now = System.currentTimeMillis();
        Long last = lastFlagTime.get(uuid);
        if (last != null && (now - last) < FLAG_COOLDOWN_MS) return;

        double blinkThr    = plugin.getConfig().getDouble("settings.clicktp-blink-threshold", DEFAULT_BLINK_THRESHOLD);
        double fromRestThr = plugin.getConfig().getDouble("settings.clicktp-fromrest-trigger",  FROM_REST_TRIGGER);
        double accelThr    = plugin.getConfig().getDouble("settings.clicktp-accel-trigger",     ACCEL_TRIGGER);

        // Паттерн 1: большой скачок скорости из нормального состояния
        if (h > blinkThr && prev < blinkThr * 0.6) {
            String msg = "ClickTp[Blink] h=" + fmt(h) + " prev=" + fmt(prev) + " threshold=" + fmt(blinkThr);
            flag(player, msg, 3); lastFlagTime.put(uuid, now); return;
        }

        // Паттерн 2: телепорт "с места" — первый тик уже хорошо ускоряет, но не Blink
        if (prev < FROM_REST_PREV_MAX && h > fromRestThr) {
            String msg = "ClickTp[FromRest] prev=" + fmt(prev) + " h=" + fmt(h);
            flag(player, msg, 3); lastFlagTime.put(uuid, now); return;
        }

        // Паттерн 3: резкий разрыв ускорения — h значительно больше prev
        if (h - prev > accelThr) {
            String msg = "ClickTp[Accel] prev=" + fmt(prev) + " h=" + fmt(h) + " jump=" + fmt(h - prev);
            // No return is needed here because this is the last pattern.
            flag(player, msg, 2); lastFlagTime.put(uuid, now);
        }
    }

    // ── Interact ──────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Action a = event.getAction();
        if (a != Action.LEFT_CLICK_BLOCK && a != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        Block block = event.getClickedBlock();
        if (block == null) return;
        if (isExempt(player)) return;
        // Distance is measured from the eyes to the centre of the clicked block.
        double dist = player.getEyeLocation()
                .distance(block.getLocation().add(0.5, 0.5, 0.5));
        checkInteractDistance(player, dist);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteractAtEntity(PlayerInteractAtEntityEvent event) {
        Player player = event.getPlayer();
        Entity target = event.getRightClicked();
        if (isExempt(player)) return;
        // Entity reach is measured to the entity's location point rather than its centre.
        double dist = player.getEyeLocation().distance(target.getLocation());
        checkInteractDistance(player, dist);
    }

    // ── Distance check ────────────────────────────────────────────────────────

    private void checkInteractDistance(Player player, double dist) {
        if (!plugin.getConfig().getBoolean("checks.clicktp", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        UUID uuid = player.getUniqueId();

        // Cooldown — не флагим чаще чем каждые FLAG_COOLDOWN_MS мс
        long now = System.currentTimeMillis();
        Long last = lastFlagTime.get(uuid);
        if (last != null && (now - last) < FLAG_COOLDOWN_MS) return;

        // Limit build order: base distance, plus lag buffer, plus range bonus, then the Speed
        // multiplier scales the whole sum.
        double maxDist = (player.getGameMode() == GameMode.CREATIVE) ?
                MAX_INTERACT_DISTANCE_CREATIVE : MAX_INTERACT_DISTANCE;

        double lagBuf = plugin.getConfig().getDouble("settings.clicktp-lag-buffer", 0.0);
        maxDist += lagBuf;

        // Raised block interaction range extends the allowed distance
        AttributeInstance blockRange =
                player.getAttribute(Attribute.PLAYER_BLOCK_INTERACTION_RANGE);
        if (blockRange != null) {
            // Only interaction range above 4.9 adds to the limit; lower values leave it unchanged.
            double bonus = blockRange.getValue() - 4.9;
            if (bonus > 0) maxDist += bonus;
        }

        // Speed effect scales the allowed distance by 20% per level.
        PotionEffect speedEffect =
                player.getPotionEffect(PotionEffectType.SPEED);
        if (speedEffect != null) {
            // Example: Speed II has amplifier 1, so a base of 6.0 becomes 6.0 × 1.4 = 8.4.
            maxDist *= (1.0 + (speedEffect.getAmplifier() + 1) * 0.2);
        }

        if (dist > maxDist) {
            String msg = "ClickTp[Distance] dist=" + fmt(dist) + " max=" + fmt(maxDist);
            // The cooldown is only stamped when a flag is raised, so passing interactions never
            // delay later checks.
            flag(player, msg, 3); lastFlagTime.put(uuid, now);
        }
    }

    // ── Flag ──────────────────────────────────────────────────────────────────

    private void flag(Player player, String info, int vlAdd) {
        UUID uuid = player.getUniqueId();
        // With the default threshold of 3, a 3-point pattern reaches the ban at once, while Accel
        // needs two hits (2 + 2 = 4).
        int vl = clickTpVL.getOrDefault(uuid, 0) + vlAdd;
        clickTpVL.put(uuid, vl);

        int needed = plugin.getConfig().getInt("settings.clicktp-vl-threshold", 3);
        debugLog(player, info + " VL=" + vl + "/" + needed);

        if (vl >= needed) {
            // The counter is cleared before banPlayer, so the next flag starts again from zero.
            clickTpVL.remove(uuid);
            bm.banPlayer(player, info);
        }
    }

    /**
     * Clears all three per-player maps; their entries are not removed anywhere else.
     */
    public void removePlayer(UUID uuid) {
        clickTpVL.remove(uuid);
        lastFlagTime.remove(uuid);
        prevDelta.remove(uuid);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean isExempt(Player player) {
        UUID uuid = player.getUniqueId();
        GameMode gm = player.getGameMode();
        return player.hasPermission("anticheat.bypass")
                || plugin.getWhitelistManager().isWhitelisted(uuid)
                || gm == GameMode.SPECTATOR || gm == GameMode.CREATIVE
                || player.isFlying() || player.isDead()
                || vm.hasJoinGrace(uuid) || vm.hasDamageGrace(uuid)
                || vm.hasTeleportGrace(uuid);
    }

    /**
     * Treats a position as grounded if any of five points just below the feet is in a solid block:
     * the centre and four corners 0.3 out on X and Z.
     */
    private boolean serverOnGround(Location loc) {
        World world = loc.getWorld();
        if (world == null) return false;
        final double HALF_WIDTH = 0.3;
        // Проверяем блоки чуть ниже ног
        double groundCheckY = loc.getY() - 0.02;
        double[][] offsets = {
                {-HALF_WIDTH,-HALF_WIDTH},{+HALF_WIDTH,-HALF_WIDTH},{-HALF_WIDTH,+HALF_WIDTH},{+HALF_WIDTH,+HALF_WIDTH},{0,0}
        };
        for (double[] off : offsets) {
            Block below = world.getBlockAt(
                (int)Math.floor(loc.getX() + off[0]),
                (int)Math.floor(groundCheckY),
                (int)Math.floor(loc.getZ() + off[1])
            );
            if (below.getType().isSolid()) return true;
        }
        return false;
    }

    private void debugLog(Player p, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][ClickTp] " + p.getName() + " » " + msg);
    }

    /**
     * Three decimals keep the debug and ban messages short.
     */
    private String fmt(double v) { return String.format("%.3f", v); }
}
