/*
 * Holds the general settings read from settings.yml and re-reads them when the plugin's reload
 * hooks run. It carries @RegisterReloadHook and implements ReloadHook, so VortexPlugin adds its
 * container instance to the hook list at enable time. onReload is then called on each
 * runReloadHooks.
 */
package net.zenvanor.fallingstars.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import net.zenvanor.fallingstars.core.hooks.internal.ReloadHook;
import net.zenvanor.fallingstars.core.vinject.annotation.RegisterReloadHook;
import net.zenvanor.vinject.annotation.yaml.Comment;
import net.zenvanor.vinject.annotation.yaml.Key;
import net.zenvanor.vinject.annotation.yaml.YamlConfiguration;
import net.zenvanor.vinject.di.ConfigurationContainer;

@YamlConfiguration(file = "settings.yml")
@RegisterReloadHook
@Data
public class MainConfig implements ReloadHook {

    @Key("Enabled Worlds")
    @Comment("Worlds in which stars spawn randomly around players.")
    private List<String> enabledWorlds = new ArrayList<>(List.of("world"));

    @Key("Remove Old Stars On Startup")
    @Comment("Remove the stars left over from an earlier server session when their chunks load.")
    private boolean removeOldStarsOnStartup = false;

    /**
     * In ticks: at the default 1, a server running at 20 ticks per second waits 1/20 s.
     */
    @Key("Scheduler Delay Ticks")
    @Comment("Delay in ticks before the falling animation task starts.")
    private int schedulerDelayTicks = 1;

    /**
     * At the default 1, a 20-tick-per-second server runs 20 animation steps a second.
     */
    @Key("Scheduler Period Ticks")
    @Comment("Ticks between two steps of the falling animation.")
    private int schedulerPeriodTicks = 1;

    public boolean isWorldEnabled(String worldName) {
        // World names are compared ignoring case. A null list means no world is enabled.
        return enabledWorlds != null && enabledWorlds.stream().anyMatch(world -> world.equalsIgnoreCase(worldName));
    }

    @Override
    public void onReload() {
        // Hands the reload to the shared configuration container, keyed by class, rather than
        // re-reading the file in this object.
        ConfigurationContainer.getInstance().reloadConfig(MainConfig.class);
    }
}
