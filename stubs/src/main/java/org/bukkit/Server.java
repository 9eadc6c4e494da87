// Stand-in for the Paper API (org.bukkit.Server): a few of Bukkit's statics, for plugin.getServer().
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    public PluginManager getPluginManager() { return Bukkit.getPluginManager(); }
    public BukkitScheduler getScheduler() { return Bukkit.getScheduler(); }
    public Collection<? extends Player> getOnlinePlayers() { return Bukkit.getOnlinePlayers(); }
    public ConsoleCommandSender getConsoleSender() { return Bukkit.getConsoleSender(); }
}
