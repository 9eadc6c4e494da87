/*
 * Holds the plugin's settings as fields bound to dotted keys in config.yml, and the field
 * initializers supply the starting values. Lombok's @Data generates getters, setters, equals,
 * hashCode and toString for every field. The class is a ReloadHook marked for registration, so
 * onReload passes the reload back to the shared ConfigurationContainer for this class. After
 * construction, initDefaults adds an example WorldGuard world entry if none is configured.
 */
package net.zenvanor.fallingstars.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import net.zenvanor.fallingstars.core.hooks.internal.ReloadHook;
import net.zenvanor.fallingstars.core.vinject.annotation.RegisterReloadHook;
import net.zenvanor.fallingstars.event.EventStarSettings;
import net.zenvanor.vinject.annotation.lifecycle.PostConstruct;
import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlConfiguration;
import net.zenvanor.vinject.di.ConfigurationContainer;

@YamlConfiguration(file = "config.yml")
@RegisterReloadHook
@Data
public class FallingStarConfig implements ReloadHook {

    @Key("Settings.Debug")
    @Comment("Enable debug logging for the plugin.")
    private boolean debug = false;

    @Key("Settings.BossBar.Rolling.Enabled")
    @Comment("If multiple bossbars are active, they will rotate.")
    private boolean bossBarRollingEnabled = true;

    @Key("Settings.BossBar.Rolling.Interval Seconds")
    @Comment("How often to switch between active bossbars.")
    private int bossBarRollingIntervalSeconds = 5;

    @Key("Settings.Events.Enabled")
    @Comment("Master toggle for the event system.")
    private boolean eventsEnabled = true;

    @Key("Settings.BossBar.Enabled")
    @Comment("Master toggle for the bossbar system.")
    private boolean bossBarEnabled = true;

    @Key("Falling Star.Custom Name Enabled")
    private boolean customNameEnabled = true;

    /**
     * A double, so fractional durations such as the default 2.5 seconds are allowed.
     */
    @Key("Falling Star.Fall Duration Seconds")
    private double fallDurationSeconds = 2.5;

    @Key("Falling Star.Fall Height")
    @Comment("The height from which the star falls above the block where it lands.")
    private double fallHeight = 20.0;

    // --- Random Spawning ---
    @Key("Falling Star.Random Spawning.Enabled")
    private boolean randomSpawnEnabled = true;

    @Key("Falling Star.Random Spawning.Detection.Move")
    @Comment("If false, player movement won't trigger random spawn checks. Use this if you have performance issues or want to rely purely on timed spawning.")
    private boolean randomSpawnMoveDetectionEnabled = true;

    /**
     * Stored as a percentage rather than a 0 to 1 fraction, so the default 0.1 means one spawn per
     * thousand checks.
     */
    @Key("Falling Star.Random Spawning.Chance")
    @Comment("The chance per check for a star to spawn (100.0 = 100%, 10.0 = 10%, 0.1 = 0.1%)")
    private double randomSpawnChance = 0.1;

    /**
     * Kept as a raw duration string, and nothing in this class parses or validates it.
     */
    @Key("Falling Star.Random Spawning.Player Cooldown")
    @Comment("The cooldown for a player between two star spawns in format like 1d 1h 1m 1s")
    private String randomSpawnPlayerCooldown = "1h";

    @Key("Falling Star.Random Spawning.Internal Cooldown Seconds")
    @Comment("The interval in seconds between checks for random star spawns for a player.")
    private int randomSpawnInternalCooldownSeconds = 5;

    @Key("Falling Star.Random Spawning.Radius Chunks")
    @Comment("The radius in chunks around the player where a star can spawn. Only loaded chunks are valid.")
    private int randomSpawnRadiusChunks = 2;

    @Key("Falling Star.Random Spawning.Spawn Method")
    @Comment("How to select stars from the pool: ROLL_EACH (roll each star independently) or PICK_ONE (pick one based on weights).")
    private SelectionMethod randomSpawnMethod = SelectionMethod.ROLL_EACH;

    /**
     * Also a raw string that holds either a single count or a low-high range, and it is not
     * checked here.
     */
    @Key("Falling Star.Random Spawning.Spawn Amount Per Trigger")
    @Comment("How many stars to select and spawn every time the random spawn triggers (e.g. '1', '1-5').")
    private String randomSpawnAmountPerTrigger = "1";

    /**
     * Defaults to a disabled bar built with BossBarConfig's builder, and its color and style are
     * held as names rather than enum values.
     */
    @Key("Falling Star.Random Spawning.BossBar")
    private BossBarConfig randomSpawnBossBar = BossBarConfig.builder()
            .enabled(false)
            .title("&eRandom Stars: &aEnabled")
            .color("YELLOW")
            .style("SOLID")
            .build();

    /**
     * Keyed by star name and empty unless the file supplies entries.
     */
    @Key("Falling Star.Random Spawning.Stars")
    @Comment("List of stars and their specific settings (Chance, Amount, Max Spawns) for random spawning.")
    private Map<String, EventStarSettings> randomSpawnStars = new HashMap<>();


    /**
     * Like the player cooldown, this is an unparsed duration string.
     */
    @Key("Settings.AFK.Time")
    @Comment("The window after which a player is considered AFK (e.g., '5m').")
    private String afkTime = "5m";

    @Key("Settings.AFK.Detection.Move")
    @Comment("Check for physical player movement (XYZ).")
    private boolean afkDetectMove = true;

    @Key("Settings.AFK.Detection.Look")
    @Comment("Check for player looking around (Yaw/Pitch).")
    private boolean afkDetectLook = true;

    @Key("WorldGuard.Enabled")
    @Comment("Set to true to enable WorldGuard region checks.")
    private boolean worldGuardEnabled = false;

    /**
     * List.of returns an immutable list, so code that changes this default must replace the list,
     * not add to it.
     */
    @Key("WorldGuard.Excluded Regions For Spawning")
    @Comment("List of WorldGuard regions where stars will NOT spawn for players (e.g., 'afk').")
    private List<String> worldGuardExcludedRegions = List.of("afk");

    /**
     * A mutable HashMap, which initDefaults needs because it puts its example entry into this map.
     */
    @Key("WorldGuard.Worlds")
    @Comment("Per-world WorldGuard configuration.")
    private Map<String, WorldGuardWorldConfig> worldGuardWorlds = new HashMap<>();

    /**
     * Seeds data only when the map is empty, so a map that already has any world keeps its
     * entries. For example, an empty map gets one "world" entry in BLACKLIST mode for the "spawn"
     * region, with spawning allowed both inside and outside it.
     */
    @PostConstruct
    private void initDefaults() {
        if (worldGuardWorlds.isEmpty()) {
            WorldGuardWorldConfig example = new WorldGuardWorldConfig();
            example.setMode("BLACKLIST");
            example.setRegions(List.of("spawn"));
            example.setAllowSpawningOutsideRegions(true);
            example.setAllowSpawningInsideRegions(true);
            worldGuardWorlds.put("world", example);
        }
    }

    /**
     * Asks the ConfigurationContainer singleton to reload the configuration bound to this class,
     * and does not reset any fields itself.
     */
    @Override
    public void onReload() {
        ConfigurationContainer.getInstance().reloadConfig(FallingStarConfig.class);
    }
}
