/*
 * Exposes falling-star statistics and event state as PlaceholderAPI placeholders under the
 * fallingstars identifier. Once injection has filled the player data and event managers, init
 * registers the expansion. onRequest then tests each placeholder suffix against a fixed series of
 * prefixes, in order. It reads cached per-player totals, per-type counts, event activity and
 * ranked leaderboard entries. Suffixes that match no prefix return null.
 */
package net.zenvanor.fallingstars.hook;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.zenvanor.fallingstars.database.PlayerData;
import net.zenvanor.fallingstars.database.PlayerDataManager;
import net.zenvanor.fallingstars.event.EventManager;
import net.zenvanor.vinject.annotation.Conditional;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.annotation.lifecycle.PostConstruct;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

@Component
@Conditional(classes = PlaceholderExpansion.class)
public class FallingStarsExpansion extends PlaceholderExpansion {

    @Inject
    private PlayerDataManager playerDataManager;

    @Inject
    private EventManager eventManager;

    /**
     * Runs after injection, so registration happens only once both managers are set.
     */
    @PostConstruct
    private void init() {
        register();
    }

    @Override
    public @NotNull String getIdentifier() {
        return "fallingstars";
    }

    @Override
    public @NotNull String getAuthor() {
        return "NebulaWorks";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.0.0";
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A null player yields an empty string rather than null, so the placeholder still resolves
        // to nothing.
        if (player == null) return "";

        // startsWith means any suffix beginning with total_collected, such as total_collected_x,
        // also prints the overall total.
        if (params.equalsIgnoreCase("collected") || params.startsWith("total_collected") || params.equalsIgnoreCase("collected_total")) {
            return String.valueOf(playerDataManager.getCachedTotalStars(player.getUniqueId()));
        }

        // This check must come before the shorter collected_ prefix, which would otherwise read
        // collected_type_gold as type type_gold. A missing record prints 0.
        if (params.startsWith("collected_type_")) {
            String type = params.substring("collected_type_".length());
            PlayerData data = playerDataManager.getCachedPlayerData(player.getUniqueId(), type);
            return data != null ? String.valueOf(data.getCollected()) : "0";
        }

        if (params.startsWith("collected_")) {
            String type = params.substring("collected_".length());
            PlayerData data = playerDataManager.getCachedPlayerData(player.getUniqueId(), type);
            return data != null ? String.valueOf(data.getCollected()) : "0";
        }

        // event_active_ and is_event_active_ are aliases, and both print true or false.
        if (params.startsWith("event_active_")) {
            String eventId = params.substring("event_active_".length());
            return String.valueOf(eventManager.isEventActive(eventId));
        }

        if (params.startsWith("is_event_active_")) {
            String eventId = params.substring("is_event_active_".length());
            return String.valueOf(eventManager.isEventActive(eventId));
        }

        // Ranks are 1-based, so top_name_1 reads index 0. With two entries, top_name_3 gives N/A.
        // A non-numeric suffix also gives N/A, because rank turns it into 0.
        if (params.startsWith("top_name_")) {
            int rank = rank(params.substring("top_name_".length()));
            List<PlayerData> top = playerDataManager.getTopCollected(null);
            if (top == null || rank < 1 || top.size() < rank) return "N/A";
            PlayerData data = top.get(rank - 1);
            String name = data.getLastKnownName();
            return name != null ? name : "Unknown";
        }

        if (params.startsWith("top_collected_")) {
            int rank = rank(params.substring("top_collected_".length()));
            List<PlayerData> top = playerDataManager.getTopCollected(null);
            // Out-of-range ranks print 0 here instead of N/A.
            if (top == null || rank < 1 || top.size() < rank) return "0";
            return String.valueOf(top.get(rank - 1).getCollected());
        }

        // null tells PlaceholderAPI the placeholder is unknown.
        return null;
    }

    /** The rank a top placeholder names, 0 for a suffix that is no number. */
    private static int rank(String text) {
        // Negative numbers parse normally and are then rejected by the rank < 1 checks.
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setPlayerDataManager(PlayerDataManager playerDataManager) { this.playerDataManager = playerDataManager; }

    public void setEventManager(EventManager eventManager) { this.eventManager = eventManager; }
}
