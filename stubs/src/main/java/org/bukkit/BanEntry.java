// Stand-in for the Bukkit API (org.bukkit.BanEntry): only the members AntiCheat calls.
package org.bukkit;

import java.util.Date;

public interface BanEntry {
    String getTarget();
    String getSource();
    Date getExpiration();
    String getReason();
}
