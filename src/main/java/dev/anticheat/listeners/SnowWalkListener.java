/*
 * Flags players who walk across powder snow without sinking into it. Powder snow only carries
 * players wearing leather boots; everyone else sinks as soon as they step onto it. A move counts
 * when it starts and ends with the feet at the top face of a block, every corner of the footprint
 * over powder snow and none over a solid block, with some horizontal movement and no leather
 * boots. Four such moves in a row raise one SnowWalk[Surface] flag and start a new run; any other
 * move, including one that sinks into the snow, ends the run. Flags add VL in this listener and
 * ban at the configured threshold. removePlayer must be called on quit.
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
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

public class SnowWalkListener implements Listener {

    private final AntiCheatPlugin  plugin;
    private final ViolationManager vm;
    private final BanManager       bm;

    // Per-player state
    /**
     * Consecutive moves across the top of powder snow; removed by any move that does not count.
     */
    private final Map<UUID, Integer> surfaceMoves = new HashMap<>();
    private final Map<UUID, Integer> snowVL       = new HashMap<>();

    /** Feet within this distance above a block's top face count as standing on it. */
    private static final double SURFACE_EPSILON = 0.01;
    /** Horizontal distance per move below which the player is standing, not walking. */
    private static final double MIN_HORIZONTAL  = 0.03;
    /** Consecutive surface moves needed for one flag. */
    private static final int    SURFACE_MOVES   = 4;
    private static final int    DEFAULT_BAN_VL  = 2;

    public SnowWalkListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm     = plugin.getViolationManager();
        this.bm     = plugin.getBanManager();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("checks.snowwalk", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        Player player = event.getPlayer();
        UUID   uuid   = player.getUniqueId();
        Location from = event.getFrom();
        Location to   = event.getTo();
        if (to == null || from == null) return;

        if (isExempt(player) || wearsLeatherBoots(player)) {
            surfaceMoves.remove(uuid);
            return;
        }

        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);

        // Sinking lowers the feet below the top face, so the move no longer starts or ends on it.
        if (horizontal < MIN_HORIZONTAL || !isOnSnowSurface(from) || !isOnSnowSurface(to)) {
            surfaceMoves.remove(uuid);
            return;
        }

        int moves = surfaceMoves.merge(uuid, 1, Integer::sum);
        debugLog(player, String.format("on powder snow surface y=%.3f moves=%d/%d",
                to.getY(), moves, SURFACE_MOVES));
        if (moves >= SURFACE_MOVES) {
            surfaceMoves.remove(uuid);
            flag(player, uuid, String.format("SnowWalk[Surface] y=%.2f at %d,%d,%d moves=%d",
                    to.getY(), to.getBlockX(), (int) Math.floor(to.getY() - SURFACE_EPSILON),
                    to.getBlockZ(), moves));
        }
    }

    /**
     * True if the feet rest on a block's top face and every footprint corner is over powder snow
     * or a non-solid block, with at least one over powder snow: nothing else could carry them.
     */
    private boolean isOnSnowSurface(Location loc) {
        double fraction = loc.getY() - Math.floor(loc.getY());
        if (fraction > SURFACE_EPSILON) return false;

        World world = loc.getWorld();
        int   below = (int) Math.floor(loc.getY() - SURFACE_EPSILON);
        boolean snow = false;
        for (double ox = -0.3; ox <= 0.3; ox += 0.6) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.6) {
                Material m = world.getBlockAt((int) Math.floor(loc.getX() + ox), below,
                        (int) Math.floor(loc.getZ() + oz)).getType();
                if (m == Material.POWDER_SNOW) snow = true;
                else if (m.isSolid()) return false;
            }
        }
        return snow;
    }

    private boolean wearsLeatherBoots(Player player) {
        ItemStack boots = player.getInventory().getBoots();
        return boots != null && boots.getType() == Material.LEATHER_BOOTS;
    }

    private boolean isExempt(Player player) {
        UUID     uuid = player.getUniqueId();
        GameMode mode = player.getGameMode();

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

    private void flag(Player player, UUID uuid, String reason) {
        int vl        = snowVL.merge(uuid, 1, Integer::sum);
        int threshold = plugin.getConfig().getInt("settings.snowwalk-vl-threshold", DEFAULT_BAN_VL);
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
        surfaceMoves.remove(uuid);
        snowVL.remove(uuid);
    }

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][SnowWalk] " + player.getName() + " » " + msg);
    }
}
