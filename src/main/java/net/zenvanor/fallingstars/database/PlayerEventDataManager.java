/*
 * Keeps PlayerEventData per player and event in memory in front of PlayerEventDataRepository.
 * Reads check memory first and then the database; saves write to the database and then replace the
 * object in memory.
 */
package net.zenvanor.fallingstars.database;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;

@Component
public class PlayerEventDataManager {

    @Inject
    private PlayerEventDataRepository repository;

    private final Map<UUID, Map<String, PlayerEventData>> cache = new ConcurrentHashMap<>();

    /**
     * @return the player's data for the event, or null when the player never triggered it
     */
    public PlayerEventData getEventData(UUID uuid, String eventId) {
        // getOrDefault with Map.of() avoids creating an inner map for a player on a miss.
        PlayerEventData cached = cache.getOrDefault(uuid, Map.of()).get(eventId);
        if (cached != null) return cached;

        PlayerEventData data = repository.find(uuid, eventId);
        // Rows that are not found are not cached, so for a player who never triggered the event
        // every call queries the database again.
        if (data != null) {
            cache.computeIfAbsent(uuid, key -> new ConcurrentHashMap<>()).put(eventId, data);
        }
        return data;
    }

    public PlayerEventData getOrCreateEventData(UUID uuid, String eventId) {
        PlayerEventData data = getEventData(uuid, eventId);
        if (data != null) return data;
        // A fresh object has zero counts, lastTrigger 0 and a null date, and is neither saved nor
        // cached until saveEventData is called.
        return PlayerEventData.builder().uuid(uuid).eventId(eventId).build();
    }

    public void saveEventData(PlayerEventData data) {
        // The database is written first, so if save throws, the cache keeps its old value.
        repository.save(data);
        cache.computeIfAbsent(data.getUuid(), key -> new ConcurrentHashMap<>()).put(data.getEventId(), data);
    }

    public void invalidateCache(UUID uuid) {
        cache.remove(uuid);
    }

    public void clearCache() {
        cache.clear();
    }
}
