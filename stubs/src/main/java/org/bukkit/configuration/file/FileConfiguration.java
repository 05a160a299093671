// Stand-in for the Bukkit API: only the members that RenroFen calls. Paths are dotted
// ("database.mysql.port"); an absent key, or a value of another type, gives the caller's default.
package org.bukkit.configuration.file;

import java.util.Map;

public abstract class FileConfiguration {
    Map<?, ?> root = Map.of();

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }
}
