/*
 * Checks every airborne player move against the highest path vanilla gravity allows. When a player
 * leaves the ground a stretch starts: its baseline is the Y the player left from, and its launch
 * velocity is the jump velocity (0.42 plus 0.1 per Jump Boost level), or the first observed rise
 * when the stretch starts out of an exemption (water, ladder, slime bounce...). Each further move
 * advances the predicted velocity by v = (v - 0.08) * 0.98 and adds it to the predicted height, so
 * the prediction is the apex of the strongest legal jump followed by a free fall. A legal jump,
 * fall or walk off a ledge always stays at or under it; rising past it, hovering, gliding down too
 * slowly or flying level in the air all end up above it. Three moves in a row above the envelope
 * flag, named after the move that completed the run: Fly[Ascend], Fly[Hover], Fly[Glide] or
 * HFlight[Level]. Ground means a solid block just under the footprint; the client's onGround only
 * counts with a solid block within 0.6 below or a boat, so claiming ground over air stays airborne.
 * Anything that legally changes vertical motion (liquids, climbables, cobwebs, powder snow, slime,
 * honey, beds, levitation, slow falling, gliding, riptide, vehicles, graces) ends the stretch. A
 * sudden upward boost mid-air starts a new stretch only within a second of an upward velocity from
 * the server, or, at most once per ten moves, while the player holds a wind charge or a mace.
 * Flags add VL and ban at the configured threshold; removePlayer must be called on quit.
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
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.potion.PotionEffectType;

public class FlyListener implements Listener {

    private final AntiCheatPlugin  plugin;
    private final ViolationManager vm;
    private final BanManager       bm;

    /**
     * One airborne stretch: the predicted (highest legal) height and velocity after the moves seen
     * so far, and the run of moves that ended above it.
     */
    private static class Stretch {
        double predictedY;
        double predictedV;
        int    moves;
        int    overMoves;
    }

    // Per-player state
    private final Map<UUID, Stretch> stretches   = new HashMap<>();
    /**
     * Ground state of the previous checked move; absent after an exemption, so the next stretch
     * may start with whatever launch velocity it shows.
     */
    private final Map<UUID, Boolean> wasGrounded = new HashMap<>();
    private final Map<UUID, Integer> flyVL       = new HashMap<>();
    /** Until when (wall clock, ms) an upward velocity from the server may show up as a boost. */
    private final Map<UUID, Long>    launchUntil = new HashMap<>();

    // ── Vanilla physics ────────────────────────────────────────
    private static final double GRAVITY         = 0.08;
    private static final double DRAG            = 0.98;
    private static final double JUMP_VELOCITY   = 0.42;
    private static final double JUMP_PER_LEVEL  = 0.10; // Jump Boost, per amplifier level

    // ── Check constants ────────────────────────────────────────
    /** Blocks a move may end above the predicted height before it counts. */
    private static final double ENVELOPE_TOLERANCE = 0.10;
    /** Consecutive moves above the envelope needed for one flag. */
    private static final int    OVER_MOVES         = 3;
    /** A rise this much above the predicted velocity is a boost, not drift. */
    private static final double BOOST_MIN          = 0.25;
    /** |dy| up to this counts as holding height. */
    private static final double LEVEL_BAND         = 0.05;
    /** Horizontal distance per move from which holding height is level flight, not a hover. */
    private static final double MIN_LEVEL_HORIZONTAL = 0.10;
    /** Moves a stretch must last before a held wind charge or mace explains another boost. */
    private static final int    BOOST_GAP          = 10;
    /** How long after an upward server velocity the boost may arrive from the client. */
    private static final long   LAUNCH_WINDOW_MS   = 1000L;
    private static final int    DEFAULT_BAN_VL     = 3;

    public FlyListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm     = plugin.getViolationManager();
        this.bm     = plugin.getBanManager();
    }

    // ═══════════════════════════════════════════════════════════
    //  MONITOR — checks are read-only, never cancels
    // ═══════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("checks.fly", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        Player player = event.getPlayer();
        UUID   uuid   = player.getUniqueId();
        Location from = event.getFrom();
        Location to   = event.getTo();
        if (to == null || from == null) return;

        // Exemptions end the stretch; the next airborne move starts a fresh one whose launch
        // velocity is taken from the move itself.
        if (isExempt(player) || to.getWorld() == null || !to.getWorld().equals(from.getWorld())
                || isMotionExplained(player, to)) {
            stretches.remove(uuid);
            wasGrounded.remove(uuid);
            return;
        }

        boolean grounded = isGrounded(player, to);
        Boolean before   = wasGrounded.put(uuid, grounded);
        if (grounded) {
            stretches.remove(uuid);
            return;
        }

        double dy = to.getY() - from.getY();
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        Stretch s = stretches.get(uuid);
        if (s == null) {
            // Leaving the ground allows at most a jump; out of an exemption (or on the first move
            // seen) the observed rise is accepted as the launch.
            double launch = jumpVelocity(player);
            if (!Boolean.TRUE.equals(before) || isLaunched(uuid) || holdsBooster(player)) {
                launch = Math.max(launch, dy);
            }
            s = startStretch(from.getY(), launch);
            stretches.put(uuid, s);
        } else {
            s.moves++;
            s.predictedV  = (s.predictedV - GRAVITY) * DRAG;
            s.predictedY += s.predictedV;

            // A velocity sent by the server, a wind charge or a mace's Wind Burst can throw a
            // player upward mid-air; a held booster counts at most once per BOOST_GAP moves.
            if (dy > s.predictedV + BOOST_MIN
                    && (isLaunched(uuid) || (s.moves > BOOST_GAP && holdsBooster(player)))) {
                launchUntil.remove(uuid);
                stretches.put(uuid, startStretch(from.getY(), dy));
                debugLog(player, String.format("boost dy=%.3f accepted as a new launch", dy));
                return;
            }
        }

        double excess = to.getY() - s.predictedY;
        if (excess <= ENVELOPE_TOLERANCE) {
            s.overMoves = 0;
            return;
        }

        s.overMoves++;
        debugLog(player, String.format("above envelope dy=%.4f excess=%.3f moves=%d run=%d/%d",
                dy, excess, s.moves, s.overMoves, OVER_MOVES));
        if (s.overMoves < OVER_MOVES) return;
        s.overMoves = 0;

        String kind;
        if (dy > LEVEL_BAND)                         kind = "Fly[Ascend]";
        else if (dy < -LEVEL_BAND)                   kind = "Fly[Glide]";
        else if (horizontal >= MIN_LEVEL_HORIZONTAL) kind = "HFlight[Level]";
        else                                         kind = "Fly[Hover]";
        flag(player, uuid, String.format("%s dy=%.3f above=%.2f air=%d",
                kind, dy, excess, s.moves));
    }

    // ── Velocity: the server throws the player (knockback, explosions, fishing rods...) ──

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent event) {
        if (event.getVelocity().getY() > 0) {
            launchUntil.put(event.getPlayer().getUniqueId(),
                    System.currentTimeMillis() + LAUNCH_WINDOW_MS);
        }
    }

    private boolean isLaunched(UUID uuid) {
        Long until = launchUntil.get(uuid);
        return until != null && System.currentTimeMillis() <= until;
    }

    private Stretch startStretch(double baseY, double launch) {
        Stretch s = new Stretch();
        s.predictedV = launch;
        s.predictedY = baseY + launch;
        s.moves      = 1;
        return s;
    }

    private double jumpVelocity(Player player) {
        double v = JUMP_VELOCITY;
        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            v += (player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1) * JUMP_PER_LEVEL;
        }
        return v;
    }

    // ═══════════════════════════════════════════════════════════
    //  Ground and environment
    // ═══════════════════════════════════════════════════════════

    /**
     * A solid block within 0.1 below any corner of the footprint is ground; with the client
     * claiming ground, a solid block up to 0.6 below (fences, walls, a step down) or a boat to
     * stand on also is.
     */
    private boolean isGrounded(Player player, Location loc) {
        if (hasSolidBelow(loc, 0.1)) return true;
        return player.isOnGround() && (hasSolidBelow(loc, 0.6) || isOnBoat(loc));
    }

    private boolean isOnBoat(Location loc) {
        for (Entity e : loc.getWorld().getNearbyEntities(loc, 1.0, 1.0, 1.0)) {
            if (e instanceof Boat && e.getLocation().getY() <= loc.getY()) return true;
        }
        return false;
    }

    private boolean hasSolidBelow(Location loc, double depth) {
        World world = loc.getWorld();
        int y = (int) Math.floor(loc.getY() - depth);
        for (double ox = -0.3; ox <= 0.3; ox += 0.3) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.3) {
                Material m = world.getBlockAt((int) Math.floor(loc.getX() + ox), y,
                        (int) Math.floor(loc.getZ() + oz)).getType();
                if (m.isSolid()) return true;
            }
        }
        return false;
    }

    /**
     * Blocks and states that legally hold a player up, slow a fall or throw them upward.
     */
    private boolean isMotionExplained(Player player, Location loc) {
        if (player.isGliding() || player.isRiptiding() || player.isClimbing()) return true;
        if (player.isInWater() || player.isSwimming())                        return true;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION))              return true;
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING))            return true;

        // From 1.5 below the feet (bounce blocks) to above the head, one block around the body.
        World world = loc.getWorld();
        for (double ox = -0.5; ox <= 0.5; ox += 0.5) {
            for (double oz = -0.5; oz <= 0.5; oz += 0.5) {
                for (double oy = -1.5; oy <= 2.0; oy += 0.5) {
                    Material m = world.getBlockAt(
                            (int) Math.floor(loc.getX() + ox),
                            (int) Math.floor(loc.getY() + oy),
                            (int) Math.floor(loc.getZ() + oz)).getType();
                    if (isMotionBlock(m)) return true;
                }
            }
        }
        return false;
    }

    private boolean isMotionBlock(Material m) {
        return switch (m) {
            case WATER, LAVA, BUBBLE_COLUMN,
                 LADDER, VINE, SCAFFOLDING,
                 TWISTING_VINES, TWISTING_VINES_PLANT,
                 WEEPING_VINES,  WEEPING_VINES_PLANT,
                 CAVE_VINES,     CAVE_VINES_PLANT,
                 COBWEB, SWEET_BERRY_BUSH, POWDER_SNOW,
                 SLIME_BLOCK, HONEY_BLOCK -> true;
            default -> m.name().endsWith("_BED");
        };
    }

    /** A wind charge or a mace in either hand can explain an upward boost in the air. */
    private boolean holdsBooster(Player player) {
        Material main = player.getInventory().getItemInMainHand().getType();
        Material off  = player.getInventory().getItemInOffHand().getType();
        return main == Material.WIND_CHARGE || main == Material.MACE
            || off  == Material.WIND_CHARGE || off  == Material.MACE;
    }

    // ═══════════════════════════════════════════════════════════
    //  Exemptions
    // ═══════════════════════════════════════════════════════════

    private boolean isExempt(Player player) {
        UUID     uuid = player.getUniqueId();
        GameMode mode = player.getGameMode();

        // Jump grace is not an exemption here: a jump is exactly what the envelope models.
        return player.hasPermission("anticheat.bypass")
            || plugin.getWhitelistManager().isWhitelisted(uuid)
            || mode == GameMode.CREATIVE
            || mode == GameMode.SPECTATOR
            || player.getAllowFlight()
            || player.isFlying()
            || player.isDead()
            || player.isInsideVehicle()
            || vm.hasJoinGrace(uuid)
            || vm.hasTeleportGrace(uuid)
            || vm.hasDamageGrace(uuid);
    }

    // ═══════════════════════════════════════════════════════════
    //  Flag + cleanup
    // ═══════════════════════════════════════════════════════════

    private void flag(Player player, UUID uuid, String reason) {
        int vl        = flyVL.merge(uuid, 1, Integer::sum);
        int threshold = plugin.getConfig().getInt("settings.fly-vl-threshold", DEFAULT_BAN_VL);
        debugLog(player, reason + " VL=" + vl + "/" + threshold);
        if (vl >= threshold) {
            // Shared violations and this listener's state are cleared before the ban.
            vm.remove(uuid);
            removePlayer(uuid);
            bm.banPlayer(player, reason);
        }
    }

    /**
     * Clears every per-player map; also used by flag just before a ban.
     */
    public void removePlayer(UUID uuid) {
        stretches.remove(uuid);
        wasGrounded.remove(uuid);
        flyVL.remove(uuid);
        launchUntil.remove(uuid);
    }

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][Fly] " + player.getName() + " » " + msg);
    }
}
