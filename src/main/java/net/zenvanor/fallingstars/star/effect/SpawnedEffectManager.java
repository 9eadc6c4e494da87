/*
 * Keeps a set of falling-star armor stands and draws an animated particle effect above each one on
 * a repeating global task. Stars enter the set through registerStar, either from other code or
 * from a startup scan of loaded chunks for stands tagged with the falling-star key. Each run drops
 * stands that are no longer valid, resolves each stand's effect once and caches it, then draws one
 * frame whose shape depends on a shared run counter. The effect is read from the stand's own
 * stored tag first, otherwise from the configured star entry, and a random choice is written back
 * to the stand.
 */
package net.zenvanor.fallingstars.star.effect;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.zenvanor.fallingstars.VortexFallingStars;
import net.zenvanor.fallingstars.config.FallingStarDirectory;
import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.annotation.lifecycle.PostConstruct;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

@Component
public class SpawnedEffectManager {
    @Inject
    private VortexFallingStars plugin;
    @Inject
    private FallingStarDirectory fallingStarDirectory;

    /**
     * Keys are built in field initializers, before injection sets plugin, so they take the plugin
     * from the static accessor instead; that instance must exist when this component is
     * constructed.
     */
    private final NamespacedKey fallingStarKey = new NamespacedKey(VortexFallingStars.getInstance(), "falling_star");
    /**
     * Both maps are keyed by entity UUID and cleared together when a stand becomes invalid;
     * assignedStrategies caches resolved effects so the tag and config lookup runs once per stand.
     */
    private final Map<UUID, ArmorStand> activeEffectStars = new ConcurrentHashMap<>();
    private final Map<UUID, SpawnedEffectStrategy> assignedStrategies = new ConcurrentHashMap<>();
    /**
     * Holds the enum name of the resolved effect on the stand itself, so a RANDOM choice is kept
     * once it is stored instead of being rolled again.
     */
    private final NamespacedKey strategyKey = new NamespacedKey(VortexFallingStars.getInstance(), "impact_strategy");

    /**
     * Counts task runs, not server ticks; with the 5-tick period one step is a quarter second, and
     * every effect phase and modulo check below is measured in these steps.
     */
    private int tickCounter = 0;

    @PostConstruct
    private void init() {
        // Starts after 10 ticks and repeats every 5 ticks on the global region scheduler; the
        // counter is advanced before drawing so all stands in one run share the same animation
        // phase.
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, scheduledTask -> {
            tickCounter++;
            // Clean up and manage active effect stars
            for (Map.Entry<UUID, ArmorStand> entry : activeEffectStars.entrySet()) {
                ArmorStand armorStand = entry.getValue();
                // A removed or unloaded stand fails isValid; removing from a ConcurrentHashMap
                // while iterating its entry set does not throw, and clearing both maps keeps the
                // strategy cache from growing.
                if (!armorStand.isValid()) {
                    activeEffectStars.remove(entry.getKey());
                    assignedStrategies.remove(entry.getKey());
                    continue;
                }

                SpawnedEffectStrategy strategy = getStrategy(armorStand);
                // getStrategy yields null only when the stored tag names no enum constant; such
                // stands draw nothing.
                if (strategy != null) {
                    playEffect(armorStand, strategy);
                }
            }
        }, 10, 5);

        // Register falling stars already present in loaded chunks
        Bukkit.getGlobalRegionScheduler().execute(plugin, () -> {
            // Runs once to pick up stars that already exist when this component starts; only armor
            // stands whose tag is stored as a string are registered.
            for (World world : Bukkit.getWorlds()) {
                for (Chunk chunk : world.getLoadedChunks()) {
                    for (Entity entity : chunk.getEntities()) {
                        if (entity instanceof ArmorStand armorStand) {
                            if (entity.getPersistentDataContainer().has(fallingStarKey, PersistentDataType.STRING)) {
                                registerStar(armorStand);
                            }
                        }
                    }
                }
            }
        });
    }

    public void registerStar(ArmorStand armorStand) {
        activeEffectStars.put(armorStand.getUniqueId(), armorStand);
    }

    private SpawnedEffectStrategy getStrategy(ArmorStand armorStand) {
        // computeIfAbsent stores nothing when the mapping function returns null, so a stand with
        // an unknown stored name is looked up again on every run.
        return assignedStrategies.computeIfAbsent(armorStand.getUniqueId(), uuid -> {
            String stored = armorStand.getPersistentDataContainer().get(strategyKey, PersistentDataType.STRING);
            // A stored tag wins over the config, so a stand keeps its effect even if the
            // configured effect for its star id changes later.
            if (stored != null) {
                try {
                    return SpawnedEffectStrategy.valueOf(stored);
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }

            FallingStarEntry entry = null;
            String id = armorStand.getPersistentDataContainer().get(fallingStarKey, PersistentDataType.STRING);
            if (id != null) {
                // Linear search of the configured stars for the first one whose id equals the
                // stand's tag; no match leaves entry null.
                entry = fallingStarDirectory.getFallingStars().stream()
                        .filter(fallingStar -> fallingStar.getId().equals(id))
                        .findFirst()
                        .orElse(null);
            }
            if (entry != null && entry.getImpactEffect() != SpawnedEffectStrategy.DISABLED) {
                SpawnedEffectStrategy strategy = entry.getImpactEffect();
                // Picks an index from 1 up to values.length - 2, skipping DISABLED at index 0 and
                // RANDOM at the last index; with the twelve constants that is indexes 1 to 10,
                // FLAME_RING through SNOW_GLOBE.
                if (strategy == SpawnedEffectStrategy.RANDOM) {
                    SpawnedEffectStrategy[] values = SpawnedEffectStrategy.values();
                    strategy = values[ThreadLocalRandom.current()
                            .nextInt(1, values.length - 1)];
                }
                // Only a concrete effect is written to the stand; DISABLED from a missing entry or
                // a disabled setting is cached in memory but not stored, so it is worked out again
                // once the cache is rebuilt.
                armorStand.getPersistentDataContainer().set(strategyKey, PersistentDataType.STRING, strategy.name());

                return strategy;
            }
            return SpawnedEffectStrategy.DISABLED;
        });
    }

    private void playEffect(ArmorStand armorStand, SpawnedEffectStrategy strategy) {
        if (strategy == SpawnedEffectStrategy.DISABLED) return;

        // getLocation returns a fresh Location, so this offset does not move the stand; effects
        // centre 1.7 blocks above its base, and cases that add further offsets clone loc to keep
        // this base unchanged.
        Location loc = armorStand.getLocation().add(0, 1.7, 0);

        switch (strategy) {
            case FLAME_RING -> {
                double radius = 1.0;
                int count = 8;
                for (int i = 0; i < count; i++) {
                    // Eight flames 45 degrees apart, the whole ring turning 0.2 radians per run;
                    // at counter 10 every point is shifted by 2 radians.
                    double angle = 2 * Math.PI * i / count + (tickCounter * 0.2);
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    loc.getWorld().spawnParticle(Particle.FLAME, loc.getX() + x, loc.getY() - 0.2, loc.getZ() + z, 1, 0, 0, 0, 0);
                }
            }

            case MAGIC_VORTEX -> {
                // Radius swings between 0.3 and 0.7 while the angle advances 0.8 radians per run;
                // the second particle sits at the mirrored point with opposite vertical offset,
                // giving two counter-phased spirals.
                double radius = 0.5 + Math.sin(tickCounter * 0.5) * 0.2;
                double angle = tickCounter * 0.8;
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                loc.getWorld().spawnParticle(Particle.WITCH, loc.getX() + x, loc.getY() + Math.cos(tickCounter * 0.5) * 0.3, loc.getZ() + z, 1, 0, 0, 0, 0);
                loc.getWorld().spawnParticle(Particle.ENCHANTED_HIT, loc.getX() - x, loc.getY() - Math.cos(tickCounter * 0.5) * 0.3, loc.getZ() - z, 1, 0, 0, 0, 0);
            }

            case GOLDEN_GLOW -> {
                loc.getWorld().spawnParticle(Particle.END_ROD, loc, 1, 0.3, 0.3, 0.3, 0.01);
                // Every fourth run, that is every 20 ticks, adds a wax-off burst 0.3 above the
                // glow.
                if (tickCounter % 4 == 0) {
                    loc.getWorld().spawnParticle(Particle.WAX_OFF, loc.clone().add(0, 0.3, 0), 3, 0.2, 0.2, 0.2, 0.05);
                }
            }

            case SOUL_DANCE -> {
                double angle = tickCounter * 0.3;
                double offset = 0.6;
                loc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, loc.clone().add(Math.cos(angle) * offset, -0.2, Math.sin(angle) * offset), 1, 0, 0, 0, 0);
                // Adding PI places the soul particle opposite the flame, so the pair circles on a
                // 0.6 radius, one below and one above the base.
                loc.getWorld().spawnParticle(Particle.SOUL, loc.clone().add(Math.cos(angle + Math.PI) * offset, 0.2, Math.sin(angle + Math.PI) * offset), 1, 0, 0.1, 0, 0.02);
            }

            case NATURE_BLOOM -> {
                // Villager particles every fifth run and cherry leaves every tenth; on a counter
                // that is a multiple of 10 both appear.
                if (tickCounter % 5 == 0) {
                    loc.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, loc, 5, 0.5, 0.1, 0.5, 0.05);
                }
                if (tickCounter % 10 == 0) {
                    loc.getWorld().spawnParticle(Particle.CHERRY_LEAVES, loc.clone().add(0, 0.5, 0), 2, 0.3, 0.3, 0.3, 0.01);
                }
            }

            case FIRE_COLUMN -> {
                double radius = 0.3;
                for (int i = 0; i < 3; i++) {
                    // Three flames 120 degrees apart; their height climbs 0.1 per run from 0.5
                    // below the base to 1.4 above it, then restarts at counter multiples of 20.
                    double angle = tickCounter * 0.5 + (i * Math.PI * 2 / 3);
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    loc.getWorld().spawnParticle(Particle.FLAME, loc.getX() + x, loc.getY() - 0.5 + (tickCounter % 20) * 0.1, loc.getZ() + z, 1, 0, 0, 0, 0);
                }
                if (tickCounter % 2 == 0) {
                    loc.getWorld().spawnParticle(Particle.LARGE_SMOKE, loc, 1, 0.1, 0.5, 0.1, 0.02);
                    loc.getWorld().spawnParticle(Particle.LAVA, loc, 1, 0.2, 0.2, 0.2, 0);
                }
            }

            case CELESTIAL_ORBIT -> {
                for (int orbit = 0; orbit < 3; orbit++) {
                    // Rings of radius 0.8, 1.0 and 1.2 turn at 0.5, 0.4 and 0.3 radians per run,
                    // each bobbing up to 0.5 with a phase set by its index.
                    double radius = 0.8 + (orbit * 0.2);
                    double angle = tickCounter * (0.5 - orbit * 0.1);
                    double x = Math.cos(angle) * radius;
                    double z = Math.sin(angle) * radius;
                    double yOffset = Math.sin(angle + orbit) * 0.5;

                    Particle p = switch (orbit) {
                        case 0 -> Particle.END_ROD;
                        case 1 -> Particle.FIREWORK;
                        default -> Particle.GLOW;
                    };
                    loc.getWorld().spawnParticle(p, loc.getX() + x, loc.getY() + yOffset, loc.getZ() + z, 1, 0, 0, 0, 0);
                }
            }

            case ENDER_STORM -> {
                // Dragon breath and portal clouds every third run; the reverse-portal point
                // circles at radius 1, one block above the base, at 1.2 radians per run.
                if (tickCounter % 3 == 0) {
                    loc.getWorld().spawnParticle(Particle.DRAGON_BREATH, loc, 5, 0.4, 0.4, 0.4, 0.02);
                    loc.getWorld().spawnParticle(Particle.PORTAL, loc, 10, 0.5, 0.5, 0.5, 0.1);
                }
                double angle = tickCounter * 1.2;
                loc.getWorld().spawnParticle(Particle.REVERSE_PORTAL,
                        loc.getX() + Math.cos(angle),
                        loc.getY() + 1.0,
                        loc.getZ() + Math.sin(angle),
                        1, 0, 0, 0, 0);
            }

            case VOID_PULSE -> {
                // pulse maps the sine into 0 to 1; at pulse 0.5 the shell has radius 0.75 and 10
                // ink particles in random directions, and the explosion appears only when pulse
                // exceeds 0.8, near the top of each cycle.
                double pulse = (Math.sin(tickCounter * 0.3) + 1) / 2;
                double currentRadius = pulse * 1.5;
                int count = (int) (20 * pulse);
                for (int i = 0; i < count; i++) {
                    double theta = Math.random() * 2 * Math.PI;
                    double phi = Math.random() * Math.PI;
                    double x = currentRadius * Math.sin(phi) * Math.cos(theta);
                    double y = currentRadius * Math.sin(phi) * Math.sin(theta);
                    double z = currentRadius * Math.cos(phi);
                    loc.getWorld().spawnParticle(Particle.SQUID_INK, loc.getX() + x, loc.getY() + y, loc.getZ() + z, 1, 0, 0, 0, 0);
                }
                if (pulse > 0.8) {
                    loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 1, 0, 0, 0, 0);
                }
            }

            case SNOW_GLOBE -> {
                double radius = 1.2;
                // Snowflakes every other run on a 1.2 dome whose centre is lowered 0.5, while
                // white ash drifts on every run.
                if (tickCounter % 2 == 0) {
                    for (int i = 0; i < 5; i++) {
                        double theta = Math.random() * 2 * Math.PI;
                        double phi = Math.random() * Math.PI / 2; // Upper hemisphere
                        double x = radius * Math.sin(phi) * Math.cos(theta);
                        double y = radius * Math.cos(phi);
                        double z = radius * Math.sin(phi) * Math.sin(theta);
                        loc.getWorld().spawnParticle(Particle.SNOWFLAKE, loc.getX() + x, loc.getY() + y - 0.5, loc.getZ() + z, 1, 0, 0, 0, 0);
                    }
                }
                loc.getWorld().spawnParticle(Particle.WHITE_ASH, loc, 3, 0.5, 0.5, 0.5, 0.01);
            }
        }
    }

    /**
     * Lets the dependencies be assigned without the injector; init uses plugin to schedule its
     * tasks, so it must be set before init runs.
     */
    public void setPlugin(VortexFallingStars plugin) {
        this.plugin = plugin;
    }

    public void setFallingStarDirectory(FallingStarDirectory fallingStarDirectory) {
        this.fallingStarDirectory = fallingStarDirectory;
    }
}
