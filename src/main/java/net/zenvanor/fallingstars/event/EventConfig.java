/*
 * Binds event.yml to a master switch for the event system and a switch for player-targeted events,
 * both on by default; Lombok generates the accessors.
 */
package net.zenvanor.fallingstars.event;

import lombok.Data;

import net.zenvanor.fallingstars.core.hooks.internal.ReloadHook;
import net.zenvanor.fallingstars.core.vinject.annotation.RegisterReloadHook;
import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlConfiguration;
import net.zenvanor.vinject.di.ConfigurationContainer;

@Data
@YamlConfiguration(file = "event.yml")
@RegisterReloadHook
public class EventConfig implements ReloadHook {

    @Key("Enabled")
    @Comment("Master toggle for the entire event system.")
    private boolean enabled = true;

    @Key("Player Events Enabled")
    @Comment("If enabled, events that target players specifically (like batch spawns) will be active.")
    private boolean playerEventsEnabled = true;

    /**
     * Re-reads the file through the shared configuration container when a reload is triggered.
     */
    @Override
    public void onReload() {
        ConfigurationContainer.getInstance().reloadConfig(EventConfig.class);
    }
}
