// Stand-in for a Paper server: loads the plugin named by plugin.yml, keeps worlds, players, entities, tasks and
// boss bars, and reads console lines (see README.md). Real time: `main`; tests: `start`, `run`, `tick`, `stop`.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    private static volatile StandInServer current;

    private final File root;
    private final boolean testMode;
    private final Scheduler scheduler = new Scheduler();
    private final BukkitScheduler bukkitScheduler = new BukkitScheduler(scheduler);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(scheduler);
    private final GlobalRegionScheduler globalRegionScheduler = new GlobalRegionScheduler(scheduler);
    private final RegionScheduler regionScheduler = new RegionScheduler(scheduler);
    private final PluginManager pluginManager = new PluginManager();
    private final Server server = new Server();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Logger serverLogger;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Map<String, Integer> effects = new TreeMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private StringBuilder capture;
    private PluginDescriptionFile loadingDescription;
    private JavaPlugin plugin;
    private boolean stopped;

    private StandInServer(File root, boolean testMode) {
        this.root = root;
        this.testMode = testMode;
        this.serverLogger = createLogger("server");
        worlds.put("world", new World("world"));
    }

    /** The running server (the one last started). */
    public static StandInServer get() {
        StandInServer server = current;
        if (server == null) throw new IllegalStateException("No stand-in server is running (StandInServer.start)");
        return server;
    }

    // ---------------------------------------------------------------- harness

    /** Real time: args[0] = root folder (default "run"); 20 ticks a second; console lines from stdin. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), false);
        server.boot();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] words = line.trim().split("\\s+");
                    if (words.length == 2 && words[0].equals("wait")) Thread.sleep(seconds(words[1]) * 50);
                    else lines.add(line);
                }
            } catch (IOException | InterruptedException | NumberFormatException e) {
                System.out.println("[server] console: " + e);
            }
            lines.add("stop");
        }, "stand-in console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!server.stopped) {
            for (String line; (line = lines.poll()) != null && !server.stopped; ) server.handle(line);
            if (server.stopped) break;
            server.scheduler.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
    }

    /** Test mode: no ticking thread; loads and enables the plugin, loads the saved entities. */
    public static StandInServer start(File root) {
        StandInServer server = new StandInServer(root, true);
        server.boot();
        return server;
    }

    /** Runs one console line now (and the tasks due now); returns everything printed meanwhile. */
    public synchronized String run(String consoleLine) {
        capture = new StringBuilder();
        try {
            handle(consoleLine);
            if (!stopped) scheduler.runDue();
            return capture.toString();
        } finally {
            capture = null;
        }
    }

    /** Advances ticks; returns everything printed meanwhile. */
    public synchronized String tick(int ticks) {
        capture = new StringBuilder();
        try {
            for (int i = 0; i < ticks && !stopped; i++) scheduler.tick();
            return capture.toString();
        } finally {
            capture = null;
        }
    }

    /** Disables the plugin, saves the entities and releases the server (same as the `stop` line). */
    public synchronized void stop() {
        if (stopped) return;
        for (Player player : new ArrayList<>(online.values())) quit(player);
        if (plugin != null) disablePlugin(plugin);
        PlaceholderExpansion.unregisterAll();
        saveEntities();
        stopped = true;
        print("[server] Stopped");
    }

    public File getRoot() { return root; }

    public File getPluginsFolder() { return new File(root, "plugins"); }

    // ---------------------------------------------------------------- start

    private void boot() {
        current = this;
        root.mkdirs();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = StandInServer.class.getClassLoader();
        URL url = loader.getResource("plugin.yml");
        if (url == null) {
            print("[server] No plugin.yml on the classpath: running without a plugin");
        } else {
            try {
                loadPlugin(loader, url);
            } catch (Throwable t) {
                printError("[server] Could not load the plugin from " + url, t);
                plugin = null;
            }
        }
        loadEntities();
        print("[server] Done");
    }

    @SuppressWarnings("unchecked")
    private void loadPlugin(ClassLoader loader, URL url) throws Exception {
        Map<String, Object> yaml;
        try (InputStream in = url.openStream()) {
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        for (Map.Entry<String, Map<String, Object>> p : description.getPermissionsSection().entrySet()) {
            // Only permissions whose default is exactly true are granted to everyone here; Bukkit
            // also understands op, not op and false, and treats an unset default as op, and none
            // of those grant anything in this stub.
            if (p.getValue() != null && "true".equals(String.valueOf(p.getValue().get("default")))) defaultPermissions.add(p.getKey());
        }
        loadingDescription = description;
        JavaPlugin created = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        loadingDescription = null;
        for (Map.Entry<String, Map<String, Object>> c : description.getCommands().entrySet()) {
            Map<String, Object> section = c.getValue() == null ? Map.of() : c.getValue();
            PluginCommand command = new PluginCommand(c.getKey(), created);
            Object aliases = section.get("aliases");
            List<String> aliasList = new ArrayList<>();
            if (aliases instanceof List<?> l) l.forEach(a -> aliasList.add(String.valueOf(a)));
            else if (aliases != null) aliasList.add(String.valueOf(aliases));
            command.setAliases(aliasList);
            if (section.get("usage") != null) command.setUsage(String.valueOf(section.get("usage")));
            if (section.get("permission") != null) command.setPermission(String.valueOf(section.get("permission")));
            commands.put(c.getKey().toLowerCase(Locale.ROOT), command);
            for (String alias : aliasList) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        plugin = created;
        print("[server] Loading " + description.getFullName());
        created.onLoad();
        print("[server] Enabling " + description.getFullName());
        created.setEnabled(true);
        try {
            created.onEnable();
        } catch (Throwable t) {
            printError("[server] Error occurred while enabling " + description.getFullName(), t);
            disablePlugin(created);
        }
    }

    public PluginDescriptionFile loadingDescription() {
        if (loadingDescription == null) throw new IllegalStateException("Plugins are made by the stand-in server from plugin.yml");
        return loadingDescription;
    }

    public void disablePlugin(Plugin target) {
        if (!(target instanceof JavaPlugin javaPlugin) || !javaPlugin.isEnabled()) return;
        print("[server] Disabling " + target.getDescription().getFullName());
        try {
            javaPlugin.onDisable();
        } catch (Throwable t) {
            printError("[server] Error occurred while disabling " + target.getName(), t);
        }
        javaPlugin.setEnabled(false);
        scheduler.cancelAll(target);
        pluginManager.unregister(target);
    }

    public PluginCommand getPluginCommand(Plugin owner, String name) {
        PluginCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == owner ? command : null;
    }

    // ---------------------------------------------------------------- output

    /** Prints a line to System.out (and to what run/tick return). */
    public void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
        StringBuilder sb = capture;
        if (sb != null) sb.append(line).append('\n');
    }

    public void printError(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        print(message + "\n" + trace.toString().stripTrailing());
    }

    /** Plain text of a legacy string: the `§x` codes taken out. */
    public static String plain(String text) {
        return text == null ? "null" : text.replaceAll("§[0-9a-fk-orA-FK-ORxX]", "");
    }

    public static String plain(Component component) {
        return component == null ? "null" : plain(PlainTextComponentSerializer.plainText().serialize(component));
    }

    /** A logger printing `[name] message`, `[name] WARN: message`, `[name] ERROR: message`. */
    public Logger createLogger(String name) {
        // Each logger here is anonymous, fixed at INFO and prints bare lines without timestamps,
        // so FINE and lower records never appear; a Paper server routes plugin loggers through its
        // own console logging, which adds a time and level to every line.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() < Level.INFO.intValue()) return;
                String level = record.getLevel().intValue() >= Level.SEVERE.intValue() ? "ERROR: "
                        : record.getLevel().intValue() >= Level.WARNING.intValue() ? "WARN: " : "";
                String line = "[" + name + "] " + level + formatter.formatMessage(record);
                StandInServer server = current;
                if (server == null) {
                    System.out.println(line);
                } else if (record.getThrown() != null) {
                    server.printError(line, record.getThrown());
                } else {
                    server.print(line);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public void countEffect(String name) { effects.merge(name, 1, Integer::sum); }

    // ---------------------------------------------------------------- state the API reads

    public Server getServer() { return server; }
    public Logger serverLogger() { return serverLogger; }
    public PluginManager pluginManager() { return pluginManager; }
    public BukkitScheduler bukkitScheduler() { return bukkitScheduler; }
    public AsyncScheduler asyncScheduler() { return asyncScheduler; }
    public GlobalRegionScheduler globalRegionScheduler() { return globalRegionScheduler; }
    public RegionScheduler regionScheduler() { return regionScheduler; }
    public ConsoleCommandSender console() { return console; }
    public World world(String name) { return worlds.get(name); }
    public List<World> worlds() { return new ArrayList<>(worlds.values()); }
    public Collection<Player> onlinePlayers() { return new ArrayList<>(online.values()); }
    public Collection<Entity> entities() { return new ArrayList<>(entities.values()); }
    public boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }
    public boolean isDefaultPermission(String permission) { return defaultPermissions.contains(permission); }

    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        else ops.remove(name.toLowerCase(Locale.ROOT));
    }

    public void addEntity(Entity entity) {
        if (entity instanceof Player) return;
        entities.put(entity.getUniqueId(), entity);
    }

    public void removeEntity(Entity entity) { entities.remove(entity.getUniqueId()); }

    public boolean isInWorld(Entity entity) {
        return entity instanceof Player p ? online.containsValue(p) : entities.get(entity.getUniqueId()) == entity;
    }

    public Entity findEntity(UUID id) {
        Entity entity = entities.get(id);
        return entity != null ? entity : findPlayer(id);
    }

    public Player findPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player findPlayer(String name, boolean exact) {
        if (name == null) return null;
        Player player = online.get(name.toLowerCase(Locale.ROOT));
        if (player != null || exact) return player;
        String prefix = name.toLowerCase(Locale.ROOT);
        // A partial name gives the first online player, in join order, whose name starts with it;
        // Bukkit's getPlayer instead picks the prefix match whose name is closest in length to the
        // given text.
        return online.values().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(prefix)).findFirst().orElse(null);
    }

    public OfflinePlayer offlinePlayer(UUID id, String name) {
        Player player = id != null ? findPlayer(id) : findPlayer(name, true);
        if (player != null) return player;
        if (id == null) id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new Offline(id, name);
    }

    public BossBar addBossBar(BossBar bar) {
        bossBars.add(bar);
        return bar;
    }

    // ---------------------------------------------------------------- commands

    /** Runs a command line for a sender: a plugin.yml command, else prints that the server ran it. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getPlugin() == null || !command.getPlugin().isEnabled()) {
            // A command no plugin.yml entry names is only echoed as run and gives false; a Paper
            // server would run its own command of that name or tell the sender the command is
            // unknown.
            print("[server] " + (sender instanceof Player p ? p.getName() + " ran: " : "ran: ") + line);
            return false;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            printError("[server] Unhandled exception executing command '" + line + "' in plugin " + command.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            // Completing the first word offers every plugin.yml command and alias with no
            // permission check and no built-in commands; Paper also lists its own commands and
            // leaves out those the sender may not use.
            return commands.keySet().stream().filter(c -> c.startsWith(parts[0].toLowerCase(Locale.ROOT))).sorted().collect(Collectors.toList());
        }
        Command command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) return List.of();
        try {
            List<String> result = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            return result == null ? List.of() : result;
        } catch (Throwable t) {
            printError("[server] Exception when " + sender.getName() + " attempted to tab complete " + line, t);
            return List.of();
        }
    }

    // ---------------------------------------------------------------- console lines

    private void handle(String rawLine) {
        String line = rawLine.stripLeading();
        if (line.isBlank()) return;
        String[] words = line.trim().split("\\s+");
        String rest = line.trim().contains(" ") ? line.trim().substring(line.trim().indexOf(' ') + 1).stripLeading() : "";
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> withPlayer(words[1], this::quit);
                case "op" -> {
                    setOp(words[1], true);
                    print("[server] Made " + words[1] + " a server operator");
                }
                case "vanish" -> withPlayer(words[1], this::vanish);
                case "as" -> withPlayer(words[1], p -> p.performCommand(after(rest, 1)));
                case "chat" -> withPlayer(words[1], p -> chat(p, after(rest, 1)));
                case "tab" -> tab(words[1], after(line.substring(line.indexOf(' ') + 1).stripLeading(), 1));
                case "inv" -> withPlayer(words[1], this::printInventory);
                case "click" -> withPlayer(words[1], p -> click(p, Integer.parseInt(words[2]), words.length > 3 ? words[3] : "left"));
                case "tp" -> withPlayer(words[1], p -> {
                    Location to = p.getLocation();
                    to.setX(Double.parseDouble(words[2]));
                    to.setY(Double.parseDouble(words[3]));
                    to.setZ(Double.parseDouble(words[4]));
                    move(p, to);
                });
                case "look" -> withPlayer(words[1], p -> {
                    Location to = p.getLocation();
                    to.setYaw(Float.parseFloat(words[2]));
                    to.setPitch(Float.parseFloat(words[3]));
                    move(p, to);
                });
                case "entities" -> printEntities();
                case "use" -> withPlayer(words[1], p -> withEntity(words[2], e -> pluginManager.callEvent(new PlayerInteractAtEntityEvent(p, e))));
                case "hit" -> withPlayer(words[1], p -> withEntity(words[2],
                        e -> pluginManager.callEvent(new EntityDamageByEntityEvent(p, e, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0))));
                case "bossbar" -> printBossBars();
                case "effects" -> printEffects();
                case "papi" -> papi(words[1], after(rest, 1));
                case "wait" -> {
                    long ticks = seconds(words[1]);
                    for (long i = 0; i < ticks && !stopped; i++) {
                        if (testMode) Thread.sleep(50);
                        scheduler.tick();
                    }
                }
                case "stop" -> stop();
                default -> dispatch(console, line.stripTrailing());
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            print("[server] Could not read the line '" + line.trim() + "': " + e.getMessage() + " (see README.md for the console lines)");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            printError("[server] The line '" + line.trim() + "' failed", t);
        }
    }

    /** Ticks of a `wait S` line (S seconds, decimals allowed). */
    private static long seconds(String s) { return Math.round(Double.parseDouble(s) * 20); }

    private static String after(String text, int words) {
        String s = text;
        for (int i = 0; i < words; i++) {
            int space = s.indexOf(' ');
            if (space < 0) return "";
            s = s.substring(space + 1);
        }
        return s;
    }

    private void withPlayer(String name, java.util.function.Consumer<Player> action) {
        Player player = findPlayer(name, true);
        if (player == null) print("[server] No player " + name + " is online");
        else action.accept(player);
    }

    private void withEntity(String idOrPrefix, java.util.function.Consumer<Entity> action) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities.values()) if (e.getUniqueId().toString().startsWith(idOrPrefix.toLowerCase(Locale.ROOT))) found.add(e);
        for (Player p : online.values()) if (p.getUniqueId().toString().startsWith(idOrPrefix.toLowerCase(Locale.ROOT))) found.add(p);
        if (found.size() == 1) action.accept(found.get(0));
        else print("[server] " + (found.isEmpty() ? "No entity" : found.size() + " entities") + " with an id starting with " + idOrPrefix);
    }

    private void join(String name) {
        if (findPlayer(name, true) != null) {
            print("[server] " + name + " is already online");
            return;
        }
        // Every joining player starts at the same fixed spot in the world named world, with
        // nothing restored; a real server puts a returning player back where they left and a new
        // one at the world spawn.
        Player player = new Player(name, new Location(worlds.get("world"), 0.5, World.GROUND_Y + 1, 0.5));
        online.put(name.toLowerCase(Locale.ROOT), player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game"));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) print("[server] " + plain(event.joinMessage()));
    }

    private void quit(Player player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game"));
        pluginManager.callEvent(event);
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        bossBars.forEach(bar -> bar.removePlayer(player));
        if (event.quitMessage() != null) print("[server] " + plain(event.quitMessage()));
    }

    private void vanish(Player player) {
        boolean vanished = player.getMetadata("vanished").stream().noneMatch(MetadataValue::asBoolean);
        player.removeMetadata("vanished", null);
        if (vanished) player.setMetadata("vanished", new FixedMetadataValue(null, true));
        print("[server] " + player.getName() + (vanished ? " is vanished" : " is no longer vanished"));
    }

    private void chat(Player player, String message) {
        // The chat event is built with its async flag false and fired on the calling thread; Paper
        // fires this event off the main thread, so listeners here never meet the asynchronous
        // case.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, player, message, new HashSet<>(online.values()));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) print("<" + player.getName() + "> " + event.getMessage());
    }

    private void tab(String who, String commandLine) {
        CommandSender sender = who.equalsIgnoreCase("console") ? console : findPlayer(who, true);
        if (sender == null) print("[server] No player " + who + " is online");
        else print(tabComplete(sender, commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).toString());
    }

    private void move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            print("[server] The move of " + player.getName() + " was cancelled");
            return;
        }
        Location l = event.getTo();
        player.setLocation(l);
        print(String.format(Locale.ROOT, "[server] %s is at %.2f %.2f %.2f (yaw %.1f, pitch %.1f)", player.getName(),
                l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch()));
    }

    private void printInventory(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        print(plain(top.title()));
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null) print("slot " + slot + ": " + describe(item));
        }
    }

    private static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) sb.append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.displayName() != null) sb.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta != null && meta.lore() != null) for (Component line : meta.lore()) sb.append(" | ").append(plain(line));
        if (meta instanceof SkullMeta skull && skull.getOwnerProfile() != null && skull.getOwnerProfile().getTextures().getSkin() != null) {
            sb.append(" skin=").append(skull.getOwnerProfile().getTextures().getSkin());
        }
        return sb.toString();
    }

    private void click(Player player, int slot, String type) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        if (slot < 0 || slot >= top.getSize()) {
            print("[server] Slot " + slot + " is outside the open inventory (size " + top.getSize() + ")");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, slot, ClickType.valueOf(type.toUpperCase(Locale.ROOT)));
        pluginManager.callEvent(event);
        // An allowed click just clears the slot and reports the item as taken; a real server moves
        // the item according to the click type, for example onto the cursor for a left click,
        // instead of removing it from the inventory.
        if (!event.isCancelled() && top.getItem(slot) != null) {
            print("[server] " + player.getName() + " took " + top.getItem(slot).getType() + " from slot " + slot);
            top.setItem(slot, null);
        }
    }

    private void printEntities() {
        if (entities.isEmpty()) print("(no entities)");
        for (Entity e : entities.values()) {
            Location l = e.getLocation();
            ItemStack helmet = e instanceof ArmorStand a ? a.getEquipment().getHelmet() : null;
            Map<String, Object> data = new TreeMap<>();
            e.getPersistentDataContainer().raw().forEach((k, v) -> data.put(k.toString(), v));
            print(String.format(Locale.ROOT, "%s %s %s %.2f %.2f %.2f name=\"%s\" helmet=%s data=%s", e.getUniqueId(), e.getType(),
                    l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), e.customName() == null ? "" : plain(e.customName()),
                    helmet == null ? Material.AIR : helmet.getType(), data));
        }
    }

    private void printBossBars() {
        boolean any = false;
        for (BossBar bar : bossBars) {
            if (!bar.isVisible()) continue;
            any = true;
            print("bossbar \"" + plain(bar.getTitle()) + "\" " + bar.getColor() + " " + bar.getStyle() + " players="
                    + bar.getPlayers().stream().map(Player::getName).collect(Collectors.toList()));
        }
        if (!any) print("(no boss bars)");
    }

    private void printEffects() {
        if (effects.isEmpty()) print("(no effects)");
        effects.forEach((name, count) -> print(name + " x" + count));
        effects.clear();
    }

    private void papi(String name, String text) {
        OfflinePlayer player = offlinePlayer(null, name);
        print(PlaceholderAPI.setPlaceholders(player, text));
    }

    // ---------------------------------------------------------------- saved entities

    private File entitiesFile() { return new File(new File(root, "world"), "entities.yml"); }

    private void saveEntities() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Entity e : entities.values()) {
            // Only armor stands are written to the file and read back at start; a real world keeps
            // every kind of non-player entity in its chunk data across restarts.
            if (!(e instanceof ArmorStand a)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            Location l = a.getLocation();
            m.put("uuid", a.getUniqueId().toString());
            m.put("world", l.getWorld().getName());
            m.put("location", List.of(l.getX(), l.getY(), l.getZ(), (double) l.getYaw(), (double) l.getPitch()));
            if (a.customName() != null) m.put("name", MiniMessage.miniMessage().serialize(a.customName()));
            m.put("nameVisible", a.isCustomNameVisible());
            m.put("flags", Map.of("visible", a.isVisible(), "gravity", a.isGravity(), "small", a.isSmall(), "marker", a.isMarker(),
                    "invulnerable", a.isInvulnerable()));
            ItemStack helmet = a.getEquipment().getHelmet();
            if (helmet != null) {
                Map<String, Object> h = new LinkedHashMap<>();
                h.put("type", helmet.getType().name());
                if (helmet.getItemMeta() instanceof SkullMeta skull && skull.getOwnerProfile() != null
                        && skull.getOwnerProfile().getTextures().getSkin() != null) {
                    h.put("skin", skull.getOwnerProfile().getTextures().getSkin().toString());
                }
                m.put("helmet", h);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            a.getPersistentDataContainer().raw().forEach((k, v) -> data.put(k.toString(), v));
            m.put("data", data);
            list.add(m);
        }
        File file = entitiesFile();
        file.getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(list, out);
        } catch (IOException e) {
            printError("[server] Could not save " + file, e);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadEntities() {
        File file = entitiesFile();
        if (!file.isFile()) return;
        List<Map<String, Object>> list;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            list = new Yaml().load(in);
        } catch (IOException e) {
            printError("[server] Could not read " + file, e);
            return;
        }
        Map<org.bukkit.Chunk, List<Entity>> byChunk = new LinkedHashMap<>();
        for (Map<String, Object> m : list == null ? List.<Map<String, Object>>of() : list) {
            World world = worlds.get(String.valueOf(m.get("world")));
            if (world == null) continue;
            List<Number> p = (List<Number>) m.get("location");
            ArmorStand a = new ArmorStand(UUID.fromString(String.valueOf(m.get("uuid"))),
                    new Location(world, p.get(0).doubleValue(), p.get(1).doubleValue(), p.get(2).doubleValue(), p.get(3).floatValue(), p.get(4).floatValue()));
            if (m.get("name") != null) a.customName(MiniMessage.miniMessage().deserialize(String.valueOf(m.get("name"))));
            a.setCustomNameVisible(Boolean.TRUE.equals(m.get("nameVisible")));
            Map<String, Boolean> flags = (Map<String, Boolean>) m.getOrDefault("flags", Map.of());
            a.setVisible(flags.getOrDefault("visible", true));
            a.setGravity(flags.getOrDefault("gravity", true));
            a.setSmall(flags.getOrDefault("small", false));
            a.setMarker(flags.getOrDefault("marker", false));
            a.setInvulnerable(flags.getOrDefault("invulnerable", false));
            Map<String, Object> h = (Map<String, Object>) m.get("helmet");
            if (h != null) {
                ItemStack helmet = new ItemStack(Material.valueOf(String.valueOf(h.get("type"))));
                if (h.get("skin") != null && helmet.getItemMeta() instanceof SkullMeta skull) {
                    PlayerProfile profile = new PlayerProfile(UUID.randomUUID(), "star");
                    try {
                        profile.getTextures().setSkin(new URL(String.valueOf(h.get("skin"))));
                    } catch (java.net.MalformedURLException ignored) {
                    }
                    skull.setOwnerProfile(profile);
                    helmet.setItemMeta(skull);
                }
                a.getEquipment().setHelmet(helmet);
            }
            Map<String, Object> data = (Map<String, Object>) m.getOrDefault("data", Map.of());
            data.forEach((k, v) -> a.getPersistentDataContainer().raw().put(NamespacedKey.fromString(k), v));
            addEntity(a);
            byChunk.computeIfAbsent(a.getChunk(), c -> new ArrayList<>()).add(a);
        }
        // EntitiesLoadEvent fires once per chunk that holds a saved stand, all during start-up; a
        // real server fires it whenever a chunk's entities load, including again after the chunk
        // was unloaded.
        byChunk.forEach((chunk, list2) -> pluginManager.callEvent(new EntitiesLoadEvent(chunk, list2)));
        scheduler.runDue();
    }
}
