// Stand-in for the Paper API (org.bukkit.command.CommandSender): only the members the plugin calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    @Override
    void sendMessage(Component message);

    boolean hasPermission(String permission);

    boolean isOp();
}
