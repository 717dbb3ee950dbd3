// Stand-in for the Bukkit API (org.bukkit.configuration.MemorySection): only the members AntiCheat calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ConfigurationSection over a LinkedHashMap; child sections are MemorySections stored in the map,
 * so a section returned by getConfigurationSection is a live view of the root.
 */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;
    private final String fullPath;
    /** Fallback values for get(path) without an explicit default; only read on the root. */
    protected ConfigurationSection defaults;

    /** Creates a root section. */
    protected MemorySection() { this(null, ""); }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.fullPath = parent == null || parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    private MemorySection root() { MemorySection s = this; while (s.parent != null) s = s.parent; return s; }
    private String absolute(String path) { return fullPath.isEmpty() ? path : fullPath + "." + path; }

    /** Value from the root's defaults for a path relative to this section, or null. */
    protected Object getDefault(String path) {
        ConfigurationSection d = root().defaults;
        return d == null ? null : d.get(absolute(path));
    }

    @Override public String getCurrentPath() { return fullPath; }
    @Override public String getName() { return name; }

    @Override public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection child)
                child.getValues(true).forEach((k, v) -> out.put(e.getKey() + "." + k, v));
        }
        return out;
    }

    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return get(path, null) != null; }

    @Override public Object get(String path) { return get(path, getDefault(path)); }

    @Override public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("path cannot be null");
        if (path.isEmpty()) return this;
        MemorySection s = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof MemorySection next)) return def;
            s = next;
        }
        Object v = s.map.get(parts[parts.length - 1]);
        return v == null ? def : v;
    }

    @Override public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("path cannot be empty");
        String[] parts = path.split("\\.", -1);
        MemorySection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = s.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(s, parts[i]);
                s.map.put(parts[i], next);
            }
            s = (MemorySection) next;
        }
        String key = parts[parts.length - 1];
        // Bukkit stores a Map or section value as given; this stub copies either into a new child
        // section, so later edits to the argument don't reach this tree, and reading the path back
        // gives a section, not the Map.
        if (value == null) s.map.remove(key);
        else if (value instanceof ConfigurationSection cs) s.createSection(key, toMap(cs));
        else if (value instanceof Map<?, ?> m) s.createSection(key, m);
        else s.map.put(key, value);
    }

    @Override public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection s = this;
        if (dot >= 0) {
            Object p = get(path.substring(0, dot), null);
            s = p instanceof MemorySection ms ? ms : (MemorySection) createSection(path.substring(0, dot));
        }
        String key = path.substring(dot + 1);
        MemorySection child = new MemorySection(s, key);
        s.map.put(key, child);
        return child;
    }

    @Override public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection child = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) child.set(String.valueOf(e.getKey()), e.getValue());
        return child;
    }

    /** Deep copy of a section as nested LinkedHashMaps (what gets written to YAML). */
    public static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        section.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection cs ? toMap(cs) : v));
        return out;
    }

    // ── typed getters: no-def form falls back to the defaults, explicit def wins when the path is missing here ──

    @Override public String getString(String path) {
        Object d = getDefault(path);
        // Only a String default counts here; Bukkit uses any default's toString.
        return getString(path, d instanceof String s ? s : null);
    }
    @Override public String getString(String path, String def) {
        Object v = get(path, def);
        // Lists, sections and other objects give def here, where Bukkit returns the toString of
        // any non-null value.
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character
                ? v.toString() : def;
    }

    @Override public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    @Override public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L); }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    @Override public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0); }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    @Override public List<?> getList(String path) { return getList(path, getDefault(path) instanceof List<?> l ? l : null); }
    @Override public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l)
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        return out;
    }

    @Override public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection cs ? cs : null;
        // Only in the defaults: make an empty live section here whose reads fall back to the defaults.
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    /**
     * Prints the whole content through toMap; Bukkit's toString names only the path and the root's
     * class.
     */
    @Override public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "', " + toMap(this) + "]"; }
}
