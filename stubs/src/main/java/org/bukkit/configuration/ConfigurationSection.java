// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection): only the members AntiCheat calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by '.'-separated paths. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    /** True if the path has a value here or in the root's defaults. */
    boolean contains(String path);
    /** True if the path has a value here (defaults ignored). */
    boolean isSet(String path);
    String getCurrentPath();
    String getName();

    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection createSection(String path, Map<?, ?> values);

    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);
    List<?> getList(String path, List<?> def);
    boolean isList(String path);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);

    boolean isConfigurationSection(String path);
    ConfigurationSection getConfigurationSection(String path);
}
