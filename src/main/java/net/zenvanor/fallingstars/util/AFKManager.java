/*
 * Records each player's last activity time on join and on qualifying movement, and isAFK compares
 * that time with the configured AFK time, which is read and parsed on every call. Position and
 * look changes count as activity only when the matching config switch is on. Entries are removed
 * on quit.
 */
package net.zenvanor.fallingstars.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.zenvanor.fallingstars.config.FallingStarConfig;
import net.zenvanor.fallingstars.core.vinject.annotation.RegisterListener;
import net.zenvanor.vinject.annotation.Inject;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Tracks the last activity of every player (Settings.AFK of config.yml).
 */
@RegisterListener
public class AFKManager implements Listener {

    @Inject
    private FallingStarConfig fallingStarConfig;

    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();

    /**
     * An AFK time of 0, or text that does not parse, means no player is ever AFK. With "5m" the
     * limit is 300000 ms, so a player last active 301000 ms ago is AFK.
     */
    public boolean isAFK(Player player) {
        long afkMillis = TimeUtils.parseTimeToMillis(fallingStarConfig.getAfkTime());
        if (afkMillis <= 0) return false;
        long now = System.currentTimeMillis();
        // A player with no record yet, such as one online before the listener ran, starts counting
        // from this call.
        long last = lastActivity.computeIfAbsent(player.getUniqueId(), uuid -> now);
        return now - last >= afkMillis;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        lastActivity.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing the entry keeps the map to online players.
        lastActivity.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // The event can carry no destination.
        if (to == null) return;

        // Exact comparisons, so any change in position or head rotation counts.
        boolean moved = from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ();
        boolean looked = from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch();
        if ((moved && fallingStarConfig.isAfkDetectMove()) || (looked && fallingStarConfig.isAfkDetectLook())) {
            lastActivity.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        }
    }
}
