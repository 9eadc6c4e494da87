/*
 * One entry in a star's reward table: a chance read as a percent or as a weight depending on the
 * star's selection method, plus console commands and a message for the player.
 */
package net.zenvanor.fallingstars.config;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlItem;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@YamlItem
public class FallingStarReward {

    /**
     * The default 100 always gives the reward under ROLL_EACH. A value at or below zero never
     * gives it under either method.
     */
    @Key("Chance")
    @Comment("ROLL_EACH: chance in percent. PICK_ONE: weight against the other rewards.")
    @Builder.Default
    private double chance = 100.0;

    @Key("Commands")
    @Comment("Console commands; %player% is the player's name.")
    @Builder.Default
    private List<String> commands = new ArrayList<>();

    @Key("Message")
    @Comment("MiniMessage sent to the player.")
    private String message;
}
