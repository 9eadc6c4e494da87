package net.zenvanor.fallingstars.hook;

import net.zenvanor.vinject.annotation.component.Component;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/**
 * Vanish plugins (SuperVanish, PremiumVanish, Essentials...) mark vanished players with the "vanished" metadata.
 */
@Component
public class VanishHook {

    public boolean isVanished(Player player) {
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) return true;
        }
        return false;
    }
}
