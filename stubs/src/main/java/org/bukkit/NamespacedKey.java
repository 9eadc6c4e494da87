// Stand-in for the Paper API (org.bukkit.NamespacedKey): only the members the plugin calls.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Any namespace or key is lowercased and kept here, unlike Paper, which throws
        // IllegalArgumentException for characters outside its allowed set instead of lowercasing.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) return null;
        int i = string.indexOf(':');
        return i < 0 ? minecraft(string) : new NamespacedKey(i == 0 ? MINECRAFT : string.substring(0, i), string.substring(i + 1));
    }

    public String getKey() { return key; }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
