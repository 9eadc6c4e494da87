/*
 * Captures a player's next chat message for a callback. promptPlayer stores the callback by player
 * id; the chat listener removes it, cancels the message and runs the callback on the main thread;
 * quitting drops any pending prompt. The listener registers itself on the first prompt, and again
 * whenever the plugin instance has changed, dropping prompts from the old one.
 */
package net.zenvanor.fallingstars.core.spi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.zenvanor.fallingstars.core.VortexPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands a player's next chat line to a callback instead of the chat.
 */
public final class ChatPrompts implements Listener {

    /**
     * A concurrent map, because chat events arrive on async threads while prompts are added from
     * other threads.
     */
    private static final Map<UUID, Consumer<String>> PROMPTS = new ConcurrentHashMap<>();

    private static VortexPlugin registeredFor;

    private ChatPrompts() {
    }

    /**
     * The player's next chat line goes to {@code callback}, run on the main thread; a newer prompt replaces this one.
     */
    public static void promptPlayer(Player player, Consumer<String> callback) {
        registerListener();
        PROMPTS.put(player.getUniqueId(), callback);
    }

    private static synchronized void registerListener() {
        VortexPlugin plugin = VortexPlugin.getInstance();
        // Compared by identity: for a new plugin instance the listener is registered again and
        // stale prompts are cleared.
        if (registeredFor == plugin) return;
        PROMPTS.clear();
        Bukkit.getPluginManager().registerEvents(new ChatPrompts(), plugin);
        registeredFor = plugin;
    }

    @EventHandler
    @SuppressWarnings("deprecation")
    public void onChat(AsyncPlayerChatEvent event) {
        // remove is atomic, so a prompt is answered by one chat line at most.
        Consumer<String> callback = PROMPTS.remove(event.getPlayer().getUniqueId());
        if (callback == null) return;

        // The cancelled line is not broadcast to chat.
        event.setCancelled(true);
        String message = event.getMessage();
        // The chat event is async, so the callback is moved to the server thread, where the Bukkit
        // API may be used.
        Bukkit.getScheduler().runTask(VortexPlugin.getInstance(), () -> callback.accept(message));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        PROMPTS.remove(event.getPlayer().getUniqueId());
    }
}
