package net.zenvanor.fallingstars.database;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A started event, kept in the database so that it survives a restart.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ActiveEvent {

    private String eventId;
    private long startTime;
    /** End time in epoch millis, -1 when the event runs until stopped. */
    private long expiry;
    private int spawnedCount;
}
