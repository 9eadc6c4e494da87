// Stand-in for the Paper API (org.bukkit.Keyed): only the members the plugin calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
