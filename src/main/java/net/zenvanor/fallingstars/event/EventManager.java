/*
 * Runs timed falling-star events. A one-second asynchronous loop reads each enabled event's
 * in-memory status and decides when it spawns stars: on a jittered interval, as an even drip
 * across a window, or all at start for TIMER events. Each path builds a list of star entries
 * through getStarsToSpawn or pickStar and chooses a base location. It then passes every star to
 * spawnStarAt, which moves to the main thread, finds ground and hands off to FallingStarManager.
 * Spawn counts are atomic counters shared by the loop and scheduled tasks and are mirrored to the
 * active_events table. PLAYER events also check per-player cooldowns and limits.
 */
package net.zenvanor.fallingstars.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Data;

import net.zenvanor.fallingstars.VortexFallingStars;
import net.zenvanor.fallingstars.config.FallingStarConfig;
import net.zenvanor.fallingstars.config.FallingStarDirectory;
import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.fallingstars.config.SelectionMethod;
import net.zenvanor.fallingstars.core.hooks.internal.ReloadHook;
import net.zenvanor.fallingstars.core.vinject.annotation.RegisterReloadHook;
import net.zenvanor.fallingstars.database.ActiveEvent;
import net.zenvanor.fallingstars.database.ActiveEventRepository;
import net.zenvanor.fallingstars.database.PlayerEventData;
import net.zenvanor.fallingstars.database.PlayerEventDataManager;
import net.zenvanor.fallingstars.database.PlayerEventDataRepository;
import net.zenvanor.fallingstars.hook.VanishHook;
import net.zenvanor.fallingstars.hook.WorldGuardHook;
import net.zenvanor.fallingstars.star.FallingStar;
import net.zenvanor.fallingstars.star.FallingStarManager;
import net.zenvanor.fallingstars.util.AFKManager;
import net.zenvanor.fallingstars.util.TimeUtils;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.OptionalDependency;
import net.zenvanor.vinject.annotation.lifecycle.PostConstruct;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Registered as a reload hook so that a config reload restarts or stops the processing loop
 * through onReload.
 */
@RegisterReloadHook
public class EventManager implements ReloadHook {

    @Inject
    private VortexFallingStars plugin;

    @Inject
    private EventDirectory eventDirectory;

    @Inject
    private FallingStarManager fallingStarManager;

    @Inject
    private FallingStarDirectory fallingStarDirectory;

    @Inject
    private FallingStarConfig fallingStarConfig;

    /**
     * May be null when the optional dependency is absent, so every use below checks it first.
     */
    @Inject
    @OptionalDependency
    private WorldGuardHook worldGuardHook;

    @Inject
    private AFKManager afkManager;

    @Inject
    private VanishHook vanishHook;

    @Inject
    private ActiveEventRepository activeEventRepository;

    @Inject
    private PlayerEventDataManager playerEventDataManager;

    @Inject
    private PlayerEventDataRepository playerEventDataRepository;


    /**
     * Lombok generates getters and setters for the non-final fields. It also adds an all-fields
     * constructor beside the three-argument one used here.
     */
    @Data
    @AllArgsConstructor
    private static class EventStatus {
        /**
         * Epoch milliseconds; an event whose start is in the future is held until the clock passes
         * it.
         */
        private long startTime;
        /**
         * Epoch milliseconds; zero or negative means the event never expires (startEvent stores -1
         * for no duration).
         */
        private long expiry;
        /**
         * Stars actually spawned for this event, incremented only in trackStar after
         * FallingStarManager returns a star.
         */
        private final AtomicInteger spawnedCount;
        /**
         * Drip slots handed out by processDripEvent. Failed spawns decrement it, so the slot is
         * scheduled again on a later tick.
         */
        private final AtomicInteger scheduledCount;
        /**
         * Zero on creation, so the first interval check after start is already due.
         */
        private long lastProcessTime;
        /**
         * Zero means no delay has been rolled yet; the loop calls calculateNextDelay before
         * comparing.
         */
        private long nextTriggerDelay;
        /**
         * Per star id spawn counts, read by spawnsLeft and isEventDepleted to enforce each star's
         * max spawns.
         */
        private final Map<String, AtomicInteger> starSpawns;

        public EventStatus(long startTime, long expiry, AtomicInteger spawnedCount) {
            this.startTime = startTime;
            this.expiry = expiry;
            this.spawnedCount = spawnedCount;
            // Restored events start with scheduledCount equal to the persisted spawned count, so
            // the drip does not reschedule stars that already fell.
            this.scheduledCount = new AtomicInteger(spawnedCount.get());
            this.lastProcessTime = 0;
            this.nextTriggerDelay = 0;
            this.starSpawns = new java.util.concurrent.ConcurrentHashMap<>();
        }

        /**
         * Rolls the wait before the next trigger. For example, a min of 30000 ms and a max of
         * 60000 ms give a uniform value from 30000 to 60000 inclusive. A missing max, or a max not
         * above min, gives exactly min.
         */
        public void calculateNextDelay(EventEntry event) {
            long min = TimeUtils.parseTimeToMillis(event.getInterval().getMinDelay());
            String maxDelayStr = event.getInterval().getMaxDelay();
            
            if (maxDelayStr == null || maxDelayStr.isEmpty()) {
                this.nextTriggerDelay = min;
            } else {
                long max = TimeUtils.parseTimeToMillis(maxDelayStr);
                if (max <= min) {
                    this.nextTriggerDelay = min;
                } else {
                    // The upper bound of nextLong is exclusive, hence max + 1.
                    this.nextTriggerDelay = ThreadLocalRandom.current().nextLong(min, max + 1);
                }
            }
        }
    }

    /**
     * Keyed by event id; an event is active only while it has an entry here. Concurrent because
     * the async loop, delayed spawn tasks and main-thread tasks all read and write it.
     */
    private final Map<String, EventStatus> activeEvents = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Entity ids of stars spawned by events with removeOnEnd, so stopEvent can remove them.
     */
    private final Map<String, java.util.Set<java.util.UUID>> eventSpawnedStars = new java.util.concurrent.ConcurrentHashMap<>();
    private org.bukkit.scheduler.BukkitTask processingTask;

    /**
     * Restores events persisted in the database before starting the loop, so events survive a
     * restart.
     */
    @PostConstruct
    private void init() {
        try {
            List<ActiveEvent> persistedEvents = activeEventRepository.findAll();
            if (!persistedEvents.isEmpty()) {
                long now = System.currentTimeMillis();
                for (ActiveEvent persisted : persistedEvents) {
                    // Expiry of zero or less means no end, so only a positive past expiry drops
                    // the row.
                    if (persisted.getExpiry() > 0 && persisted.getExpiry() < now) {
                        activeEventRepository.delete(persisted);
                        continue;
                    }
                    // The restored status has lastProcessTime 0, so interval events fire on the
                    // first loop tick after the restore.
                    activeEvents.put(persisted.getEventId(), new EventStatus(persisted.getStartTime(), persisted.getExpiry(), new AtomicInteger(persisted.getSpawnedCount())));
                    
                    EventEntry event = eventDirectory.getEvent(persisted.getEventId());
                    if (event != null && event.getType() == EventType.TIMER) {
                        // TIMER spawns are rescheduled relative to the original start time;
                        // offsets already in the past get a zero delay and fire at once.
                        if (persisted.getStartTime() <= now && (persisted.getExpiry() <= 0 || persisted.getExpiry() > now)) {
                            executeTimerSpawn(event, persisted.getStartTime());
                        }
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load active events from database: " + e.getMessage());
        }
        
        // Runs even when loading failed, so events started later still get processed.
        startProcessingTask();
    }

    /**
     * Cancels any existing loop first, so repeated reloads never leave two loops running.
     */
    private void startProcessingTask() {
        if (processingTask != null) {
            processingTask.cancel();
            processingTask = null;
        }

        if (!fallingStarConfig.isEventsEnabled()) return;
        
        // Every 20 ticks, about once a second, off the main thread. World work is handed back to
        // the main thread in spawnStarAt and stopEvent.
        processingTask = org.bukkit.Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Lets the loop stop itself if events are disabled between reloads.
            if (!fallingStarConfig.isEventsEnabled()) {
                if (processingTask != null) {
                    processingTask.cancel();
                    processingTask = null;
                }
                return;
            }
            long now = System.currentTimeMillis();
            for (EventEntry event : eventDirectory.getEvents()) {
                if (!event.isEnabled()) continue;
                
                EventStatus status = activeEvents.get(event.getId());
                if (status == null) continue;

                // Expiry is enforced here and lazily in isEventActive, whichever sees it first.
                if (status.getExpiry() > 0 && now > status.getExpiry()) {
                    stopEvent(event.getId());
                    continue;
                }

                if (now < status.getStartTime()) {
                    continue;
                }

                // DRIP logic for non-PLAYER events
                if (event.getSpawnMode() == SpawnMode.EVENLY && event.getTotalMaxSpawns() > 0 && event.getType() != EventType.PLAYER) {
                    processDripEvent(event, status, now);
                    continue;
                }

                // Interval-based logic
                if (status.getNextTriggerDelay() <= 0) {
                    status.calculateNextDelay(event);
                }

                if (now - status.getLastProcessTime() < status.getNextTriggerDelay()) {
                    continue; // Not time yet
                }

                // TRIGGER IS DUE
                if (isEventDepleted(event)) {
                    plugin.getLogger().info("Event '" + event.getId() + "' has ended because all star types have reached their spawn limits.");
                    stopEvent(event.getId());
                    continue;
                }

                // The next delay is measured from this trigger, not from when its spawns finish.
                status.setLastProcessTime(now);
                status.calculateNextDelay(event); // Calculate NEXT jitter immediately

                if (event.getType() == EventType.PLAYER) {
                    processPlayerEvent(event);
                } else if (event.getType() == EventType.CENTER) {
                    executeCenterSpawn(event);
                } else if (event.getType() == EventType.REGION) {
                    executeRegionSpawn(event);
                }
            }
        }, 20L, 20L);
    }

    @Override
    public void onReload() {
        startProcessingTask();
    }

    /**
     * Starts the event now; a duration of zero or less makes it run until stopped.
     */
    public void startEvent(String eventId, long durationMillis) {
        startEvent(eventId, System.currentTimeMillis(), durationMillis);
    }

    public void startEvent(String eventId, long startTime, long durationMillis) {
        EventEntry event = eventDirectory.getEvent(eventId);
        if (event == null) return;

        // For example, a start of 1000 and a duration of 60000 give an expiry of 61000.
        long expiry = durationMillis > 0 ? startTime + durationMillis : -1;
        // The in-memory state is set before the database write so the loop sees the event on its
        // next tick. Restarting a running event resets its counters.
        activeEvents.put(eventId, new EventStatus(startTime, expiry, new AtomicInteger(0)));
        
        // Database work runs off the main thread; an existing row is updated so each event id
        // keeps one row.
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            ActiveEvent result = activeEventRepository.findByEventId(eventId);
            if (result != null) {
                result.setStartTime(startTime);
                result.setExpiry(expiry);
                result.setSpawnedCount(0);
                activeEventRepository.save(result);
            } else {
                activeEventRepository.save(ActiveEvent.builder().eventId(eventId).startTime(startTime).expiry(expiry).build());
            }
        });

        // A future start time skips the initial spawn; the loop fires interval events once the
        // start passes.
        if (System.currentTimeMillis() >= startTime) {
            EventStatus status = activeEvents.get(eventId);
            if (status != null) {
                // Without this the first loop tick would see lastProcessTime 0 and trigger a
                // second spawn right away.
                status.setLastProcessTime(System.currentTimeMillis()); // Further triggers are timed by the background task
                status.calculateNextDelay(event);
            }
            plugin.getLogger().info("Triggering initial spawn logic for event: " + eventId + " (Type: " + event.getType() + ")");
            if (event.getSpawnMode() == SpawnMode.EVENLY && event.getTotalMaxSpawns() > 0 && event.getType() != EventType.PLAYER) {
                // DRIP events handle their own scheduling via background task
                return;
            }
            
            if (event.getType() == EventType.CENTER) {
                executeCenterSpawn(event);
            } else if (event.getType() == EventType.REGION) {
                executeRegionSpawn(event);
            } else if (event.getType() == EventType.TIMER) {
                executeTimerSpawn(event, startTime);
            } else if (event.getType() == EventType.PLAYER) {
                processPlayerEvent(event);
            }
        }
    }

    /**
     * Removing the status first makes any delayed spawn tasks fail canSpawnMore, so no more stars
     * appear for this event.
     */
    public void stopEvent(String eventId) {
        activeEvents.remove(eventId);
        EventEntry event = eventDirectory.getEvent(eventId);
        
        if (event != null && event.isRemoveOnEnd()) {
            java.util.Set<java.util.UUID> spawned = eventSpawnedStars.remove(eventId);
            if (spawned != null && !spawned.isEmpty()) {
                // Entity lookup and removal run on the main thread through runTask.
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    for (java.util.UUID uuid : spawned) {
                        org.bukkit.entity.Entity entity = org.bukkit.Bukkit.getEntity(uuid);
                        if (entity != null) {
                            entity.remove();
                        }
                    }
                });
            }
        } else {
            // Clears the tracked ids even when stars stay, so the set does not grow across runs.
            eventSpawnedStars.remove(eventId);
        }
        
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> activeEventRepository.deleteByEventId(eventId));
    }

    /**
     * Drops every in-memory status and all persisted rows; stars already in the world are left in
     * place.
     */
    public void clearAllEvents() {
        activeEvents.clear();
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> activeEventRepository.deleteAll());
    }

    /**
     * Stops an event whose expiry has passed as a side effect of the check, and reports false for
     * a scheduled event that has not started yet.
     */
    public boolean isEventActive(String eventId) {
        EventStatus status = activeEvents.get(eventId);
        if (status == null) return false;
        long now = System.currentTimeMillis();
        if (status.getExpiry() > 0 && now > status.getExpiry()) {
            stopEvent(eventId);
            return false;
        }
        return now >= status.getStartTime();
    }

    /**
     * Maps each running event id to its expiry. A value of zero or less means no end; events not
     * yet started or already expired are left out.
     */
    public Map<String, Long> getActiveEvents() {
        long now = System.currentTimeMillis();
        Map<String, Long> result = new HashMap<>();
        activeEvents.forEach((id, status) -> {
            if (now >= status.getStartTime() && (status.getExpiry() <= 0 || now < status.getExpiry())) {
                result.put(id, status.getExpiry());
            }
        });
        return result;
    }

    /**
     * A fixed location, from the center string or else a random point in the WorldGuard region,
     * overrides the player's position for all stars. The trigger still counts against each chosen
     * player's cooldown and limits.
     */
    private void processPlayerEvent(EventEntry event) {
        Location fixedLoc = null;
        if (event.getCenterLocation() != null && !event.getCenterLocation().isEmpty()) {
            fixedLoc = parseLocation(event.getCenterLocation());
        }
        
        if (fixedLoc == null && event.hasWorldGuardRegion() && worldGuardHook != null) {
            // With no world configured, the first loaded world is used.
            String worldName = event.hasWorld() ? event.getWorld() : org.bukkit.Bukkit.getWorlds().get(0).getName();
            fixedLoc = worldGuardHook.getRandomLocationInRegion(worldName, event.getWorldGuardRegion());
        }

        final Location targetCenter = fixedLoc;

        if (event.isRandomPlayerPick()) {
            List<Player> players = new ArrayList<>();
            for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (!afkManager.isAFK(p) && !(worldGuardHook != null && worldGuardHook.isPlayerInExcludedRegion(p)) && canTrigger(p, event)) {
                    players.add(p);
                }
            }
            if (!players.isEmpty()) {
                // The cap is checked once before the whole selection, so a batch can run even when
                // only a few spawns remain; spawnStarAt stops the excess.
                if (!canSpawnMore(event)) return;
                // For example, a count of "1-3" rolling 2 with five eligible players shuffles them
                // and takes the first two.
                int count = parseRange(event.getRandomPlayerCount());
                Collections.shuffle(players);
                List<Player> selected = players.subList(0, Math.min(count, players.size()));
                for (Player target : selected) {
                    if (targetCenter != null) {
                        spawnStarBatchAt(event, targetCenter);
                    } else {
                        executeBatchSpawn(event, target);
                    }
                    recordTrigger(target, event);
                }
            }
        } else {
            // Chance per player
            if (event.getChancePerPlayer() <= 0) return;
            for (Player player : org.bukkit.Bukkit.getOnlinePlayers()) {
                if (afkManager.isAFK(player) || (worldGuardHook != null && worldGuardHook.isPlayerInExcludedRegion(player))) continue;
                if (!canTrigger(player, event)) continue;
                
                if (ThreadLocalRandom.current().nextDouble(100) < event.getChancePerPlayer()) {
                    // Returning here ends the loop, so the remaining players are not rolled once
                    // the cap is reached.
                    if (!canSpawnMore(event)) return;
                    
                    if (targetCenter != null) {
                        spawnStarBatchAt(event, targetCenter);
                    } else {
                        executeBatchSpawn(event, player);
                    }
                    recordTrigger(player, event);
                }
            }
        }
    }

    /**
     * Checks in order: vanished, cooldown, lifetime limit, then daily limit. A player with no
     * stored data has never triggered and passes.
     */
    private boolean canTrigger(Player player, EventEntry event) {
        if (vanishHook.isVanished(player)) return false;

        PlayerEventData data = playerEventDataManager.getEventData(player.getUniqueId(), event.getId());
        if (data == null) return true;

        long now = System.currentTimeMillis();
        
        // 1. Individual Cooldown (timestamp based)
        long cooldownMillis = TimeUtils.parseTimeToMillis(event.getCooldown());
        // For example, a 600000 ms cooldown with the last trigger 300000 ms ago blocks the player.
        if (now - data.getLastTrigger() < cooldownMillis) return false;

        // 2. Total Triggers Limit
        if (event.getMaxTriggers() > 0 && data.getTotalTriggers() >= event.getMaxTriggers()) {
            return false;
        }

        // 3. Daily Triggers Limit
        if (event.getDailyLimit() > 0) {
            String today = java.time.LocalDate.now().toString();
            // The date is stored as an ISO string. A stored date that is not today means a new
            // day, so the daily counter counts as zero.
            if (today.equals(data.getLastTriggerDate())) {
                if (data.getDailyTriggers() >= event.getDailyLimit()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Runs off the main thread. The daily counter resets when the stored date is not today, before
     * both counters are incremented and saved.
     */
    private void recordTrigger(Player player, EventEntry event) {
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlayerEventData data = playerEventDataManager.getOrCreateEventData(player.getUniqueId(), event.getId());
            String today = java.time.LocalDate.now().toString();
            long now = System.currentTimeMillis();
            
            // Daily reset logic
            if (!today.equals(data.getLastTriggerDate())) {
                data.setDailyTriggers(0);
                data.setLastTriggerDate(today);
            }

            data.setLastTrigger(now);
            data.setTotalTriggers(data.getTotalTriggers() + 1);
            data.setDailyTriggers(data.getDailyTriggers() + 1);
            playerEventDataManager.saveEventData(data);
        });
    }

    /**
     * Resets trigger history for a player. If eventId is null, resets ALL events.
     */
    public void resetPlayerEventData(Player player, String eventId) {
        // invalidateCache takes only the player's id, so every cached event entry of the player is
        // dropped, not just the one reset.
        org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            if (eventId == null) {
                playerEventDataManager.invalidateCache(player.getUniqueId());
                playerEventDataRepository.query("DELETE FROM player_event_data WHERE uuid = ?", void.class, player.getUniqueId().toString());
            } else {
                PlayerEventData data = playerEventDataManager.getEventData(player.getUniqueId(), eventId);
                if (data != null) {
                    playerEventDataManager.invalidateCache(player.getUniqueId());
                }
                playerEventDataRepository.query("DELETE FROM player_event_data WHERE uuid = ? AND eventId = ?", void.class, player.getUniqueId().toString(), eventId);
            }
        });
    }

    /**
     * Places each star independently around the player, at once, without the spawn window spread
     * used by dispatchStars.
     */
    public void executeBatchSpawn(EventEntry event, Player player) {
        List<FallingStarEntry> toSpawn = getStarsToSpawn(event);
        for (FallingStarEntry star : toSpawn) {
            spawnStarForPlayer(event, star, player);
        }
    }

    /**
     * Only -1 means unlimited. Zero or another negative cap lets nothing through, because a
     * spawned count is never below it. Stopped events have no status and always fail.
     */
    private boolean canSpawnMore(EventEntry event) {
        EventStatus status = activeEvents.get(event.getId());
        if (status == null) return false;

        if (event.getTotalMaxSpawns() == -1) return true;
        
        return status.getSpawnedCount().get() < event.getTotalMaxSpawns();
    }

    /**
     * Counts a spawned star toward the event total and its own per-star limit, and records its
     * entity id when the event removes stars on end.
     */
    private void trackStar(EventEntry event, FallingStar fs) {
        if (fs == null) return;
        
        EventStatus status = activeEvents.get(event.getId());
        if (status != null) {
            status.getSpawnedCount().incrementAndGet();
            status.getStarSpawns().computeIfAbsent(fs.getFallingStarEntry().getId(), k -> new AtomicInteger(0)).incrementAndGet();
            // The count is captured into a local so the async write uses this value, not a later
            // one.
            int currentSpawns = status.getSpawnedCount().get();
            org.bukkit.Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // MAX keeps the stored count from going backwards if these async updates run out
                // of order.
                activeEventRepository.query("UPDATE active_events SET spawnedCount = MAX(spawnedCount, ?) WHERE eventId = ?", void.class, currentSpawns, event.getId());
            });
        }

        if (event.isRemoveOnEnd()) {
            eventSpawnedStars.computeIfAbsent(event.getId(), k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(fs.getUniqueId());
        }
    }

    public void executeCenterSpawn(EventEntry event) {
        Location center = parseLocation(event.getCenterLocation());
        if (center == null) return;

        dispatchStars(event, center, false);
    }

    /**
     * Needs both a configured region and the WorldGuard hook; otherwise nothing spawns.
     */
    public void executeRegionSpawn(EventEntry event) {
        if (!event.hasWorldGuardRegion() || worldGuardHook == null) return;
        
        String worldName = event.hasWorld() ? event.getWorld() : org.bukkit.Bukkit.getWorlds().get(0).getName();
        org.bukkit.World world = org.bukkit.Bukkit.getWorld(worldName);
        if (world == null) return;

        // For region spawns, we use a base location of 0,0,0; the actual location is picked inside the region in spawnOne
        Location dummy = new Location(world, 0, 0, 0);
        dispatchStars(event, dummy, true);
    }

    /**
     * Spreads the batch across a window by giving each star a random delay. With no spawn window
     * the interval's min delay is used, so stars fall across the gap before the next trigger.
     */
    private void dispatchStars(EventEntry event, Location location, boolean isRegion) {
        List<FallingStarEntry> starsToSpawn = getStarsToSpawn(event);
        if (starsToSpawn.isEmpty()) return;

        long spawnWindowMillis = TimeUtils.parseTimeToMillis(event.getSpawnWindow());
        if (spawnWindowMillis <= 0) spawnWindowMillis = TimeUtils.parseTimeToMillis(event.getInterval().getMinDelay());
        
        for (FallingStarEntry star : starsToSpawn) {
            // For example, a 60000 ms window gives offsets from 0 to 59999 ms, up to 1199 ticks.
            long offset = spawnWindowMillis > 0 ? ThreadLocalRandom.current().nextLong(spawnWindowMillis) : 0;
            if (offset == 0) {
                // A zero offset spawns on the current thread instead of scheduling a task.
                spawnOne(event, star, location, isRegion);
            } else {
                org.bukkit.Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                    spawnOne(event, star, location, isRegion);
                }, offset / 50L);
            }
        }
    }

    /**
     * Rechecks the cap when the delayed task runs, since other spawns may have filled it
     * meanwhile.
     */
    private void spawnOne(EventEntry event, FallingStarEntry star, Location baseLoc, boolean isRegion) {
        if (!canSpawnMore(event)) return;
        Location target;
        if (isRegion && event.hasWorldGuardRegion() && worldGuardHook != null) {
            String worldName = event.hasWorld() ? event.getWorld() : baseLoc.getWorld().getName();
            target = worldGuardHook.getRandomLocationInRegion(worldName, event.getWorldGuardRegion());
            // No usable point in the region cancels this star and frees its scheduled slot.
            if (target == null) {
                EventStatus status = activeEvents.get(event.getId());
                if (status != null) status.getScheduledCount().decrementAndGet();
                return;
            }
        } else {
            target = getRandomLocationNear(baseLoc, event.getRadius());
        }
        spawnStarAt(event, star, target);
    }

    private void spawnStarBatchAt(EventEntry event, Location location) {
        dispatchStars(event, location, false);
    }

    /**
     * Builds the list of star entries for one trigger; a star appears once per copy to spawn.
     * REGION and CENTER repeat the selection per spawn amount. Other types use per-star amounts
     * under ROLL_EACH.
     */
    private List<FallingStarEntry> getStarsToSpawn(EventEntry event) {
        List<FallingStarEntry> toSpawn = new ArrayList<>();

        if (event.getType() == EventType.REGION || event.getType() == EventType.CENTER) {
            // Each iteration repeats the whole selection; for example, "2" runs ROLL_EACH rolls
            // over all configured stars twice.
            int totalIterations = parseRange(event.getSpawnAmountPerTrigger());
            for (int i = 0; i < totalIterations; i++) {
                if (event.getSpawnMethod() == SelectionMethod.ROLL_EACH) {
                    if (!event.getStars().isEmpty()) {
                        // "per star settings" roll_each logic
                        for (Map.Entry<String, EventStarSettings> entry : event.getStars().entrySet()) {
                            FallingStarEntry star = fallingStarDirectory.getFallingStars().stream()
                                    .filter(s -> s.getId().equals(entry.getKey()))
                                    .findFirst().orElse(null);
                            if (star != null) {
                                // use 'chance' field for the star roll
                                double rollChance = entry.getValue().getChance() != null ? entry.getValue().getChance() : 0;
                                // Each configured star is rolled on its own, so one iteration can
                                // add none, one or several stars.
                                if (ThreadLocalRandom.current().nextDouble(100) < rollChance) {
                                    toSpawn.add(star);
                                }
                            }
                        }
                    } else {
                        // Plain roll each logic
                        FallingStarEntry star = pickStar(event);
                        if (star != null) toSpawn.add(star);
                    }
                } else {
                    // ONCE logic: pick one star, then use its settings
                    FallingStarEntry picked = pickStar(event);
                    if (picked != null) {
                        // ONCE adds the picked star's own amount in copies, or one copy if it has
                        // none.
                        EventStarSettings starSettings = event.getStars().get(picked.getId());
                        int amount = 1;
                        if (starSettings != null && starSettings.getAmount() != null) {
                            amount = parseRange(starSettings.getAmount());
                        }
                        for (int j = 0; j < amount; j++) {
                            toSpawn.add(picked);
                        }
                    }
                }
            }
        } else {
            if (event.getSpawnMethod() == SelectionMethod.ROLL_EACH) {
                if (!event.getStars().isEmpty()) {
                    // "per star settings" roll_each logic
                    for (Map.Entry<String, EventStarSettings> entry : event.getStars().entrySet()) {
                        String starId = entry.getKey();
                        EventStarSettings settings = entry.getValue();
                        
                        // Under per-star ROLL_EACH, a star with no amount is never added.
                        if (settings.getAmount() == null) continue;
                        
                        int amount = parseRange(settings.getAmount());
                        FallingStarEntry star = fallingStarDirectory.getFallingStars().stream()
                                .filter(s -> s.getId().equals(starId))
                                .findFirst().orElse(null);
                        
                        if (star != null) {
                            // For each requested instance, roll the specific star's chance
                            double chance = settings.getChance() != null ? settings.getChance() : 0;
                            int successful = 0;
                            // For example, an amount of "2-4" rolling 3 with a chance of 50 makes
                            // three independent 50% rolls, adding that many successes.
                            for (int i = 0; i < amount; i++) {
                                if (ThreadLocalRandom.current().nextDouble(100) < chance) {
                                    successful++;
                                }
                            }
                            for (int i = 0; i < successful; i++) {
                                toSpawn.add(star);
                            }
                        }
                    }
                } else {
                    // Plain roll each logic (pick random from global pool)
                    int amount = parseRange(event.getSpawnAmountPerTrigger());
                    for (int i = 0; i < amount; i++) {
                        FallingStarEntry star = pickStar(event);
                        if (star != null) toSpawn.add(star);
                    }
                }
            } else {
                // ONCE logic: pick one star once, then use its specific settings
                int iterations = parseRange(event.getSpawnAmountPerTrigger());
                for (int i = 0; i < iterations; i++) {
                    FallingStarEntry picked = pickStar(event);
                    if (picked != null) {
                        EventStarSettings starSettings = event.getStars().get(picked.getId());
                        int amount = 1;
                        if (starSettings != null && starSettings.getAmount() != null) {
                            amount = parseRange(starSettings.getAmount());
                        }
                        
                        for (int j = 0; j < amount; j++) {
                            toSpawn.add(picked);
                        }
                    }
                }
            }
        }
        // A star's Max Spawns counts every spawn of the event, not just this trigger's
        Map<String, Integer> left = new HashMap<>();
        // Counts down remaining spawns per star id across this list and removes copies beyond the
        // limit. For example, max 5 with 4 spawned leaves 1; three copies become 0, -1 and -2, so
        // only the first stays.
        toSpawn.removeIf(star -> left.compute(star.getId(), (id, n) -> (n != null ? n : spawnsLeft(event, id)) - 1) < 0);
        return toSpawn;
    }

    /**
     * Returns Integer.MAX_VALUE when the star has no settings or a null or negative max, treating
     * it as unlimited.
     */
    private int spawnsLeft(EventEntry event, String starId) {
        EventStarSettings settings = event.getStars().get(starId);
        if (settings == null || settings.getMaxSpawns() == null || settings.getMaxSpawns() < 0) return Integer.MAX_VALUE;
        EventStatus status = activeEvents.get(event.getId());
        AtomicInteger spawned = status != null ? status.getStarSpawns().get(starId) : null;
        return settings.getMaxSpawns() - (spawned != null ? spawned.get() : 0);
    }

    /**
     * Spaces totalMaxSpawns stars evenly over a window and schedules a few at a time. The window
     * is the spawn window, else the event's duration, else one hour.
     */
    private void processDripEvent(EventEntry event, EventStatus status, long now) {
        long startTime = status.getStartTime();
        long expiry = status.getExpiry();
        long spawnWindowMillis = TimeUtils.parseTimeToMillis(event.getSpawnWindow());
        
        if (spawnWindowMillis <= 0) {
            if (expiry > 0) {
                spawnWindowMillis = expiry - startTime;
            } else {
                spawnWindowMillis = java.util.concurrent.TimeUnit.HOURS.toMillis(1); // Default 1h window if none specified
            }
        }

        int totalMax = event.getTotalMaxSpawns();
        int currentlyScheduled = status.getScheduledCount().get();
        
        // Once every slot has been handed out, nothing more is scheduled; failed spawns reopen
        // slots by decrementing this count.
        if (currentlyScheduled >= totalMax) return;

        // Throttle: keep at most 10 stars scheduled ahead of the spawned ones
        int inFlight = currentlyScheduled - status.getSpawnedCount().get();
        // For example, 30 scheduled and 25 spawned gives 5 in flight, so at most 5 more are
        // scheduled this tick.
        int toSchedule = Math.min(10 - inFlight, totalMax - currentlyScheduled);

        if (toSchedule <= 0) return;

        // Found once per tick and shared by all stars scheduled in this pass.
        Location baseLoc = findEventCenter(event);
        if (baseLoc == null) return;

        for (int i = 0; i < toSchedule; i++) {
            // Pick ONE star per drip instance to avoid "clumping" multiple different stars
            FallingStarEntry star = pickStar(event);
            
            // A missed pick does not consume a slot, so it is retried on a later tick.
            if (star == null) {
                if (fallingStarConfig.isDebug()) {
                    plugin.getLogger().info("[Debug] Drip Scheduler missed a star pick for event: " + event.getId());
                }
                continue;
            }

            int index = status.getScheduledCount().getAndIncrement();
            
            // For example, totalMax 100 and a 3600000 ms window put slot 25 at 900000 ms after the
            // start.
            double ratio = (double) index / totalMax;
            long offset = (long) (ratio * spawnWindowMillis);
            long triggerAt = startTime + offset;
            
            long delay = triggerAt - now;
            // Slots whose time has passed, as after a late start or a restore, fire immediately.
            if (delay < 0) delay = 0;
            
            boolean isRegion = event.getType() == EventType.REGION;

            org.bukkit.Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                spawnOne(event, star, baseLoc, isRegion);
            }, delay / 50L);
        }
    }

    /**
     * Tries the center string, then a random point in the WorldGuard region, then a random online
     * player's position. Returns null if all fail.
     */
    private Location findEventCenter(EventEntry event) {
        Location center = null;
        if (event.getCenterLocation() != null && !event.getCenterLocation().isEmpty()) {
            center = parseLocation(event.getCenterLocation());
        }

        if (center == null && event.hasWorldGuardRegion() && worldGuardHook != null) {
            String regionId = event.getWorldGuardRegion();
            String worldName = event.getWorld();
            if (!event.hasWorld()) {
                // With no world configured, the first world that yields a region point is used.
                for (org.bukkit.World world : org.bukkit.Bukkit.getWorlds()) {
                    center = worldGuardHook.getRandomLocationInRegion(world.getName(), regionId);
                    if (center != null) break;
                }
            } else {
                center = worldGuardHook.getRandomLocationInRegion(worldName, regionId);
            }
        }

        if (center == null) {
            List<Player> players = new ArrayList<>(org.bukkit.Bukkit.getOnlinePlayers());
            if (!players.isEmpty()) {
                center = players.get(ThreadLocalRandom.current().nextInt(players.size())).getLocation();
            }
        }
        return center;
    }

    /**
     * Schedules one batch relative to the event's start time, so a restore after a restart keeps
     * the original timing.
     */
    public void executeTimerSpawn(EventEntry event, long startTime) {
        // Events with a total spawn cap are not spawned here
        if (event.getTotalMaxSpawns() > 0) return; 
        
        Location center = findEventCenter(event);
        if (center == null) {
            plugin.getLogger().warning("Could not determine center/fallback location for TIMER event: " + event.getId());
            return;
        }

        long spawnWindowMillis = TimeUtils.parseTimeToMillis(event.getSpawnWindow());
        
        List<FallingStarEntry> starsToSpawn = getStarsToSpawn(event);
        if (starsToSpawn.isEmpty()) return;

        for (FallingStarEntry star : starsToSpawn) {
            long offset = spawnWindowMillis > 0 ? ThreadLocalRandom.current().nextLong(spawnWindowMillis) : 0;
            long triggerAt = startTime + offset;
            long delayMillis = triggerAt - System.currentTimeMillis();
            if (delayMillis < 0) delayMillis = 0;

            org.bukkit.Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                if (!canSpawnMore(event)) return;
                
                // Each star picks its own region point when a region is set, and falls back to the
                // shared center if the hook finds none.
                Location spawnLoc = center;
                if (event.hasWorldGuardRegion() && worldGuardHook != null) {
                    String worldName = event.hasWorld() ? event.getWorld() : spawnLoc.getWorld().getName();
                    Location loc = worldGuardHook.getRandomLocationInRegion(worldName, event.getWorldGuardRegion());
                    if (loc != null) spawnLoc = loc;
                }

                Location target = getRandomLocationNear(spawnLoc, event.getRadius());
                spawnStarAt(event, star, target);
            }, delayMillis / 50L);
        }
    }

    /**
     * Picks a random chunk within the radius around the player's chunk, then a random block inside
     * it. For example, block x 100 is chunk 6; an offset of -1 gives chunk 5, blocks 80 to 95.
     */
    private void spawnStarForPlayer(EventEntry event, FallingStarEntry entry, Player player) {
        // A negative event radius falls back to the global config radius.
        int radius = event.getSpawnRadiusChunks() >= 0 ? event.getSpawnRadiusChunks() : fallingStarConfig.getRandomSpawnRadiusChunks();
        int xOffset = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
        int zOffset = ThreadLocalRandom.current().nextInt(-radius, radius + 1);
        
        Location playerLoc = player.getLocation();
        // An arithmetic shift floors negative coordinates, so block -1 falls in chunk -1.
        int chunkX = (playerLoc.getBlockX() >> 4) + xOffset;
        int chunkZ = (playerLoc.getBlockZ() >> 4) + zOffset;
        
        // Use a random block within that chunk for the base X and Z
        int x = (chunkX << 4) + ThreadLocalRandom.current().nextInt(16);
        int z = (chunkZ << 4) + ThreadLocalRandom.current().nextInt(16);
        
        Location targetLocBase = new Location(playerLoc.getWorld(), x, 0, z);
        spawnStarAt(event, entry, targetLocBase);
    }

    /**
     * Finds ground at the target column, applies the entry's offsets, checks WorldGuard rules, and
     * spawns the star falling from fallHeight above. Each abort frees a scheduled slot.
     */
    private void spawnStarAt(EventEntry event, FallingStarEntry entry, Location targetLocBase) {
        if (!canSpawnMore(event)) return;

        // World and block access happen on the main thread.
        org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
            if (!canSpawnMore(event)) return; // a batch passes the check above before any of its stars is counted
            // Find the highest solid block at this position
            org.bukkit.World world = targetLocBase.getWorld();
            int x = targetLocBase.getBlockX();
            int z = targetLocBase.getBlockZ();
            
            // The highest block can be non-solid, such as foliage, so the loop below walks down to
            // the first solid block.
            int highestY = world.getHighestBlockYAt(x, z);
            org.bukkit.block.Block blockBelow = world.getBlockAt(x, highestY, z);
            
            // Find the actual solid block
            while (!blockBelow.getType().isSolid() && blockBelow.getY() > world.getMinHeight()) {
                blockBelow = blockBelow.getRelative(org.bukkit.block.BlockFace.DOWN);
            }

            // Reaching the world's minimum height without a solid block aborts the spawn.
            if (!blockBelow.getType().isSolid()) {
                if (fallingStarConfig.isDebug()) {
                    plugin.getLogger().info("[Debug] Could not find solid block at chunk " + (x >> 4) + ", " + (z >> 4) + " for event " + event.getId());
                }
                // Decrement scheduled count if we abort before spawning
                EventStatus status = activeEvents.get(event.getId());
                if (status != null) status.getScheduledCount().decrementAndGet();
                return;
            }

            int y = blockBelow.getY() + 1;
            Location targetLocation = new Location(world, x + entry.getOffsetX(), y + entry.getOffsetY(), z + entry.getOffsetZ());
            
            // Global WorldGuard spawn rules apply to every event, even ones without a configured
            // region.
            if (worldGuardHook != null && !worldGuardHook.canSpawnAt(targetLocation)) {
                 EventStatus status = activeEvents.get(event.getId());
                 if (status != null) status.getScheduledCount().decrementAndGet();
                 return;
            }

            // Region events also require the final spot to lie inside their own region, since
            // offsets or radius may push it out.
            if (event.hasWorldGuardRegion() && worldGuardHook != null) {
                if (!worldGuardHook.isInSpecificRegion(targetLocation, event.getWorldGuardRegion())) {
                    EventStatus status = activeEvents.get(event.getId());
                    if (status != null) status.getScheduledCount().decrementAndGet();
                    return;
                }
            }
            
            Location startLocation = targetLocation.clone().add(0, fallingStarConfig.getFallHeight(), 0);
            FallingStar fs = fallingStarManager.spawnFallingStar(startLocation, targetLocation, entry);
            if (fs != null) {
                if (fallingStarConfig.isDebug()) {
                    plugin.getLogger().info("[Debug] Spawned star '" + entry.getId() + "' at " + 
                        targetLocation.getBlockX() + ", " + targetLocation.getBlockY() + ", " + targetLocation.getBlockZ() + 
                        " for event " + event.getId());
                }
                trackStar(event, fs);
            } else {
                EventStatus status = activeEvents.get(event.getId());
                if (status != null) status.getScheduledCount().decrementAndGet();
            }
        });
    }
    
    /**
     * Weighted pick where weights are percentages. Configured stars use their chance, null
     * counting as zero; otherwise each known star weighs 10. Ids not found in the directory are
     * skipped.
     */
    private FallingStarEntry pickStar(EventEntry event) {
        Map<String, EventStarSettings> eventStars = event.getStars();
        Map<FallingStarEntry, Double> weights = new HashMap<>();
        double totalWeight = 0;
        
        if (eventStars != null && !eventStars.isEmpty()) {
            for (Map.Entry<String, EventStarSettings> entry : eventStars.entrySet()) {
                FallingStarEntry star = fallingStarDirectory.getFallingStars().stream()
                        .filter(s -> s.getId().equals(entry.getKey()))
                        .findFirst().orElse(null);
                if (star == null) continue;
                
                double chance = entry.getValue().getChance() != null ? entry.getValue().getChance() : 0;
                weights.put(star, chance);
                totalWeight += chance;
            }
        } else {
            for (FallingStarEntry star : fallingStarDirectory.getFallingStars()) {
                weights.put(star, 10.0); // Default weight
                totalWeight += 10.0;
            }
        }
        
        if (weights.isEmpty()) return null;

        // Chances are percentages: if they add up to less than 100, a roll may pick nothing
        double maxRoll = Math.max(100, totalWeight);

        double random = ThreadLocalRandom.current().nextDouble() * maxRoll;
        double current = 0;
        // HashMap order is arbitrary, but each star's share of the roll still equals its weight.
        for (Map.Entry<FallingStarEntry, Double> entry : weights.entrySet()) {
            current += entry.getValue();
            if (random < current) {
                return entry.getKey();
            }
        }
        
        return null;
    }

    /**
     * An event is depleted only when every configured star has a max and has reached it. A star
     * with a null or -1 max keeps the event alive.
     */
    private boolean isEventDepleted(EventEntry event) {
        if (event.getStars().isEmpty()) return false; // Global event never depletes
        
        EventStatus status = activeEvents.get(event.getId());
        if (status == null) return false;
        
        boolean anySpawnable = false;
        for (Map.Entry<String, EventStarSettings> entry : event.getStars().entrySet()) {
            EventStarSettings settings = entry.getValue();
            if (settings.getMaxSpawns() == null || settings.getMaxSpawns() == -1) {
                anySpawnable = true;
                break;
            }
            // computeIfAbsent stores a zero counter for a star that has not spawned yet.
            int current = status.getStarSpawns().computeIfAbsent(entry.getKey(), k -> new AtomicInteger(0)).get();
            if (current < settings.getMaxSpawns()) {
                anySpawnable = true;
                break;
            }
        }
        return !anySpawnable;
    }

    /**
     * Reads "n" as n and "a-b" as a random value from a to b inclusive. For example, "2-5" gives 2
     * to 5, and "5-2" gives 5. Null, empty or malformed text gives 1.
     */
    private int parseRange(String range) {
        if (range == null || range.isEmpty()) return 1;
        
        // If it doesn't contain a hyphen, it's a fixed number
        if (!range.contains("-")) {
            try {
                return Integer.parseInt(range);
            } catch (NumberFormatException e) {
                return 1;
            }
        }
        
        // A leading minus such as "-5" splits into an empty first part, fails to parse and gives
        // 1.
        String[] parts = range.split("-");
        if (parts.length != 2) return 1;
        try {
            int min = Integer.parseInt(parts[0].trim());
            int max = Integer.parseInt(parts[1].trim());
            if (min >= max) return min;
            return ThreadLocalRandom.current().nextInt(min, max + 1);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Expects "world,x,y,z", as in "world,100,64,-20"; extra parts are ignored. An unknown world,
     * bad number or null text gives null.
     */
    private Location parseLocation(String locStr) {
        try {
            String[] parts = locStr.split(",");
            if (parts.length < 4) return null;
            org.bukkit.World world = org.bukkit.Bukkit.getWorld(parts[0]);
            if (world == null) return null;
            double x = Double.parseDouble(parts[1]);
            double y = Double.parseDouble(parts[2]);
            double z = Double.parseDouble(parts[3]);
            return new Location(world, x, y, z);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Picks a uniform point in the square of side 2 times radius around the center. For example,
     * radius 10 at x 0 gives x in [-10, 10).
     */
    private Location getRandomLocationNear(Location center, double radius) {
        // Return Y=0 or any dummy since offsets and solid surface will be recalculated in spawnStarAt
        double x = center.getX() + (ThreadLocalRandom.current().nextDouble() * radius * 2) - radius;
        double z = center.getZ() + (ThreadLocalRandom.current().nextDouble() * radius * 2) - radius;
        return new Location(center.getWorld(), x, 0, z);
    }

    /**
     * Plain setters for each injected dependency; replacing one does not restart the processing
     * loop.
     */
    public void setPlugin(VortexFallingStars plugin) {
        this.plugin = plugin;
    }

    public void setEventDirectory(EventDirectory eventDirectory) {
        this.eventDirectory = eventDirectory;
    }

    public void setFallingStarManager(FallingStarManager fallingStarManager) {
        this.fallingStarManager = fallingStarManager;
    }

    public void setFallingStarDirectory(FallingStarDirectory fallingStarDirectory) {
        this.fallingStarDirectory = fallingStarDirectory;
    }

    public void setFallingStarConfig(FallingStarConfig fallingStarConfig) {
        this.fallingStarConfig = fallingStarConfig;
    }

    public void setWorldGuardHook(WorldGuardHook worldGuardHook) {
        this.worldGuardHook = worldGuardHook;
    }

    public void setAfkManager(AFKManager afkManager) {
        this.afkManager = afkManager;
    }

    public void setVanishHook(VanishHook vanishHook) {
        this.vanishHook = vanishHook;
    }

    public void setActiveEventRepository(ActiveEventRepository activeEventRepository) {
        this.activeEventRepository = activeEventRepository;
    }

    public void setPlayerEventDataManager(PlayerEventDataManager playerEventDataManager) {
        this.playerEventDataManager = playerEventDataManager;
    }

    public void setPlayerEventDataRepository(PlayerEventDataRepository playerEventDataRepository) {
        this.playerEventDataRepository = playerEventDataRepository;
    }
}
