// Stand-in for the Paper API (org.bukkit.metadata.FixedMetadataValue).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Object value() { return value; }

    @Override
    public boolean asBoolean() {
        // Other non-null objects parse their text here; Bukkit simply returns true.
        return value instanceof Boolean b ? b : value instanceof Number n ? n.intValue() != 0 : Boolean.parseBoolean(String.valueOf(value));
    }

    @Override
    public Plugin getOwningPlugin() { return owningPlugin; }
}
