/*
 * Feeds the ViolationManager the player state every check relies on: a join grace on join, a
 * teleport grace on every teleport, a damage grace whenever a player is hurt and a jump grace when a
 * grounded player leaves the ground upward. It also records the last grounded position above a solid
 * block for the rubberband punishment. The move handler runs at LOWEST so the graces it starts are
 * already in place when the checks see the same move. On quit it drops the player's state from every
 * listener and manager that keeps some, so nothing outlives the player.
 */
package dev.anticheat.listeners;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.managers.ViolationManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class PlayerStateListener implements Listener {

    private final AntiCheatPlugin  plugin;
    private final ViolationManager vm;

    /** Client ground state of each player's previous move, for the jump grace. */
    private final Map<UUID, Boolean> wasOnGround = new ConcurrentHashMap<>();

    public PlayerStateListener(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.vm     = plugin.getViolationManager();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        vm.startJoinGrace(player.getUniqueId());
        vm.setLastSafeLocation(player.getUniqueId(), player.getLocation());
        wasOnGround.put(player.getUniqueId(), player.isOnGround());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        vm.startTeleportGrace(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            vm.startDamageGrace(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player   player = event.getPlayer();
        UUID     uuid   = player.getUniqueId();
        Location from   = event.getFrom();
        Location to     = event.getTo();
        if (to == null) return;

        boolean onGround = player.isOnGround();
        Boolean before   = wasOnGround.put(uuid, onGround);
        if (Boolean.TRUE.equals(before) && !onGround && to.getY() > from.getY()) {
            vm.startJumpGrace(uuid);
        }
        if (Boolean.TRUE.equals(before) && from.clone().subtract(0, 0.1, 0).getBlock().getType().isSolid()) {
            vm.setLastSafeLocation(uuid, from);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        wasOnGround.remove(uuid);
        plugin.getFlyListener().removePlayer(uuid);
        plugin.getReachListener().removePlayer(uuid);
        plugin.getSpeedListener().removePlayer(uuid);
        plugin.getAirPlaceListener().removePlayer(uuid);
        plugin.getInventoryAttackListener().removePlayer(uuid);
        plugin.getMiscCheatListener().removePlayer(uuid);
        plugin.getAntiKnockbackListener().removePlayer(uuid);
        plugin.getNoFallListener().removePlayer(uuid);
        plugin.getInventoryWalkListener().removePlayer(uuid);
        plugin.getFastLadderListener().removePlayer(uuid);
        plugin.getSnowWalkListener().removePlayer(uuid);
        plugin.getScaffoldListener().removePlayer(uuid);
        plugin.getClickTpListener().removePlayer(uuid);
        plugin.getVClipListener().removePlayer(uuid);
        plugin.getCritListener().removePlayer(uuid);
        plugin.getImpossibleSprintListener().removePlayer(uuid);
        plugin.getNoWebListener().removePlayer(uuid);
        plugin.getBoatFlyListener().removePlayer(uuid);
        plugin.getJetpackListener().removePlayer(uuid);
        plugin.getCombatSimulationListener().removePlayer(uuid);
        plugin.getMaceDamageListener().removePlayer(uuid);
        plugin.getElytraFlightListener().removePlayer(uuid);
        plugin.getTriggerBotListener().removePlayer(uuid);
        plugin.getMoveSimListener().removePlayer(uuid);
        plugin.getAntiTimerListener().removePlayer(uuid);
        plugin.getAntiFastBreakListener().removePlayer(uuid);
        vm.remove(uuid);
        vm.clearLastSafeLocation(uuid);
        plugin.getDiscordWebhookManager().removePlayer(uuid);
    }
}
