// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin): only the members AntiCheat calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder, configFile;
    private ClassLoader classLoader;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private FileConfiguration newConfig;
    private volatile boolean enabled;

    /**
     * Bukkit's constructor throws unless the class was loaded by its plugin class loader; this one
     * accepts any caller and leaves every field unset until init runs.
     */
    public JavaPlugin() {}

    /** Called reflectively by the stand-in server (like Bukkit's plugin loader) before the plugin is enabled. */
    @SuppressWarnings("unused")
    private void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader,
                      Logger logger, Map<String, PluginCommand> commands) {
        this.server = server; this.description = description; this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = classLoader; this.logger = logger; this.commands = commands;
    }

    /** Called reflectively by the stand-in server: flips the flag, then runs onEnable/onDisable, like Bukkit. */
    @SuppressWarnings("unused")
    private void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable(); else onDisable();
    }

    @Override public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }
    @Override public final boolean isEnabled() { return enabled; }

    /** A command declared in plugin.yml (by name or alias), else null. */
    public PluginCommand getCommand(String name) {
        PluginCommand c = commands.get(name.toLowerCase());
        if (c != null) return c;
        return commands.values().stream().filter(pc -> pc.getAliases().stream().anyMatch(name::equalsIgnoreCase)).findFirst().orElse(null);
    }

    @Override public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    /** Loads the data folder's config.yml, with the jar's config.yml as defaults. */
    @Override public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) newConfig.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
    }

    @Override public void saveConfig() {
        try { getConfig().save(configFile); }
        catch (IOException e) { logger.log(Level.SEVERE, "Could not save config to " + configFile, e); }
    }

    /** Copies the jar's config.yml to the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            configFile.getParentFile().mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException e) { logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e); }
    }

    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) { return null; }
    }

    public void onEnable() {}
    public void onDisable() {}
    @Override public String toString() { return description == null ? getClass().getName() : description.getFullName(); }
}
