/*
 * Implements the /fallingstar command tree: each annotated method is one subcommand, and injected
 * managers, directories and GUIs do the actual work. Replies go through Lang message keys with
 * MiniMessage placeholders, except two hard-coded date errors. Star and event arguments arrive as
 * resolved entries or raw ids, and the TabComplete methods supply their suggestions. The only
 * state the class keeps itself is the per-player timestamp map that links the two calls of the
 * database-reset confirmation. Public setters let callers replace each injected collaborator.
 */
package net.zenvanor.fallingstars.command;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.zenvanor.fallingstars.config.FallingStarConfig;
import net.zenvanor.fallingstars.config.FallingStarDirectory;
import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.fallingstars.config.gui.RandomSpawnGui;
import net.zenvanor.fallingstars.config.gui.StarListGui;
import net.zenvanor.fallingstars.core.VortexPlugin;
import net.zenvanor.fallingstars.core.command.CommandSuggester;
import net.zenvanor.fallingstars.core.command.annotation.BaseCommand;
import net.zenvanor.fallingstars.core.command.annotation.Command;
import net.zenvanor.fallingstars.core.command.annotation.Param;
import net.zenvanor.fallingstars.core.command.annotation.Permission;
import net.zenvanor.fallingstars.core.command.annotation.Sender;
import net.zenvanor.fallingstars.core.command.annotation.SubCommand;
import net.zenvanor.fallingstars.core.command.annotation.TabComplete;
import net.zenvanor.fallingstars.core.text.MiniMessagePlaceholder;
import net.zenvanor.fallingstars.core.text.lang.Lang;
import net.zenvanor.fallingstars.database.PlayerData;
import net.zenvanor.fallingstars.database.PlayerDataManager;
import net.zenvanor.fallingstars.event.EventDirectory;
import net.zenvanor.fallingstars.event.EventEntry;
import net.zenvanor.fallingstars.event.EventManager;
import net.zenvanor.fallingstars.event.EventType;
import net.zenvanor.fallingstars.event.gui.EventListGui;
import net.zenvanor.fallingstars.star.FallingStarManager;
import net.zenvanor.fallingstars.util.TimeUtils;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.di.ConfigurationContainer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

@Command("fallingstar")
public class FallingStarCommand implements CommandSuggester {

    @Inject
    private FallingStarManager fallingStarManager;

    @Inject
    private FallingStarDirectory fallingStarDirectory;

    @Inject
    private PlayerDataManager playerDataManager;

    @Inject
    private FallingStarConfig fallingStarConfig;

    @Inject
    private EventManager eventManager;

    @Inject
    private EventDirectory eventDirectory;

    @Inject
    private EventListGui eventListGui;

    @Inject
    private StarListGui starListGui;

    @Inject
    private RandomSpawnGui randomSpawnGui;

    /**
     * Parses the from/to arguments of scheduled events: a colon, not a space, separates the date
     * from the time, so the value stays a single command token.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH:mm:ss");

    @BaseCommand
    public void onBaseCommand(@Sender Player player) {
        Lang.send(player, "Command.Usage.Base");
    }

    @SubCommand("reload")
    @Permission("fallingstars.command.reload")
    public void onReloadCommand(@Sender CommandSender sender) {
        VortexPlugin.getInstance().runReloadHooks();
        Lang.send(sender, "Command.Reload");
    }

    @SubCommand("summon {type} {player}")
    @Permission("fallingstars.command.summon")
    public void onSummonCommand(@Sender Player sender, @Param("type") FallingStarEntry type, @Param("player") Player target) {
        // When the player argument is absent (null), the star is aimed at the sender.
        Player actualTarget = (target != null) ? target : sender;

        Lang.send(sender, "Command.Summoned",
                new MiniMessagePlaceholder("type", type.getId()),
                new MiniMessagePlaceholder("player", actualTarget.getName())
        );
        
        Location loc = actualTarget.getLocation();
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        // The target is one block above the highest block in the target's column, so the star
        // lands on the surface wherever the player stands. For example, a player at x 10, z -5
        // with the top block at y 64 gives y 65.
        int y = loc.getWorld().getHighestBlockYAt(x, z) + 1;
        
        // The star type's offsets are added to that surface point. With offsets (0, 1, 0) the
        // example becomes (10, 66, -5).
        Location targetLocation = new Location(loc.getWorld(), x + type.getOffsetX(), y + type.getOffsetY(), z + type.getOffsetZ());
        // clone() is needed because Location.add changes the location it is called on; without it
        // the target would be lifted too. With a fall height of 50 the example starts at (10, 116,
        // -5).
        Location startLocation = targetLocation.clone().add(0, fallingStarConfig.getFallHeight(), 0);

        fallingStarManager.spawnFallingStar(startLocation, targetLocation, type);
    }

    @SubCommand("list")
    @Permission("fallingstars.command.list")
    public void onListCommand(@Sender CommandSender sender) {
        // Lists every loaded star id as one comma-separated string.
        List<String> starIds = fallingStarDirectory.getFallingStars().stream()
                .map(FallingStarEntry::getId)
                .toList();
        Lang.send(sender, "Command.List Format", new MiniMessagePlaceholder("types", String.join(", ", starIds)));
    }

    @SubCommand("stats {player}")
    public void onStatsCommand(@Sender CommandSender sender, @Param("player") Player target) {
        // A console sender must name a player; otherwise there is no one to report on.
        Player actualTarget = (target != null) ? target : (sender instanceof Player ? (Player) sender : null);
        if (actualTarget == null) {
            Lang.send(sender, "Command.Stats.No Console");
            return;
        }
        
        // The total comes back asynchronously and the reply is sent in the callback, so the
        // command method can return before the stats appear.
        playerDataManager.getTotalStars(actualTarget.getUniqueId()).thenAccept(stars -> {
             // Chooses the wording by comparing the target with the sender, so a player who names
             // themselves still gets the "Own" message.
             String key = actualTarget.equals(sender) ? "Command.Stats.Own" : "Command.Stats.Others";
             Lang.send(sender, key, 
                     new MiniMessagePlaceholder("player", actualTarget.getName()),
                     new MiniMessagePlaceholder("stars", stars)
             );
        });
    }

    @SubCommand("top {type}")
    public void onTopCommand(@Sender CommandSender sender, @Param("type") FallingStarEntry type) {
        // Without a type, typeId stays null, which asks the manager for the overall ranking and
        // selects the general header below.
        String typeId = (type != null) ? type.getId() : null;
        List<PlayerData> top = playerDataManager.getTopCollected(typeId);
        
        // A null result and an empty list are both reported as no data, and no header is sent.
        if (top == null || top.isEmpty()) {
            Lang.send(sender, "Command.Top.No Data");
            return;
        }
        
        if (typeId == null) {
            Lang.send(sender, "Command.Top.Header");
        } else {
            Lang.send(sender, "Command.Top.Type Header", new MiniMessagePlaceholder("type", typeId));
        }
        
        // Ranks follow the order of the returned list, numbered from 1.
        for (int i = 0; i < top.size(); i++) {
            PlayerData data = top.get(i);
            String name = data.getLastKnownName();
            // Players with no stored name are shown as "Unknown".
            if (name == null) name = "Unknown";
            
            Lang.send(sender, "Command.Top.Format", 
                    new MiniMessagePlaceholder("rank", i + 1),
                    new MiniMessagePlaceholder("player", name),
                    new MiniMessagePlaceholder("stars", data.getCollected())
            );
        }
        
        Lang.send(sender, "Command.Top.Footer");
    }

    @SubCommand("setstars {player} {type} {amount}")
    @Permission("fallingstars.command.setstars")
    public void onSetStarsCommand(@Sender CommandSender sender, @Param("player") Player target, @Param("type") FallingStarEntry type, @Param("amount") int amount) {
        // Writes amount as the player's collected count for this one star type.
        playerDataManager.setCollectedStars(target.getUniqueId(), type.getId(), amount);
        Lang.send(sender, "Command.Set",
                new MiniMessagePlaceholder("player", target.getName()),
                new MiniMessagePlaceholder("type", type.getId()),
                new MiniMessagePlaceholder("stars", amount)
        );
    }

    @SubCommand("resetstars {player} {type}")
    @Permission("fallingstars.command.resetstars")
    public void onResetStarsCommand(@Sender CommandSender sender, @Param("player") Player target, @Param("type") FallingStarEntry type) {
        // Leaving out the type resets the counts of every type for the player.
        if (type == null) {
            // Reset all types
            playerDataManager.resetAllCollectedStars(target.getUniqueId());
            Lang.send(sender, "Command.Reset All", new MiniMessagePlaceholder("player", target.getName()));
        } else {
            playerDataManager.resetCollectedStars(target.getUniqueId(), type.getId());
            Lang.send(sender, "Command.Reset",
                    new MiniMessagePlaceholder("player", target.getName()),
                    new MiniMessagePlaceholder("type", type.getId())
            );
        }
    }
    
    @SubCommand("clear")
    @Permission("fallingstars.command.clear")
    public void onClearCommand(@Sender CommandSender sender) {
        fallingStarManager.clearAllStars();
        Lang.send(sender, "Command.Clear");
    }

    @SubCommand("stars")
    @Permission("fallingstars.command.stars")
    public void onStarsGuiCommand(@Sender Player player) {
        starListGui.open(player);
    }

    @SubCommand("event")
    @Permission("fallingstars.command.event")
    public void onEventBase(@Sender CommandSender sender) {
        Lang.send(sender, "Command.Usage.Event.Base");
    }

    @SubCommand("events")
    @Permission("fallingstars.command.events")
    public void onEventsGuiCommand(@Sender Player player) {
        eventListGui.open(player);
    }

    @SubCommand("randomspawn")
    @Permission("fallingstars.command.randomspawn")
    public void onRandomSpawnGuiCommand(@Sender Player player) {
        randomSpawnGui.open(player);
    }

    @SubCommand("event list")
    @Permission("fallingstars.command.event")
    public void onEventList(@Sender CommandSender sender) {
        List<String> eventIds = eventDirectory.getEvents().stream()
                .map(EventEntry::getId)
                .toList();
        // Event ids are joined the same way as star ids in the list subcommand.
        Lang.send(sender, "Command.Event.List", new MiniMessagePlaceholder("Events", String.join(", ", eventIds)));
    }

    @SubCommand("event start {event_type} {duration}")
    @Permission("fallingstars.command.event")
    public void onEventStart(@Sender CommandSender sender, @Param("event_type") String id, @Param("duration") String duration) {
        EventEntry event = eventDirectory.getEvent(id);
        if (event == null) {
            Lang.send(sender, "Command.Event.Not Found", new MiniMessagePlaceholder("id", id));
            return;
        }
        
        // -1 marks "no duration given"; the start message then shows "infinite" instead of a
        // duration.
        long durationMillis = -1;
        if (duration != null) {
            durationMillis = TimeUtils.parseTimeToMillis(duration);
        }

        // The event is started before the message is chosen, and the message only depends on the
        // event's configured type.
        eventManager.startEvent(id, durationMillis);
        
        // CENTER events report just the id; TIMER and every other type also report the duration
        // text as typed.
        if (event.getType() == EventType.CENTER) {
             Lang.send(sender, "Command.Event.Started Center", new MiniMessagePlaceholder("id", id));
        } else if (event.getType() == EventType.TIMER) {
             String dur = (duration != null) ? duration : "infinite";
             Lang.send(sender, "Command.Event.Started Timer", new MiniMessagePlaceholder("id", id), new MiniMessagePlaceholder("duration", dur));
        } else {
             String dur = (duration != null) ? duration : "infinite";
             Lang.send(sender, "Command.Event.Started Player", new MiniMessagePlaceholder("id", id), new MiniMessagePlaceholder("duration", dur));
        }
    }

    @SubCommand("event start {event_type} {from} {to}")
    @Permission("fallingstars.command.event")
    public void onEventStartScheduled(@Sender CommandSender sender, @Param("event_type") String id, @Param("from") String fromStr, @Param("to") String toStr) {
        EventEntry event = eventDirectory.getEvent(id);
        if (event == null) {
            Lang.send(sender, "Command.Event.Not Found", new MiniMessagePlaceholder("id", id));
            return;
        }

        try {
            // If either date fails to parse, the catch block replies with the expected format and
            // no event is scheduled.
            LocalDateTime startDateTime = LocalDateTime.parse(fromStr, DATE_FORMATTER);
            LocalDateTime endDateTime = LocalDateTime.parse(toStr, DATE_FORMATTER);

            // Both times are read in the server's default time zone before being turned into epoch
            // milliseconds.
            long startMillis = startDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long endMillis = endDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

            // An end equal to or before the start is rejected. Otherwise the span is passed as a
            // length: 18:00:00 to 20:00:00 on the same day gives 7,200,000 ms.
            if (endMillis <= startMillis) {
                sender.sendMessage("§cEnd date must be after start date.");
                return;
            }

            eventManager.startEvent(id, startMillis, (endMillis - startMillis));

            Lang.send(sender, "Command.Event.Scheduled",
                new MiniMessagePlaceholder("id", id),
                new MiniMessagePlaceholder("from", fromStr),
                new MiniMessagePlaceholder("to", toStr)
            );
        } catch (DateTimeParseException e) {
            sender.sendMessage("§cInvalid date format. Use yyyy-MM-dd:HH:mm:ss");
        }
    }

    @SubCommand("event stop {event_type}")
    @Permission("fallingstars.command.event")
    public void onEventStop(@Sender CommandSender sender, @Param("event_type") String id) {
        eventManager.stopEvent(id);
        Lang.send(sender, "Command.Event.Stopped", new MiniMessagePlaceholder("id", id));
    }

    @SubCommand("event clear")
    @Permission("fallingstars.command.event")
    public void onEventClear(@Sender CommandSender sender) {
        eventManager.clearAllEvents();
        Lang.send(sender, "Command.Event.Cleared All");
    }

    @SubCommand("event reset-cooldowns {player} {event_type=null}")
    @Permission("fallingstars.command.event")
    public void onEventResetCooldowns(@Sender CommandSender sender, @Param("player") Player target, @Param("event_type") String eventId) {
        eventManager.resetPlayerEventData(target, eventId);
        // The {event_type=null} default can arrive as the literal text "null", so that text and a
        // real null both mean that every event's data was reset.
        if (eventId == null || eventId.equalsIgnoreCase("null")) {
            Lang.send(sender, "Command.Event.Reset Cooldowns All", new MiniMessagePlaceholder("player", target.getName()));
        } else {
            Lang.send(sender, "Command.Event.Reset Cooldowns", new MiniMessagePlaceholder("player", target.getName()), new MiniMessagePlaceholder("id", eventId));
        }
    }

    @SubCommand("event setcenter {event_type}")
    @Permission("fallingstars.command.event")
    public void onEventSetCenter(@Sender Player player, @Param("event_type") String id) {
        EventEntry event = eventDirectory.getEvent(id);
        if (event == null) {
            Lang.send(player, "Command.Event.Not Found", new MiniMessagePlaceholder("id", id));
            return;
        }

        Location loc = player.getLocation();
        // Stores the block position as "world,x,y,z", for example "world,100,64,-20".
        String locStr = String.format("%s,%d,%d,%d", loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        
        // Both changes only affect the in-memory entry until the following saveConfig call writes
        // the EventDirectory configuration.
        event.setCenterLocation(locStr);
        event.setType(EventType.CENTER); // Force type to CENTER
        
        // Save changes
        ConfigurationContainer.getInstance().saveConfig(EventDirectory.class);
        
        Lang.send(player, "Command.Event.CenterSet", new MiniMessagePlaceholder("id", id), new MiniMessagePlaceholder("location", locStr));
    }

    /**
     * Maps each player's UUID to the time of their last reset prompt. An entry is removed only
     * after a successful reset, and a new prompt overwrites it.
     */
    private final Map<UUID, Long> resetDatabaseConfirmations = new ConcurrentHashMap<>();

    @SubCommand("resetdatabase {confirm}")
    @Permission("fallingstars.command.resetdatabase")
    public void onResetDatabaseCommand(@Sender CommandSender sender, @Param("confirm") String confirm) {
        // Players need two calls: any call without a valid pending prompt records the time and
        // asks again. Sending "confirm" within 15,000 ms of that prompt resets the database. For
        // example, a prompt followed by confirm 10 s later resets, while confirm 20 s later only
        // sends a new prompt with a fresh timestamp.
        if (sender instanceof Player player) {
            UUID uuid = player.getUniqueId();
            if ("confirm".equalsIgnoreCase(confirm)) {
                Long timestamp = resetDatabaseConfirmations.get(uuid);
                if (timestamp != null && (System.currentTimeMillis() - timestamp) < 15000) {
                    playerDataManager.resetDatabase();
                    resetDatabaseConfirmations.remove(uuid);
                    Lang.send(sender, "Command.Reset Database.Success");
                } else {
                    Lang.send(sender, "Command.Reset Database.Confirm");
                    resetDatabaseConfirmations.put(uuid, System.currentTimeMillis());
                }
            } else {
                Lang.send(sender, "Command.Reset Database.Confirm");
                resetDatabaseConfirmations.put(uuid, System.currentTimeMillis());
            }
        } else {
            // Console resets without confirmation
            playerDataManager.resetDatabase();
            Lang.send(sender, "Command.Reset Database.Success");
        }
    }

    /**
     * Suggests the ids of all loaded star types.
     */
    @TabComplete(param = "type")
    public List<String> tabCompleteType(@Sender Player player) {
        return fallingStarDirectory.getFallingStars().stream().map(FallingStarEntry::getId).toList();
    }

    @TabComplete(param = "player")
    public List<String> tabCompletePlayer(@Sender Player player) {
        // Suggests the names of all players currently online.
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    @TabComplete(param = "event_type")
    public List<String> tabCompleteEventType(@Sender CommandSender sender) {
        // Suggests the ids of all configured events.
        return eventDirectory.getEvents().stream().map(EventEntry::getId).toList();
    }

    @TabComplete(param = "duration")
    public List<String> tabCompleteDuration(@Sender CommandSender sender) {
        // Fixed sample suggestions for the duration argument.
        return List.of("1d", "1h", "1m", "1s", "yyyy-MM-dd");
    }

    /**
     * The setters overwrite the injected fields, so a collaborator can be replaced after
     * construction.
     */
    public void setFallingStarManager(FallingStarManager fallingStarManager) {
        this.fallingStarManager = fallingStarManager;
    }

    public void setFallingStarDirectory(FallingStarDirectory fallingStarDirectory) {
        this.fallingStarDirectory = fallingStarDirectory;
    }

    public void setPlayerDataManager(PlayerDataManager playerDataManager) {
        this.playerDataManager = playerDataManager;
    }

    public void setFallingStarConfig(FallingStarConfig fallingStarConfig) {
        this.fallingStarConfig = fallingStarConfig;
    }

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    public void setEventDirectory(EventDirectory eventDirectory) {
        this.eventDirectory = eventDirectory;
    }

    public void setEventListGui(EventListGui eventListGui) {
        this.eventListGui = eventListGui;
    }

    public void setStarListGui(StarListGui starListGui) {
        this.starListGui = starListGui;
    }

    public void setRandomSpawnGui(RandomSpawnGui randomSpawnGui) {
        this.randomSpawnGui = randomSpawnGui;
    }
}
