/*
 * Flags melee hits landed from farther than the attacker's entity interaction range allows. Each
 * player melee hit (ENTITY_ATTACK or ENTITY_SWEEP_ATTACK) is measured from the attacker's eye to the
 * nearest point of the target's bounding box. The range is the entity interaction range attribute
 * (vanilla 3.0, at least 5.0 in creative). A hit past range plus a lag tolerance adds a point to the
 * Reach VL; a run of hits each just past the range but under that hard limit, landed within a short
 * window, is reported as RangedReach. Either reaching its threshold clears the player's state and
 * calls BanManager.banPlayer. removePlayer should be called on quit.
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
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.BoundingBox;

public class ReachListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final ViolationManager vm;
    private final BanManager bm;

    /** Vanilla entity interaction range in survival and in creative. */
    private static final double SURVIVAL_RANGE = 3.0;
    private static final double CREATIVE_RANGE = 5.0;

    /**
     * Distance past the range a hit may be landed from before it counts as Reach, for latency
     * (the target moved after the client saw it). Scaled by the lag compensation factor;
     * settings.reach-tolerance overrides it.
     */
    private static final double DEFAULT_TOLERANCE = 0.6;
    /** A hit farther than range plus this (scaled) margin, but under the hard limit, is "ranged". */
    private static final double RANGED_MARGIN = 0.1;

    /** Hard-limit hits needed for a ban; settings.reach-vl-threshold overrides it. */
    private static final int  DEFAULT_REACH_VL = 2;
    /** A Reach VL older than this is forgotten. */
    private static final long REACH_VL_RESET_MS = 60_000L;

    /** Ranged hits needed within RANGED_WINDOW_MS; settings.rangedreach-hits overrides it. */
    private static final int  DEFAULT_RANGED_HITS = 5;
    private static final long RANGED_WINDOW_MS   = 8_000L;

    private final Map<UUID, Integer> reachVL = new HashMap<>();
    private final Map<UUID, Long> lastReachFlag = new HashMap<>();
    /** Times of the recent hits landed just past the range. */
    private final Map<UUID, Deque<Long>> rangedHits = new HashMap<>();
    /** Distances of those hits, in the same order, for the report. */
    private final Map<UUID, Deque<Double>> rangedDist = new HashMap<>();

    public ReachListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm = plugin.getViolationManager();
        this.bm = plugin.getBanManager();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!plugin.getConfig().getBoolean("checks.reach", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && cause != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;
        if (!(event.getDamager() instanceof Player player)) return;
        Entity target = event.getEntity();
        if (target == player) return;
        // The ender dragon is hit through parts that stick out of its own box; not measured.
        if (target.getType().name().equals("ENDER_DRAGON")) return;
        if (isExempt(player)) return;

        Location eye = player.getEyeLocation();
        if (eye.getWorld() == null || target.getWorld() == null
                || !eye.getWorld().equals(target.getWorld())) return;

        UUID uuid = player.getUniqueId();
        double dist = distanceToBox(eye, target.getBoundingBox());
        double range = attackRange(player);
        double lag = TPSUtil.lagCompensationFactor();
        double tolerance = plugin.getConfig().getDouble("settings.reach-tolerance", DEFAULT_TOLERANCE) * lag;
        double hardLimit = range + tolerance;
        long now = System.currentTimeMillis();

        if (dist > hardLimit) {
            Long last = lastReachFlag.get(uuid);
            int vl = (last != null && now - last > REACH_VL_RESET_MS) ? 0 : reachVL.getOrDefault(uuid, 0);
            vl++;
            reachVL.put(uuid, vl);
            lastReachFlag.put(uuid, now);
            int needed = plugin.getConfig().getInt("settings.reach-vl-threshold", DEFAULT_REACH_VL);
            String info = "Reach[Hit] dist=" + fmt(dist) + " max=" + fmt(hardLimit)
                    + " range=" + fmt(range) + " target=" + target.getType().name();
            debugLog(player, info + " VL=" + vl + "/" + needed);
            if (vl >= needed) {
                removePlayer(uuid);
                bm.banPlayer(player, info);
            }
            return;
        }

        Deque<Long> times = rangedHits.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        Deque<Double> dists = rangedDist.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        while (!times.isEmpty() && now - times.peekFirst() > RANGED_WINDOW_MS) {
            times.pollFirst();
            dists.pollFirst();
        }

        if (dist <= range + RANGED_MARGIN * lag) {
            // A hit within range breaks the run a little: the oldest ranged hit is dropped.
            times.pollFirst();
            dists.pollFirst();
            return;
        }

        times.addLast(now);
        dists.addLast(dist);
        int needed = plugin.getConfig().getInt("settings.rangedreach-hits", DEFAULT_RANGED_HITS);
        debugLog(player, "RangedReach hit dist=" + fmt(dist) + " range=" + fmt(range)
                + " run=" + times.size() + "/" + needed);
        if (times.size() >= needed) {
            double sum = 0, max = 0;
            for (double d : dists) { sum += d; max = Math.max(max, d); }
            String info = "RangedReach[Run] hits=" + times.size() + " avg=" + fmt(sum / dists.size())
                    + " max=" + fmt(max) + " range=" + fmt(range);
            removePlayer(uuid);
            bm.banPlayer(player, info);
        }
    }

    /**
     * The attack range: the entity interaction range attribute when present, else 3.0; creative
     * players get at least 5.0.
     */
    private double attackRange(Player player) {
        double range = SURVIVAL_RANGE;
        AttributeInstance attr = player.getAttribute(Attribute.PLAYER_ENTITY_INTERACTION_RANGE);
        if (attr != null && attr.getValue() > 0) range = attr.getValue();
        if (player.getGameMode() == GameMode.CREATIVE) range = Math.max(range, CREATIVE_RANGE);
        return range;
    }

    /** Distance from a point to the nearest point of a box (0 inside it). */
    private static double distanceToBox(Location p, BoundingBox box) {
        double dx = Math.max(0, Math.max(box.getMinX() - p.getX(), p.getX() - box.getMaxX()));
        double dy = Math.max(0, Math.max(box.getMinY() - p.getY(), p.getY() - box.getMaxY()));
        double dz = Math.max(0, Math.max(box.getMinZ() - p.getZ(), p.getZ() - box.getMaxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Creative players are not exempt (their range is wider instead); spectators cannot attack.
     */
    private boolean isExempt(Player player) {
        UUID uuid = player.getUniqueId();
        return player.hasPermission("anticheat.bypass")
                || plugin.getWhitelistManager().isWhitelisted(uuid)
                || player.getGameMode() == GameMode.SPECTATOR
                || player.isDead()
                || player.isInsideVehicle()
                || vm.hasJoinGrace(uuid) || vm.hasTeleportGrace(uuid);
    }

    public void removePlayer(UUID uuid) {
        reachVL.remove(uuid);
        lastReachFlag.remove(uuid);
        rangedHits.remove(uuid);
        rangedDist.remove(uuid);
    }

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][Reach] " + player.getName() + " » " + msg);
    }

    private String fmt(double v) { return String.format("%.2f", v); }
}
