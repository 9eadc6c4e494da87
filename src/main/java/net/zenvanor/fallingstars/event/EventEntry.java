/*
 * Settings of one event, read from a YAML item in which each field is bound to the key named in
 * its @Key, with the field initializer as its default. @Builder.Default keeps those defaults for
 * entries made with the builder. Durations, ranges and the center location are kept as raw text,
 * and none of them is parsed in this class. The only logic is the two checks that tell whether a
 * world or a WorldGuard region was configured.
 */
package net.zenvanor.fallingstars.event;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.zenvanor.fallingstars.config.BossBarConfig;
import net.zenvanor.fallingstars.config.SelectionMethod;
import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlItem;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@YamlItem
public class EventEntry {

    /**
     * EventDirectory.getEvent matches this value exactly and case-sensitively.
     */
    @Key("Id")
    private String id;

    @Key("Enabled")
    @Builder.Default
    private boolean enabled = true;

    @Key("Type")
    @Comment("CENTER (fixed location), REGION (WorldGuard region), PLAYER (around players) or TIMER (timed, location based).")
    @Builder.Default
    private EventType type = EventType.CENTER;

    @Key("Stars")
    @Comment("Star id -> Chance (percent), Amount ('1' or '1-3') and Max Spawns (-1 unlimited).")
    @Builder.Default
    private Map<String, EventStarSettings> stars = new LinkedHashMap<>();

    /**
     * Kept as raw text; nothing in this class splits or checks it.
     */
    @Key("Center Location")
    @Comment("world,x,y,z")
    private String centerLocation;

    @Key("Radius")
    @Comment("Radius in blocks around the center in which stars land.")
    @Builder.Default
    private double radius = 10.0;

    /**
     * Read through hasWorld, which treats null and empty text alike.
     */
    @Key("World")
    private String world;

    @Key("WorldGuard Region")
    private String worldGuardRegion;

    @Key("Spawn Mode")
    @Comment("INTERVAL (a trigger every interval) or EVENLY (Total Max Spawns spread over the Spawn Window).")
    @Builder.Default
    private SpawnMode spawnMode = SpawnMode.INTERVAL;

    @Key("Spawn Method")
    @Comment("ROLL_EACH (every star rolls its chance) or PICK_ONE (one star picked by weight).")
    @Builder.Default
    private SelectionMethod spawnMethod = SelectionMethod.ROLL_EACH;

    @Key("Spawn Window")
    @Comment("Time over which the stars of one trigger are spread (e.g. 30s).")
    @Builder.Default
    private String spawnWindow = "30s";

    /**
     * The default is a TriggerInterval built without setting any of its values.
     */
    @Key("Interval")
    @Builder.Default
    private TriggerInterval interval = TriggerInterval.builder().build();

    /**
     * A single number or a range, kept as text like the star amounts.
     */
    @Key("Spawn Amount Per Trigger")
    @Comment("How many selections are made every trigger (e.g. '1' or '1-5').")
    @Builder.Default
    private String spawnAmountPerTrigger = "1";

    @Key("Total Max Spawns")
    @Comment("Stars this event may spawn in total (-1 unlimited).")
    @Builder.Default
    private int totalMaxSpawns = -1;

    @Key("Remove On End")
    @Comment("Remove the event's stars when it stops.")
    @Builder.Default
    private boolean removeOnEnd = false;

    /**
     * The default bar shows the title with the <end> placeholder, formatted as mm:ss, in yellow
     * with a solid style.
     */
    @Key("BossBar")
    @Builder.Default
    private BossBarConfig bossBar = BossBarConfig.builder()
            .enabled(true)
            .title("&6Star Shower &7- &e<end>")
            .color("YELLOW")
            .style("SOLID")
            .timeFormat("mm:ss")
            .build();

    @Key("Chance Per Player")
    @Comment("PLAYER events: chance (percent) per player and trigger.")
    @Builder.Default
    private double chancePerPlayer = 50.0;

    @Key("Random Player Pick")
    @Comment("PLAYER events: pick random players instead of rolling the chance per player.")
    @Builder.Default
    private boolean randomPlayerPick = false;

    /**
     * Used together with Random Player Pick; kept as text like the other counts.
     */
    @Key("Random Player Count")
    @Builder.Default
    private String randomPlayerCount = "1";

    @Key("Spawn Radius Chunks")
    @Comment("Radius in chunks around the player (-1 uses the random spawning radius).")
    @Builder.Default
    private int spawnRadiusChunks = -1;

    /**
     * The default "0s" means no wait between triggers of the same player.
     */
    @Key("Cooldown")
    @Comment("Time before the same player can trigger again (e.g. 10m).")
    @Builder.Default
    private String cooldown = "0s";

    @Key("Max Triggers")
    @Comment("Triggers per player in total (-1 unlimited).")
    @Builder.Default
    private int maxTriggers = -1;

    @Key("Daily Limit")
    @Comment("Triggers per player and day (-1 unlimited).")
    @Builder.Default
    private int dailyLimit = -1;

    /**
     * False for both null and empty text, so an empty World key counts as unset.
     */
    public boolean hasWorld() {
        return world != null && !world.isEmpty();
    }

    /**
     * False for both null and empty text, like hasWorld.
     */
    public boolean hasWorldGuardRegion() {
        return worldGuardRegion != null && !worldGuardRegion.isEmpty();
    }
}
