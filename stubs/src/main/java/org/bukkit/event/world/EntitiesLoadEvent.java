// Stand-in for the Paper API (org.bukkit.event.world.EntitiesLoadEvent): fired per chunk for the saved entities.
package org.bukkit.event.world;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntitiesLoadEvent extends Event {
    private final Chunk chunk;
    private final List<Entity> entities;

    public EntitiesLoadEvent(Chunk chunk, List<Entity> entities) {
        this.chunk = chunk;
        this.entities = entities;
    }

    public Chunk getChunk() { return chunk; }
    public World getWorld() { return chunk.getWorld(); }
    public List<Entity> getEntities() { return entities; }
}
