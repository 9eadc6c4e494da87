/*
 * Describes one configured falling star: its look, fall and impact effects, landing offset and
 * reward table, and hands out rewards when a player claims it. onClaim chooses rewards by the
 * configured selection method and passes each chosen one to give. give runs the reward's console
 * commands and sends its message with the player's name filled in. The default reward map is a
 * LinkedHashMap, so rewards keep the order they were added in; that order is the order they are
 * rolled and the order of their slots in a weighted pick.
 */
package net.zenvanor.fallingstars.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.zenvanor.fallingstars.core.text.AdventureUtils;
import net.zenvanor.fallingstars.star.FallAnimationParticle;
import net.zenvanor.fallingstars.star.effect.SpawnedEffectStrategy;
import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlItem;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@YamlItem
public class FallingStarEntry {

    /**
     * The command resolver matches this id ignoring case.
     */
    @Key("Id")
    private String id;

    @Key("Custom Name")
    @Comment("MiniMessage name shown above the star.")
    @Builder.Default
    private String customName = "<yellow>Falling Star";

    @Key("Custom Name Enabled")
    @Builder.Default
    private boolean customNameEnabled = true;

    @Key("Material")
    @Comment("Block or item worn by the star (PLAYER_HEAD uses the Skin URL).")
    @Builder.Default
    private String material = "PLAYER_HEAD";

    @Key("Skin URL")
    @Comment("Texture URL (textures.minecraft.net) for PLAYER_HEAD stars.")
    private String skinUrl;

    @Key("Particle")
    @Comment("Fall animation: LINEAR, SPIRAL or RANDOM.")
    @Builder.Default
    private FallAnimationParticle particle = FallAnimationParticle.LINEAR;

    @Key("Impact Effect")
    @Comment("Particle effect around the landed star.")
    @Builder.Default
    private SpawnedEffectStrategy impactEffect = SpawnedEffectStrategy.GOLDEN_GLOW;

    @Key("Sound Radius")
    @Comment("Radius in blocks in which the impact is heard.")
    @Builder.Default
    private double soundRadius = 32.0;

    @Key("Impact Particles")
    @Comment("Extra particles played on impact (Particle names).")
    @Builder.Default
    private List<String> impactParticles = new ArrayList<>();

    @Key("Impact Sounds")
    @Comment("Sounds played on impact; empty plays an explosion.")
    @Builder.Default
    private List<String> impactSounds = new ArrayList<>();

    @Key("Reward Collection Method")
    @Comment("ROLL_EACH: every reward rolls its chance. PICK_ONE: one reward is picked by weight.")
    @Builder.Default
    private SelectionMethod rewardCollectionMethod = SelectionMethod.ROLL_EACH;

    /**
     * Keyed by reward name; only the values are used when claiming.
     */
    @Key("Rewards")
    @Builder.Default
    private Map<String, FallingStarReward> rewards = new LinkedHashMap<>();

    /**
     * With the default 0.5 on X and Z the star sits at the centre of its block, e.g. block x 10
     * gives 10.5.
     */
    @Key("Offset.X")
    @Comment("Offsets added to the block coordinates where the star lands.")
    @Builder.Default
    private double offsetX = 0.5;

    @Key("Offset.Y")
    @Builder.Default
    private double offsetY = 0.0;

    @Key("Offset.Z")
    @Builder.Default
    private double offsetZ = 0.5;

    /**
     * Hands out the rewards of this star to the player who claimed it.
     */
    public void onClaim(Player player) {
        // With no rewards configured, claiming gives nothing.
        if (rewards == null || rewards.isEmpty()) return;

        if (rewardCollectionMethod == SelectionMethod.PICK_ONE) {
            // Weighted pick: negative chances count as weight zero. Example with chances 70 and
            // 30: total is 100, and a roll of 80 drops to 10 after the first reward and to -20
            // after the second, so the second is given.
            double total = rewards.values().stream().mapToDouble(reward -> Math.max(0, reward.getChance())).sum();
            // nextDouble needs a positive bound, so if all weights are zero or below, nothing is
            // given and nextDouble is not called.
            if (total <= 0) return;
            double roll = ThreadLocalRandom.current().nextDouble(total);
            for (FallingStarReward reward : rewards.values()) {
                roll -= Math.max(0, reward.getChance());
                // The test is strictly below zero, so a reward with weight zero is never picked:
                // subtracting zero cannot cross the point the previous reward left.
                if (roll < 0) {
                    give(reward, player);
                    return;
                }
            }
        } else {
            for (FallingStarReward reward : rewards.values()) {
                // ROLL_EACH: every reward rolls on its own. nextDouble(100.0) lies in [0, 100), so
                // a chance of 100 or more always gives the reward and 0 or less never does; 25
                // gives it on about one claim in four. A claim can yield several rewards or none.
                if (ThreadLocalRandom.current().nextDouble(100.0) < reward.getChance()) {
                    give(reward, player);
                }
            }
        }
    }

    private void give(FallingStarReward reward, Player player) {
        if (reward.getCommands() != null) {
            for (String command : reward.getCommands()) {
                // Only one leading slash is stripped, because dispatchCommand takes the command
                // without it. Every %player% is replaced, and the command runs as the console, not
                // as the player.
                String line = command.startsWith("/") ? command.substring(1) : command;
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line.replace("%player%", player.getName()));
            }
        }
        // A null or empty message sends nothing; otherwise the name is substituted before the
        // MiniMessage parse.
        if (reward.getMessage() != null && !reward.getMessage().isEmpty()) {
            player.sendMessage(AdventureUtils.formatComponent(reward.getMessage().replace("%player%", player.getName())));
        }
    }
}
