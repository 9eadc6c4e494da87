// Stand-in for the Paper API (org.bukkit.entity.Entity): an entity of the stand-in world with its id, place,
// custom name, metadata and persistent data.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class Entity {
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private Component customName;
    private boolean customNameVisible;
    private boolean valid = true;
    private final PersistentDataContainer persistentDataContainer = new PersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    protected Entity(UUID uniqueId, EntityType type, Location location) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location.clone();
    }

    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Chunk getChunk() { return location.getChunk(); }

    public boolean teleport(Location target) {
        // Only a removed entity refuses the move in this stub; Paper can also refuse, for example
        // for an entity carrying passengers.
        if (!valid) return false;
        location = target.clone();
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location target) {
        // The future is already complete when returned in this stub, unlike Paper, which may
        // complete it later after loading the target chunk.
        return CompletableFuture.completedFuture(teleport(target));
    }

    /** Stand-in: moves the entity without any check (used by the server itself). */
    public void setLocation(Location target) { location = target.clone(); }

    public void remove() {
        valid = false;
        StandInServer.get().removeEntity(this);
    }

    public boolean isValid() { return valid && StandInServer.get().isInWorld(this); }

    public Component customName() { return customName; }
    public void customName(Component customName) { this.customName = customName; }

    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }

    public PersistentDataContainer getPersistentDataContainer() { return persistentDataContainer; }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }

    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) values.removeIf(v -> v.getOwningPlugin() == owningPlugin);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{" + uniqueId + "}"; }
}
