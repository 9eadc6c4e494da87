// Stand-in for WorldGuard 7 (com.sk89q.worldguard.protection.regions.RegionContainer): regions are read from
// <plugins folder>/WorldGuard/regions.yml every time a world's RegionManager is asked for, so a test can change them
// while the server runs. Format:
//   regions:
//     <id>: { world: world, min: [x, y, z], max: [x, y, z], flags: { falling-stars: deny } }
package com.sk89q.worldguard.protection.regions;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.Yaml;

public class RegionContainer {

    /** @return the regions of the world (empty when the file has none), or null for a null world */
    public RegionManager get(World world) {
        if (world == null) return null;
        Map<String, ProtectedRegion> regions = new LinkedHashMap<>();
        File file = new File(Bukkit.getPluginsFolder(), "WorldGuard/regions.yml");
        if (file.isFile()) {
            try (Reader reader = new FileReader(file)) {
                Object root = new Yaml().load(reader);
                Object all = root instanceof Map<?, ?> map ? map.get("regions") : null;
                if (all instanceof Map<?, ?> regionMap) {
                    for (Map.Entry<?, ?> entry : regionMap.entrySet()) {
                        if (!(entry.getValue() instanceof Map<?, ?> region)) continue;
                        if (!world.getName().equals(String.valueOf(region.get("world")))) continue;
                        Map<String, String> flags = new LinkedHashMap<>();
                        if (region.get("flags") instanceof Map<?, ?> flagMap) {
                            flagMap.forEach((name, value) -> flags.put(String.valueOf(name).toLowerCase(), String.valueOf(value)));
                        }
                        String id = String.valueOf(entry.getKey()).toLowerCase();
                        regions.put(id, new ProtectedRegion(id, vector(region.get("min")), vector(region.get("max")), flags));
                    }
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return new RegionManager(regions);
    }

    private static BlockVector3 vector(Object value) {
        List<?> list = (List<?>) value;
        return BlockVector3.at(((Number) list.get(0)).intValue(), ((Number) list.get(1)).intValue(), ((Number) list.get(2)).intValue());
    }
}
