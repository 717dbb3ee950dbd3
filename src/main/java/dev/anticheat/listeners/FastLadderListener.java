/*
 * Flags players who move upward faster than 0.25 blocks per move event while climbing. The
 * per-player count lives in a plain map. It is cleared whenever the player stops climbing, is
 * exempt or moves level or down, and lowered by one after each slow upward move. Three fast moves
 * in net bans the player.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.BanManager;
import dev.anticheat.managers.ViolationManager;
import dev.anticheat.managers.WhitelistManager;
import dev.anticheat.utils.TPSUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * FastLadder Check — Merdiven üzerinde normal ötesinde hız (sadece UP)
 * VL 3'te ban
 *
 * Eşiğimiz: 0.25 blok/tick → küçük tolerans
 */
public class FastLadderListener implements Listener {

    private final AntiCheatPlugin plugin;
    private final BanManager bm;
    private final ViolationManager vm;
    private final WhitelistManager wm;

    /**
     * Touched only from the move and quit handlers.
     */
    private final Map<UUID, Integer> vl = new HashMap<>();

    private static final double MAX_CLIMB_SPEED = 0.25;
    private static final int    BAN_VL          = 3;

    public FastLadderListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.bm     = plugin.getBanManager();
        this.vm     = plugin.getViolationManager();
        this.wm     = plugin.getWhitelistManager();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("checks.fastladder", true)) return;
        if (TPSUtil.isSeverelyLagging()) return;

        Player player = event.getPlayer();
        UUID uuid     = player.getUniqueId();

        Location from = event.getFrom();
        Location to   = event.getTo();
        if (to == null) return;

        // Sadece climbing aktifken kontrol et
        if (!player.isClimbing()) {
            // Leaving the ladder clears the count, so violations must all fall within one climb.
            vl.remove(uuid);
            return;
        }

        if (isExempt(player)) { vl.remove(uuid); return; }

        // Sadece yukarı hareket önemli
        double deltaY = to.getY() - from.getY();
        // A level or downward move clears the count fully, while a slow upward move below lowers
        // it by one. Moves of 0.3, 0.3, 0.2, 0.3 give 1, 2, 1, 2; three moves of 0.3 in a row ban.
        if (deltaY <= 0) { vl.remove(uuid); return; }

        if (deltaY <= MAX_CLIMB_SPEED) {
            if (vl.getOrDefault(uuid, 0) > 0)
                vl.merge(uuid, -1, Integer::sum);
            return;
        }

        // merge returns the updated count.
        int newVl = vl.merge(uuid, 1, Integer::sum);
        debugLog(player, "FastLadder — deltaY=" + String.format("%.4f", deltaY) + " vl=" + newVl);

        if (newVl >= BAN_VL) {
            // The count is cleared before the ban.
            vl.remove(uuid);
            bm.banPlayer(player, "FastLadder");
        }
    }

    private boolean isExempt(Player player) {
        GameMode gm = player.getGameMode();
        // Beyond the usual exemptions, teleport and damage graces also skip the check.
        return player.hasPermission("anticheat.bypass")
            || wm.isWhitelisted(player.getUniqueId())
            || gm == GameMode.CREATIVE
            || gm == GameMode.SPECTATOR
            || player.isDead()
            || player.isInsideVehicle()
            || vm.hasJoinGrace(player.getUniqueId())
            || vm.hasTeleportGrace(player.getUniqueId())
            || vm.hasDamageGrace(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Clears the count on quit so the map does not keep entries for players who have left.
        removePlayer(event.getPlayer().getUniqueId());
    }

    public void removePlayer(UUID uuid) { vl.remove(uuid); }

    private void debugLog(Player player, String msg) {
        if (plugin.getConfig().getBoolean("debug.enabled", false))
            plugin.getLogger().info("[DEBUG][FastLadder] " + player.getName() + " » " + msg);
    }
}
