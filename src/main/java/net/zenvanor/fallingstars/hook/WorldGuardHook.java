/*
 * Decides whether falling stars may spawn at a location by combining the falling-stars region flag
 * with the per-world rules from config, checks players against the excluded regions and picks
 * random spots in a region. Region lookups go through WorldGuard's region container for the
 * location's world, and region ids are compared with the config lists ignoring case. The flag is
 * registered by a static call while the plugin loads; if that never succeeded, the flag stays null
 * and only the config rules apply.
 */
package net.zenvanor.fallingstars.hook;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagConflictException;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import net.zenvanor.fallingstars.config.FallingStarConfig;
import net.zenvanor.fallingstars.config.WorldGuardWorldConfig;
import net.zenvanor.vinject.annotation.Conditional;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * WorldGuard region checks (WorldGuard section of config.yml) and the "falling-stars" region flag.
 */
@Component
@Conditional(classes = WorldGuard.class)
public class WorldGuardHook {

    public static final String FLAG_NAME = "falling-stars";

    /**
     * Shared by all instances; stays null if the name is taken by a flag that is not a StateFlag.
     */
    private static StateFlag fallingStarsFlag;

    @Inject
    private FallingStarConfig fallingStarConfig;

    /**
     * Registers the "falling-stars" flag (default allow); runs while the plugin loads.
     */
    public static void registerCustomFlags() {
        try {
            FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
            // The default true means a region with this flag unset allows stars.
            StateFlag flag = new StateFlag(FLAG_NAME, true);
            try {
                registry.register(flag);
                fallingStarsFlag = flag;
            } catch (FlagConflictException e) {
                Flag<?> existing = registry.get(FLAG_NAME);
                if (existing instanceof StateFlag stateFlag) {
                    fallingStarsFlag = stateFlag;
                }
            }
        } catch (NoClassDefFoundError ignored) {
            // WorldGuard is not installed
        }
    }

    public boolean canSpawnAt(Location location) {
        // With the WorldGuard setting off or no world on the location, every spot is allowed.
        if (!fallingStarConfig.isWorldGuardEnabled() || location.getWorld() == null) return true;

        List<ProtectedRegion> regions = regionsAt(location);
        // A DENY set on any region covering the spot blocks it before the world rules are read,
        // whatever the other regions say.
        if (fallingStarsFlag != null) {
            for (ProtectedRegion region : regions) {
                if (region.getFlag(fallingStarsFlag) == StateFlag.State.DENY) return false;
            }
        }

        // A world missing from the config allows every spot that passed the flag check.
        WorldGuardWorldConfig worldConfig = fallingStarConfig.getWorldGuardWorlds().get(location.getWorld().getName());
        if (worldConfig == null) return true;
        if (regions.isEmpty()) return worldConfig.isAllowSpawningOutsideRegions();
        if (!worldConfig.isAllowSpawningInsideRegions()) return false;

        // With regions [spawn] and a spot inside "Spawn" and "shop", listed is true: WHITELIST
        // allows it, and any other mode denies it. Any mode text other than WHITELIST, in any
        // case, acts as a blacklist.
        boolean listed = regions.stream().anyMatch(region -> containsIgnoreCase(worldConfig.getRegions(), region.getId()));
        return "WHITELIST".equalsIgnoreCase(worldConfig.getMode()) ? listed : !listed;
    }

    /**
     * True when any region at the player's position is on the excluded list.
     */
    public boolean isPlayerInExcludedRegion(Player player) {
        if (!fallingStarConfig.isWorldGuardEnabled()) return false;
        return regionsAt(player.getLocation()).stream()
                .anyMatch(region -> containsIgnoreCase(fallingStarConfig.getWorldGuardExcludedRegions(), region.getId()));
    }

    /**
     * Works even when the WorldGuard setting is off; an unknown world or region gives false.
     */
    public boolean isInSpecificRegion(Location location, String regionId) {
        RegionManager manager = regionManager(location.getWorld());
        if (manager == null) return false;
        ProtectedRegion region = manager.getRegion(regionId);
        return region != null && region.contains(BukkitAdapter.asBlockVector(location));
    }

    /**
     * @return a random spot inside the region on top of the highest block there, or null when the world or region is missing
     */
    public Location getRandomLocationInRegion(String worldName, String regionId) {
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        RegionManager manager = regionManager(world);
        if (manager == null) return null;
        ProtectedRegion region = manager.getRegion(regionId);
        if (region == null) return null;

        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        // nextInt's upper bound is exclusive, so +1 makes the bounds inclusive: min x 10 and max x
        // 20 give 10 to 20. The point is taken from the region's bounding box.
        int x = ThreadLocalRandom.current().nextInt(min.getBlockX(), max.getBlockX() + 1);
        int z = ThreadLocalRandom.current().nextInt(min.getBlockZ(), max.getBlockZ() + 1);
        // One block above the highest block at that column; the region's own Y range is not used.
        int y = world.getHighestBlockYAt(x, z) + 1;
        return new Location(world, x, y, z);
    }

    /**
     * Empty when the world has no region manager.
     */
    private List<ProtectedRegion> regionsAt(Location location) {
        List<ProtectedRegion> regions = new ArrayList<>();
        RegionManager manager = regionManager(location.getWorld());
        if (manager != null) {
            manager.getApplicableRegions(BukkitAdapter.asBlockVector(location)).forEach(regions::add);
        }
        return regions;
    }

    private static RegionManager regionManager(World world) {
        if (world == null) return null;
        return WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
    }

    /**
     * A null list counts as not containing the value.
     */
    private static boolean containsIgnoreCase(List<String> values, String value) {
        return values != null && values.stream().anyMatch(entry -> entry.equalsIgnoreCase(value));
    }
}
