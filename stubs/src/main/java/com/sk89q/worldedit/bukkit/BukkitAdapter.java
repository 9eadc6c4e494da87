// Stand-in for WorldEdit 7 (com.sk89q.worldedit.bukkit.BukkitAdapter): only the members the plugin calls.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import org.bukkit.Location;

public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static World adapt(org.bukkit.World world) {
        // A null world gives null in this stub, while WorldEdit's adapter rejects null.
        return world == null ? null : new World(world.getName());
    }

    public static BlockVector3 asBlockVector(Location location) {
        return BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}
