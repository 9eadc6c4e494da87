package net.zenvanor.fallingstars.star;

/**
 * Different types of particles that can emit during the falling phase.
 */
public enum FallAnimationParticle {
    /** Small flame trail behind the star. */
    LINEAR,
    /** particles that circle around the star while falling. */
    SPIRAL,
    /** Random sparkles around the star. */
    RANDOM
}
