// Stand-in for the Paper API (org.bukkit.plugin.Plugin): only the members the plugin calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    PluginDescriptionFile getDescription();

    default PluginMeta getPluginMeta() { return getDescription(); }

    Server getServer();

    void onLoad();

    void onEnable();

    void onDisable();
}
