/*
 * Handles a base command and two database subcommands on the plugin's JDBC connection, using
 * SQLite statements. Export writes a compacted copy of the live database to one fixed file in the
 * plugin data folder. Import attaches that file and, in one transaction, replaces the rows of
 * every user table it contains with the file's rows, then detaches it. Import therefore needs an
 * export to have been written first. Both subcommands send any SQLException to fail, which logs it
 * and tells the sender.
 */
package net.zenvanor.fallingstars.core.command.builtin;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.zenvanor.fallingstars.core.VortexPlugin;
import net.zenvanor.fallingstars.core.command.annotation.BaseCommand;
import net.zenvanor.fallingstars.core.command.annotation.Permission;
import net.zenvanor.fallingstars.core.command.annotation.Sender;
import net.zenvanor.fallingstars.core.command.annotation.SubCommand;

import org.bukkit.command.CommandSender;

public class VortexCoreCommand {

    /**
     * Both subcommands use this name, resolved against the data folder by exportFile.
     */
    private static final String EXPORT_FILE = "database-export.db";

    @BaseCommand
    public void onBaseCommand(@Sender CommandSender sender) {
        VortexPlugin plugin = VortexPlugin.getInstance();
        // Prints the plugin name and version, then one usage line for each subcommand.
        sender.sendMessage(Component.text(plugin.getName() + " v" + plugin.getPluginMeta().getVersion(), NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/vortexfallingstars database export - write the database to " + EXPORT_FILE, NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/vortexfallingstars database import - replace the database's rows with " + EXPORT_FILE, NamedTextColor.YELLOW));
    }

    @SubCommand("database export")
    @Permission("fallingstars.command.database")
    public void onExportCommand(@Sender CommandSender sender) {
        File export = exportFile();
        try (Statement statement = VortexPlugin.getInstance().getConnection().createStatement()) {
            // An old export is deleted first because VACUUM INTO will not write over an existing
            // non-empty file. A failed delete is raised as an SQLException so fail reports it like
            // any other error.
            if (export.exists() && !export.delete()) {
                throw new SQLException("Could not delete the old export " + export);
            }
            // The path is put into the SQL as a string literal through quote; a folder named
            // o'neil becomes 'o''neil'.
            statement.execute("VACUUM INTO " + quote(export.getAbsolutePath()));
            sender.sendMessage(Component.text("Database exported to " + export.getPath(), NamedTextColor.GREEN));
        } catch (SQLException e) {
            fail(sender, "export", e);
        }
    }

    @SubCommand("database import")
    @Permission("fallingstars.command.database")
    public void onImportCommand(@Sender CommandSender sender) {
        File export = exportFile();
        // isFile rather than exists, so a directory with the export's name is also reported as
        // missing.
        if (!export.isFile()) {
            sender.sendMessage(Component.text("No export found at " + export.getPath() + ". Run /vortexfallingstars database export first.", NamedTextColor.RED));
            return;
        }

        Connection connection = VortexPlugin.getInstance().getConnection();
        try (Statement statement = connection.createStatement()) {
            // The export is attached as schema "exp". The finally block below detaches it whether
            // the copy commits or rolls back.
            statement.execute("ATTACH DATABASE " + quote(export.getAbsolutePath()) + " AS exp");
            try {
                List<String> tables = new ArrayList<>();
                // The table list comes from the export and skips SQLite's internal sqlite_ tables.
                // Tables found only in the main database are left unchanged.
                try (ResultSet result = statement.executeQuery("SELECT name FROM exp.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'")) {
                    while (result.next()) {
                        tables.add(result.getString(1));
                    }
                }
                // All tables are replaced inside one transaction: any failed statement rolls back
                // every table, and the error is rethrown to the outer catch.
                statement.execute("BEGIN");
                try {
                    for (String table : tables) {
                        // Quotes the table name as an identifier and doubles any double quotes
                        // inside it, so my"t becomes "my""t".
                        String name = "\"" + table.replace("\"", "\"\"") + "\"";
                        statement.execute("DELETE FROM main." + name);
                        // SELECT * copies columns by position, so each main table needs the same
                        // column count as its exported copy; a mismatch fails and rolls back.
                        statement.execute("INSERT INTO main." + name + " SELECT * FROM exp." + name);
                    }
                    statement.execute("COMMIT");
                } catch (SQLException e) {
                    statement.execute("ROLLBACK");
                    throw e;
                }
            } finally {
                statement.execute("DETACH DATABASE exp");
            }
            // Only the database rows change here; the message asks for a restart because data
            // already cached is not reloaded.
            sender.sendMessage(Component.text("Database imported from " + export.getPath() + ". Restart the server to reload cached data.", NamedTextColor.GREEN));
        } catch (SQLException e) {
            fail(sender, "import", e);
        }
    }

    private static File exportFile() {
        return new File(VortexPlugin.getInstance().getDataFolder(), EXPORT_FILE);
    }

    /**
     * Builds an SQL string literal by wrapping the text in single quotes and doubling any quotes
     * inside it.
     */
    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    /**
     * Logs the full exception at SEVERE, but sends the sender only its message.
     */
    private static void fail(CommandSender sender, String action, SQLException e) {
        VortexPlugin.getInstance().getLogger().log(Level.SEVERE, "Database " + action + " failed", e);
        sender.sendMessage(Component.text("Database " + action + " failed: " + e.getMessage(), NamedTextColor.RED));
    }
}
