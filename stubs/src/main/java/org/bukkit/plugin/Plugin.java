// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin): only the members AntiCheat calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    FileConfiguration getConfig();
    void saveConfig();
    void reloadConfig();
    Server getServer();
    boolean isEnabled();
    Logger getLogger();
    String getName();
}
