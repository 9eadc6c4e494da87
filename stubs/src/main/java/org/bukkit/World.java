// Stand-in for the Paper API (org.bukkit.World): a flat world (stone, grass at y=64, air above) holding entities;
// particles and sounds are counted, not drawn.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import standin.StandInServer;

public class World {
    public static final int GROUND_Y = 64;
    private static final int CHUNK_RADIUS = 4;

    private final String name;
    private final Map<Long, Chunk> chunks = new LinkedHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }

    /** Stand-in: the block type of the flat world at a height. */
    public Material typeAt(int y) {
        if (y == GROUND_Y) return Material.GRASS_BLOCK;
        return y < GROUND_Y && y >= getMinHeight() ? Material.STONE : Material.AIR;
    }

    /**
     * This is fixed at the grass layer for every column in this stub, unlike Paper, which returns
     * the actual top block of that column.
     */
    public int getHighestBlockYAt(int x, int z) { return GROUND_Y; }
    public int getHighestBlockYAt(Location location) { return GROUND_Y; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new Chunk(this, x, z));
    }

    public Chunk getChunkAt(Location location) { return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4); }

    /**
     * In this stub a chunk counts as loaded only within 4 chunks of a player or under an entity,
     * unlike Paper, where loading follows its own rules and plugin requests.
     */
    public boolean isChunkLoaded(int x, int z) {
        for (Player p : getPlayers()) {
            Location l = p.getLocation();
            if (Math.abs((l.getBlockX() >> 4) - x) <= CHUNK_RADIUS && Math.abs((l.getBlockZ() >> 4) - z) <= CHUNK_RADIUS) return true;
        }
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) return true;
        }
        return false;
    }

    public Chunk[] getLoadedChunks() {
        Map<Chunk, Boolean> loaded = new LinkedHashMap<>();
        for (Player p : getPlayers()) {
            Location l = p.getLocation();
            for (int dx = -CHUNK_RADIUS; dx <= CHUNK_RADIUS; dx++)
                for (int dz = -CHUNK_RADIUS; dz <= CHUNK_RADIUS; dz++)
                    loaded.put(getChunkAt((l.getBlockX() >> 4) + dx, (l.getBlockZ() >> 4) + dz), true);
        }
        for (Entity e : getEntities()) loaded.put(getChunkAt(e.getLocation()), true);
        return loaded.keySet().toArray(new Chunk[0]);
    }

    public List<Entity> getEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : StandInServer.get().entities()) if (e.getWorld() == this) list.add(e);
        for (Player p : getPlayers()) list.add(p);
        return list;
    }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : StandInServer.get().onlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    /** Creates an entity that is not yet in the world (see addEntity). Only armor stands are served. */
    public <T extends Entity> T createEntity(Location location, Class<T> cls) {
        // Any class an armor stand cannot satisfy throws here, unlike Paper, which creates most
        // other entity types too.
        if (!cls.isAssignableFrom(ArmorStand.class)) throw new IllegalArgumentException("The stand-in server only makes armor stands, not " + cls.getName());
        return cls.cast(new ArmorStand(location.clone()));
    }

    public <T extends Entity> T addEntity(T entity) {
        StandInServer.get().addEntity(entity);
        return entity;
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        StandInServer.get().countEffect("particle " + particle.name());
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
        StandInServer.get().countEffect("particle " + particle.name());
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        StandInServer.get().countEffect("particle " + particle.name());
    }

    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        StandInServer.get().countEffect("particle " + particle.name());
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        StandInServer.get().countEffect("particle " + particle.name());
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        StandInServer.get().countEffect("sound " + sound.name());
    }

    @Override
    public String toString() { return "World{name=" + name + "}"; }
}
