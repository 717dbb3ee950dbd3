/*
 * Keeps the set of whitelisted player UUIDs in memory and mirrors it to whitelist.yml as a string
 * list under "whitelisted". The file is read once in the constructor and rewritten after each add
 * or remove that changes the set.
 */
package dev.anticheat.managers;

import dev.anticheat.AntiCheatPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public class WhitelistManager {

    private final AntiCheatPlugin plugin;
    private final File whitelistFile;
    private final Set<UUID> whitelisted = new HashSet<>();

    public WhitelistManager(AntiCheatPlugin plugin) {
        this.plugin = plugin;
        this.whitelistFile = new File(plugin.getDataFolder(), "whitelist.yml");
        load();
    }

    public boolean isWhitelisted(UUID uuid) { return whitelisted.contains(uuid); }

    public boolean add(UUID uuid) {
        // A duplicate returns false and causes no save.
        if (whitelisted.add(uuid)) { save(); return true; }
        return false;
    }

    public boolean remove(UUID uuid) {
        if (whitelisted.remove(uuid)) { save(); return true; }
        return false;
    }

    /**
     * Returns a copy, so callers cannot change the set without going through add or remove.
     */
    public Set<UUID> getAll() { return new HashSet<>(whitelisted); }

    private void load() {
        if (!whitelistFile.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(whitelistFile);
        List<String> list = cfg.getStringList("whitelisted");
        for (String s : list) {
            // Strings that are not valid UUIDs are skipped silently, and they disappear from the
            // file at the next save.
            try { whitelisted.add(UUID.fromString(s)); } catch (IllegalArgumentException ignored) {}
        }
        plugin.getLogger().info("[AntiCheat] Loaded " + whitelisted.size() + " whitelisted players.");
    }

    private void save() {
        YamlConfiguration cfg = new YamlConfiguration();
        // The file is rebuilt from the set each time rather than edited in place.
        cfg.set("whitelisted", whitelisted.stream().map(UUID::toString).toList());
        try { cfg.save(whitelistFile); } catch (IOException e) {
            plugin.getLogger().warning("[AntiCheat] Failed to save whitelist: " + e.getMessage());
        }
    }
}
