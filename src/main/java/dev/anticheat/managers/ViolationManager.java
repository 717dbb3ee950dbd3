/*
 * Shared per-player state the checks read: the time-limited grace windows started by
 * PlayerStateListener (join, teleport, damage, jump), the speed VL that SpeedListener adds to, and
 * the last safe grounded position that the rubberband punishment sends a player back to. Each grace
 * stores its expiry time; a window is active until that time passes. remove drops a player's graces
 * and VL (checks call it before a ban), but keeps the safe position, which a rubberband punishment
 * right after still needs; clearLastSafeLocation drops that on quit, cleanup everything at disable.
 */
package dev.anticheat.managers;

import dev.anticheat.AntiCheatPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

public class ViolationManager {

    private final AntiCheatPlugin plugin;

    private static final long JOIN_GRACE_MS     = 3000L;
    private static final long TELEPORT_GRACE_MS = 2000L;
    private static final long DAMAGE_GRACE_MS   = 1500L;
    private static final long JUMP_GRACE_MS     = 500L;

    // Grace expiry times (wall clock, ms) and counters; checks may read them off the main thread.
    private final Map<UUID, Long>     joinGrace     = new ConcurrentHashMap<>();
    private final Map<UUID, Long>     teleportGrace = new ConcurrentHashMap<>();
    private final Map<UUID, Long>     damageGrace   = new ConcurrentHashMap<>();
    private final Map<UUID, Long>     jumpGrace     = new ConcurrentHashMap<>();
    private final Map<UUID, Integer>  speedVL       = new ConcurrentHashMap<>();
    private final Map<UUID, Location> lastSafe      = new ConcurrentHashMap<>();

    public ViolationManager(AntiCheatPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Graces ──────────────────────────────────────────────────

    public void startJoinGrace(UUID uuid)     { joinGrace.put(uuid, System.currentTimeMillis() + JOIN_GRACE_MS); }
    public void startTeleportGrace(UUID uuid) { teleportGrace.put(uuid, System.currentTimeMillis() + TELEPORT_GRACE_MS); }
    public void startDamageGrace(UUID uuid)   { damageGrace.put(uuid, System.currentTimeMillis() + DAMAGE_GRACE_MS); }
    public void startJumpGrace(UUID uuid)     { jumpGrace.put(uuid, System.currentTimeMillis() + JUMP_GRACE_MS); }

    public boolean hasJoinGrace(UUID uuid)     { return active(joinGrace, uuid); }
    public boolean hasTeleportGrace(UUID uuid) { return active(teleportGrace, uuid); }
    public boolean hasDamageGrace(UUID uuid)   { return active(damageGrace, uuid); }
    public boolean hasJumpGrace(UUID uuid)     { return active(jumpGrace, uuid); }

    private boolean active(Map<UUID, Long> graces, UUID uuid) {
        Long until = graces.get(uuid);
        if (until == null) return false;
        if (System.currentTimeMillis() < until) return true;
        graces.remove(uuid, until);
        return false;
    }

    // ── Speed VL ────────────────────────────────────────────────

    public void incrementSpeedVL(UUID uuid, int amount) { speedVL.merge(uuid, amount, Integer::sum); }

    public int getSpeedVL(UUID uuid) { return speedVL.getOrDefault(uuid, 0); }

    // ── Last safe position (rubberband) ─────────────────────────

    public void setLastSafeLocation(UUID uuid, Location loc) { lastSafe.put(uuid, loc.clone()); }

    public Location getLastSafeLocation(UUID uuid) {
        Location loc = lastSafe.get(uuid);
        return loc != null ? loc.clone() : null;
    }

    // ── Cleanup ─────────────────────────────────────────────────

    public void remove(UUID uuid) {
        joinGrace.remove(uuid);
        teleportGrace.remove(uuid);
        damageGrace.remove(uuid);
        jumpGrace.remove(uuid);
        speedVL.remove(uuid);
    }

    public void clearLastSafeLocation(UUID uuid) { lastSafe.remove(uuid); }

    public void cleanup() {
        joinGrace.clear();
        teleportGrace.clear();
        damageGrace.clear();
        jumpGrace.clear();
        speedVL.clear();
        lastSafe.clear();
    }
}
