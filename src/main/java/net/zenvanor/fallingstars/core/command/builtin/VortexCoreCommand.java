package net.zenvanor.fallingstars.core.command.builtin;

import net.zenvanor.fallingstars.core.command.annotation.BaseCommand;
import net.zenvanor.fallingstars.core.command.annotation.Sender;
import net.zenvanor.fallingstars.core.command.annotation.SubCommand;

import org.bukkit.command.CommandSender;

public class VortexCoreCommand {

    @BaseCommand
    public void onBaseCommand(@Sender CommandSender sender) {
    }

    @SubCommand("database export")
    public void onExportCommand(@Sender CommandSender sender) {
    }

    @SubCommand("database import")
    public void onImportCommand(@Sender CommandSender sender) {
    }
}
