/*
 * Keeps active events in the active_events table through SqlSupport, one row per event id. The
 * table is created in the constructor, when the container builds this component. save is an
 * upsert, so saving an existing id overwrites its start time, expiry and count.
 */
package net.zenvanor.fallingstars.database;

import java.util.List;

import net.zenvanor.vinject.annotation.component.Component;

@Component
public class ActiveEventRepository {

    public ActiveEventRepository() {
        SqlSupport.execute("CREATE TABLE IF NOT EXISTS active_events (eventId TEXT PRIMARY KEY, startTime INTEGER, "
                + "expiry INTEGER, spawnedCount INTEGER)");
    }

    public List<ActiveEvent> findAll() {
        return SqlSupport.query("SELECT * FROM active_events", ActiveEvent.class);
    }

    public ActiveEvent findByEventId(String eventId) {
        List<ActiveEvent> rows = SqlSupport.query("SELECT * FROM active_events WHERE eventId = ?", ActiveEvent.class, eventId);
        // No row gives null. eventId is the primary key, so at most one row matches.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void save(ActiveEvent activeEvent) {
        // Upsert on the primary key: for an existing id the other three columns are replaced, so
        // there is still one row per event.
        SqlSupport.execute("INSERT INTO active_events (eventId, startTime, expiry, spawnedCount) VALUES (?, ?, ?, ?) "
                        + "ON CONFLICT(eventId) DO UPDATE SET startTime = excluded.startTime, expiry = excluded.expiry, "
                        + "spawnedCount = excluded.spawnedCount",
                activeEvent.getEventId(), activeEvent.getStartTime(), activeEvent.getExpiry(), activeEvent.getSpawnedCount());
    }

    public void delete(ActiveEvent activeEvent) {
        deleteByEventId(activeEvent.getEventId());
    }

    public void deleteByEventId(String eventId) {
        SqlSupport.execute("DELETE FROM active_events WHERE eventId = ?", eventId);
    }

    /**
     * Empties the table but keeps it.
     */
    public void deleteAll() {
        SqlSupport.execute("DELETE FROM active_events");
    }

    /**
     * Passes any SQL straight to SqlSupport, with args as the query parameters and rows mapped to
     * the given type.
     */
    public <T> List<T> query(String sql, Class<T> type, Object... args) {
        return SqlSupport.query(sql, type, args);
    }
}
