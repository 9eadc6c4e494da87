package net.zenvanor.fallingstars.database;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stars of one type a player collected. In the summed top list {@code starType} is null.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PlayerData {

    private UUID uuid;
    private String starType;
    private int collected;
    private String lastKnownName;
}
