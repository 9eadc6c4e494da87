/*
 * YAML item holding a star's spawn chance, amount text and spawn cap; the boxed types let an
 * absent key stay null.
 */
package net.zenvanor.fallingstars.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlItem;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@YamlItem
public class EventStarSettings {

    @Key("Chance")
    private Double chance;

    @Key("Amount")
    private String amount;

    @Key("Max Spawns")
    private Integer maxSpawns;
}
