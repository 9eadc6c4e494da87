package net.zenvanor.fallingstars.event;

/**
 * The validator requires EVENLY to have a positive total cap and a finite spawn window.
 */
public enum SpawnMode {
    INTERVAL,  // Random spawns within the time window
    EVENLY     // Evenly distributed spawns across the spawn window
}
