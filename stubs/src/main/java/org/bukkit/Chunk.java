// Stand-in for the Paper API (org.bukkit.Chunk): only the members the plugin calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

public class Chunk {
    private final World world;
    private final int x, z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    public boolean isLoaded() { return world.isChunkLoaded(x, z); }

    public Entity[] getEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) list.add(e);
        }
        return list.toArray(new Entity[0]);
    }

    @Override
    public String toString() { return "Chunk{" + world.getName() + "," + x + "," + z + "}"; }
}
