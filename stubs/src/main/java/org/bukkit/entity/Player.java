// Stand-in for the Bukkit API (org.bukkit.entity.Player): only the members AntiCheat calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override String getName();
    InetSocketAddress getAddress();
    void kickPlayer(String message);
    boolean isSneaking();
    void setSneaking(boolean sneak);
    boolean isSprinting();
    void setSprinting(boolean sprinting);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    @Override @Deprecated boolean isOnGround();
}
