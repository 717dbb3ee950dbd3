// Stand-in for the Bukkit API (org.bukkit.BanList): only the members AntiCheat calls.
package org.bukkit;

import java.util.Date;
import java.util.Set;

public interface BanList {
    enum Type { NAME, IP }

    BanEntry getBanEntry(String target);
    BanEntry addBan(String target, String reason, Date expires, String source);
    Set<BanEntry> getBanEntries();
    boolean isBanned(String target);
    void pardon(String target);
}
