/*
 * Detects step and wall-climb movement from the per-tick Y and horizontal deltas of each
 * PlayerMoveEvent, keeping one MoveState per player in a concurrent map. Each event first updates
 * ground and air bookkeeping: landing, grounded ticks, air ticks, accumulated air rise and grace
 * counters. It then runs the step check and two spider checks against that state, and finally
 * records the new Y and ground flag for the next event. The step and spider paths keep their own
 * sub-counters, and each one calls flag when it reaches two. flag raises a shared count that bans
 * at BAN_VL and drops the player's state.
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

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * MovementSimulation — Step and Spider detection based on per-player movement state.
 *
 * 1. STEP
 * While on ground and rising, if the player is more than 0.6 (and less than
 * 1.5) blocks above the last ground Y and moved horizontally, a step VL is
 * added. Two step VLs raise a flag.
 *
 * 2. SPIDER
 * While airborne, rising, barely moving horizontally and against a wall, after
 * more than 1.3 blocks of rise in the current air sequence, climbing ticks are
 * accumulated. Every 3 climbing ticks add a spider VL; two spider VLs raise a
 * flag. A second "fast" variant counts ticks with dY > 0.1.
 *
 * Two flags ban the player.
 */
public class MovementSimulationListener implements Listener {

    // ── Per-player state ──────────────────────────────────────────────────────

    private static class MoveState {
        /**
         * Shared by all checks: one step flag and one spider flag together reach BAN_VL.
         */
        int     vl         = 0;   // flag count, ban at BAN_VL
        int     stepVL     = 0;   // step-specific VL
        int     spiderVL   = 0;   // spider-specific VL
        /**
         * Double.MIN_VALUE marks a state that has not been seeded yet; the first processed move
         * only fills prevY, groundY and lastGroundY.
         */
        double  prevY      = Double.MIN_VALUE;
        boolean prevOnGround = true;
        int     airTicks   = 0;
        double  groundY    = Double.MIN_VALUE;
        int     jumpGrace  = 0;

        // Step tracking
        double lastGroundY    = Double.MIN_VALUE; // Y when last on ground (for step detection)
        int    stepHeight     = 0;
        boolean wasStepping   = false;

        // Progressive spider tracking
        int    climbTicks     = 0;      // # of ticks with upward velocity against wall
        /**
         * Reset whenever a spider VL is counted or the climb is interrupted, so it only holds the
         * rise of the current short run.
         */
        double verticalStack  = 0.0;    // total vertical blocks gained in climb sequence
        int    consistentClimb = 0;     // ticks of "sufficient speed" climbing
        int    slimeBounceTicks = 0;    // ticks left after a slime bounce
        /**
         * Set to 10 on leaving the ground and to at least 2 on landing. It drops by one per move
         * event, and both spider checks need it at zero.
         */
        int    jumpGraceTicks = 0;      // Grace ticks after jumping
        /**
         * Only positive dY is added, so falling never reduces it; it is zeroed on leaving the
         * ground and on every grounded tick.
         */
        double totalAirRise = 0.0;      // Total upward movement in current air sequence
        int    groundedTicks = 0;       // Consecutive ticks on ground
    }

    /**
     * An entry is dropped on exemption, on ban or through removePlayer, and computeIfAbsent
     * recreates it on the next processed move.
     */
    private final Map<UUID, MoveState> state = new ConcurrentHashMap<>();

    // ── Constants ─────────────────────────────────────────────────────────────

    private final AntiCheatPlugin  plugin;
    private final BanManager       bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    private static final int BAN_VL = 2;           // flags before a ban
    
    public MovementSimulationListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();
    }

    // ── Event ─────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Both early returns skip the final state update, so the next processed event compares
        // against the last Y that was actually recorded.
        if (!plugin.getConfig().getBoolean("checks.movement-simulation", true)) return;
        if (TPSUtil.isSeverelyLagging()) return; // skip during high lag

        Player p    = event.getPlayer();
        UUID   uuid = p.getUniqueId();

        // Dropping the state means a player leaving an exempt condition starts over through the
        // seeding branch, with no stale counters.
        if (isExempt(p)) {
            state.remove(uuid);
            return;
        }

        Location to   = event.getTo();
        Location from = event.getFrom();
        if (to == null || from == null) return;

        MoveState ms = state.computeIfAbsent(uuid, k -> new MoveState());

        double dY   = to.getY() - from.getY();
        double dX   = to.getX() - from.getX();
        double dZ   = to.getZ() - from.getZ();
        // Horizontal distance moved this event; the step check needs more than 0.05 and the spider
        // checks need less than 0.08.
        double dXZ  = Math.sqrt(dX * dX + dZ * dZ);
        boolean onGround = p.isOnGround();

        // ── Init ──────────────────────────────────────────────────────────────

        if (ms.prevY == Double.MIN_VALUE) {
            // Seeding pass only: no check runs on this event because there is no previous Y to
            // compare against.
            ms.prevY      = from.getY();
            ms.prevOnGround = onGround;
            ms.groundY    = from.getY();
            ms.lastGroundY= from.getY();
            return;
        }

        // ── Track Ground Y ────────────────────────────────────────────────────

        // Detect landing (airborne → just touched ground)
        if (onGround && !ms.prevOnGround) {
            // Landing wipes the climb and rise counters, so a spider sequence cannot span two
            // separate jumps.
            ms.groundY    = to.getY();
            ms.airTicks   = 0;
            ms.stepHeight = 0;
            ms.climbTicks = 0;
            ms.verticalStack  = 0.0;
            ms.consistentClimb = 0;
            ms.totalAirRise = 0;
            ms.groundedTicks = 1;
            // Keeps any larger grace that is still running and only guarantees at least two ticks
            // after touchdown.
            ms.jumpGraceTicks = Math.max(ms.jumpGraceTicks, 2); // Small grace even if not "jumped"
        } else if (onGround) {
            ms.airTicks = 0;
            ms.totalAirRise = 0;
            ms.groundedTicks++;
            if (ms.jumpGraceTicks > 0) ms.jumpGraceTicks--;
        } else {
            // If we were just on ground and now we aren't, it's a jump (or fall)
            if (ms.prevOnGround) {
                // Ten ticks of grace from take-off keep a normal jump beside a wall out of both
                // spider checks.
                ms.jumpGraceTicks = 10; // grace for wall/jump logic
                ms.totalAirRise = 0;
            }
            ms.groundedTicks = 0;
            ms.airTicks++;
            // Example: three rising ticks of 0.42, 0.33 and 0.25 give totalAirRise 1.0, which is
            // still below the 1.3 both spider checks need.
            if (dY > 0) ms.totalAirRise += dY;
            if (ms.jumpGraceTicks > 0) ms.jumpGraceTicks--;
        }

        // ── Check 1: Step ────────────────────────────────────────────────────
        //
        // Rising while on ground: compare the new Y with the last ground Y.
        // A rise of more than 0.6 (vanilla step height; below 1.5) blocks while moving
        // horizontally counts as a step violation.

        if (onGround && dY > 0.001) {
            // lastGroundY is rewritten on every grounded tick, so this measures the rise from the
            // previous grounded position. Example: lastGroundY 64.0, to 65.0, dXZ 0.2 gives a rise
            // of 1.0, stepVL becomes 1, and a second such tick flags. A tick outside the bounds
            // lowers stepVL by one.
            double actualStepRise = to.getY() - ms.lastGroundY;
            if (actualStepRise > 0.6 && actualStepRise < 1.5 && dXZ > 0.05) {
                // Accumulate step violations
                ms.stepVL++;
                debugLog(p, "Step height=" + String.format("%.3f", actualStepRise) +
                         " hSpeed=" + String.format("%.3f", dXZ) +
                         " vl=" + ms.stepVL + "/2");
                if (ms.stepVL >= 2) {
                    flag(p, uuid, "Step walked up " + String.format("%.3f", actualStepRise) + "b without jumping");
                    ms.stepVL = 0;
                }
            } else {
                // Decay to tolerate single false-positives (e.g. packet delays)
                ms.stepVL = Math.max(0, ms.stepVL - 1);
            }
            // Applied whether or not the tick counted, so consecutive grounded rises are each
            // measured separately.
            ms.lastGroundY = to.getY();
        }

        // ── Check 2: Spider (Wall Climb) ─────────────────────────────────────
        //
        // Sustained upward Y movement against a wall while barely moving
        // horizontally. Only counts as a "climb" if we were NOT on the ground last tick.
        
        // Track Slime Bounce
        if (isOnSlimeBlock(p) && dY > 0.0) {
            // The counter is decremented right below on the same event, so a bounce exempts the
            // following nine events.
            ms.slimeBounceTicks = 10;
        }
        if (ms.slimeBounceTicks > 0) ms.slimeBounceTicks--;

        // Every condition must hold. Airborne, rising, nearly still horizontally, not in a
        // climbable or on slime, both graces expired and more than 1.3 blocks risen since
        // take-off.
        if (!onGround && dY > 0.001 && dXZ < 0.08 && !isInClimbable(p) && !isOnSlimeBlock(p) && ms.slimeBounceTicks == 0 && ms.jumpGraceTicks == 0 && ms.totalAirRise > 1.3) {
            boolean againstWall = isAgainstWall(p);
            // A tick directly after a grounded tick never counts as climbing, even if every other
            // condition holds.
            if (againstWall && !ms.prevOnGround) {
                ms.climbTicks++;
                ms.verticalStack += dY;
                
                // Allow 3 ticks of jitter for proof
                if (ms.climbTicks >= 3) {
                    // Every third qualifying tick becomes one spider VL and resets the tick
                    // counters, so a flag needs six qualifying ticks.
                    ms.spiderVL++;
                    debugLog(p, "Spider climb=" + ms.climbTicks + "ticks total=" + String.format("%.3f", ms.verticalStack) + "b vl=" + ms.spiderVL + "/2");
                    if (ms.spiderVL >= 2) {
                        flag(p, uuid, "Spider climbed " + String.format("%.3f", ms.verticalStack) + "b vertically");
                        ms.spiderVL = 0;
                    }
                    ms.climbTicks = 0;
                    ms.verticalStack = 0.0;
                }
            } else {
                // Rising but not against a wall (or just left the ground) costs two climb ticks,
                // so isolated wall contact does not build up.
                ms.climbTicks = Math.max(0, ms.climbTicks - 2);
                ms.verticalStack = 0.0;
            }
        } else if (dY <= 0.001 || ms.jumpGraceTicks > 0) {
            // Falling or in grace also decays the counter. A rising tick that fails another
            // condition, such as horizontal speed, leaves the counters untouched.
            ms.climbTicks = Math.max(0, ms.climbTicks - 2);
            ms.verticalStack = 0.0;
        }

        // ── Check 3: Progressive Spider (Fast Vertical Climb) ────────────────
        //
        // A 'progressive spider' hack climbs a wall at higher speed
        // while also maintaining horizontal proximity to the wall.
        // Signs: dY > 0.1 per tick, airborne, and dXZ < 0.08.
        // BUT NOT IF: Player was on ground recently (stepping), or in a slime field.
        
        // Accumulate consistent climbing
        if (dY > 0.1 && !onGround && !isInClimbable(p) && dXZ < 0.08 && isAgainstWall(p)
                && ms.airTicks > 8 && ms.slimeBounceTicks == 0 && ms.jumpGraceTicks == 0 && ms.totalAirRise > 1.3 && ms.groundedTicks == 0) {
            // Stricter variant: dY above 0.1, more than 8 air ticks and no grounded ticks. It adds
            // to the same spiderVL as the slower check, so one VL from each can flag together.
            ms.consistentClimb++;
            if (ms.consistentClimb >= 3) {
                ms.spiderVL++;
                debugLog(p, "Spider[Fast] dY=" + String.format("%.3f", dY) + " climb=" + ms.consistentClimb + " vl=" + ms.spiderVL + "/2");
                if (ms.spiderVL >= 2) {
                    flag(p, uuid, "Spider[Fast] fast vertical climb");
                    ms.spiderVL = 0;
                }
                ms.consistentClimb = 0;
            }
        } else {
            // Decays by one per non-qualifying tick, more slowly than the slow climb counter.
            ms.consistentClimb = Math.max(0, ms.consistentClimb - 1);
        }

        // ── Update state ──────────────────────────────────────────────────────

        if (onGround) ms.lastGroundY = to.getY();
        // Recorded after all checks so the next event's comparisons use this event's outcome.
        ms.prevY        = to.getY();
        ms.prevOnGround = onGround;
    }

    private boolean isOnSlimeBlock(Player p) {
        Location loc = p.getLocation();
        // Samples the block at five depths below the feet, from 0.1 to about 1.3 blocks down.
        for (double y = -0.1; y >= -1.5; y -= 0.3) {
            if (loc.clone().add(0, y, 0).getBlock().getType() == Material.SLIME_BLOCK) return true;
        }
        return false;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private boolean isAgainstWall(Player p) {
        Location loc = p.getLocation();
        double x = loc.getX(), y = loc.getY(), z = loc.getZ();
        
        // Each direction is probed at 0.31 and 0.65 blocks from the player's centre.
        double[] checkDistances = {0.31, 0.65}; // close check + wider fallback
        
        // Look for a solid block in each horizontal direction
        for (int[] dir : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
            for (double dist : checkDistances) {
                double checkX = x + dir[0] * dist;
                double checkZ = z + dir[1] * dist;
                
                // Check at feet and head level
                for (double cy : new double[]{0.3, 1.2}) {
                    // Coordinates are floored before the int cast so negative positions map to the
                    // correct block. The first solid hit among 16 probes returns true.
                    if (loc.getWorld().getBlockAt((int)Math.floor(checkX), (int)Math.floor(y + cy), (int)Math.floor(checkZ)).getType().isSolid()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isInClimbable(Player p) {
        Material m = p.getLocation().getBlock().getType();
        if (m == Material.LADDER || m == Material.VINE || m == Material.SCAFFOLDING) return true;
        // Matches by substring of the material name, so every material whose name contains these
        // words counts as climbable.
        if (m.name().contains("VINES") || m.name().contains("KELP")) return true;
        if (m.name().contains("WEEPING") || m.name().contains("TWISTING")) return true;
        if (m.name().contains("CAVE_VINES")) return true;
        // Check blocks below for ladders that extend past legs
        Material b = p.getLocation().clone().add(0, -0.5, 0).getBlock().getType();
        // Also treats a ladder or vine half a block below as climbable.
        return b == Material.LADDER || b == Material.VINE;
    }

    // ── Flag ──────────────────────────────────────────────────────────────────

    private void flag(Player p, UUID uuid, String detail) {
        // Returns quietly if the state was already removed, for example by an earlier ban on this
        // event.
        MoveState ms = state.get(uuid);
        if (ms == null) return;
        ms.vl++;
        debugLog(p, detail + " vl=" + ms.vl + "/" + BAN_VL);
        if (ms.vl >= BAN_VL) {
            // State is removed before banning, so a returning player starts over with zero counts.
            state.remove(uuid);
            bm.banPlayer(p, detail);
        }
    }

    // ── Exemption ─────────────────────────────────────────────────────────────

    private boolean isExempt(Player p) {
        GameMode gm = p.getGameMode();
        // Any single condition exempts the player, and onMove then discards the player's state.
        return p.hasPermission("anticheat.bypass")
                || wm.isWhitelisted(p.getUniqueId())
                || gm == GameMode.CREATIVE
                || gm == GameMode.SPECTATOR
                || p.isDead()
                || p.isInsideVehicle()
                || p.isFlying()
                || p.isGliding()
                || p.isClimbing()
                || p.isSwimming()
                || p.isInWater()
                || isInClimbable(p)
                || vm.hasJoinGrace(p.getUniqueId());
    }

    /**
     * Frees per-player state; a later move recreates it from scratch.
     */
    public void removePlayer(UUID uuid) { state.remove(uuid); }

    /**
     * Reads the debug setting from config on every call, so toggling it takes effect without
     * reloading the listener.
     */
    private void debugLog(Player p, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][MoveSim] " + p.getName() + " » " + msg);
    }
}
