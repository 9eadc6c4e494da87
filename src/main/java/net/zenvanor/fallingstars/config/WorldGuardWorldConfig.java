/*
 * Per-world region rules for where stars may spawn: a blacklist or whitelist of region names, plus
 * two switches for spots outside and inside regions.
 */
package net.zenvanor.fallingstars.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;

@Data
public class WorldGuardWorldConfig {

    @Key("Mode")
    @Comment("BLACKLIST: stars never spawn in the listed regions. WHITELIST: stars spawn only in the listed regions.")
    private String mode = "BLACKLIST";

    @Key("Regions")
    private List<String> regions = new ArrayList<>();

    @Key("Allow Spawning Outside Regions")
    @Comment("Whether stars may spawn where no region is.")
    private boolean allowSpawningOutsideRegions = true;

    @Key("Allow Spawning Inside Regions")
    @Comment("Whether stars may spawn inside regions at all.")
    private boolean allowSpawningInsideRegions = true;
}
