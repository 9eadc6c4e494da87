/*
 * Boss bar settings, each field bound to the YAML key named in its annotation, with the values a
 * fresh config starts from; the builder gives the same defaults through @Builder.Default.
 */
package net.zenvanor.fallingstars.config;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BossBarConfig {

    @Key("Enabled")
    @Builder.Default
    private boolean enabled = true;

    @Key("Title")
    @Comment("Title with '&' color codes; <end> is replaced by the time left.")
    @Builder.Default
    private String title = "&eFalling Stars &7- &e<end>";

    /**
     * Kept as plain text rather than an enum, so the binding accepts any string here; the comment
     * lists the names the boss bar understands.
     */
    @Key("Color")
    @Comment("PINK, BLUE, RED, GREEN, YELLOW, PURPLE or WHITE.")
    @Builder.Default
    private String color = "YELLOW";

    /**
     * Also plain text, like the color.
     */
    @Key("Style")
    @Comment("SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12 or SEGMENTED_20.")
    @Builder.Default
    private String style = "SOLID";

    @Key("Time Format")
    @Comment("Format of <end>: dd days, HH hours, mm minutes, ss seconds.")
    @Builder.Default
    private String timeFormat = "mm:ss";
}
