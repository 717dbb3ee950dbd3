/*
 * Flags players who ignore the knockback the server hands them. A player hit by an entity and then
 * given a velocity (PlayerVelocityEvent) within a short link window starts a knockback window: the
 * following moves are summed along the knockback's horizontal direction. When the window has seen
 * enough moves, or a scheduled task finds it expired (a player who stands still sends no moves),
 * the best run of consecutive moves is compared with the displacement that velocity gives under
 * vanilla friction. Far too little, with nothing in the way (no solid block in the knockback
 * direction at feet or head, no web, water, lava or climbable), adds a point; the threshold clears
 * the state and bans. Knockback from a wind charge (a hit whose damager is an AbstractWindCharge,
 * or a velocity that follows one) is not judged; instead its landing is marked on the
 * NoFallListener so the bounce is not taken for a negated fall (a burst with no damage, such as a
 * player's own charge, is seen through EntityExplodeEvent). removePlayer should be called on
 * quit.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.utils.TPSUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.AbstractWindCharge;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class AntiKnockbackListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final ViolationManager vm;
    private final BanManager bm;

    /** A velocity this soon after an entity hit is taken as that hit's knockback. */
    private static final long HIT_LINK_MS = 500L;
    /** A velocity this soon after a wind-charge hit is taken as the wind charge's launch. */
    private static final long WIND_LINK_MS = 1_000L;
    /** Players this close to a wind charge's burst are launched by it (vanilla: twice 1.2). */
    private static final double WIND_BURST_RADIUS = 2.5;
    /** Horizontal knockback below this (blocks per tick) is too small to judge. */
    private static final double MIN_KNOCKBACK = 0.2;
    /** Consecutive moves summed for one sample, and at most this many moves are watched. */
    private static final int SAMPLE_MOVES = 5;
    private static final int MAX_MOVES = 12;
    /** Ticks after the velocity at which an unfinished window is judged anyway (lag-scaled). */
    private static final long EXPIRE_TICKS = 20L;
    /** Per-tick horizontal drag in the air and on ordinary ground (0.6 slipperiness × 0.91). */
    private static final double AIR_DRAG = 0.91;
    private static final double GROUND_DRAG = 0.546;
    /** Fraction of the expected displacement below which the knockback counts as ignored. */
    private static final double DEFAULT_MIN_RATIO = 0.2;
    /** Points needed for a ban; settings.antiknockback-vl-threshold overrides it. */
    private static final int DEFAULT_VL = 2;
    private static final long VL_RESET_MS = 60_000L;

    /** One knockback being watched. */
    private static class KnockbackWindow {
        final Vector dir;          // unit horizontal direction of the knockback
        final double speed;        // horizontal speed handed to the player, blocks per tick
        final double expected;     // displacement SAMPLE_MOVES ticks of that speed give
        final List<Double> along = new ArrayList<>();
        boolean obstructed;
        boolean done;

        KnockbackWindow(Vector dir, double speed, double expected) {
            this.dir = dir;
            this.speed = speed;
            this.expected = expected;
        }
    }

    private final Map<UUID, Long> lastHitMs = new HashMap<>();
    private final Map<UUID, Long> lastWindChargeMs = new HashMap<>();
    private final Map<UUID, KnockbackWindow> windows = new HashMap<>();
    private final Map<UUID, Integer> kbVL = new HashMap<>();
    private final Map<UUID, Long> lastFlagMs = new HashMap<>();

    public AntiKnockbackListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm = plugin.getViolationManager();
        this.bm = plugin.getBanManager();
    }

    // ── Hit: remember it so the velocity that follows can be linked to it ────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        Entity damager = event.getDamager();
        if (damager instanceof AbstractWindCharge) {
            // The launch lands the player without a real fall; NoFall must skip that landing.
            // The NoFallListener is created after this listener, so it is fetched here.
            lastWindChargeMs.put(uuid, System.currentTimeMillis());
            markWindLanding(player);
            return;
        }
        lastHitMs.put(uuid, System.currentTimeMillis());
    }

    // ── Wind-charge burst: a launch with no damage (e.g. a player's own charge at their feet) ──

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (!(event.getEntity() instanceof AbstractWindCharge)) return;
        Location burst = event.getLocation();
        if (burst == null || burst.getWorld() == null) return;
        long now = System.currentTimeMillis();
        double r2 = WIND_BURST_RADIUS * WIND_BURST_RADIUS;
        for (Player p : Bukkit.getOnlinePlayers()) {
            Location loc = p.getLocation();
            if (!burst.getWorld().equals(loc.getWorld())) continue;
            // Measured to the body's middle; the velocity that follows does the marking.
            if (loc.clone().add(0, 0.9, 0).distanceSquared(burst) <= r2) lastWindChargeMs.put(p.getUniqueId(), now);
        }
    }

    // ── Velocity: start a knockback window ───────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        Long wind = lastWindChargeMs.get(uuid);
        if (wind != null && now - wind <= WIND_LINK_MS) {
            markWindLanding(player);
            windows.remove(uuid);
            return;
        }

        if (!plugin.getConfig().getBoolean("checks.antiknockback", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;
        Long hit = lastHitMs.remove(uuid);
        if (hit == null || now - hit > HIT_LINK_MS) return;
        if (isExempt(player)) return;

        Vector v = event.getVelocity();
        double speed = Math.hypot(v.getX(), v.getZ());
        if (speed < MIN_KNOCKBACK) return;
        if (isInSlowingBlock(player.getLocation())) return;

        // Knocked upward means mostly air drag over the window; otherwise ground drag.
        double drag = v.getY() > 0.1 ? AIR_DRAG : GROUND_DRAG;
        double expected = 0;
        for (int k = 0; k < SAMPLE_MOVES; k++) expected += speed * Math.pow(drag, k);

        Vector dir = new Vector(v.getX() / speed, 0, v.getZ() / speed);
        KnockbackWindow w = new KnockbackWindow(dir, speed, expected);
        w.obstructed = isObstructed(player.getLocation(), dir, expected);
        windows.put(uuid, w);

        long delay = Math.round(EXPIRE_TICKS * TPSUtil.lagCompensationFactor());
        new BukkitRunnable() {
            @Override public void run() {
                if (windows.get(uuid) != w || w.done) return;
                if (!player.isOnline()) { windows.remove(uuid); return; }
                judge(player, w);
            }
        }.runTaskLater(plugin, delay);
    }

    // ── Moves: sum the displacement along the knockback ──────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        KnockbackWindow w = windows.get(uuid);
        if (w == null) return;
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || from.getWorld() == null || !from.getWorld().equals(to.getWorld())) {
            windows.remove(uuid);
            return;
        }
        if (isExempt(player)) { windows.remove(uuid); return; }

        w.along.add((to.getX() - from.getX()) * w.dir.getX() + (to.getZ() - from.getZ()) * w.dir.getZ());
        if (!w.obstructed && (isObstructed(to, w.dir, 0.6) || isInSlowingBlock(to))) w.obstructed = true;
        if (w.along.size() >= MAX_MOVES) judge(player, w);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        windows.remove(event.getPlayer().getUniqueId());
    }

    // ── Judgement ─────────────────────────────────────────────────────────────

    private void judge(Player player, KnockbackWindow w) {
        UUID uuid = player.getUniqueId();
        w.done = true;
        windows.remove(uuid);
        if (w.obstructed || isExempt(player)) return;
        if (!plugin.getConfig().getBoolean("checks.antiknockback", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        // Best run of SAMPLE_MOVES consecutive moves, so moves sent before the client received
        // the velocity (latency) do not count against it.
        double best = 0;
        for (int i = 0; i < w.along.size(); i++) {
            double sum = 0;
            for (int j = i; j < Math.min(w.along.size(), i + SAMPLE_MOVES); j++) sum += w.along.get(j);
            best = Math.max(best, sum);
        }
        double ratio = best / w.expected;
        double minRatio = plugin.getConfig().getDouble("settings.antiknockback-min-ratio", DEFAULT_MIN_RATIO);
        if (ratio >= minRatio) {
            debugLog(player, "knockback taken moved=" + fmt(best) + " expected=" + fmt(w.expected)
                    + " ratio=" + fmt(ratio));
            return;
        }

        long now = System.currentTimeMillis();
        Long last = lastFlagMs.get(uuid);
        int vl = (last != null && now - last > VL_RESET_MS) ? 0 : kbVL.getOrDefault(uuid, 0);
        vl++;
        kbVL.put(uuid, vl);
        lastFlagMs.put(uuid, now);
        int needed = plugin.getConfig().getInt("settings.antiknockback-vl-threshold", DEFAULT_VL);
        String info = "AntiKnockback[Velocity] moved=" + fmt(best) + " expected=" + fmt(w.expected)
                + " ratio=" + fmt(ratio) + " moves=" + w.along.size();
        debugLog(player, info + " VL=" + vl + "/" + needed);
        if (vl >= needed) {
            removePlayer(uuid);
            bm.banPlayer(player, info);
        }
    }

    // ── Wind charge → NoFall ──────────────────────────────────────────────────

    private void markWindLanding(Player player) {
        NoFallListener noFall = plugin.getNoFallListener();
        if (noFall != null) noFall.markSkipNextLanding(player.getUniqueId());
        debugLog(player, "wind charge knockback — next landing marked for NoFall");
    }

    // ── Environment ───────────────────────────────────────────────────────────

    /**
     * True if a solid block stands in the knockback direction at feet or head height, within the
     * player's half-width plus the given distance.
     */
    private boolean isObstructed(Location loc, Vector dir, double distance) {
        World world = loc.getWorld();
        if (world == null) return true;
        double reach = 0.3 + Math.max(0.3, distance);
        for (double d = 0.3; d <= reach + 1e-9; d += 0.25) {
            double x = loc.getX() + dir.getX() * d;
            double z = loc.getZ() + dir.getZ() * d;
            for (double y : new double[] {loc.getY() + 0.1, loc.getY() + 1.0, loc.getY() + 1.7}) {
                Material m = world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).getType();
                if (m.isSolid()) return true;
            }
        }
        return false;
    }

    /** Web, liquids, climbables and sticky blocks at feet or head slow or hold the player. */
    private boolean isInSlowingBlock(Location loc) {
        for (double y : new double[] {0.0, 1.0, -0.5}) {
            Material m = loc.clone().add(0, y, 0).getBlock().getType();
            switch (m) {
                case COBWEB, WATER, LAVA, BUBBLE_COLUMN, LADDER, VINE, SCAFFOLDING,
                     TWISTING_VINES, TWISTING_VINES_PLANT, WEEPING_VINES, WEEPING_VINES_PLANT,
                     CAVE_VINES, CAVE_VINES_PLANT, POWDER_SNOW, HONEY_BLOCK, SOUL_SAND,
                     SLIME_BLOCK, SWEET_BERRY_BUSH -> { return true; }
                default -> { }
            }
        }
        return false;
    }

    /**
     * Damage grace is not an exemption here: knockback always comes with damage.
     */
    private boolean isExempt(Player player) {
        UUID uuid = player.getUniqueId();
        GameMode gm = player.getGameMode();
        return player.hasPermission("anticheat.bypass")
                || plugin.getWhitelistManager().isWhitelisted(uuid)
                || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR
                || player.getAllowFlight() || player.isFlying() || player.isGliding()
                || player.isDead()
                || player.isInsideVehicle()
                || vm.hasJoinGrace(uuid) || vm.hasTeleportGrace(uuid);
    }

    public void removePlayer(UUID uuid) {
        lastHitMs.remove(uuid);
        lastWindChargeMs.remove(uuid);
        windows.remove(uuid);
        kbVL.remove(uuid);
        lastFlagMs.remove(uuid);
    }

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][AntiKnockback] " + player.getName() + " » " + msg);
    }

    private String fmt(double v) { return String.format("%.2f", v); }
}
