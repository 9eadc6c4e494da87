/*
 * Reads and writes player_event_data, one row per player and event id, through SqlSupport. The
 * table is created when the component is constructed, before find or save can run.
 */
package net.zenvanor.fallingstars.database;

import java.util.List;
import java.util.UUID;

import net.zenvanor.vinject.annotation.component.Component;

@Component
public class PlayerEventDataRepository {

    public PlayerEventDataRepository() {
        SqlSupport.execute("CREATE TABLE IF NOT EXISTS player_event_data (uuid TEXT, eventId TEXT, lastTrigger INTEGER, "
                + "totalTriggers INTEGER, dailyTriggers INTEGER, lastTriggerDate TEXT, PRIMARY KEY (uuid, eventId))");
    }

    public PlayerEventData find(UUID uuid, String eventId) {
        List<PlayerEventData> rows = SqlSupport.query("SELECT * FROM player_event_data WHERE uuid = ? AND eventId = ?",
                PlayerEventData.class, uuid.toString(), eventId);
        // uuid and eventId form the primary key, so there is at most one row; none gives null.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * All four value columns are replaced on conflict, so the caller must pass the full state, as
     * the manager does by reading, changing and saving the same object.
     */
    public void save(PlayerEventData data) {
        SqlSupport.execute("INSERT INTO player_event_data (uuid, eventId, lastTrigger, totalTriggers, dailyTriggers, lastTriggerDate) "
                        + "VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT(uuid, eventId) DO UPDATE SET lastTrigger = excluded.lastTrigger, "
                        + "totalTriggers = excluded.totalTriggers, dailyTriggers = excluded.dailyTriggers, "
                        + "lastTriggerDate = excluded.lastTriggerDate",
                data.getUuid().toString(), data.getEventId(), data.getLastTrigger(), data.getTotalTriggers(),
                data.getDailyTriggers(), data.getLastTriggerDate());
    }

    public void deleteAll() {
        SqlSupport.execute("DELETE FROM player_event_data");
    }

    /**
     * For void.class as type the statement is only executed and an empty list is returned.
     */
    public <T> List<T> query(String sql, Class<T> type, Object... args) {
        return SqlSupport.query(sql, type, args);
    }
}
