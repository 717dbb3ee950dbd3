// Stand-in for a server ban list (org.bukkit.BanList, NAME or IP): entries expire at their expiration date.
package standin;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.bukkit.BanEntry;
import org.bukkit.BanList;

public final class StandInBanList implements BanList {
    record Entry(String getTarget, String getReason, Date getExpiration, String getSource) implements BanEntry {
        boolean expired() { return getExpiration != null && getExpiration.before(new Date()); }
    }

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final boolean ip;

    StandInBanList(boolean ip) { this.ip = ip; }

    private String key(String target) { return ip ? target.trim() : target.toLowerCase(Locale.ROOT); }

    @Override public BanEntry getBanEntry(String target) {
        Entry e = entries.get(key(target));
        if (e != null && e.expired()) { entries.remove(key(target), e); return null; }
        return e;
    }
    @Override public BanEntry addBan(String target, String reason, Date expires, String source) {
        Entry e = new Entry(target, reason == null ? "Banned by an operator." : reason, expires, source == null ? "(Unknown)" : source);
        entries.put(key(target), e);
        return e;
    }
    @Override public Set<BanEntry> getBanEntries() { return entries.values().stream().filter(e -> !e.expired()).collect(Collectors.toSet()); }
    @Override public boolean isBanned(String target) { return getBanEntry(target) != null; }
    @Override public void pardon(String target) { entries.remove(key(target)); }
}
