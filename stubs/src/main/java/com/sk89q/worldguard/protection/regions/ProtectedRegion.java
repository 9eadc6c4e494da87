// Stand-in for WorldGuard 7 (com.sk89q.worldguard.protection.regions.ProtectedRegion): a cuboid region, only the
// members the plugin calls.
package com.sk89q.worldguard.protection.regions;

import java.util.Map;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.flags.Flag;

public class ProtectedRegion {

    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;
    private final Map<String, String> flags;

    public ProtectedRegion(String id, BlockVector3 a, BlockVector3 b, Map<String, String> flags) {
        this.id = id;
        this.min = BlockVector3.at(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
        this.max = BlockVector3.at(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
        this.flags = flags;
    }

    public String getId() {
        return id;
    }

    public BlockVector3 getMinimumPoint() {
        return min;
    }

    public BlockVector3 getMaximumPoint() {
        return max;
    }

    public boolean contains(BlockVector3 point) {
        return point.x() >= min.x() && point.x() <= max.x()
                && point.y() >= min.y() && point.y() <= max.y()
                && point.z() >= min.z() && point.z() <= max.z();
    }

    /** @return the flag's value set on this region, or null when it is not set */
    public <V> V getFlag(Flag<V> flag) {
        // Each call parses the stored text, and text that fits no value gives null, while
        // WorldGuard keeps flag values already parsed when regions load.
        String raw = flags.get(flag.getName().toLowerCase());
        return raw == null ? null : flag.unmarshal(raw);
    }
}
