/*
 * Loads lang.yml into a nested map and sends messages from it by dotted key. load copies the
 * bundled default only when the file is missing, so edits survive. It swaps in the new map in one
 * volatile write, so a sender on any thread sees either all the old messages or all the new ones.
 * send looks the key up through the nested maps, fills the placeholders as plain text and sends
 * each line as MiniMessage.
 */
package net.zenvanor.fallingstars.core.text.lang;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.zenvanor.fallingstars.core.text.MiniMessagePlaceholder;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Messages from lang.yml in the data folder, addressed by dotted keys ("Command.Top.Header").
 */
public final class Lang {

    private static final String FILE_NAME = "lang.yml";

    /**
     * Starts empty, so send before the first load echoes keys back.
     */
    private static volatile Map<?, ?> messages = Map.of();

    private Lang() {
    }

    /**
     * Saves the default lang.yml on first start and (re)reads it.
     */
    public static void load(JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), FILE_NAME);
        if (!file.exists()) {
            plugin.saveResource(FILE_NAME, false);
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            // An empty file, or one whose top level isn't a mapping, leaves no messages.
            messages = loaded instanceof Map<?, ?> map ? map : Map.of();
        } catch (IOException | YAMLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not read " + FILE_NAME, e);
        }
    }

    /**
     * Sends the message at {@code key}; a list value is sent line by line, a missing key sends the key itself.
     */
    public static void send(CommandSender sender, String key, MiniMessagePlaceholder... placeholders) {
        Object message = get(key);
        if (message == null) {
            sender.sendMessage(Component.text(key));
            return;
        }

        TagResolver.Builder resolver = TagResolver.builder();
        for (MiniMessagePlaceholder placeholder : placeholders) {
            // Placeholder names are lower-cased, so one named PLAYER fills <player>. Values go in
            // unparsed, so tags inside them show as text.
            resolver.resolver(Placeholder.unparsed(placeholder.name().toLowerCase(Locale.ROOT), String.valueOf(placeholder.value())));
        }
        TagResolver tags = resolver.build();

        // A non-list value, such as a number, is sent as a single line through String.valueOf.
        List<?> lines = message instanceof List<?> list ? list : List.of(message);
        for (Object line : lines) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize(String.valueOf(line), tags));
        }
    }

    private static Object get(String key) {
        Object node = messages;
        for (String part : key.split("\\.")) {
            // Stops at anything that isn't a map: for Command.Top.Header, a string at Command.Top
            // gives null.
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(part);
        }
        // A key that names a whole section returns that map, which send then prints through
        // String.valueOf.
        return node;
    }
}
