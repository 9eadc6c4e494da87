package net.zenvanor.fallingstars.event;

/**
 * Picks which location checks EventValidator applies. TIMER falls back to player proximity when no
 * location is set.
 */
public enum EventType {
    CENTER,    // Uses a fixed location
    REGION,    // Uses a WorldGuard region
    PLAYER,    // Dynamic around players (batch spawn)
    TIMER      // Location based but triggered by an interval
}
