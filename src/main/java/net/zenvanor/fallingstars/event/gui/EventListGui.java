/*
 * Shows a paged chest menu of the events from the event directory and lets a player open one in
 * the edit menu or create a new one by typing its ID in chat. openPage builds a fresh six-row Gui
 * on every page change, placing up to 21 event items inside a border, plus close, create and page
 * buttons. Creation closes the menu, waits for a chat reply through ChatPrompts, stores and saves
 * the new event, then hands off to EventEditGui. A per-player 250 ms click throttle guards the
 * create and edit buttons.
 */
package net.zenvanor.fallingstars.event.gui;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.zenvanor.fallingstars.core.gui.Gui;
import net.zenvanor.fallingstars.core.gui.GuiItem;
import net.zenvanor.fallingstars.core.gui.ItemStackBuilder;
import net.zenvanor.fallingstars.core.spi.ChatPrompts;
import net.zenvanor.fallingstars.event.EventDirectory;
import net.zenvanor.fallingstars.event.EventEntry;
import net.zenvanor.fallingstars.event.EventType;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.di.ConfigurationContainer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

@Component
public class EventListGui {

    @Inject
    private EventDirectory eventDirectory;

    @Inject
    private EventEditGui eventEditGui;

    /**
     * Time in milliseconds of each player's last accepted throttled click, keyed by player UUID
     * and shared by every button that calls isThrottled.
     */
    private final HashMap<UUID, Long> lastClick = new HashMap<>();

    /**
     * Returns true when the player's last accepted click was under 250 ms ago; otherwise it
     * records now and returns false. A player with no entry defaults to 0, so their first click
     * always passes. Rejected clicks do not refresh the timestamp, so a burst is measured from the
     * last accepted click.
     */
    private boolean isThrottled(Player player) {
        long now = System.currentTimeMillis();
        long last = lastClick.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < 250) return true;
        lastClick.put(player.getUniqueId(), now);

        return false;
    }

    public void open(Player player) {
        openPage(player, 0);
    }

    private void openPage(Player player, int page) {
        Gui gui = new Gui("<gradient:#4facfe:#00f2fe>Event Manager <gray>(" + eventDirectory.getEvents().size() + ") (Page " + (page + 1) + ")", 6);
        gui.setCancelClick(true);
        gui.fillBorder(Material.CYAN_STAINED_GLASS_PANE);

        // Removes duplicate IDs by collecting into a LinkedHashMap keyed by ID whose merge keeps
        // the first entry, so the directory's order is kept and each ID appears once.
        List<EventEntry> events = eventDirectory.getEvents().stream()
                .collect(Collectors.toMap(EventEntry::getId, e -> e, (existing, replacement) -> existing, LinkedHashMap::new))
                .values()
                .stream()
                .toList();

        // 21 slots fill the 7×3 area at x 1–7, y 1–3 inside the border. Example: page 1 with 30
        // events gives startIndex 21 and endIndex min(42, 30) = 30, so 9 items are placed and no
        // Next button appears.
        int itemsPerPage = 21;
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, events.size());

        int currentItem = 0;
        for (int y = 1; y <= 3; y++) {
            for (int x = 1; x <= 7; x++) {
                int index = startIndex + currentItem;
                if (index < endIndex) {
                    EventEntry event = events.get(index);
                    gui.addItem(createEventItem(player, event, x, y));
                    currentItem++;
                }
            }
        }

        // --- Pagination Controls ---
        // Back Button (Previous Page)
        if (page > 0) {
            gui.addItem(new GuiItem(new ItemStackBuilder()
                    .setType(Material.PAPER)
                    .setDisplayName("<aqua>Previous Page")
                    .build(), (e, h, i) -> openPage(player, page - 1), 3, 5));
        }

        // Next Button (Next Page)
        if (endIndex < events.size()) {
            gui.addItem(new GuiItem(new ItemStackBuilder()
                    .setType(Material.PAPER)
                    .setDisplayName("<aqua>Next Page")
                    .build(), (e, h, i) -> openPage(player, page + 1), 5, 5));
        }

        // --- Add Button ---
        gui.addItem(new GuiItem(new ItemStackBuilder()
                .setType(Material.NETHER_STAR)
                .setDisplayName("<green><b>Create New Event")
                .setLore(
                        "<gray>Click to create a new event.",
                        "<dark_gray>Total events loaded: " + eventDirectory.getEvents().size()
                )
                .build(), (eventItem, holder, item) -> {
            // Only the create button and the per-event buttons are throttled; the page and close
            // buttons act on every click.
            if(isThrottled(player)) return;
            createNewEvent(player);
        }, 8, 0));

        // --- Close Button ---
        gui.addItem(new GuiItem(new ItemStackBuilder()
                .setType(Material.BARRIER)
                .setDisplayName("<red>Close Menu")
                .build(), (e, h, i) -> player.closeInventory(), 0, 0));

        // Runs after every item is added, so it only covers positions still unused.
        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);
        gui.show(player);
    }

    private GuiItem createEventItem(Player viewer, EventEntry event, int x, int y) {
        return new GuiItem(new ItemStackBuilder()
                .setType(event.isEnabled() ? Material.BOOK : Material.BARRIER)
                .setDisplayName("<yellow><b>Event: " + event.getId())
                .setLore(
                        "<gray>Type: <white>" + event.getType(),
                        "<gray>Enabled: " + (event.isEnabled() ? "<green>Yes" : "<red>No"),
                        "",
                        "<yellow>Click to edit this event."
                )
                .build(), (clickEvent, holder, item) -> {
            if(isThrottled(viewer)) return;
            eventEditGui.open(viewer, event);
        }, x, y);
    }

    private void createNewEvent(Player player) {
        // The inventory is closed first so the player can type the reply in chat.
        player.closeInventory();
        player.sendMessage("§b§lPROMPT: §bPlease type the ID for the new event.");
        player.sendMessage("§7Type §f\"cancel\" §7to abort creation.");

        ChatPrompts.promptPlayer(player, input -> {
            // A null reply or "cancel" in any letter case aborts and reopens the list at page 0.
            if (input == null || input.equalsIgnoreCase("cancel")) {
                player.sendMessage("§cCreation cancelled.");
                open(player);
                return;
            }

            // An ID the directory already knows is rejected, and the list reopens unchanged.
            if (eventDirectory.getEvent(input) != null) {
                player.sendMessage("§cAn event with that ID already exists.");
                open(player);
                return;
            }

            // New events start enabled, with type CENTER and an empty mutable star map.
            EventEntry newEvent = EventEntry.builder()
                    .id(input)
                    .enabled(true)
                    .type(EventType.CENTER)
                    .stars(new HashMap<>())
                    .build();

            // The event is added to the in-memory list before saving, so the list shows it the
            // next time it opens; it is written to a file named after the ID plus ".yml".
            eventDirectory.getEvents().add(newEvent);
            ConfigurationContainer.getInstance().registerAndSaveItemObject(EventDirectory.class, input + ".yml", newEvent);
            
            player.sendMessage("§aEvent '" + input + "' created and saved to " + input + ".yml!");
            eventEditGui.open(player, newEvent);
        });
    }

    public void setEventDirectory(EventDirectory eventDirectory) {
        this.eventDirectory = eventDirectory;
    }

    public void setEventEditGui(EventEditGui eventEditGui) {
        this.eventEditGui = eventEditGui;
    }
}
