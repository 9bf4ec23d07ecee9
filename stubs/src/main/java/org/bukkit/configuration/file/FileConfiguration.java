// Stand-in for the Bukkit API, which no reachable registry serves.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    private final Map<?, ?> root;

    public FileConfiguration(Map<?, ?> root) { this.root = root; }

    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean value ? value : def; }
    /**
     * Only an Integer counts here; Bukkit also converts other numbers, such as a Long or Double.
     */
    public int getInt(String path, int def) { return get(path) instanceof Integer value ? value : def; }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }
}
