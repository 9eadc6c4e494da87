/*
 * Minimum and maximum delay between triggers, kept as time strings; the builder fills the minimum
 * with "1m" when none is given, and the maximum has no default.
 */
package net.zenvanor.fallingstars.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.zenvanor.vinject.annotation.yaml.Key;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TriggerInterval {

    @Key("Min Delay")
    @Builder.Default
    private String minDelay = "1m";

    @Key("Max Delay")
    private String maxDelay;
}
