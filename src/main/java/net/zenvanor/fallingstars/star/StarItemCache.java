package net.zenvanor.fallingstars.star;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.fallingstars.core.utils.HeadUtils;
import net.zenvanor.vinject.annotation.component.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Cache for star visual items (player heads) to avoid repeated texture lookups.
 */
@Component
public class StarItemCache {

    /**
     * Keyed by entry id, so an entry changed under the same id keeps its old item until invalidate
     * or clear.
     */
    private final Map<String, ItemStack> cache = new ConcurrentHashMap<>();

    /**
     * Gets a cached ItemStack for the given falling star entry.
     * If not cached, creates and caches it.
     *
     * @param entry The falling star configuration entry.
     * @return The cached ItemStack.
     */
    public ItemStack getStarItem(FallingStarEntry entry) {
        // The item is built once per id, and every caller gets the same instance, so it must be
        // cloned before it is changed.
        return cache.computeIfAbsent(entry.getId(), id -> createStarItem(entry));
    }

    /**
     * Invalidates the cache for a specific star.
     *
     * @param id The star ID to invalidate.
     */
    public void invalidate(String id) {
        cache.remove(id);
    }

    /**
     * Clears the entire cache.
     */
    public void clear() {
        cache.clear();
    }

    private ItemStack createStarItem(FallingStarEntry entry) {
        // An unknown or unmatched material name falls back to a player head.
        Material material = Material.matchMaterial(entry.getMaterial());
        if (material == null) {
            material = Material.PLAYER_HEAD;
        }

        ItemStack item = new ItemStack(material);
        // A texture is applied only to player heads with a non-empty skin URL.
        if (material == Material.PLAYER_HEAD && entry.getSkinUrl() != null && !entry.getSkinUrl().isEmpty()) {
            HeadUtils.applyTexture(item, entry.getSkinUrl());
        }
        return item;
    }
}
