// Stand-in for WorldGuard 7 (com.sk89q.worldguard.protection.managers.RegionManager): only the members the plugin calls.
package com.sk89q.worldguard.protection.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public class RegionManager {

    private final Map<String, ProtectedRegion> regions;

    public RegionManager(Map<String, ProtectedRegion> regions) {
        this.regions = regions;
    }

    public ProtectedRegion getRegion(String id) {
        return id == null ? null : regions.get(id.toLowerCase());
    }

    public Map<String, ProtectedRegion> getRegions() {
        return regions;
    }

    /**
     * Only regions that contain the point, in file order, while WorldGuard also adds the global
     * region and orders the set by priority.
     */
    public ApplicableRegionSet getApplicableRegions(BlockVector3 position) {
        List<ProtectedRegion> found = new ArrayList<>();
        for (ProtectedRegion region : regions.values()) {
            if (region.contains(position)) found.add(region);
        }
        return new ApplicableRegionSet(found);
    }
}
