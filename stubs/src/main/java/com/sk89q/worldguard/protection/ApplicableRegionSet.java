// Stand-in for WorldGuard 7 (com.sk89q.worldguard.protection.ApplicableRegionSet): the regions at a position.
package com.sk89q.worldguard.protection;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

/**
 * A class keeping list order, whereas in WorldGuard this type is an interface.
 */
public class ApplicableRegionSet implements Iterable<ProtectedRegion> {

    private final Set<ProtectedRegion> regions;

    public ApplicableRegionSet(List<ProtectedRegion> regions) {
        this.regions = new LinkedHashSet<>(regions);
    }

    public Set<ProtectedRegion> getRegions() {
        return regions;
    }

    public int size() {
        return regions.size();
    }

    @Override
    public Iterator<ProtectedRegion> iterator() {
        return regions.iterator();
    }
}
