/*
 * Flags players who move vertically through a cobweb at open-air speed. A web scales the movement
 * of the tick after the player enters it by 0.05 vertically and then stops them, so moving on from
 * inside a web covers at most about 0.02 blocks up or down per tick; only the first move after
 * entering a web at a high falling speed can be larger. A move counts when it starts with a
 * cobweb at the feet or head block of the player's footprint and changes height by more than
 * MAX_WEB_DY; two such moves in a row raise one NoWeb[Vertical] flag and start a new run, any
 * slower move ends the run. Horizontal speed in a web is SpeedListener's Speed[Web]. Flags add VL
 * in this listener and ban at the configured threshold. removePlayer must be called on quit.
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

public class NoWebListener implements Listener {

    private final AntiCheatPlugin  plugin;
    private final ViolationManager vm;
    private final BanManager       bm;

    // Per-player state
    /**
     * Consecutive too-fast vertical moves out of a web; removed by any move that does not count.
     */
    private final Map<UUID, Integer> fastMoves = new HashMap<>();
    private final Map<UUID, Integer> webVL     = new HashMap<>();

    /** Largest |dy| per move a web allows, with room for the first move after entering. */
    private static final double MAX_WEB_DY = 0.10;
    /** Consecutive too-fast moves needed for one flag. */
    private static final int    FAST_MOVES = 2;
    private static final int    DEFAULT_BAN_VL = 2;

    public NoWebListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm     = plugin.getViolationManager();
        this.bm     = plugin.getBanManager();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("checks.noweb", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        Player player = event.getPlayer();
        UUID   uuid   = player.getUniqueId();
        Location from = event.getFrom();
        Location to   = event.getTo();
        if (to == null || from == null) return;

        if (isExempt(player) || to.getWorld() == null || !to.getWorld().equals(from.getWorld())) {
            fastMoves.remove(uuid);
            return;
        }

        // The move entering a web is still at full speed; the web only slows the moves after it.
        double dy = to.getY() - from.getY();
        if (!isInCobweb(from) || Math.abs(dy) <= MAX_WEB_DY) {
            fastMoves.remove(uuid);
            return;
        }

        int moves = fastMoves.merge(uuid, 1, Integer::sum);
        debugLog(player, String.format("fast vertical move in cobweb dy=%.4f moves=%d/%d",
                dy, moves, FAST_MOVES));
        if (moves >= FAST_MOVES) {
            fastMoves.remove(uuid);
            flag(player, uuid, String.format("NoWeb[Vertical] dy=%.3f max=%.2f moves=%d",
                    dy, MAX_WEB_DY, moves));
        }
    }

    /**
     * Checks the feet and head blocks under the centre and the four corners of the footprint.
     */
    private boolean isInCobweb(Location loc) {
        World world = loc.getWorld();
        for (double oy = 0.0; oy <= 1.0; oy += 1.0) {
            for (double[] o : new double[][] {{0, 0}, {-0.3, -0.3}, {-0.3, 0.3}, {0.3, -0.3}, {0.3, 0.3}}) {
                Material m = world.getBlockAt(
                        (int) Math.floor(loc.getX() + o[0]),
                        (int) Math.floor(loc.getY() + oy),
                        (int) Math.floor(loc.getZ() + o[1])).getType();
                if (m == Material.COBWEB) return true;
            }
        }
        return false;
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
        int vl        = webVL.merge(uuid, 1, Integer::sum);
        int threshold = plugin.getConfig().getInt("settings.noweb-vl-threshold", DEFAULT_BAN_VL);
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
        fastMoves.remove(uuid);
        webVL.remove(uuid);
    }

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][NoWeb] " + player.getName() + " » " + msg);
    }
}
