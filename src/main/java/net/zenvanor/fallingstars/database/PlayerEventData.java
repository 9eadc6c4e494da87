package net.zenvanor.fallingstars.database;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Trigger history of one player for one event ("random_spawn" for random spawning).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlayerEventData {

    private UUID uuid;
    private String eventId;
    private long lastTrigger;
    private int totalTriggers;
    private int dailyTriggers;
    /** ISO date (yyyy-MM-dd) of the last trigger. */
    private String lastTriggerDate;
}
