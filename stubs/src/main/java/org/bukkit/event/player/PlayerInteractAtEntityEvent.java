// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerInteractAtEntityEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    public PlayerInteractAtEntityEvent(Player who, Entity clickedEntity) { super(who, clickedEntity); }
}
