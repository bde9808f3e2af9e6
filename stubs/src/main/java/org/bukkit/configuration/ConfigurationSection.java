/*
 * Stand-in for the server API's configuration section: a tree of values addressed by dotted
 * paths. A typed getter gives its default for a missing key or a value of another type.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1)) : null;
    }

    /** Makes the sections on the way; a map becomes a section, null removes the key. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = values.get(head);
            if (!(child instanceof ConfigurationSection)) {
                child = new ConfigurationSection();
                values.put(head, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map) {
            ConfigurationSection section = new ConfigurationSection();
            ((Map<?, ?>) value).forEach((k, v) -> section.set(String.valueOf(k), v));
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    /** With deep, the paths of every nested key as well, sections included. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String sub : ((ConfigurationSection) e.getValue()).getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    public boolean isString(String path) { return get(path) instanceof String; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number ? ((Number) get(path)).intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number ? ((Number) get(path)).longValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number ? ((Number) get(path)).doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean ? (Boolean) get(path) : def; }

    /** Scalar entries as strings; an empty list for a missing key or a value that is no list. */
    public List<String> getStringList(String path) {
        Object v = get(path);
        if (!(v instanceof List)) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) v) {
            if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(o.toString());
        }
        return out;
    }

    /** The tree as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection ? ((ConfigurationSection) v).toMap() : v));
        return out;
    }
}
