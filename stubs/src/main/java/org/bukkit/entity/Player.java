// Stand-in for the Paper API (org.bukkit.entity.Player): a player of the stand-in server; messages print as
// `[NAME] text`, op gives every permission.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

import standin.StandInServer;

public class Player extends HumanEntity implements CommandSender, OfflinePlayer {
    private final String name;

    public Player(String name, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), EntityType.PLAYER, location);
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(String message) { StandInServer.get().print("[" + name + "] " + StandInServer.plain(message)); }

    @Override
    public void sendMessage(Component message) { StandInServer.get().print("[" + name + "] " + StandInServer.plain(message)); }

    /**
     * Being op passes every node here, unlike Paper, where a node whose default is false is not
     * granted to ops unless set.
     */
    @Override
    public boolean hasPermission(String permission) { return isOp() || StandInServer.get().isDefaultPermission(permission); }

    @Override
    public boolean isOp() { return StandInServer.get().isOp(name); }

    public boolean performCommand(String command) { return StandInServer.get().dispatch(this, command); }

    @Override
    public boolean isOnline() { return StandInServer.get().onlinePlayers().contains(this); }

    @Override
    public Player getPlayer() { return isOnline() ? this : null; }

    @Override
    public boolean isValid() { return isOnline(); }
}
