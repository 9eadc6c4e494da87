/*
 * Stores the stars each player collected in the SQLite table player_data, one row per player and
 * star type, and answers totals, single rows and top-10 lists from it. Every write goes straight
 * to the database through SqlSupport and then drops that player's cache entry, so the next cached
 * read loads all of that player's rows again. Names of players seen this session are kept in
 * memory so setCollectedStars can fill lastKnownName without a Player. resetDatabase also empties
 * the event trigger history through the injected repository and event manager.
 */
package net.zenvanor.fallingstars.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;

import org.bukkit.entity.Player;

@Component
public class PlayerDataManager {

    /**
     * Both injected collaborators are used only by resetDatabase.
     */
    @Inject
    private PlayerEventDataManager playerEventDataManager;

    @Inject
    private PlayerEventDataRepository playerEventDataRepository;

    /** Per player: star type -> row. Filled by the "Cached" reads, dropped on every write for that player. */
    private final Map<UUID, Map<String, PlayerData>> cache = new ConcurrentHashMap<>();

    /** Names of players seen this session, for rows written without a Player at hand. */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();

    /**
     * The composite primary key (uuid, starType) is what the ON CONFLICT clauses of the writes
     * below rely on.
     */
    public PlayerDataManager() {
        SqlSupport.execute("CREATE TABLE IF NOT EXISTS player_data (uuid TEXT, starType TEXT, collected INTEGER, "
                + "lastKnownName TEXT, PRIMARY KEY (uuid, starType))");
    }

    /**
     * A first star of a type inserts collected 1; on conflict only collected grows (4 becomes 5),
     * and the stored name is left as it was.
     */
    public void incrementCollectedStars(Player player, String starType) {
        SqlSupport.execute("INSERT INTO player_data (uuid, starType, collected, lastKnownName) VALUES (?, ?, 1, ?) "
                        + "ON CONFLICT(uuid, starType) DO UPDATE SET collected = collected + 1",
                player.getUniqueId().toString(), starType, player.getName());
        // Needed after the upsert: it writes the current name to every row of the player, and it
        // is the step that drops this player's cache.
        updatePlayerName(player);
    }

    /**
     * Overwrites the count with amount as given, with no range check. A new row takes its name
     * from this session's names map, otherwise from any other row of the same uuid, otherwise
     * null. A count of 0 is stored but left out of the top lists.
     */
    public void setCollectedStars(UUID uuid, String starType, int amount) {
        SqlSupport.execute("INSERT INTO player_data (uuid, starType, collected, lastKnownName) VALUES (?, ?, ?, "
                        + "COALESCE(?, (SELECT lastKnownName FROM player_data WHERE uuid = ? AND lastKnownName IS NOT NULL LIMIT 1))) "
                        + "ON CONFLICT(uuid, starType) DO UPDATE SET collected = excluded.collected",
                uuid.toString(), starType, amount, names.get(uuid), uuid.toString());
        cache.remove(uuid);
    }

    /**
     * Deleting a row that does not exist changes nothing, but the cache is still dropped.
     */
    public void resetCollectedStars(UUID uuid, String starType) {
        SqlSupport.execute("DELETE FROM player_data WHERE uuid = ? AND starType = ?", uuid.toString(), starType);
        cache.remove(uuid);
    }

    public void resetAllCollectedStars(UUID uuid) {
        SqlSupport.execute("DELETE FROM player_data WHERE uuid = ?", uuid.toString());
        cache.remove(uuid);
    }

    /**
     * Empties the collected stars and the event trigger history of every player.
     */
    public void resetDatabase() {
        SqlSupport.execute("DELETE FROM player_data");
        playerEventDataRepository.deleteAll();
        // The event cache is cleared after the table is emptied; otherwise getEventData would keep
        // returning deleted rows from memory.
        playerEventDataManager.clearCache();
        cache.clear();
    }

    /**
     * The name is recorded even if the player has no rows yet, so a later setCollectedStars can
     * use it.
     */
    public void updatePlayerName(Player player) {
        names.put(player.getUniqueId(), player.getName());
        SqlSupport.execute("UPDATE player_data SET lastKnownName = ? WHERE uuid = ?", player.getName(), player.getUniqueId().toString());
        cache.remove(player.getUniqueId());
    }

    /**
     * Reads the database on every call, without using or filling the cache, and the future is
     * already complete on return.
     */
    public CompletableFuture<Integer> getTotalStars(UUID uuid) {
        return CompletableFuture.completedFuture(sum(load(uuid)));
    }

    /**
     * @param starType a star id, or null for the stars of all types summed per player
     * @return the top 10 players by collected stars, highest first; players with none are left out
     */
    public List<PlayerData> getTopCollected(String starType) {
        // Rows are summed per uuid, so (A, fire, 3) and (A, ice, 2) give one entry for A with 5;
        // starType is not selected and stays null, and the name is the largest lastKnownName among
        // the player's rows.
        if (starType == null) {
            return SqlSupport.query("SELECT uuid, SUM(collected) AS collected, MAX(lastKnownName) AS lastKnownName "
                    + "FROM player_data GROUP BY uuid HAVING SUM(collected) > 0 "
                    + "ORDER BY collected DESC, lastKnownName ASC LIMIT 10", PlayerData.class);
        }
        return SqlSupport.query("SELECT * FROM player_data WHERE starType = ? AND collected > 0 "
                + "ORDER BY collected DESC, lastKnownName ASC LIMIT 10", PlayerData.class, starType);
    }

    /**
     * An unknown player gives 0, and the empty map loaded for them is cached as well.
     */
    public int getCachedTotalStars(UUID uuid) {
        return sum(cached(uuid));
    }

    /**
     * Null when the player has no row for that type.
     */
    public PlayerData getCachedPlayerData(UUID uuid, String starType) {
        return cached(uuid).get(starType);
    }

    private Map<String, PlayerData> cached(UUID uuid) {
        // load runs only when the uuid is absent, and its database query runs inside the map's
        // compute step.
        return cache.computeIfAbsent(uuid, this::load);
    }

    /**
     * Keyed by starType; the primary key allows one row per type.
     */
    private Map<String, PlayerData> load(UUID uuid) {
        Map<String, PlayerData> rows = new HashMap<>();
        for (PlayerData data : SqlSupport.query("SELECT * FROM player_data WHERE uuid = ?", PlayerData.class, uuid.toString())) {
            rows.put(data.getStarType(), data);
        }
        return rows;
    }

    private static int sum(Map<String, PlayerData> rows) {
        return rows.values().stream().mapToInt(PlayerData::getCollected).sum();
    }
}
