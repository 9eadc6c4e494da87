// Stand-in for the Paper API (org.bukkit.command.ConsoleCommandSender): the console; messages print as `[console] text`.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import standin.StandInServer;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public void sendMessage(String message) { StandInServer.get().print("[console] " + StandInServer.plain(message)); }

    @Override
    public void sendMessage(Component message) { StandInServer.get().print("[console] " + StandInServer.plain(message)); }

    /**
     * Always true here, whereas Bukkit's console, being op, is refused permissions whose default
     * is false.
     */
    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public boolean isOp() { return true; }
}
