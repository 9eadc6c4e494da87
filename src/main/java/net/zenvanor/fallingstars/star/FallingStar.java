package net.zenvanor.fallingstars.star;

import java.util.UUID;

import net.zenvanor.fallingstars.VortexFallingStars;
import net.zenvanor.fallingstars.config.FallingStarEntry;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;

/**
 * Represents a single falling star entity.
 * Handles the lifecycle of the falling animation, including movement, particle effects, and landing.
 * <p>
 * This class is NOT thread-safe and should be managed by {@link FallingStarManager}.
 */
public class FallingStar {
    private FallingStarEntry fallingStarEntry;
    private ArmorStand armorStand;
    private Location startLocation;
    private Location endLocation;

    private double fallDuration;  // seconds
    private final int updateTicks;
    private int currentTick = 0;
    private double dy;

    private boolean spawned = false;

    private Location currentLocation;
    private Runnable onFinish;

    /**
     * Creates a new falling star instance.
     *
     * @param fallingStarEntry   The configuration entry for this star type.
     * @param armorStand         The visual representation (ArmorStand).
     * @param startLocation      The start location (high up).
     * @param endLocation        The impact location.
     * @param fallDuration       The duration of the fall in seconds.
     * @param updateIntervalTicks The interval in ticks between updates.
     */
    public FallingStar(FallingStarEntry fallingStarEntry, ArmorStand armorStand, Location startLocation, Location endLocation, double fallDuration, int updateIntervalTicks) {
        this.fallingStarEntry = fallingStarEntry;
        this.armorStand = armorStand;
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.fallDuration = fallDuration;
        // Number of update() calls for the fall, rounded up. For example, 3 s at 20 ticks/s with a
        // 2-tick interval gives 60 / 2 = 30 updates, and 2.5 s with a 4-tick interval gives 50 / 4
        // = 12.5, which becomes 13. A zero duration gives 0, so the first update() lands at once
        // and dy is never applied.
        this.updateTicks = (int) Math.ceil((fallDuration * 20) / updateIntervalTicks);

        double visualOffset = 1.7; // approximate height of armor stand head/name
        // Both ends are lowered by the same amount so the head, not the stand's feet, travels
        // between the given points. The locations are cloned so the caller's objects are not
        // changed.
        this.startLocation = startLocation.clone().subtract(0, visualOffset, 0);
        this.endLocation = endLocation.clone().subtract(0, visualOffset, 0);

        // Y change per update, negative while falling. For example, a start Y of 200, an end Y of
        // 70 and 30 updates give -130 / 30 ≈ -4.33 blocks per update.
        this.dy = (this.endLocation.getY() - this.startLocation.getY()) / updateTicks;
    }

    /**
     * Gets the configuration entry for this star.
     *
     * @return The {@link FallingStarEntry}.
     */
    public FallingStarEntry getFallingStarEntry() {
        return fallingStarEntry;
    }

    /**
     * Sets the callback to run when the star lands.
     *
     * @param onFinish The runnable to execute.
     */
    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    /**
     * Spawns the star entity in the world at the start location.
     * This must be called on the main thread (or location's region thread).
     */
    public void spawn() {
        // Kept as a separate copy because update() changes its Y on every call, while
        // startLocation must stay fixed.
        currentLocation = startLocation.clone();
        // The position is set before the entity is added to the world, so it first appears at the
        // start point.
        armorStand.teleport(startLocation);
        startLocation.getWorld().addEntity(armorStand);
        spawned = true;
    }

    /**
     * Updates the star's position and particle effects for the current tick.
     * <p>
     * This method should be called by the {@link FallingStarManager} update loop.
     *
     * @return {@code true} if the star has landed and should be removed, {@code false} otherwise.
     */
    public boolean update() {

        // Before spawn(), currentLocation is null. This guard keeps update() from touching it.
        if (!spawned) return false;

        // Landing branch. Returning true makes the manager drop the star. Any further call would
        // replay the effects and the callback.
        if (currentTick >= updateTicks) {
            armorStand.teleportAsync(endLocation);
            playImpactEffects();

            if (onFinish != null) {
                onFinish.run();
            }

            return true; // finished
        }

        // Accumulated steps end close to the target Y. The landing teleport then places the stand
        // exactly on endLocation.
        currentLocation.setY(currentLocation.getY() + dy);

        // A fresh Location is passed so the teleport never holds the same object that the next
        // update changes.
        Location newLocation = new Location(currentLocation.getWorld(), currentLocation.getX(), currentLocation.getY(), currentLocation.getZ());

        armorStand.teleportAsync(newLocation);

        FallAnimationParticle animationType = fallingStarEntry.getParticle();

        // Adds back the 1.7 offset so particles sit at head height rather than at the stand's
        // feet.
        Location particleCenter = currentLocation.clone().add(0, 1.7, 0);

        // Custom Particle Logic
        switch (animationType) {
            case LINEAR:
                particleCenter.getWorld().spawnParticle(org.bukkit.Particle.FLAME, particleCenter, 3, 0.05, 0.05, 0.05, 0.02);
                break;
            case RANDOM:
                particleCenter.getWorld().spawnParticle(org.bukkit.Particle.FIREWORK, particleCenter, 5, 0.3, 0.3, 0.3, 0.05);
                break;
            case SPIRAL:
                double radius = 0.6;
                // 0.4 radians per update, so one full circle takes 2π / 0.4 ≈ 16 updates.
                double angle = currentTick * 0.4;
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                Location particleLoc1 = particleCenter.clone().add(x, 0, z);
                // Mirrored point, giving two arms 180° apart.
                Location particleLoc2 = particleCenter.clone().add(-x, 0, -z);
                particleCenter.getWorld().spawnParticle(org.bukkit.Particle.END_ROD, particleLoc1, 1, 0, 0, 0, 0);
                particleCenter.getWorld().spawnParticle(org.bukkit.Particle.END_ROD, particleLoc2, 1, 0, 0, 0, 0);
                break;
        }

        currentTick++;
        return false; // continue falling
    }

    /**
     * Plays sound and particle effects when the star lands.
     * Configurable via the star entry.
     */
    private void playImpactEffects() {
        // Use configured sound radius as range
        float radius = (float) fallingStarEntry.getSoundRadius();
        // Normalize volume: Minecraft volume 1.0 = 16 block radius.
        // We set volume proportional to user's radius.
        float volume = radius / 16.0f;

        // Computed before scheduling so the lambda captures a fixed landing point.
        org.bukkit.Location location = endLocation.clone().add(0, 0.5, 0); // Raise particles slightly

        // Must run on region thread for Folia compatibility
        Bukkit.getRegionScheduler().execute(VortexFallingStars.getInstance(), location, () -> {
            // Particles
            location.getWorld().spawnParticle(org.bukkit.Particle.EXPLOSION_EMITTER, location, 1);
            location.getWorld().spawnParticle(org.bukkit.Particle.FLAME, location, 20, 0.5, 0.5, 0.5, 0.1);

            // Always play default impact particles
            org.bukkit.block.data.BlockData goldBlock = org.bukkit.Material.GOLD_BLOCK.createBlockData();
            location.getWorld().spawnParticle(org.bukkit.Particle.BLOCK, location, 30, 0.3, 0.3, 0.3, 1, goldBlock);

            // A null list plays only the default particles above. Names that Particle.valueOf
            // rejects are skipped.
            if (fallingStarEntry.getImpactParticles() != null) {
                for (String particleName : fallingStarEntry.getImpactParticles()) {
                    try {
                        org.bukkit.Particle p = org.bukkit.Particle.valueOf(particleName.toUpperCase());
                        location.getWorld().spawnParticle(p, location, 10, 0.5, 0.5, 0.5, 0.1);
                    } catch (IllegalArgumentException ignored) {}
                }
            }

            // A null or empty list falls back to the two default sounds. Otherwise only the
            // configured sounds play.
            if (fallingStarEntry.getImpactSounds() != null && !fallingStarEntry.getImpactSounds().isEmpty()) {
                for (String soundName : fallingStarEntry.getImpactSounds()) {
                    try {
                        // The lookup tries three forms in order. "ENTITY_GENERIC_EXPLODE" first
                        // becomes the key "entity.generic.explode", then the raw lower-case key is
                        // tried, then the enum constant name. Names that resolve to nothing
                        // produce no sound.
                        String dottedName = soundName.toLowerCase().replace("_", ".");
                        org.bukkit.Sound s = org.bukkit.Registry.SOUNDS.get(org.bukkit.NamespacedKey.minecraft(dottedName));

                        if (s == null) {
                            s = org.bukkit.Registry.SOUNDS.get(org.bukkit.NamespacedKey.minecraft(soundName.toLowerCase()));
                        }

                        if (s == null) {
                            try {
                                s = org.bukkit.Sound.valueOf(soundName.toUpperCase());
                            } catch (IllegalArgumentException ignored) {}
                        }

                        if (s != null) {
                            location.getWorld().playSound(location, s, volume, 1.0f);
                        }
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // Default Sound
                location.getWorld().playSound(location, org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, volume, 1.0f);
                location.getWorld().playSound(location, org.bukkit.Sound.BLOCK_AMETHYST_BLOCK_CHIME, volume, 0.5f);
            }
        });
    }

    /**
     * Gets the unique ID of the backing ArmorStand.
     *
     * @return The UUID of the entity.
     */
    public UUID getUniqueId() {
        return armorStand.getUniqueId();
    }

    /**
     * Removes the star entity from the world immediately.
     */
    public void remove() {
        // A null stand is tolerated so remove() can be called on any instance.
        if (armorStand != null) {
            armorStand.remove();
        }
    }
}
