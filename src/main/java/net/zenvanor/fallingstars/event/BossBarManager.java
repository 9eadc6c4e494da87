/*
 * Drives one shared boss bar for all online players from the random-spawn setting and the
 * currently active events. A timer task calls update about once a second. Each pass rebuilds the
 * map of enabled bar configs and hides the bar when the feature is off or nothing is active.
 * Otherwise it picks one entry, rotating through them when rolling is on, and writes its title,
 * color and style. The bar, rotation index and seconds counter carry over between passes, and
 * players who join while the bar is visible are added to it.
 */
package net.zenvanor.fallingstars.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.ChatColor;
import net.zenvanor.fallingstars.VortexFallingStars;
import net.zenvanor.fallingstars.config.BossBarConfig;
import net.zenvanor.fallingstars.config.FallingStarConfig;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.annotation.lifecycle.OnDestroy;
import net.zenvanor.vinject.annotation.lifecycle.PostConstruct;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

@Component
public class BossBarManager implements Listener {

    @Inject
    private VortexFallingStars plugin;
    @Inject
    private FallingStarConfig fallingStarConfig;
    @Inject
    private EventManager eventManager;
    @Inject
    private EventDirectory eventDirectory;

    private BossBar bossBar;
    /**
     * Rebuilt from scratch on every update pass, keyed by event id or by the reserved key
     * global_random.
     */
    private final Map<String, BossBarConfig> activeBossBarConfigs = new ConcurrentHashMap<>();
    private final AtomicInteger currentIndex = new AtomicInteger(0);
    /**
     * Counts update passes since the last rotation; each pass is about one second, so an interval
     * of 5 advances the bar on the fifth pass.
     */
    private int secondsSinceLastRotation = 0;

    @PostConstruct
    private void init() {
        bossBar = Bukkit.createBossBar("", BarColor.PURPLE, BarStyle.SOLID);
        bossBar.setVisible(false);

        // Registers onJoin so that players joining later see a bar that is already showing.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Main update loop (every second)
        Bukkit.getScheduler().runTaskTimer(plugin, this::update, 20L, 20L);
    }

    @OnDestroy
    private void cleanup() {
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar.setVisible(false);
        }
    }

    private void update() {
        if (!fallingStarConfig.isBossBarEnabled()) {
            if (bossBar.isVisible()) bossBar.setVisible(false);
            return;
        }

        refreshActiveConfigs();

        if (activeBossBarConfigs.isEmpty()) {
            if (bossBar.isVisible()) bossBar.setVisible(false);
            return;
        }

        // Players are attached only when the bar turns from hidden to visible; while it stays
        // visible, onJoin adds newcomers.
        if (!bossBar.isVisible()) {
            bossBar.setVisible(true);
            for (Player player : Bukkit.getOnlinePlayers()) {
                bossBar.addPlayer(player);
            }
        }

        // Snapshot in the map's iteration order, which is not insertion order; the rotation index
        // points into this list.
        List<Map.Entry<String, BossBarConfig>> entries = new ArrayList<>(activeBossBarConfigs.entrySet());

        // Global Rolling Logic
        if (fallingStarConfig.isBossBarRollingEnabled() && entries.size() > 1) {
            secondsSinceLastRotation++;

            if (secondsSinceLastRotation >= fallingStarConfig.getBossBarRollingIntervalSeconds()) {
                secondsSinceLastRotation = 0;
                currentIndex.set((currentIndex.get() + 1) % entries.size());
            }
        } else {
            currentIndex.set(0);
        }

        int index = currentIndex.get();
        // Guards against the list shrinking between passes, e.g. index 2 when an event has ended
        // and only 2 entries remain.
        if (index >= entries.size()) {
            index = 0;
            currentIndex.set(0);
        }

        Map.Entry<String, BossBarConfig> currentEntry = entries.get(index);
        applyConfig(currentEntry.getKey(), currentEntry.getValue());
    }

    private void refreshActiveConfigs() {
        // Clearing first means ended events and disabled bars drop out on the next pass.
        activeBossBarConfigs.clear();

        // Global Random Spawn
        if (fallingStarConfig.isRandomSpawnEnabled() && fallingStarConfig.getRandomSpawnBossBar().isEnabled()) {
            activeBossBarConfigs.put("global_random", fallingStarConfig.getRandomSpawnBossBar());
        }

        // Active Events
        Map<String, Long> activeEvents = eventManager.getActiveEvents();
        for (String eventId : activeEvents.keySet()) {
            EventEntry event = eventDirectory.getEvent(eventId);
            // Ids the directory does not know are skipped rather than failing the pass.
            if (event != null && event.getBossBar().isEnabled()) {
                activeBossBarConfigs.put(eventId, event.getBossBar());
            }
        }
    }

    private void applyConfig(String id, BossBarConfig config) {
        String title = config.getTitle();
        if (title.contains("<end>")) {
            if (id.equals("global_random")) {
                // Random spawn has no end timer
                title = title.replace("<end>", "");
            } else {
                // The active-events value is treated as an expiry in epoch milliseconds; a missing
                // id yields -1 and blanks the placeholder.
                long expiry = eventManager.getActiveEvents().getOrDefault(id, -1L);
                if (expiry > 0) {
                    long remaining = expiry - System.currentTimeMillis();
                    // Clamped so an expiry that has just passed shows zero rather than a negative
                    // time.
                    if (remaining < 0) remaining = 0;
                    title = title.replace("<end>", formatTime(remaining, config.getTimeFormat()));
                } else {
                    title = title.replace("<end>", "");
                }
            }
        }

        bossBar.setTitle(translate(title));
        try {
            // Unknown or null names fall back to PURPLE and SOLID, since any exception from
            // toUpperCase or valueOf is caught.
            bossBar.setColor(BarColor.valueOf(config.getColor().toUpperCase()));
        } catch (Exception ignored) { bossBar.setColor(BarColor.PURPLE); }

        try {
            bossBar.setStyle(BarStyle.valueOf(config.getStyle().toUpperCase()));
        } catch (Exception ignored) { bossBar.setStyle(BarStyle.SOLID); }
    }

    private String translate(String text) {
        if (text == null) return "";
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Splits millis into days, hours, minutes and seconds, then substitutes tokens longest first
     * so mm is not consumed as two m tokens; 90500 ms with mm:ss gives 1 minute 30 seconds,
     * rendered 01:30.
     */
    private String formatTime(long millis, String format) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds %= 60;
        long hours = minutes / 60;
        minutes %= 60;
        long days = hours / 24;
        hours %= 24;

        String result = format;
        result = result.replace("dd", String.format("%02d", days));
        result = result.replace("d", String.valueOf(days));
        result = result.replace("HH", String.format("%02d", hours));
        result = result.replace("H", String.valueOf(hours));
        result = result.replace("mm", String.format("%02d", minutes));
        result = result.replace("m", String.valueOf(minutes));
        result = result.replace("ss", String.format("%02d", seconds));
        result = result.replace("s", String.valueOf(seconds));
        return result;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // While hidden, no one is added here; the next show in update adds everyone online.
        if (bossBar.isVisible()) {
            bossBar.addPlayer(event.getPlayer());
        }
    }

    /**
     * Setters let the dependencies be supplied without the injector.
     */
    public void setPlugin(VortexFallingStars plugin) { this.plugin = plugin; }
    public void setFallingStarConfig(FallingStarConfig fallingStarConfig) { this.fallingStarConfig = fallingStarConfig; }
    public void setEventManager(EventManager eventManager) { this.eventManager = eventManager; }
    public void setEventDirectory(EventDirectory eventDirectory) { this.eventDirectory = eventDirectory; }
}
