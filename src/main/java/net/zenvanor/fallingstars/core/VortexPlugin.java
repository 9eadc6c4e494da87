/*
 * Runs the plugin's lifecycle. onLoad defers to the subclass. onEnable checks the license, loads
 * lang.yml, starts the dependency container on the package named by @Root or the class's own
 * package, then scans every created component. Resolvers are gathered in a first pass, so every
 * command manager built in the second pass receives all of them. The second pass registers
 * listeners, reload hooks and @Command handlers, then the built-in core command. onDisable tears
 * down the container, lets the subclass clean up and closes the connection that initDatabase
 * opened.
 */
package net.zenvanor.fallingstars.core;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.zenvanor.fallingstars.core.command.CommandManager;
import net.zenvanor.fallingstars.core.command.ParameterResolver;
import net.zenvanor.fallingstars.core.command.annotation.Command;
import net.zenvanor.fallingstars.core.command.annotation.Resolver;
import net.zenvanor.fallingstars.core.command.builtin.VortexCoreCommand;
import net.zenvanor.fallingstars.core.hooks.internal.ReloadHook;
import net.zenvanor.fallingstars.core.text.lang.Lang;
import net.zenvanor.fallingstars.core.vinject.annotation.RegisterListener;
import net.zenvanor.fallingstars.core.vinject.annotation.RegisterReloadHook;
import net.zenvanor.vinject.annotation.component.Root;
import net.zenvanor.vinject.di.DependencyContainer;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the plugin: starts the component container on the {@code @Root} package, wires its listeners, commands
 * and reload hooks, and holds the SQLite database.
 */
public abstract class VortexPlugin extends JavaPlugin {

    /**
     * Label of the built-in command; like any other label it must be declared in plugin.yml, or
     * registerCommand only logs a warning.
     */
    private static final String CORE_COMMAND = "vortexfallingstars";

    /**
     * Set in the constructor, so getInstance returns null until the plugin object exists.
     * ChatPrompts reads it through getInstance.
     */
    private static VortexPlugin instance;

    /**
     * Filled once in onEnable, in the order the container lists its instances; runReloadHooks
     * calls them in that order.
     */
    private final List<ReloadHook> reloadHooks = new ArrayList<>();
    private final List<ParameterResolver<?>> resolvers = new ArrayList<>();
    private DependencyContainer container;
    private Connection connection;

    protected VortexPlugin() {
        instance = this;
    }

    public static VortexPlugin getInstance() {
        return instance;
    }

    protected abstract void verifyLicense();

    protected abstract void onPreComponentLoad();

    protected abstract void onPluginLoad();

    protected abstract void onPluginEnable();

    protected abstract void onPluginDisable();

    protected abstract @Nullable Integer getBstatsPluginId();

    @Override
    public void onLoad() {
        onPluginLoad();
    }

    @Override
    public void onEnable() {
        // Subclass checks come first; an exception here or in onPreComponentLoad ends enable
        // before the container is created.
        verifyLicense();
        onPreComponentLoad();
        // Messages load before the container starts, so Lang.send already works while components
        // are built.
        Lang.load(this);

        container = new DependencyContainer(getDataFolder(), getClass().getClassLoader(), getLogger());
        // Registered before start, so the plugin object is known to the container while it creates
        // components.
        container.registerInstance(this);
        Root root = getClass().getAnnotation(Root.class);
        // Without @Root the scan covers the plugin class's own package.
        container.start(root != null ? root.packageName() : getClass().getPackageName());

        List<Object> instances = container.getInstances();
        for (Object instance : instances) {
            // A class needs both the @Resolver annotation and the ParameterResolver interface;
            // either one alone is skipped.
            if (instance.getClass().isAnnotationPresent(Resolver.class) && instance instanceof ParameterResolver<?> resolver) {
                resolvers.add(resolver);
            }
        }
        // Second pass: resolvers is complete by now, and each CommandManager receives it at
        // construction.
        for (Object instance : instances) {
            Class<?> type = instance.getClass();
            if (type.isAnnotationPresent(RegisterListener.class) && instance instanceof Listener listener) {
                Bukkit.getPluginManager().registerEvents(listener, this);
            }
            if (type.isAnnotationPresent(RegisterReloadHook.class) && instance instanceof ReloadHook hook) {
                reloadHooks.add(hook);
            }
            Command command = type.getAnnotation(Command.class);
            if (command != null) {
                // The checks are independent, so one component can be a listener, a reload hook
                // and a command handler at once.
                registerCommand(command.value(), instance);
            }
        }
        // The core command's handler is created here, not by the container, and is registered
        // after the components' commands.
        registerCommand(CORE_COMMAND, new VortexCoreCommand());

        // Runs after all wiring, so the subclass can rely on registered listeners, hooks and
        // commands.
        onPluginEnable();

        Integer bstatsId = getBstatsPluginId();
        if (bstatsId != null) {
            // Metrics start only when the subclass returns an id; null skips them.
            new Metrics(this, bstatsId);
        }
        getLogger().info(getName() + " v" + getPluginMeta().getVersion() + " enabled");
    }

    @Override
    public void onDisable() {
        // Null when enable stopped before the container was created, e.g. when the license check
        // threw.
        if (container != null) {
            container.destroy();
        }
        onPluginDisable();
        // Null unless initDatabase succeeded. A failure to close is only logged, so shutdown
        // continues.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                getLogger().log(Level.WARNING, "Could not close the database", e);
            }
        }
    }

    /**
     * Opens the SQLite database file in the data folder.
     */
    public void initDatabase() {
        // Creates the data folder first, because SQLite makes the file but not its parent
        // directories.
        getDataFolder().mkdirs();
        try {
            // Loads the SQLite driver class so DriverManager can find it. A missing driver or a
            // failed open becomes an IllegalStateException for the caller.
            Class.forName("org.sqlite.JDBC");
            // Each call opens a new connection and stores it in the field read by getConnection
            // and onDisable.
            connection = DriverManager.getConnection("jdbc:sqlite:" + getDatabaseFile().getAbsolutePath());
        } catch (ClassNotFoundException | SQLException e) {
            throw new IllegalStateException("Could not open the database " + getDatabaseFile(), e);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public File getDatabaseFile() {
        return new File(getDataFolder(), "database.db");
    }

    /**
     * Re-reads lang.yml and runs every {@code @RegisterReloadHook} component's {@link ReloadHook#onReload()}.
     */
    public void runReloadHooks() {
        // Messages reload before the hooks run, so hooks that send messages use the new texts.
        Lang.load(this);
        for (ReloadHook hook : reloadHooks) {
            try {
                hook.onReload();
            } catch (RuntimeException e) {
                getLogger().log(Level.SEVERE, "Reload of " + hook.getClass().getSimpleName() + " failed", e);
            }
        }
    }

    private void registerCommand(String label, Object handler) {
        PluginCommand command = getCommand(label);
        // A label missing from plugin.yml gives null here, and its handler stays unregistered.
        if (command == null) {
            getLogger().warning("Command /" + label + " is not declared in plugin.yml");
            return;
        }
        // One manager per label serves as both executor and tab completer, sharing the resolver
        // list gathered in onEnable.
        CommandManager manager = new CommandManager(handler, resolvers, getLogger());
        command.setExecutor(manager);
        command.setTabCompleter(manager);
    }
}
