// Stand-in for the Paper API (org.bukkit.plugin.java.JavaPlugin): the plugin base class the stand-in server loads.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private boolean enabled;

    protected JavaPlugin() {
        StandInServer server = StandInServer.get();
        this.description = server.loadingDescription();
        this.dataFolder = new File(server.getPluginsFolder(), description.getName());
        this.logger = server.createLogger(description.getName());
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public final PluginDescriptionFile getDescription() { return description; }

    @Override
    public final Server getServer() { return StandInServer.get().getServer(); }

    @Override
    public final boolean isEnabled() { return enabled; }

    /**
     * This only sets the flag. Bukkit's protected setEnabled also calls onEnable or onDisable when
     * the state changes.
     */
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    protected final ClassLoader getClassLoader() { return getClass().getClassLoader(); }

    public PluginCommand getCommand(String name) { return StandInServer.get().getPluginCommand(this, name); }

    /**
     * A null name throws NullPointerException here, where Bukkit throws IllegalArgumentException.
     */
    public InputStream getResource(String filename) {
        return getClassLoader().getResourceAsStream(filename.replace('\\', '/'));
    }

    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (outFile.exists() && !replace) {
                logger.warning("Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + outFile.getName() + " to " + outFile + ": " + e);
        }
    }

    @Override
    public String toString() { return description.getFullName(); }
}
