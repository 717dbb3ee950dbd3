/*
 * Keeps a per-player list of event entries in ban-history.yml under history.<uuid>.entries, held
 * in memory as one YamlConfiguration that the constructor loads. record appends an entry and
 * rewrites the whole file. getHistory and findUUIDByName read only the in-memory copy, so edits
 * made to the file afterwards are not seen until a new instance loads it.
 */
package dev.anticheat.managers;

import dev.anticheat.AntiCheatPlugin;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Tracks every player's ban / kick / flag history in ban-history.yml.
 *
 * Structure:
 *   history:
 *     <uuid>:
 *       entries:
 *         - date: "yyyy-MM-dd HH:mm:ss"
 *           name: "PlayerName"
 *           check: "..."
 *           type: "..."
 *           duration: "..."
 */
public class HistoryManager {

    private final AntiCheatPlugin plugin;
    private final File historyFile;
    /**
     * Not null after construction, because load supplies an empty configuration when the file is
     * missing.
     */
    private YamlConfiguration cfg;

    /**
     * Local-time, second-precision format for the date field, shared by every instance.
     */
    private static final SimpleDateFormat DATE_FMT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public HistoryManager(AntiCheatPlugin plugin) {
        this.plugin      = plugin;
        this.historyFile = new File(plugin.getDataFolder(), "ban-history.yml");
        load();
    }

    // ────────────────────────────────────────────
    // RECORD
    // ────────────────────────────────────────────

    /**
     * @param uuid     player UUID
     * @param name     player name at time of event
     * @param check    check name
     * @param type     entry type
     * @param duration human-readable duration
     */
    public void record(UUID uuid, String name, String check, String type, String duration) {
        String basePath = "history." + uuid;

        List<Map<?, ?>> rawList;
        // A missing or non-list path starts a fresh list, so a player's first record creates their
        // section.
        if (cfg.isList(basePath + ".entries")) {
            rawList = cfg.getMapList(basePath + ".entries");
        } else {
            rawList = new ArrayList<>();
        }

        List<Map<String, Object>> list = new ArrayList<>();
        // The cast is unchecked; it holds for entries written by record, whose keys are strings.
        for (Map<?, ?> m : rawList) list.add((Map<String, Object>) m);

        // LinkedHashMap keeps insertion order, so each entry is written as date, name, check,
        // type, duration.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("date",     DATE_FMT.format(new Date()));
        entry.put("name",     name);
        entry.put("check",    check);
        entry.put("type",     type);
        entry.put("duration", duration);

        list.add(entry);
        cfg.set(basePath + ".entries", list);
        // Every record rewrites the full file. On an IO error the failure is only logged and the
        // entry remains in memory.
        save();
    }

    // ────────────────────────────────────────────
    // GET
    // ────────────────────────────────────────────

    public List<BanRecord> getHistory(UUID uuid) {
        List<BanRecord> records = new ArrayList<>();
        String basePath = "history." + uuid;

        List<Map<?, ?>> list;
        if (cfg.isList(basePath + ".entries")) {
            list = cfg.getMapList(basePath + ".entries");
        } else {
            return records;
        }

        // Records come back in stored order, oldest first, because record appends.
        for (Map<?, ?> m : list) {
            BanRecord r = new BanRecord(
                    stringValue(m, "date"),
                    stringValue(m, "name"),
                    stringValue(m, "check"),
                    stringValue(m, "type"),
                    stringValue(m, "duration")
            );
            records.add(r);
        }
        return records;
    }

    /** Find UUID from history by matching stored player names (case-insensitive). */
    public UUID findUUIDByName(String name) {
        // Search through all stored history for the given name
        // This works because we always store the player name at time of event
        if (!cfg.contains("history")) return null;
        ConfigurationSection root = cfg.getConfigurationSection("history");
        if (root == null) return null;

        // Returns the first UUID whose entries contain the name, ignoring case. If two UUIDs have
        // used that name, the one iterated first wins. Keys that are not valid UUIDs are skipped.
        for (String uuidStr : root.getKeys(false)) {
            String basePath = "history." + uuidStr + ".entries";
            List<Map<?, ?>> list = cfg.getMapList(basePath);
            for (Map<?, ?> m : list) {
                String storedName = stringValue(m, "name");
                if (storedName.equalsIgnoreCase(name)) {
                    try {
                        return UUID.fromString(uuidStr);
                    } catch (IllegalArgumentException ignored) {}
                }
            }
        }
        return null;
    }

    // ────────────────────────────────────────────
    // IO
    // ────────────────────────────────────────────

    private void load() {
        if (!historyFile.exists()) {
            cfg = new YamlConfiguration();
            return;
        }
        cfg = YamlConfiguration.loadConfiguration(historyFile);
    }

    private void save() {
        try {
            cfg.save(historyFile);
        } catch (IOException e) {
            plugin.getLogger().warning("[AntiCheat] Failed to save ban-history.yml: " + e.getMessage());
        }
    }

    private static String stringValue(Map<?, ?> m, String key) {
        Object v = m.get(key);
        // Missing or null values become "?", so BanRecord fields and the name comparison never see
        // null.
        return v != null ? v.toString() : "?";
    }

    // ────────────────────────────────────────────
    // DATA CLASS
    // ────────────────────────────────────────────

    public record BanRecord(
            String date,
            String name,
            String check,
            String type,
            String duration
    ) {}
}
