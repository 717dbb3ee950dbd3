/*
 * Watches player melee hits, arrow hits and cobweb placement, runs heuristic combat checks on each
 * one, and bans a player once enough checks have flagged them. onAttack measures how far the view
 * turned since the player's previous melee hit, passes it to the check methods in a fixed order,
 * then stores the current angles and time for the next hit to compare against. Each player's
 * counters live in one CombatState in a concurrent map. A check raises its own sub-counter and
 * calls flag when that reaches BAN_VL; flag raises an overall count and bans at BAN_VL, dropping
 * the state.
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

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Registered as a Bukkit listener; its three damage handlers and one block handler all read and
 * write the same per-player state map.
 */
public class CombatSimulationListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final BanManager banManager;

    /**
     * Mutable per-player record. Several counters are shared between checks: reach and behind-hit
     * both use behindHitVL, crit, click-rate and cooldown checks all use aimAssistVL, and the bow
     * aim checks reuse the melee smoothing, snap and lock counters.
     */
    private static class CombatState {
        int vl = 0;
        int behindHitVL = 0;
        int aimAssistVL = 0;
        int multiAuraVL = 0;
        int webVL = 0;
        int shieldBreakVL = 0;
        int bowVL = 0;

        /**
         * Float.MIN_VALUE serves as the "no sample yet" marker for the angle fields and is tested
         * with != before any delta is computed.
         */
        float prevYaw = Float.MIN_VALUE;
        float prevPitch = Float.MIN_VALUE;
        float prevDeltaYaw = Float.MIN_VALUE;
        float prevDeltaPitch = Float.MIN_VALUE;
        long lastHitMs = 0L;
        UUID lastTargetUUID = null;

        /**
         * Zero means no multi-hit window is open; checkMultiAura opens a new window on the next
         * hit.
         */
        long multiHitWindowStart = 0L;
        int multiHitCount = 0;
        /**
         * Holds up to five distinct targets hit inside the current window; recentTargetIdx is the
         * number of filled slots, and once all five are filled further targets are not stored.
         */
        UUID[] recentTargets = new UUID[5];
        int recentTargetIdx = 0;

        int smoothTrackTicks = 0;
        int snapAimCount = 0;
        int headLockTicks = 0;
        int jitterTicks = 0;

        int framePerfectHits = 0;
        int directionCorrelatedHits = 0;
        int behindHits = 0;

        Material lastMainHand = null;
        long lastWeaponSwitchMs = 0L;
        int axeToWeaponSwitches = 0;
        /**
         * Time a blocking player was hit by this attacker with a non-axe item, written by
         * onShieldDisable and read by checkWeaponSwitch within 500 ms.
         */
        long shieldBrokenMs = 0L;

        float prevBowYaw = Float.MIN_VALUE;
        float prevBowPitch = Float.MIN_VALUE;
        long bowDrawStartMs = 0L;
        int bowShots = 0;
    }

    /**
     * Entries are created lazily by computeIfAbsent on the first relevant event and removed only
     * by flag on a ban or by removePlayer.
     */
    private final Map<UUID, CombatState> state = new ConcurrentHashMap<>();

    /**
     * Serves as both the per-check threshold and the ban threshold: two strikes of one check
     * produce one flag, the sub-counter resets, and a second flag bans, so one check alone needs
     * four strikes.
     */
    private static final int BAN_VL = 2;
    private static final double BEHIND_ANGLE_TOL = 65.0;
    /**
     * Largest change, in degrees, between this hit's yaw turn and the previous hit's that still
     * counts as steady tracking.
     */
    private static final double AIM_SMOOTH_THRESHOLD = 3.0;
    private static final int AIM_SMOOTH_TICKS = 5;
    /**
     * Hits closer together than this count as one burst for the multi-target checks.
     */
    private static final long MULTI_AURA_WINDOW_MS = 80L;
    private static final int MAX_REACTION_TIME_MS = 40;
    private static final int BOW_SMOOTH_TICKS = 3;
    /**
     * Multiplier applied to the bow damage estimate when the arrow is critical.
     */
    private static final double CRIT_SPEED_BONUS = 1.5;
    private static final int REACH_CHECK_TICKS = 2;

    /**
     * The manager fields are final and assigned here even though they are declared below; Java
     * requires only that they be assigned once in the constructor.
     */
    public CombatSimulationListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.banManager = plugin.getBanManager();
        this.violationManager = plugin.getViolationManager();
        this.whitelistManager = plugin.getWhitelistManager();
    }

    private final ViolationManager violationManager;
    private final WhitelistManager whitelistManager;

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Read from config on every hit, so the check can be toggled at runtime; absent keys
        // default to enabled.
        if (!plugin.getConfig().getBoolean("checks.combat-simulation", true)) return;
        // Skipped under severe lag, when hit timing and angles are not comparable.
        if (TPSUtil.isSeverelyLagging()) return;
        // Only direct player hits continue here; arrow hits have the arrow as damager and are
        // handled by onBowAttack.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        if (player == entity) return;
        // Sweep damage comes from the same swing as the main hit, so counting it would inflate the
        // multi-hit counters and reaction-time checks.
        if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK) return;

        UUID uuid = player.getUniqueId();
        // Exemption is tested before computeIfAbsent, so exempt players never get a state entry
        // from this handler.
        if (isExempt(player)) return;

        long now = System.currentTimeMillis();
        CombatState s = state.computeIfAbsent(uuid, k -> new CombatState());

        Location eye = player.getEyeLocation();
        float yaw = eye.getYaw();
        float pitch = eye.getPitch();

        // Both deltas stay 0 on the player's first recorded hit. Yaw wraps at 360: a previous yaw
        // of 170 and current -170 give 340, folded to 20.
        double deltaYaw = 0, deltaPitch = 0;
        if (s.prevYaw != Float.MIN_VALUE) {
            deltaYaw = Math.abs(yaw - s.prevYaw);
            if (deltaYaw > 180) deltaYaw = 360 - deltaYaw;
        }
        if (s.prevPitch != Float.MIN_VALUE) {
            deltaPitch = Math.abs(pitch - s.prevPitch);
        }

        // Every check must run before the updates below, since they read prevYaw, prevDeltaYaw and
        // lastHitMs as values from the previous hit.
        checkBehindHit(s, player, entity, eye, yaw, pitch, uuid);
        checkAimAssist(s, yaw, pitch, deltaYaw, deltaPitch, player, entity, uuid);
        checkMultiAura(s, player, entity, now, uuid);
        checkWebThroughHit(s, player, entity, eye, uuid);
        checkWeaponSwitch(s, player, now, uuid);
        checkReach(s, player, entity, eye, uuid);
        checkCritSpoof(s, player, event, uuid);
        checkCPS(s, player, now, uuid);
        checkAttackCooldown(s, player, event, uuid);

        // Saved for the next hit; the deltas stored here let checkAimAssist compare turning speed
        // across consecutive hits.
        s.prevYaw = yaw;
        s.prevPitch = pitch;
        s.prevDeltaYaw = (float) deltaYaw;
        s.prevDeltaPitch = (float) deltaPitch;
        s.lastHitMs = now;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Only cobweb placements are examined.
        if (event.getBlock().getType() != Material.COBWEB) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (isExempt(player)) return;

        CombatState s = state.computeIfAbsent(uuid, k -> new CombatState());
        // Shifted to the block's center so distances are measured from the middle of the web.
        Location blockLoc = event.getBlock().getLocation().add(0.5, 0.5, 0.5);

        // The box query is wider than the 1.5 distance test, which is then applied to each
        // entity's feet position.
        for (Entity e : blockLoc.getWorld().getNearbyEntities(blockLoc, 1.5, 2.0, 1.5)) {
            if (!(e instanceof LivingEntity living) || e == player) continue;
            double dist = living.getLocation().distance(blockLoc);
            if (dist < 1.5) {
                s.webVL++;
                // Shares webVL with checkWebThroughHit, so a web placement and a hit through a web
                // add to the same count.
                debugLog(player, "Combat[WebPlace] placed web through " + living.getType().name() +
                        " dist=" + fmt(dist) + " vl=" + s.webVL + "/" + BAN_VL);
                if (s.webVL >= BAN_VL) {
                    flag(player, uuid, "Combat[WebPlace] placing webs through entities");
                    s.webVL = 0;
                }
                // Stops after the first close entity, so one placement adds at most one strike.
                break;
            }
        }
    }

    /**
     * Compares the player's view with the direction to the target's center, using the same
     * convention as Minecraft angles: atan2(-dx, dz) gives yaw 0 toward +Z and 90 toward -X, and a
     * target below the eye gives positive pitch.
     */
    private void checkBehindHit(CombatState s, Player player, LivingEntity entity, Location eye, float yaw, float pitch, UUID uuid) {
        double px = entity.getLocation().getX();
        double py = entity.getLocation().getY() + entity.getHeight() / 2.0;
        double pz = entity.getLocation().getZ();

        double dx = px - eye.getX();
        double dy = py - eye.getY();
        double dz = pz - eye.getZ();

        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        double targetPitch = Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));

        double yawDiff = Math.abs(targetYaw - yaw);
        if (yawDiff > 180) yawDiff = 360 - yawDiff;
        double pitchDiff = Math.abs(targetPitch - pitch);

        double dist = eye.distance(entity.getLocation().add(0, entity.getHeight() / 2, 0));
        // Angular half-size of the target plus 0.3 padding, with distance floored at 0.1. A
        // player-sized target (1.8 tall) at 3 blocks gives atan2(1.2, 3), about 21.8 degrees, so
        // tol is about 86.8.
        double hitboxAngle = Math.toDegrees(Math.atan2(Math.max(entity.getWidth(), entity.getHeight()) / 2.0 + 0.3, Math.max(dist, 0.1)));

        double reachBonus = 0;
        var attr = player.getAttribute(Attribute.PLAYER_ENTITY_INTERACTION_RANGE);
        // Each block of interaction range beyond the default 3 widens the tolerance by 2 degrees;
        // range 4.5 adds 3.
        if (attr != null && attr.getValue() > 3.0) {
            reachBonus = (attr.getValue() - 3.0) * 2.0;
        }

        double tol = BEHIND_ANGLE_TOL + hitboxAngle + reachBonus;

        Vector lookVec = eye.getDirection();
        double toTargetX = px - eye.getX();
        double toTargetY = py - eye.getY();
        double toTargetZ = pz - eye.getZ();
        double toTargetLen = Math.sqrt(toTargetX * toTargetX + toTargetY * toTargetY + toTargetZ * toTargetZ);
        if (toTargetLen > 0) {
            toTargetX /= toTargetLen;
            toTargetY /= toTargetLen;
            toTargetZ /= toTargetLen;
        }
        double dot = lookVec.getX() * toTargetX + lookVec.getY() * toTargetY + lookVec.getZ() * toTargetZ;
        double angleFromLook = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot))));

        // The hit counts as behind if any of the three measures exceeds the tolerance; pitch needs
        // no wrap because it stays within -90 to 90.
        boolean isBehind = angleFromLook > tol || yawDiff > tol || pitchDiff > tol;

        if (isBehind) {
            s.behindHits++;
            // Two behind hits make one strike, and the counter restarts.
            if (s.behindHits >= 2) {
                s.behindHitVL++;
                s.behindHits = 0;
                debugLog(player, "Combat[Behind] angle=" + fmt(angleFromLook) + "/" + fmt(tol) +
                        " yaw=" + fmt(yawDiff) + " pitch=" + fmt(pitchDiff) + " vl=" + s.behindHitVL + "/" + BAN_VL);
                if (s.behindHitVL >= BAN_VL) {
                    flag(player, uuid, "Combat[Behind] hitting entities behind view (angle=" + fmt(angleFromLook) + ")");
                    s.behindHitVL = 0;
                }
            }
        } else {
            // A normal hit decays the hit counter, and a hit within 30 degrees of the look
            // direction also decays the strike count.
            s.behindHits = Math.max(0, s.behindHits - 1);
            if (angleFromLook < 30.0) {
                s.behindHitVL = Math.max(0, s.behindHitVL - 1);
            }
        }
    }

    private void checkAimAssist(CombatState s, float yaw, float pitch, double deltaYaw, double deltaPitch,
                                Player player, LivingEntity entity, UUID uuid) {
        // onAttack sets prevDeltaYaw after every hit, so this skips only the player's first
        // recorded hit.
        if (s.prevDeltaYaw == Float.MIN_VALUE) return;

        // Small values mean the view turned at nearly the same rate as on the previous hit, the
        // steady motion the smooth-aim test looks for.
        double smoothDiff = Math.abs(deltaYaw - Math.abs(s.prevDeltaYaw));
        double smoothDiffPitch = Math.abs(deltaPitch - Math.abs(s.prevDeltaPitch));

        Location eye = player.getEyeLocation();
        // Aims at 85 percent of the target's height, near the head, rather than the center used by
        // checkBehindHit.
        double targetHeadY = entity.getLocation().getY() + entity.getHeight() * 0.85;
        double dx = entity.getLocation().getX() - eye.getX();
        double dy = targetHeadY - eye.getY();
        double dz = entity.getLocation().getZ() - eye.getZ();

        double yawToTarget = Math.toDegrees(Math.atan2(-dx, dz));
        double pitchToTarget = Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));

        double yawError = Math.abs(yawToTarget - yaw);
        if (yawError > 180) yawError = 360 - yawError;
        double pitchError = Math.abs(pitchToTarget - pitch);

        // With no previous yaw the error is set to 999, so any current error counts as a
        // reduction.
        double prevYawError = Float.MIN_VALUE != s.prevYaw ? Math.abs(yawToTarget - s.prevYaw) : 999.0;
        if (prevYawError > 180) prevYawError = 360 - prevYawError;

        // Tracking means the turn since the last hit brought the view closer to where the target
        // is now, by more than 0.3 degrees.
        boolean isTracking = yawError < prevYawError && deltaYaw > 0.3;

        // Five such steady tracking hits, with misses decaying by one, make one strike.
        if (isTracking && deltaYaw > 0.3 && smoothDiff < AIM_SMOOTH_THRESHOLD) {
            s.smoothTrackTicks++;
            if (s.smoothTrackTicks >= AIM_SMOOTH_TICKS) {
                s.aimAssistVL++;
                debugLog(player, "Combat[SmoothAim] reducing=" + fmt(prevYawError) + "->" + fmt(yawError) +
                        " ticks=" + s.smoothTrackTicks + " vl=" + s.aimAssistVL + "/" + BAN_VL);
                if (s.aimAssistVL >= BAN_VL) {
                    flag(player, uuid, "Combat[SmoothAim] tracking entity");
                    s.aimAssistVL = 0;
                }
                s.smoothTrackTicks = 0;
            }
        } else {
            s.smoothTrackTicks = Math.max(0, s.smoothTrackTicks - 1);
        }

        // A snap is a large turn that lands within 20 degrees of the target while the turning rate
        // changed sharply from the previous hit; two snaps make a strike.
        if ((deltaYaw > 8.0 || deltaPitch > 6.0) && isTracking && yawError < 20.0
                && (smoothDiff > 5.0 || smoothDiffPitch > 4.0)) {
            s.snapAimCount++;
            if (s.snapAimCount >= 2) {
                s.aimAssistVL++;
                debugLog(player, "Combat[SnapAim] yaw=" + fmt(deltaYaw) + " pitch=" + fmt(deltaPitch) +
                        " toTarget=" + fmt(yawError) + " vl=" + s.aimAssistVL + "/" + BAN_VL);
                if (s.aimAssistVL >= BAN_VL) {
                    flag(player, uuid, "Combat[SnapAim] snap to entity");
                    s.aimAssistVL = 0;
                }
                s.snapAimCount = 0;
            }
        } else {
            s.snapAimCount = Math.max(0, s.snapAimCount - 1);
        }

        // Misses decay this counter by two, so six near-consecutive hits within 8 degrees on both
        // axes are needed for a strike.
        if (yawError < 8.0 && pitchError < 8.0) {
            s.headLockTicks++;
            if (s.headLockTicks >= 6) {
                s.aimAssistVL++;
                debugLog(player, "Combat[HeadLock] ticks=" + s.headLockTicks + " yaw=" + fmt(yawError) +
                        " pitch=" + fmt(pitchError) + " vl=" + s.aimAssistVL + "/" + BAN_VL);
                if (s.aimAssistVL >= BAN_VL) {
                    flag(player, uuid, "Combat[HeadLock] head locked");
                    s.aimAssistVL = 0;
                }
                s.headLockTicks = 0;
            }
        } else {
            s.headLockTicks = Math.max(0, s.headLockTicks - 2);
        }

        // Counts tracking hits that moved both yaw and pitch; four make a strike.
        if (deltaYaw > 2.0 && deltaPitch > 1.0 && isTracking) {
            s.framePerfectHits++;
            if (s.framePerfectHits >= 4) {
                s.aimAssistVL++;
                debugLog(player, "Combat[FramePerfect] hits=" + s.framePerfectHits + " yawDiff=" + fmt(deltaYaw) +
                        " vl=" + s.aimAssistVL + "/" + BAN_VL);
                if (s.aimAssistVL >= BAN_VL) {
                    flag(player, uuid, "Combat[FramePerfect] frame-perfect aim");
                    s.aimAssistVL = 0;
                }
                s.framePerfectHits = 0;
            }
        } else {
            s.framePerfectHits = Math.max(0, s.framePerfectHits - 1);
        }

        // Correlated when the last turn went the same way the target now lies, or the view is
        // already within 5 degrees of it.
        boolean correlated = (Math.signum(yaw - s.prevYaw) == Math.signum(yawToTarget - yaw) ||
                Math.abs(yawToTarget - yaw) < 5.0);
        // Needs eight correlated hits within 30 degrees, and each miss removes two.
        if (correlated && deltaYaw > 1.0 && yawError < 30.0) {
            s.directionCorrelatedHits++;
            if (s.directionCorrelatedHits >= 8) {
                s.aimAssistVL++;
                debugLog(player, "Combat[DirectionCorr] hits=" + s.directionCorrelatedHits +
                        " vl=" + s.aimAssistVL + "/" + BAN_VL);
                if (s.aimAssistVL >= BAN_VL) {
                    flag(player, uuid, "Combat[DirectionCorr] correlated aim");
                    s.aimAssistVL = 0;
                }
                s.directionCorrelatedHits = 0;
            }
        } else {
            s.directionCorrelatedHits = Math.max(0, s.directionCorrelatedHits - 2);
        }
    }

    private void checkMultiAura(CombatState s, Player player, LivingEntity entity, long now, UUID uuid) {
        // Opens a fresh 80 ms window when none is open or the last one expired, with this hit as
        // its first hit and first target.
        if (s.multiHitWindowStart == 0 || now - s.multiHitWindowStart > MULTI_AURA_WINDOW_MS) {
            s.multiHitWindowStart = now;
            s.multiHitCount = 1;
            s.recentTargets[0] = entity.getUniqueId();
            s.recentTargetIdx = 1;
        } else {
            s.multiHitCount++;
            boolean newTarget = true;
            // Linear scan of the filled slots only, to decide whether this entity is already
            // recorded for the window.
            for (int i = 0; i < s.recentTargetIdx && i < s.recentTargets.length; i++) {
                if (entity.getUniqueId().equals(s.recentTargets[i])) {
                    newTarget = false;
                    break;
                }
            }
            if (newTarget && s.recentTargetIdx < s.recentTargets.length) {
                s.recentTargets[s.recentTargetIdx++] = entity.getUniqueId();
            }

            // Example: hits at 0 ms on A, 30 ms on B and 60 ms on A give three hits on two
            // targets, one strike. A sweeping-edge sword skips it, and the window is cleared only
            // when a strike is given.
            if (s.multiHitCount >= 3 && s.recentTargetIdx >= 2) {
                if (!hasSweepingEdge(player)) {
                    s.multiAuraVL++;
                    debugLog(player, "Combat[MultiAura] hits=" + s.multiHitCount + " targets=" + s.recentTargetIdx +
                            " in " + (now - s.multiHitWindowStart) + "ms vl=" + s.multiAuraVL + "/" + BAN_VL);
                    if (s.multiAuraVL >= BAN_VL) {
                        flag(player, uuid, "Combat[MultiAura] hitting multiple entities");
                        s.multiAuraVL = 0;
                    }
                    s.multiHitWindowStart = 0;
                    s.multiHitCount = 0;
                    s.recentTargetIdx = 0;
                }
            }
        }

        // lastHitMs still holds the previous hit's time, so this measures how fast the player
        // moved from one entity to another; under 40 ms is a strike.
        if (s.lastTargetUUID != null && !s.lastTargetUUID.equals(entity.getUniqueId())) {
            long switchMs = now - s.lastHitMs;
            if (s.lastHitMs > 0 && switchMs < MAX_REACTION_TIME_MS) {
                s.multiAuraVL++;
                debugLog(player, "Combat[MultiAura] instant switch! reaction=" + switchMs + "ms vl=" + s.multiAuraVL + "/" + BAN_VL);
                if (s.multiAuraVL >= BAN_VL) {
                    flag(player, uuid, "Combat[MultiAura] instant target switching");
                    s.multiAuraVL = 0;
                }
            }
        }
        s.lastTargetUUID = entity.getUniqueId();

        // Three distinct targets in one window is a strike; only the slot count is cleared, so
        // later targets overwrite from the first slot.
        if (s.recentTargetIdx >= 3) {
            s.multiAuraVL++;
            debugLog(player, "Combat[MultiAura] 3+ targets tracked! vl=" + s.multiAuraVL + "/" + BAN_VL);
            if (s.multiAuraVL >= BAN_VL) {
                flag(player, uuid, "Combat[MultiAura] 3+ targets in window");
                s.multiAuraVL = 0;
            }
            s.recentTargetIdx = 0;
        }

        if (s.multiHitCount >= 5) {
            // multiHitCount reaches 5 only inside an open 80 ms window, so the rate here is at
            // least 5 / 0.081, about 62 hits per second; the +1 prevents division by zero.
            double hitsPerSecond = s.multiHitCount / ((now - s.multiHitWindowStart + 1) / 1000.0);
            if (hitsPerSecond > 15) {
                s.multiAuraVL++;
                debugLog(player, "Combat[MultiAura] high frequency! " + fmt(hitsPerSecond) + " hits/sec vl=" + s.multiAuraVL + "/" + BAN_VL);
                if (s.multiAuraVL >= BAN_VL) {
                    flag(player, uuid, "Combat[MultiAura] high frequency attacks");
                    s.multiAuraVL = 0;
                }
            }
            s.multiHitCount = 0;
            s.multiHitWindowStart = 0;
        }

        // lastTargetUUID was just set, so this runs whenever a previous yaw exists. It measures
        // only the horizontal angle between the previous hit's view and the current target.
        if (s.lastTargetUUID != null && s.prevYaw != Float.MIN_VALUE) {
            Location eye = player.getEyeLocation();
            double ddx = entity.getLocation().getX() - eye.getX();
            double ddz = entity.getLocation().getZ() - eye.getZ();
            double targetYaw = Math.toDegrees(Math.atan2(-ddx, ddz));

            double yawDiff = Math.abs(targetYaw - s.prevYaw);
            if (yawDiff > 180) yawDiff = 360 - yawDiff;

            // A target more than 60 degrees from the old view, hit within 100 ms of the previous
            // hit, is a strike.
            if (yawDiff > 60.0 && (now - s.lastHitMs) < 100) {
                s.multiAuraVL++;
                debugLog(player, "Combat[MultiAura] wide angle hit! angle=" + fmt(yawDiff) + " vl=" + s.multiAuraVL + "/" + BAN_VL);
                if (s.multiAuraVL >= BAN_VL) {
                    flag(player, uuid, "Combat[MultiAura] wide angle multi-hit");
                    s.multiAuraVL = 0;
                }
            }
        }
    }

    private void checkWebThroughHit(CombatState s, Player player, LivingEntity entity, Location eye, UUID uuid) {
        Vector dir = eye.getDirection();
        double dist = eye.distance(entity.getLocation().add(0, entity.getHeight() / 2, 0));
        // Traces from the eye along the look direction up to the target's center; passable blocks
        // are not skipped, so the first block hit can be a cobweb.
        RayTraceResult rt = eye.getWorld().rayTraceBlocks(eye, dir, dist, FluidCollisionMode.NEVER, false);
        if (rt != null && rt.getHitBlock() != null) {
            Material blk = rt.getHitBlock().getType();
            if (blk == Material.COBWEB) {
                s.webVL++;
                debugLog(player, "Combat[WebHit] hitting through cobweb! dist=" + fmt(dist) + " vl=" + s.webVL + "/" + BAN_VL);
                if (s.webVL >= BAN_VL) {
                    flag(player, uuid, "Combat[WebHit] attacking through cobwebs");
                    s.webVL = 0;
                }
            }
        }
    }

    /**
     * Runs once per melee hit, so a switch means the main-hand item differs from the one held at
     * the previous hit.
     */
    private void checkWeaponSwitch(CombatState s, Player player, long now, UUID uuid) {
        ItemStack currentItem = player.getInventory().getItemInMainHand();
        // Empty hands are treated as AIR so the name checks below always have a material.
        Material currentMat = currentItem != null ? currentItem.getType() : Material.AIR;

        if (s.lastMainHand != null && s.lastMainHand != currentMat) {
            boolean wasAxe = s.lastMainHand.name().endsWith("_AXE");
            boolean isAxe = currentMat.name().endsWith("_AXE");

            // Only axe-to-non-axe changes count; the second such change within 200 ms of the
            // previous hit is a strike, and other changes decay the counter.
            if (wasAxe && !isAxe) {
                s.axeToWeaponSwitches++;
                if (s.axeToWeaponSwitches >= 2 && (now - s.lastWeaponSwitchMs) < 200) {
                    s.shieldBreakVL++;
                    debugLog(player, "Combat[ShieldBreak] axe->weapon switch! " + s.lastMainHand.name() +
                            " -> " + currentMat.name() + " switches=" + s.axeToWeaponSwitches +
                            " vl=" + s.shieldBreakVL + "/" + BAN_VL);
                    if (s.shieldBreakVL >= BAN_VL) {
                        flag(player, uuid, "Combat[ShieldBreak] instant shield break + switch");
                        s.shieldBreakVL = 0;
                    }
                    s.axeToWeaponSwitches = 0;
                }
            } else {
                s.axeToWeaponSwitches = Math.max(0, s.axeToWeaponSwitches - 1);
            }
        }

        // Holding an axe within 500 ms of the time recorded by onShieldDisable is a strike.
        if (currentMat.name().endsWith("_AXE") && s.shieldBrokenMs > 0 &&
                (now - s.shieldBrokenMs) < 500) {
            s.shieldBreakVL++;
            debugLog(player, "Combat[ShieldBreak] picked axe after shield break! vl=" + s.shieldBreakVL + "/" + BAN_VL);
            if (s.shieldBreakVL >= BAN_VL) {
                flag(player, uuid, "Combat[ShieldBreak] shield break combo detected");
                s.shieldBreakVL = 0;
            }
        }

        s.lastMainHand = currentMat;
        // Set on every hit, not only on switches, so the 200 ms test above measures time since the
        // previous hit.
        s.lastWeaponSwitchMs = now;
    }

    /**
     * Runs for every entity damage event, including cancelled ones, and only records a time for
     * attackers that already have state.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onShieldDisable(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.isBlocking() && event.getDamager() instanceof Player attacker
                && !attacker.getInventory().getItemInMainHand().getType().name().endsWith("_AXE")) {
            CombatState s = state.get(attacker.getUniqueId());
            if (s != null) {
                s.shieldBrokenMs = System.currentTimeMillis();
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBowAttack(EntityDamageByEntityEvent event) {
        // Any AbstractArrow projectile shot by a player reaches the checks below.
        if (!(event.getDamager() instanceof AbstractArrow arrow)) return;
        if (!(arrow.getShooter() instanceof Player player)) return;
        if (!(event.getEntity() instanceof LivingEntity entity)) return;

        UUID uuid = player.getUniqueId();
        if (isExempt(player)) return;

        CombatState s = state.computeIfAbsent(uuid, k -> new CombatState());

        double damage = event.getDamage();
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Uses the item in hand when the arrow lands, not when it was fired.
        if (hand.getType() == Material.BOW || hand.getType() == Material.CROSSBOW) {
            int powerLevel = hand.getEnchantmentLevel(Enchantment.POWER);
            boolean crit = arrow.isCritical();

            // Damage ceiling estimate: Power 5 gives 6 + 3 * 3 = 15, a critical arrow raises it to
            // 22.5, Strength II adds 6 for 28.5, and damage above 29.5 is a strike.
            double baseBow = 6.0 + (powerLevel > 0 ? powerLevel * 0.5 + 0.5 : 0) * 3.0;
            if (crit) baseBow *= CRIT_SPEED_BONUS;

            var pot = player.getPotionEffect(PotionEffectType.STRENGTH);
            if (pot != null) baseBow += (pot.getAmplifier() + 1) * 3.0;

            // Gives up when the estimate exceeds 500, as with very high Strength amplifiers.
            if (baseBow > 500) return;
            if (damage > baseBow + 1.0) {
                s.bowVL++;
                debugLog(player, "Combat[BowDamage] damage=" + fmt(damage) + " maxPossible=" + fmt(baseBow) +
                        " power=" + powerLevel + " crit=" + crit + " vl=" + s.bowVL + "/" + BAN_VL);
                if (s.bowVL >= BAN_VL) {
                    flag(player, uuid, "Combat[BowDamage] modified bow damage (" + fmt(damage) + " > " + fmt(baseBow) + ")");
                    s.bowVL = 0;
                }
            }
        }

        Location eye = player.getEyeLocation();
        float yaw = eye.getYaw();
        float pitch = eye.getPitch();

        // Compares this arrow hit with the previous one; it reuses the melee tracking, snap and
        // lock counters, so melee and bow hits add to the same counts.
        if (s.prevBowYaw != Float.MIN_VALUE) {
            double deltaYaw = Math.abs(yaw - s.prevBowYaw);
            if (deltaYaw > 180) deltaYaw = 360 - deltaYaw;
            double deltaPitch = Math.abs(pitch - s.prevBowPitch);

            double dx = entity.getLocation().getX() - eye.getX();
            double dy = entity.getLocation().getY() + entity.getHeight() * 0.85 - eye.getY();
            double dz = entity.getLocation().getZ() - eye.getZ();
            double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
            double targetPitch = Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));

            double yawToTarget = Math.abs(targetYaw - yaw);
            if (yawToTarget > 180) yawToTarget = 360 - yawToTarget;
            double pitchToTarget = Math.abs(targetPitch - pitch);

            double prevYawToTarget = Math.abs(targetYaw - s.prevBowYaw);
            if (prevYawToTarget > 180) prevYawToTarget = 360 - prevYawToTarget;

            boolean tracking = yawToTarget < prevYawToTarget && deltaYaw > 0.3;

            // Three tracking hits ending within 25 degrees of the target make a bow strike.
            if (tracking && deltaYaw > 0.3 && yawToTarget < 25.0) {
                s.smoothTrackTicks++;
                if (s.smoothTrackTicks >= BOW_SMOOTH_TICKS) {
                    s.bowVL++;
                    debugLog(player, "Combat[BowAimbot] reducing=" + fmt(prevYawToTarget) + "->" + fmt(yawToTarget) +
                            " ticks=" + s.smoothTrackTicks + " vl=" + s.bowVL + "/" + BAN_VL);
                    if (s.bowVL >= BAN_VL) {
                        flag(player, uuid, "Combat[BowAimbot] bow aimbot detected");
                        s.bowVL = 0;
                    }
                    s.smoothTrackTicks = 0;
                }
            } else {
                s.smoothTrackTicks = Math.max(0, s.smoothTrackTicks - 1);
            }

            // Bow snap uses lower turn limits than melee, 5 degrees yaw or 4 pitch, and needs the
            // view within 20 degrees yaw and 15 pitch of the target.
            if ((deltaYaw > 5.0 || deltaPitch > 4.0) && tracking && yawToTarget < 20.0 && pitchToTarget < 15.0) {
                s.snapAimCount++;
                if (s.snapAimCount >= 2) {
                    s.bowVL++;
                    debugLog(player, "Combat[BowSnap] yaw=" + fmt(deltaYaw) + " pitch=" + fmt(deltaPitch) +
                            " toTarget=" + fmt(yawToTarget) + " vl=" + s.bowVL + "/" + BAN_VL);
                    if (s.bowVL >= BAN_VL) {
                        flag(player, uuid, "Combat[BowSnap] bow snap aim");
                        s.bowVL = 0;
                    }
                    s.snapAimCount = 0;
                }
            } else {
                s.snapAimCount = Math.max(0, s.snapAimCount - 1);
            }

            // Four locked hits within 10 degrees on both axes make a strike; misses remove two.
            if (yawToTarget < 10.0 && pitchToTarget < 10.0) {
                s.headLockTicks++;
                if (s.headLockTicks >= 4) {
                    s.bowVL++;
                    debugLog(player, "Combat[BowLock] locked=" + s.headLockTicks + " yaw=" + fmt(yawToTarget) +
                            " vl=" + s.bowVL + "/" + BAN_VL);
                    if (s.bowVL >= BAN_VL) {
                        flag(player, uuid, "Combat[BowLock] bow head lock");
                        s.bowVL = 0;
                    }
                    s.headLockTicks = 0;
                }
            } else {
                s.headLockTicks = Math.max(0, s.headLockTicks - 2);
            }
        }

        // Stored only at the end, so the comparisons above see the previous arrow hit's angles.
        s.prevBowYaw = yaw;
        s.prevBowPitch = pitch;
        s.bowShots++;
    }

    /**
     * Finds the box point closest to the eye by clamping each eye coordinate into the box. An eye
     * at x = 0 and a box spanning x 3.7 to 4.3 at eye height gives 3.7, which exceeds the default
     * limit of 3.0 + 0.5.
     */
    private void checkReach(CombatState s, Player player, LivingEntity entity, Location eye, UUID uuid) {
        BoundingBox box = entity.getBoundingBox();
        double dist = eye.distance(new Location(eye.getWorld(), Math.max(box.getMinX(), Math.min(eye.getX(), box.getMaxX())),
                Math.max(box.getMinY(), Math.min(eye.getY(), box.getMaxY())), Math.max(box.getMinZ(), Math.min(eye.getZ(), box.getMaxZ()))));
        double maxReach = 3.0;
        var attr = player.getAttribute(Attribute.PLAYER_ENTITY_INTERACTION_RANGE);
        // Falls back to 3.0 blocks when the player has no interaction-range attribute.
        if (attr != null) maxReach = attr.getValue();

        if (dist > maxReach + 0.5) {
            s.behindHitVL++;
            debugLog(player, "Combat[Reach] dist=" + fmt(dist) + " max=" + fmt(maxReach) + " vl=" + s.behindHitVL + "/" + BAN_VL);
            if (s.behindHitVL >= BAN_VL) {
                flag(player, uuid, "Combat[Reach] distance=" + fmt(dist) + " > max=" + fmt(maxReach));
                s.behindHitVL = 0;
            }
        } else {
            s.behindHitVL = Math.max(0, s.behindHitVL - 1);
        }
    }

    private void checkCritSpoof(CombatState s, Player player, EntityDamageByEntityEvent event, UUID uuid) {
        // Treats final damage more than 1.4 times the base modifier as a critical hit.
        boolean damageWasCrit = event.getDamage() > event.getDamage(EntityDamageEvent.DamageModifier.BASE) * 1.4;
        boolean playerFallingForCrit = player.getFallDistance() > 0;
        boolean playerOnGround = player.isOnGround();
        boolean playerInWater = player.isInWater();
        boolean playerBlinded = player.hasPotionEffect(PotionEffectType.BLINDNESS);
        boolean playerOnClimbable = player.getLocation().getBlock().getType().name().contains("LADDER") ||
                player.getLocation().getBlock().getType() == Material.VINE;

        // Any one disqualifying condition, including zero fall distance, turns an apparent
        // critical hit into a strike.
        if (damageWasCrit && (playerOnGround || playerInWater || playerBlinded || playerOnClimbable || !playerFallingForCrit)) {
            s.aimAssistVL++;
            debugLog(player, "Combat[CritSpoof] crit with invalid conditions! onGround=" + playerOnGround +
                    " inWater=" + playerInWater + " blind=" + playerBlinded + " climb=" + playerOnClimbable +
                    " vl=" + s.aimAssistVL + "/" + BAN_VL);
            if (s.aimAssistVL >= BAN_VL) {
                flag(player, uuid, "Combat[CritSpoof] invalid critical hit");
                s.aimAssistVL = 0;
            }
        }
    }

    private void checkCPS(CombatState s, Player player, long now, UUID uuid) {
        // Needs a previous hit time to measure the interval.
        if (s.lastHitMs == 0) return;

        long clickInterval = now - s.lastHitMs;
        // At a lag factor of 1.0 the limit is 90 ms; the > 10 bound below ignores
        // near-simultaneous events.
        long minInterval = (long) (90.0 * TPSUtil.lagCompensationFactor());

        if (clickInterval < minInterval && clickInterval > 10) {
            s.jitterTicks++;
            // Six fast intervals, with slower hits decaying by one, make a strike.
            if (s.jitterTicks >= 6) {
                s.aimAssistVL++;
                debugLog(player, "Combat[CPS] interval=" + clickInterval + "ms jitter=" + s.jitterTicks +
                        " vl=" + s.aimAssistVL + "/" + BAN_VL);
                if (s.aimAssistVL >= BAN_VL) {
                    flag(player, uuid, "Combat[CPS] impossible click rate " + clickInterval + "ms");
                    s.aimAssistVL = 0;
                }
                s.jitterTicks = 0;
            }
        } else {
            s.jitterTicks = Math.max(0, s.jitterTicks - 1);
        }

        // Hitting under 85 percent attack cooldown within 200 ms also feeds the same counter, so
        // one fast hit can add two; any error from the call is swallowed.
        try {
            float cd = player.getAttackCooldown();
            if (cd < 0.85 && clickInterval < 200) {
                s.jitterTicks++;
            }
        } catch (Throwable ignored) {}
    }

    private void checkAttackCooldown(CombatState s, Player player, EntityDamageByEntityEvent event, UUID uuid) {
        try {
            float cd = player.getAttackCooldown();
            double normalDmg = event.getDamage();
            int sharp = player.getInventory().getItemInMainHand().getEnchantmentLevel(Enchantment.SHARPNESS);
            // Estimate at cooldown cd: attack damage 7 at cd 0.5 gives 7 * 0.4 = 2.8, plus
            // Sharpness V's 3 * 0.5 = 1.5, so 4.3; damage above 4.73 is a strike.
            double fullCooldownDmg = player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue() * (0.2 + cd * cd * 0.8)
                    + (sharp > 0 ? 0.5 * sharp + 0.5 : 0) * cd;
            if (cd < 0.9 && normalDmg > fullCooldownDmg * 1.1 && normalDmg > 2.0) {
                s.aimAssistVL++;
                debugLog(player, "Combat[NoCooldown] cd=" + String.format("%.2f", cd) + " dmg=" + fmt(normalDmg) +
                        " vl=" + s.aimAssistVL + "/" + BAN_VL);
                if (s.aimAssistVL >= BAN_VL) {
                    flag(player, uuid, "Combat[NoCooldown] attacking without cooldown");
                    s.aimAssistVL = 0;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Does nothing when the player has no state, e.g. after a ban removed it earlier in the same
     * event.
     */
    private void flag(Player player, UUID uuid, String reason) {
        CombatState s = state.get(uuid);
        if (s == null) return;
        s.vl++;
        debugLog(player, reason + " vl=" + s.vl + "/" + BAN_VL);
        if (s.vl >= BAN_VL) {
            // The state is removed before banning, so later checks in the same event still update
            // the detached object but their flag calls find no entry.
            state.remove(uuid);
            banManager.banPlayer(player, reason);
        }
    }

    /**
     * True only for a sword with Sweeping Edge, which legitimately hits several entities per
     * swing.
     */
    private boolean hasSweepingEdge(Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        return hand.getType().name().endsWith("_SWORD") &&
                hand.getEnchantmentLevel(Enchantment.SWEEPING_EDGE) > 0;
    }

    /**
     * Bypass permission, whitelist, creative or spectator mode, death, riding a vehicle or join
     * grace each exempt the player.
     */
    private boolean isExempt(Player player) {
        GameMode gm = player.getGameMode();
        return player.hasPermission("anticheat.bypass")
                || whitelistManager.isWhitelisted(player.getUniqueId())
                || gm == GameMode.CREATIVE
                || gm == GameMode.SPECTATOR
                || player.isDead()
                || player.isInsideVehicle()
                || violationManager.hasJoinGrace(player.getUniqueId());
    }

    /**
     * Discards the player's counters; the next relevant event starts from a fresh CombatState.
     */
    public void removePlayer(UUID uuid) {
        state.remove(uuid);
    }

    /**
     * The debug flag is read from config for each message, so it can be switched without
     * restarting.
     */
    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false)) {
            plugin.getLogger().info("[DEBUG][CombatSim] " + player.getName() + " » " + msg);
        }
    }

    /**
     * One decimal place, formatted with the default locale.
     */
    private String fmt(double v) { return String.format("%.1f", v); }
}
