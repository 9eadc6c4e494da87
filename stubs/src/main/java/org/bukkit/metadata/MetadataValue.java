// Stand-in for the Paper API (org.bukkit.metadata.MetadataValue).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();

    boolean asBoolean();

    Plugin getOwningPlugin();
}
