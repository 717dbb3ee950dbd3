// Stand-in for the Bukkit API (org.bukkit.Server): only the members AntiCheat calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(String name);
    BanList getBanList(BanList.Type type);
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    boolean isPrimaryThread();
}
