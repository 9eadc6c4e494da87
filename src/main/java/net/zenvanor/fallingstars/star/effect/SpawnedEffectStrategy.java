package net.zenvanor.fallingstars.star.effect;

/**
 * Particle effect a spawned falling star plays.
 */
public enum SpawnedEffectStrategy {
    /**
     * DISABLED must stay first and RANDOM last, since random picks draw only between them.
     */
    DISABLED,
    FLAME_RING,
    MAGIC_VORTEX,
    GOLDEN_GLOW,
    SOUL_DANCE,
    NATURE_BLOOM,
    FIRE_COLUMN,
    CELESTIAL_ORBIT,
    ENDER_STORM,
    VOID_PULSE,
    SNOW_GLOBE,
    RANDOM
}
