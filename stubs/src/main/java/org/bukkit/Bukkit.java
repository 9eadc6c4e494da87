// Stand-in for the Paper API (org.bukkit.Bukkit): the static face of the stand-in server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import net.kyori.adventure.text.Component;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/**
 * Unlike Bukkit, which hands every call to a Server installed with setServer, each static here
 * asks StandInServer.get() directly, and Server's own methods call back into these statics.
 */
public final class Bukkit {
    private Bukkit() {
    }

    public static Server getServer() { return StandInServer.get().getServer(); }
    public static Logger getLogger() { return StandInServer.get().serverLogger(); }
    public static PluginManager getPluginManager() { return StandInServer.get().pluginManager(); }
    public static BukkitScheduler getScheduler() { return StandInServer.get().bukkitScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return StandInServer.get().asyncScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return StandInServer.get().globalRegionScheduler(); }
    public static RegionScheduler getRegionScheduler() { return StandInServer.get().regionScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return StandInServer.get().onlinePlayers(); }
    public static Player getPlayer(String name) { return StandInServer.get().findPlayer(name, false); }
    public static Player getPlayerExact(String name) { return StandInServer.get().findPlayer(name, true); }
    public static World getWorld(String name) { return StandInServer.get().world(name); }
    public static List<World> getWorlds() { return StandInServer.get().worlds(); }
    public static Entity getEntity(UUID id) { return StandInServer.get().findEntity(id); }
    public static File getPluginsFolder() { return StandInServer.get().getPluginsFolder(); }
    public static ConsoleCommandSender getConsoleSender() { return StandInServer.get().console(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return StandInServer.get().dispatch(sender, commandLine); }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return StandInServer.get().addBossBar(new BossBar(title, color, style));
    }

    public static Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inventory(owner, size, title); }

    public static PlayerProfile createPlayerProfile(UUID uniqueId, String name) { return new PlayerProfile(uniqueId, name); }
}
