/*
 * What every check calls on a detection. banPlayer raises the staff alert, records the outcome in
 * the HistoryManager and then acts by punishment.mode: "temp" bans the name (and, with ban.ip-ban,
 * the address) for ban.duration-days and kicks, "permanent" does the same without expiry, "kick"
 * kicks, "alert" does nothing more and "rubberband" teleports the player back to the last safe
 * position. Checks may detect off the main thread, so the work is handed to it. Bans are also kept
 * in a UUID store (banned-players.yml in the data folder: name and address per UUID) so that
 * /anticheat unban can find a banned player by name and lift every ban it placed.
 */
package dev.anticheat.managers;

import dev.anticheat.AntiCheatPlugin;
import dev.anticheat.utils.ColorUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class BanManager {

    private final AntiCheatPlugin plugin;
    private final File storeFile;
    private final YamlConfiguration store;

    public BanManager(AntiCheatPlugin plugin) {
        this.plugin    = plugin;
        this.storeFile = new File(plugin.getDataFolder(), "banned-players.yml");
        this.store     = YamlConfiguration.loadConfiguration(storeFile);
    }

    // ────────────────────────────────────────────
    // PUNISH
    // ────────────────────────────────────────────

    public void banPlayer(Player player, String reason) {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> banPlayer(player, reason));
            return;
        }
        // A player already kicked by an earlier flag is not punished twice.
        if (!player.isOnline()) return;

        plugin.alertFlag(player, reason);

        UUID   uuid = player.getUniqueId();
        String name = player.getName();
        String by   = ColorUtil.strip(plugin.getDisplayName());
        HistoryManager history = plugin.getHistoryManager();

        switch (plugin.getConfig().getString("punishment.mode", "temp")) {
            case "alert" -> history.record(uuid, name, reason, "ALERT", "none");
            case "rubberband" -> {
                history.record(uuid, name, reason, "RUBBERBAND", "lagback");
                Location safe = plugin.getViolationManager().getLastSafeLocation(uuid);
                if (safe != null) player.teleport(safe);
            }
            case "kick" -> {
                history.record(uuid, name, reason, "KICK", "kick");
                player.kickPlayer(ColorUtil.colorize("&c[" + by + "] Kicked for cheating: &f" + reason));
            }
            case "permanent" -> {
                history.record(uuid, name, reason, "BAN_PERMANENT", "permanent");
                ban(player, reason, by, null);
                player.kickPlayer(ColorUtil.colorize("&c[" + by + "] Permanently banned: &f" + reason));
            }
            default -> {
                int days = plugin.getConfig().getInt("ban.duration-days", 30);
                history.record(uuid, name, reason, "BAN_TEMP", days + " days");
                ban(player, reason, by, new Date(System.currentTimeMillis() + days * 86_400_000L));
                player.kickPlayer(ColorUtil.colorize("&c[" + by + "] Banned for " + days + " days: &f" + reason));
            }
        }
    }

    private void ban(Player player, String reason, String by, Date expires) {
        String banReason = "[" + by + "] " + reason;
        Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), banReason, expires, by);

        String ip = null;
        if (player.getAddress() != null && player.getAddress().getAddress() != null) {
            ip = player.getAddress().getAddress().getHostAddress();
        }
        if (ip != null && plugin.getConfig().getBoolean("ban.ip-ban", true)) {
            Bukkit.getBanList(BanList.Type.IP).addBan(ip, banReason, expires, by);
        }

        String path = "bans." + player.getUniqueId();
        store.set(path + ".name", player.getName());
        store.set(path + ".address", ip);
        store.set(path + ".reason", reason);
        save();
    }

    // ────────────────────────────────────────────
    // UUID BAN STORE
    // ────────────────────────────────────────────

    /** The UUID of a player in the ban store, matched by name (case-insensitive), or null. */
    public UUID getUUIDByName(String name) {
        ConfigurationSection bans = store.getConfigurationSection("bans");
        if (bans == null) return null;
        for (String key : bans.getKeys(false)) {
            if (name.equalsIgnoreCase(bans.getString(key + ".name", ""))) {
                try {
                    return UUID.fromString(key);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return null;
    }

    /**
     * Drops the store entry and pardons its name and stored address in the server's ban lists.
     * Returns whether there was an entry.
     */
    public boolean removeUUIDBan(UUID uuid) {
        String path = "bans." + uuid;
        if (!store.isConfigurationSection(path)) return false;
        String name = store.getString(path + ".name");
        String ip   = store.getString(path + ".address");
        if (name != null) Bukkit.getBanList(BanList.Type.NAME).pardon(name);
        if (ip != null)   Bukkit.getBanList(BanList.Type.IP).pardon(ip);
        store.set(path, null);
        save();
        return true;
    }

    private void save() {
        try {
            store.save(storeFile);
        } catch (IOException e) {
            plugin.getLogger().warning("[AntiCheat] Failed to save banned-players.yml: " + e.getMessage());
        }
    }
}
