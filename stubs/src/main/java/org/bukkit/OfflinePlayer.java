// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): only the members AntiCheat calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
}
