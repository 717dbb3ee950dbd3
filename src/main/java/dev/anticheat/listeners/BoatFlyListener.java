/*
 * Every server tick, checks each online player riding a boat by comparing the boat's position with
 * the previous tick. A boat over no solid block, and not in or over water or lava, counts as
 * airborne. From then on, rising, staying airborne, fast horizontal motion or a near-constant
 * height each call flag. State per UUID lives in a concurrent map and is dropped when a player
 * leaves the boat, becomes exempt or is banned; two flags ban.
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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Anti Boat Fly
 *
 * Detects players riding boats who fly upward or glide abnormally.
 *
 * Detection (only while the boat is neither over solid ground nor in/over water or lava):
 *   - Upward movement above MAX_UP_SPEED per tick
 *   - Airborne for more than MAX_AIR_TICKS ticks without falling as gravity would pull it
 *   - Horizontal speed above MAX_AIR_SPEED per tick
 *   - Staying at nearly the same Y for multiple ticks (hovering fly)
 *
 * This is a simulation-free check: we only flag obviously impossible states.
 */
public class BoatFlyListener implements Listener {

    private final AntiCheatPlugin  plugin;
    private final BanManager       bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    /**
     * One entry per boat-riding player, removed as soon as they are no longer in a boat.
     */
    private final Map<UUID, BoatState> state = new ConcurrentHashMap<>();

    private BukkitTask tickTask;

    /**
     * Per-tick limits: 0.10 up per tick is 2 blocks per second, and 1.0 horizontal per tick is 20
     * b/s at 20 TPS.
     */
    private static final double MAX_UP_SPEED       = 0.10;  // upward movement per tick above this in air = fly
    private static final double MAX_AIR_SPEED      = 1.0;   // horizontal speed limit in air
    private static final int    MAX_AIR_TICKS      = 5;     // ticks until flagged
    /**
     * Hover counting only begins after the second airborne tick.
     */
    private static final int    HOVER_TICKS        = 3;     // ticks of hovering = flag
    private static final double HOVER_BAND         = 0.02;  // Y change below this = hovering
    private static final int    BAN_VL             = 2;

    private static class BoatState {
        int    vl          = 0;
        int    airTicks    = 0;
        int    hoverTicks  = 0;
        double prevY       = Double.MIN_VALUE;
        double prevX       = Double.MIN_VALUE;
        double prevZ       = Double.MIN_VALUE;
    }

    public BoatFlyListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();

        // Runs every tick, starting one tick after construction.
        this.tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAll, 1L, 1L);
    }

    private void tickAll() {
        Bukkit.getOnlinePlayers().forEach(this::checkPlayer);
    }

    private void checkPlayer(Player player) {
        if (!plugin.getConfig().getBoolean("checks.boatfly", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        UUID uuid = player.getUniqueId();

        if (!player.isInsideVehicle() || !(player.getVehicle() instanceof Boat)) {
            state.remove(uuid);
            return;
        }
        if (isExempt(player)) { state.remove(uuid); return; }

        BoatState st  = state.computeIfAbsent(uuid, k -> new BoatState());
        Location loc  = player.getVehicle().getLocation();

        // The first tick in a boat only records the position, so no deltas are computed from the
        // sentinel values.
        if (st.prevY == Double.MIN_VALUE) {
            st.prevY = loc.getY();
            st.prevX = loc.getX();
            st.prevZ = loc.getZ();
            return;
        }

        double dY   = loc.getY() - st.prevY;
        double dX   = loc.getX() - st.prevX;
        double dZ   = loc.getZ() - st.prevZ;
        double hSpd = Math.sqrt(dX * dX + dZ * dZ);

        st.prevY = loc.getY();
        st.prevX = loc.getX();
        st.prevZ = loc.getZ();

        /* Is boat supported? (block below is solid, water or lava, or boat is in water or lava) */
        Block below = loc.clone().subtract(0, 0.1, 0).getBlock();
        double half = player.getVehicle().getWidth() / 2;
        boolean onSolid = false;
        for (double ox : new double[]{-half, 0, half})
            for (double oz : new double[]{-half, 0, half})
                onSolid |= loc.clone().add(ox, -0.1, oz).getBlock().getType().isSolid();
        // Samples 0.1 below the boat's corners, edge midpoints and centre, which reach every block
        // under it; solid ground at any of them, water or lava below the centre, or water or lava
        // at the boat's own block, count as support.
        boolean supported = onSolid
                || below.getType() == Material.WATER
                || below.getType() == Material.LAVA
                || loc.getBlock().getType() == Material.WATER
                || loc.getBlock().getType() == Material.LAVA;

        // Support clears both counters, so the airborne and hover counts measure one unbroken
        // stretch in the air.
        if (supported) {
            st.airTicks = 0;
            st.hoverTicks = 0;
            return; // On ground or liquid — cannot be flying
        }

        /* In air from here on */
        st.airTicks++;

        /* Check 1: Moving upward when in air */
        if (dY > MAX_UP_SPEED) {
            // The checks form an else-if chain, so one tick raises at most one flag, and rising
            // takes priority.
            flag(player, uuid, "BoatFly[Up] dY=" + fmt(dY));
        }

        /* Check 2: Airborne too long */
        else if (st.airTicks > MAX_AIR_TICKS && dY > -0.04 * (st.airTicks - MAX_AIR_TICKS)) {
            // A falling boat gains 0.04 downward speed a tick, so a drop is never flagged here. It
            // fires on each tick past MAX_AIR_TICKS where the boat falls less than 0.04 for every
            // tick past it, so the first such tick adds one VL and the second bans.
            flag(player, uuid, "BoatFly[Airborne] airTicks=" + st.airTicks);
        }

        /* Check 3: Horizontal speed in air */
        else if (hSpd > MAX_AIR_SPEED) {
            flag(player, uuid, "BoatFly[Speed] h=" + fmt(hSpd));
        }

        /* Check 4: Hovering — not going up, not going down, in air */
        else if (Math.abs(dY) < HOVER_BAND && st.airTicks > 1) {
            // hoverTicks is not cleared on ticks where an earlier check flagged instead.
            st.hoverTicks++;
            if (st.hoverTicks >= HOVER_TICKS) {
                // Flags on every hover tick from the third onward.
                flag(player, uuid, "BoatFly[Hover] ticks=" + st.hoverTicks);
            }
        } else {
            st.hoverTicks = 0;
        }
    }

    /**
     * Returns without counting if the state was already removed.
     */
    private void flag(Player player, UUID uuid, String why) {
        BoatState st = state.get(uuid);
        if (st == null) return;
        st.vl++;
        debugLog(player, why + " vl=" + st.vl + "/" + BAN_VL);
        if (st.vl >= BAN_VL) {
            state.remove(uuid);
            bm.banPlayer(player, why);
        }
    }

    /**
     * Teleport grace also exempts here, in addition to the exemptions shared with the other
     * checks.
     */
    private boolean isExempt(Player p) {
        GameMode gm = p.getGameMode();
        return p.hasPermission("anticheat.bypass")
                || wm.isWhitelisted(p.getUniqueId())
                || gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR
                || p.isDead()
                || vm.hasJoinGrace(p.getUniqueId())
                || vm.hasTeleportGrace(p.getUniqueId());
    }

    public void removePlayer(UUID uuid) { state.remove(uuid); }
    private void debugLog(Player p, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][BoatFly] " + p.getName() + " \u00bb " + msg);
    }
    /**
     * Four decimals, so small per-tick deltas such as 0.1234 stay visible.
     */
    private String fmt(double d) { return String.format("%.4f", d); }
}
