package net.zenvanor.fallingstars.star;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;
import lombok.Setter;
import net.zenvanor.fallingstars.VortexFallingStars;
import net.zenvanor.fallingstars.config.FallingStarConfig;
import net.zenvanor.fallingstars.config.FallingStarDirectory;
import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.fallingstars.config.MainConfig;
import net.zenvanor.fallingstars.config.SelectionMethod;
import net.zenvanor.fallingstars.core.text.AdventureUtils;
import net.zenvanor.fallingstars.database.PlayerDataManager;
import net.zenvanor.fallingstars.event.EventStarSettings;
import net.zenvanor.fallingstars.hook.WorldGuardHook;
import net.zenvanor.fallingstars.star.effect.SpawnedEffectManager;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.OptionalDependency;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.annotation.lifecycle.PostConstruct;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/**
 * Central manager for all falling star logic.
 * <p>
 * Responsible for:
 * <ul>
 *     <li>Spawning new stars (random and by id).</li>
 *     <li>Managing the update loop (moving stars).</li>
 *     <li>Handling claims and player interactions.</li>
 * </ul>
 */
@Component
public class FallingStarManager {

    @Getter
    @Setter
    @Inject
    private VortexFallingStars plugin;

    @Setter
    @Inject
    private MainConfig mainConfig;

    @Setter
    @Inject
    private FallingStarConfig fallingStarConfig;

    @Setter
    @Inject
    private FallingStarDirectory fallingStarDirectory;

    @Setter
    @Inject
    private PlayerDataManager playerDataManager;

    @Setter
    @Inject
    private SpawnedEffectManager spawnedEffectManager;

    @Setter
    @Inject
    @OptionalDependency
    private WorldGuardHook worldGuardHook;

    @Setter
    @Inject
    private StarItemCache itemCache;

    /**
     * Concurrent set because the async timer iterates it while spawnFallingStar adds from the main
     * thread. Its iterator also allows removal during the loop.
     */
    private Set<FallingStar> activeFallingStars = ConcurrentHashMap.newKeySet();

    @Getter
    private final NamespacedKey fallingStarKey = new NamespacedKey(VortexFallingStars.getInstance(), "falling_star");

    @Getter
    private final NamespacedKey sessionKey = new NamespacedKey(VortexFallingStars.getInstance(), "session_id");

    @Getter
    private final UUID sessionId = UUID.randomUUID();

    @PostConstruct
    private void init() {
        // The period matches the updateIntervalTicks that spawnFallingStar passes to each
        // FallingStar. Because of that, updateTicks times the period gives the configured fall
        // duration.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (FallingStar star : activeFallingStars) {
                boolean finished = star.update();
                if (finished) {
                    activeFallingStars.remove(star);
                }
            }
        }, mainConfig.getSchedulerDelayTicks(), mainConfig.getSchedulerPeriodTicks());
    }

    /**
     * Checks if an entity is marked as a falling star.
     *
     * @param entity The entity to check.
     * @return {@code true} if the entity has the falling star persistent data tag.
     */
    public boolean isFallingStar(Entity entity) {
        // Any string value marks a star, even if no configured entry has that id.
        String id = entity.getPersistentDataContainer().get(fallingStarKey, PersistentDataType.STRING);
        return id != null;
    }

    /**
     * Retrieves the {@link FallingStarEntry} associated with an ArmorStand.
     *
     * @param armorStand The ArmorStand entity.
     * @return The configured star entry, or null if not found or invalid.
     */
    public @Nullable FallingStarEntry getFallingStarByArmorStand(ArmorStand armorStand) {
        // Linear scan. Returns null when the tag is absent or the id is no longer in the
        // directory.
        String id = armorStand.getPersistentDataContainer().get(fallingStarKey, PersistentDataType.STRING);
        if (id != null) {
            for (FallingStarEntry entry : fallingStarDirectory.getFallingStars()) {
                if (entry.getId().equals(id)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Handles the logic when a player claims a falling star.
     * Runs the entry's claim handling and updates stats.
     *
     * @param fallingStarEntry The star being claimed.
     * @param player           The player claiming it.
     */
    public void claimFallingStar(FallingStarEntry fallingStarEntry, Player player) {
        fallingStarEntry.onClaim(player);
        playerDataManager.incrementCollectedStars(player, fallingStarEntry.getId());
    }

    /**
     * Spawns a falling star effect.
     *
     * @param start           The start location (usually high up).
     * @param end             The target impact location.
     * @param fallingStarEntry The configuration entry defining the star's appearance and behavior.
     * @return The created {@link FallingStar} object.
     */
    public FallingStar spawnFallingStar(Location start, Location end, FallingStarEntry fallingStarEntry) {
        // createEntity builds the stand without adding it to the world. FallingStar.spawn() adds
        // it.
        ArmorStand armorStand = start.getWorld().createEntity(start, ArmorStand.class);
        armorStand.setVisible(false);
        armorStand.setGravity(false);

        if (fallingStarEntry.isCustomNameEnabled()) {
            String name = fallingStarEntry.getCustomName();
            if (name != null && !name.isEmpty()) {
                armorStand.customName(AdventureUtils.formatComponent(name));
                armorStand.setCustomNameVisible(true);
            }
        }

        // Cloned because the cache returns one shared ItemStack per id.
        ItemStack head = itemCache.getStarItem(fallingStarEntry).clone();
        armorStand.getEquipment().setHelmet(head);
        // The id tag is what isFallingStar and getFallingStarByArmorStand read. The session tag
        // holds a UUID generated once per manager instance.
        armorStand.getPersistentDataContainer().set(fallingStarKey, PersistentDataType.STRING, fallingStarEntry.getId());
        armorStand.getPersistentDataContainer().set(sessionKey, PersistentDataType.STRING, sessionId.toString());

        FallingStar fallingStar = new FallingStar(fallingStarEntry, armorStand, start, end, fallingStarConfig.getFallDurationSeconds(), mainConfig.getSchedulerPeriodTicks());
        // Runs only once the star reaches its end point.
        fallingStar.setOnFinish(() -> spawnedEffectManager.registerStar(armorStand));

        // Added before spawn(). An update that runs in between returns false while the star is not
        // yet spawned.
        activeFallingStars.add(fallingStar);

        fallingStar.spawn();


        return fallingStar;
    }

    /**
     * Spawns a batch of random stars for a specific player.
     *
     * @param player The player to spawn stars for.
     */
    public void spawnRandomGiftForPlayer(Player player) {
        List<FallingStarEntry> toSpawn = getStarsToSpawnForRandomSpawn();

        for (FallingStarEntry entry : toSpawn) {
            spawnStarForPlayer(entry, player);
        }
    }

    /**
     * An unknown id spawns nothing.
     */
    public void spawnStarByIdForPlayer(String id, Player player) {
        FallingStarEntry entry = fallingStarDirectory.getFallingStars().stream()
                .filter(s -> s.getId().equals(id))
                .findFirst()
                .orElse(null);
        if (entry == null)
            return;

        spawnStarForPlayer(entry, player);
    }

    private void spawnStarForPlayer(FallingStarEntry entry, Player player) {
        int radius = fallingStarConfig.getRandomSpawnRadiusChunks();
        // The bounds are inclusive and require radius >= 0. A radius of 2 picks from a 5×5 chunk
        // square around the player, and 0 keeps the player's own chunk.
        int xOffset = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
        int zOffset = ThreadLocalRandom.current().nextInt(-radius, radius + 1);

        Location playerLoc = player.getLocation();
        // An arithmetic shift floors negative coordinates too, so block -1 maps to chunk -1.
        int chunkX = (playerLoc.getBlockX() >> 4) + xOffset;
        int chunkZ = (playerLoc.getBlockZ() >> 4) + zOffset;

        // A random block inside the chosen chunk. For example, chunk -1 covers blocks -16 to -1.
        int x = (chunkX << 4) + ThreadLocalRandom.current().nextInt(16);
        int z = (chunkZ << 4) + ThreadLocalRandom.current().nextInt(16);

        Location targetLocBase = new Location(playerLoc.getWorld(), x, 0, z);

        // Block lookups run on the main thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Unloaded chunks are skipped, not loaded, so a trigger may spawn fewer stars than
            // picked.
            if (!targetLocBase.getWorld().isChunkLoaded(chunkX, chunkZ))
                return; // Skip if not loaded

            int highestY = targetLocBase.getWorld().getHighestBlockYAt(x, z);
            Block blockBelow = targetLocBase.getWorld().getBlockAt(x, highestY, z);
            if (!blockBelow.getType().isSolid())
                return; // Skip if not solid ground
            int y = blockBelow.getY() + 1;

            // Entry offsets are added after the ground check, so the shifted point is not
            // rechecked for solid ground. The WorldGuard check does use the shifted point.
            Location targetLocation = new Location(playerLoc.getWorld(), x + entry.getOffsetX(), y + entry.getOffsetY(), z + entry.getOffsetZ());

            if (worldGuardHook != null && !worldGuardHook.canSpawnAt(targetLocation))
                return; // Skip if we are not allowed to spawn here

            // The start point is straight above the target, so the fall is purely vertical.
            Location startLocation = targetLocation.clone().add(0, fallingStarConfig.getFallHeight(), 0);
            spawnFallingStar(startLocation, targetLocation, entry);
        });
    }

    private List<FallingStarEntry> getStarsToSpawnForRandomSpawn() {
        List<FallingStarEntry> toSpawn = new ArrayList<>();

        Map<String, EventStarSettings> spawnStars = fallingStarConfig.getRandomSpawnStars();
        SelectionMethod method = fallingStarConfig.getRandomSpawnMethod();
        String amountRange = fallingStarConfig.getRandomSpawnAmountPerTrigger();

        // With ROLL_EACH, every configured star rolls its own amount times against its chance.
        // With no stars configured, it makes amountRange weighted picks instead.
        if (method == SelectionMethod.ROLL_EACH) {
            if (!spawnStars.isEmpty()) {
                for (Map.Entry<String, EventStarSettings> entry : spawnStars.entrySet()) {
                    String starId = entry.getKey();
                    EventStarSettings settings = entry.getValue();

                    if (settings.getAmount() == null)
                        continue; // Skip settings without an amount defined

                    int amount = parseRange(settings.getAmount());

                    FallingStarEntry star = fallingStarDirectory.getFallingStars().stream()
                            .filter(s -> s.getId().equals(starId))
                            .findFirst()
                            .orElse(null);

                    if (star != null) {
                        // The chance is a percentage. A null chance means the star never spawns.
                        // For example, an amount of 3 at 50 gives 0 to 3 copies.
                        double chance = settings.getChance() != null ? settings.getChance().doubleValue() : 0.0;
                        int successful = 0;
                        for (int i = 0; i < amount; i++) {
                            if (ThreadLocalRandom.current().nextDouble(100) < chance) {
                                successful++;
                            }
                        }

                        for (int i = 0; i < successful; i++) {
                            toSpawn.add(star);
                        }
                    }
                }
            } else {
                int amount = parseRange(amountRange);
                for (int i = 0; i < amount; i++) {
                    FallingStarEntry star = pickStarForRandomSpawn();
                    if (star != null) {
                        toSpawn.add(star);
                    }
                }
            }
        } else {
            // Roll for All: First decide how many iterations/rolls (from amountRange), then roll for stars.
            int iterations = parseRange(amountRange);
            // Each pick then adds its configured amount of copies, or 1 if none is set.
            for (int i = 0; i < iterations; i++) {
                FallingStarEntry picked = pickStarForRandomSpawn();
                if (picked != null) {
                    EventStarSettings settings = spawnStars.get(picked.getId());
                    int amountValue = 1;
                    if (settings != null && settings.getAmount() != null) {
                        amountValue = parseRange(settings.getAmount());
                    }
                    for (int j = 0; j < amountValue; j++) {
                        toSpawn.add(picked);
                    }
                }
            }
        }

        return toSpawn;
    }

    private FallingStarEntry pickStarForRandomSpawn() {
        Map<String, EventStarSettings> spawnStars = fallingStarConfig.getRandomSpawnStars();
        Map<FallingStarEntry, Double> weights = new HashMap<>();
        double totalWeight = 0;

        // With no configured stars, every directory star is equally likely.
        if (spawnStars == null || spawnStars.isEmpty()) {
            // Default behavior: every star gets a weight of 10.0
            for (FallingStarEntry star : fallingStarDirectory.getFallingStars()) {
                weights.put(star, 10.0);
                totalWeight += 10.0;
            }
        } else {
            for (Map.Entry<String, EventStarSettings> entry : spawnStars.entrySet()) {
                FallingStarEntry star = fallingStarDirectory.getFallingStars().stream()
                        .filter(s -> s.getId().equals(entry.getKey()))
                        .findFirst()
                        .orElse(null);
                if (star == null)
                    continue; // Skip if star not found
                double chance = entry.getValue().getChance() != null ? entry.getValue().getChance().doubleValue() : 0.0;

                weights.put(star, chance);
                totalWeight += chance;
            }
        }

        if (weights.isEmpty())
            return null;

        // Use a base of 100 if totalWeight is less than 100, to allow for "no spawn" on low rolls.
        // If totalWeight is > 100, we use it as the total.
        double maxRoll = Math.max(100.0, totalWeight);
        // For example, weights 30 and 20 give a total of 50 and maxRoll 100. Rolls below 30 pick
        // the first, 30 to 50 the second, and 50 or more pick nothing. HashMap order changes which
        // star owns which band, but not each star's odds.
        double random = ThreadLocalRandom.current().nextDouble() * maxRoll;
        double current = 0;

        for (Map.Entry<FallingStarEntry, Double> entry : weights.entrySet()) {
            current += entry.getValue();
            if (random < current) {
                return entry.getKey();
            }
        }

        return null; // Return null if no star is picked (all chances are 0 or total weight < rolls)
    }

    /**
     * Accepts "N" or an inclusive "min-max". Null, empty or malformed input gives 1. "5-2" gives
     * 5, and "-3" splits to "" and "3", so it also gives 1.
     */
    private int parseRange(String range) {
        if (range == null || range.isEmpty())
            return 1;
        if (range.contains("-")) {
            String[] parts = range.split("-");
            if (parts.length != 2)
                return 1;
            try {
                int min = Integer.parseInt(parts[0]);
                int max = Integer.parseInt(parts[1]);
                if (min >= max)
                    return min;
                return ThreadLocalRandom.current().nextInt(min, max + 1);
            } catch (NumberFormatException e) {
                return 1;
            }
        } else {
            try {
                return Integer.parseInt(range);
            } catch (NumberFormatException e) {
                return 1;
            }
        }
    }

    /**
     * Removes all active falling stars from the world and memory.
     * Also removes stars that might have been loaded from chunks but not in memory.
     */
    public void clearAllStars() {
        // Tracked stars go first. The sweep then removes any tagged entity in loaded chunks
        // regardless of its session tag, which includes stands that landed or were left from
        // earlier runs.
        for (FallingStar star : activeFallingStars) {
            star.remove();
        }
        activeFallingStars.clear();

        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (Entity entity : chunk.getEntities()) {
                    if (isFallingStar(entity)) {
                        entity.remove();
                    }
                }
            }
        }
    }
}
