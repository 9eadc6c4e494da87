/*
 * Parses MiniMessage text into Adventure components for menu titles, item names and messages,
 * treating null text as empty.
 */
package net.zenvanor.fallingstars.core.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

public final class AdventureUtils {

    private AdventureUtils() {
    }

    /**
     * Parses a MiniMessage string; null gives an empty component.
     */
    public static Component formatComponent(String miniMessage) {
        if (miniMessage == null) return Component.empty();
        return MiniMessage.miniMessage().deserialize(miniMessage);
    }
}
