/*
 * Lets a player manage the star settings of one event through chest menus: a paged list of the
 * event's stars and a paged picker of falling stars not yet in it. Clicking a star starts a chat
 * prompt via EventEditGui.promptInput, chosen by click type, to change chance, amount or max
 * spawns, or removes the star. Each change edits the event's star map in place and saves the event
 * through ConfigurationContainer before reopening the menu. Adding a star chains two prompts,
 * chance then amount, and a per-player 250 ms throttle guards the star, add and picker buttons.
 */
package net.zenvanor.fallingstars.event.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.zenvanor.fallingstars.config.FallingStarDirectory;
import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.fallingstars.core.gui.Gui;
import net.zenvanor.fallingstars.core.gui.GuiItem;
import net.zenvanor.fallingstars.core.gui.ItemStackBuilder;
import net.zenvanor.fallingstars.event.EventEntry;
import net.zenvanor.fallingstars.event.EventStarSettings;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.di.ConfigurationContainer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

@Component
public class EventStarGui {

    @Inject
    private FallingStarDirectory starDirectory;

    @Inject
    private EventEditGui eventEditGui;

    /**
     * Per-player time of the last accepted throttled click, shared by the star list and the
     * picker.
     */
    private final HashMap<UUID, Long> lastClick = new HashMap<>();

    /**
     * True if under 250 ms have passed since the last accepted click; only passing clicks update
     * the time, and a player with no entry always passes.
     */
    private boolean isThrottled(Player player) {
        long now = System.currentTimeMillis();
        long last = lastClick.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < 250) return true;
        lastClick.put(player.getUniqueId(), now);

        return false;
    }

    public void open(Player player, EventEntry event) {
        openPage(player, event, 0);
    }

    private void openPage(Player player, EventEntry event, int page) {
        Gui gui = new Gui("<yellow>Stars for: " + event.getId() + " (Page " + (page + 1) + ")", 6);
        gui.setCancelClick(true);
        gui.fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Copies the star map's keys so they can be indexed in the map's iteration order; 21 per
        // page fill x 1–7, y 1–3.
        List<String> starIds = new ArrayList<>(event.getStars().keySet());
        int itemsPerPage = 21;
        int startIndex = page * itemsPerPage;
        // Example: 25 stars on page 0 give endIndex 21 and a Next button; page 1 gives startIndex
        // 21, endIndex 25, four items and a Previous button.
        int endIndex = Math.min(startIndex + itemsPerPage, starIds.size());

        int currentItem = 0;
        for (int y = 1; y <= 3; y++) {
            for (int x = 1; x <= 7; x++) {
                int index = startIndex + currentItem;
                if (index < endIndex) {
                    String starId = starIds.get(index);
                    gui.addItem(createStarItem(player, event, starId, page, x, y));
                    currentItem++;
                }
            }
        }

        // Add Star Button
        gui.addItem(new GuiItem(new ItemStackBuilder()
                .setType(Material.SUNFLOWER)
                .setDisplayName("<green><b>Add Star to Event")
                .setLore("<gray>Click to pick a star type to add.")
                .build(), (e, h, i) -> {
            if(isThrottled(player)) return;
            openAddStarMenu(player, event, 0);
        }, 8, 0));

        // Back Button
        gui.addItem(new GuiItem(new ItemStackBuilder()
                .setType(Material.ARROW)
                .setDisplayName("<red>Back to Event")
                .build(), (e, h, i) -> eventEditGui.open(player, event), 0, 0));

        // Pagination
        if (page > 0) {
            gui.addItem(new GuiItem(new ItemStackBuilder()
                    .setType(Material.PAPER)
                    .setDisplayName("<aqua>Previous Page")
                    .build(), (e, h, i) -> openPage(player, event, page - 1), 3, 5));
        }
        if (endIndex < starIds.size()) {
            gui.addItem(new GuiItem(new ItemStackBuilder()
                    .setType(Material.PAPER)
                    .setDisplayName("<aqua>Next Page")
                    .build(), (e, h, i) -> openPage(player, event, page + 1), 5, 5));
        }

        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);
        gui.show(player);
    }

    /**
     * currentPage is carried along so every action on this item reopens the page the player was
     * viewing.
     */
    private GuiItem createStarItem(Player player, EventEntry event, String starId, int currentPage, int x, int y) {
        EventStarSettings settings = event.getStars().get(starId);
        // Handle case where settings might be null if map exists but value null
        if (settings == null) {
            settings = EventStarSettings.builder().chance(100.0).amount("1").build();
            event.getStars().put(starId, settings);
        }

        // Null fields are shown with defaults: chance 100, amount "1", and max spawns -1, which
        // the lore shows as Unlimited.
        double chance = settings.getChance() != null ? settings.getChance() : 100.0;
        String amount = settings.getAmount() != null ? settings.getAmount() : "1";
        int maxSpawns = settings.getMaxSpawns() != null ? settings.getMaxSpawns() : -1;

        return new GuiItem(new ItemStackBuilder()
                .setType(Material.NETHER_STAR)
                .setDisplayName("<yellow><b>" + starId)
                .setLore(
                        "",
                        "<gray>Chance: <yellow>" + chance + "%",
                        "<gray>Amount: <yellow>" + amount,
                        "<gray>Star Max Spawns: <yellow>" + (maxSpawns == -1 ? "Unlimited" : maxSpawns),
                        "",
                        "<green>Left Click: <white>Edit Chance",
                        "<yellow>Right Click: <white>Edit Amount",
                        "<aqua>Shift + Left Click: <white>Edit Max Spawns",
                        "<red>Shift + Right Click: <white>Remove"
                )
                .build(), (e, h, i) -> {
            if(isThrottled(player)) return;
            // Shift+right is tested before the plain right-click branch because a shift-right
            // click is also a right click. The event is saved only if a key was actually removed,
            // but the page is reopened either way.
            if (e.isShiftClick() && e.isRightClick()) {
                if (event.getStars().remove(starId) != null) {
                    ConfigurationContainer.getInstance().saveItemObject(event, false);
                }
                openPage(player, event, currentPage);
                return;
            }

            // Read again from the map after the removal branch; the prompts below write into this
            // same object, so changes land in the event without a put.
            EventStarSettings finalSettings = event.getStars().get(starId);

            // Shift+left is checked before plain left for the same reason; a click that is neither
            // left nor right does nothing after passing the throttle.
            if (e.isShiftClick() && e.isLeftClick()) {
                 // The runnable passed to promptInput reopens this page as the way back. The
                 // callback parses the reply, and -1 stands for unlimited, as the lore shows.
                 eventEditGui.promptInput(player, () -> openPage(player, event, currentPage), "Enter max spawns for " + starId + " (-1 for unlimited):", input -> {
                     try {
                         finalSettings.setMaxSpawns(Integer.parseInt(input));
                         ConfigurationContainer.getInstance().saveItemObject(event, false);
                         openPage(player, event, currentPage);
                     } catch(Exception ex) {
                         player.sendMessage("§cInvalid number!");
                         openPage(player, event, currentPage);
                     }
                 });
            } else if (e.isLeftClick()) {
                // Edit Chance
                eventEditGui.promptInput(player, () -> openPage(player, event, currentPage), "Enter new chance for " + starId + ":", input -> {
                    try {
                        finalSettings.setChance(Double.parseDouble(input));
                        ConfigurationContainer.getInstance().saveItemObject(event, false);
                        openPage(player, event, currentPage);
                    } catch(Exception ex) { 
                        player.sendMessage("§cInvalid number!"); 
                        openPage(player, event, currentPage);
                    }
                });
            } else if (e.isRightClick()) {
                // Edit Amount
                eventEditGui.promptInput(player, () -> openPage(player, event, currentPage), "Enter new amount range for " + starId + " (e.g. 1-5):", input -> {
                    // Amount is stored as the raw reply text with no parsing, so any string is
                    // accepted and saved.
                    finalSettings.setAmount(input);
                    ConfigurationContainer.getInstance().saveItemObject(event, false);
                    openPage(player, event, currentPage);
                });
            }
        }, x, y);
    }

    private void openAddStarMenu(Player player, EventEntry event, int page) {
        Gui gui = new Gui("<aqua>Add Star Type (Page " + (page + 1) + ")", 6);
        gui.setCancelClick(true);
        gui.fillBorder(Material.BLACK_STAINED_GLASS_PANE);
        
        // Use the list provided by directory - filter out those already in the event
        List<FallingStarEntry> availableStars = starDirectory.getFallingStars().stream()
            .filter(fallingStar -> !event.getStars().containsKey(fallingStar.getId()))
            .collect(Collectors.toMap(FallingStarEntry::getId, fallingStar -> fallingStar, (existing, replacement) -> existing, LinkedHashMap::new))
            .values()
            .stream()
            .toList();

        int itemsPerPage = 21;
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, availableStars.size());

        int currentItem = 0;
        for (int y = 1; y <= 3; y++) {
            for (int x = 1; x <= 7; x++) {
                int index = startIndex + currentItem;
                if (index < endIndex) {
                    FallingStarEntry star = availableStars.get(index);
                    gui.addItem(new GuiItem(new ItemStackBuilder()
                            .setType(Material.PAPER)
                            .setDisplayName("<yellow>" + star.getId())
                            .setLore("<gray>Click to add this star to the event.")
                            .build(), (e, h, i) -> {
                        if(isThrottled(player)) return;

                        // Prompt for chance when adding
                        eventEditGui.promptInput(player, () -> openAddStarMenu(player, event, page), "Enter chance for " + star.getId() + " (e.g. 50):", chanceInput -> {
                            // The catch covers only the parse and the call that starts the second
                            // prompt; the amount callback runs later, outside this try.
                            try {
                                double chance = Double.parseDouble(chanceInput);
                                // Prompt for amount
                                eventEditGui.promptInput(player, () -> openAddStarMenu(player, event, page), "Enter amount range for " + star.getId() + " (e.g. 1-3):", amountInput -> {
                                    // New entries start with max spawns -1, which is unlimited.
                                    EventStarSettings settings = EventStarSettings.builder()
                                            .chance(chance)
                                            .amount(amountInput)
                                            .maxSpawns(-1)
                                            .build();
                                    event.getStars().put(star.getId(), settings);
                                    ConfigurationContainer.getInstance().saveItemObject(event, false);
                                    // After adding, the player returns to page 0 of the star list
                                    // rather than to the picker page.
                                    openPage(player, event, 0); // Back to main star page
                                });
                            } catch(Exception ex) {
                                player.sendMessage("§cInvalid chance!");
                                openAddStarMenu(player, event, page);
                            }
                        });
                    }, x, y));
                    currentItem++;
                }
            }
        }

        // Navigation
        gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.ARROW).setDisplayName("<red>Back").build(), (e, h, i) -> openPage(player, event, 0), 0, 0));
        
        if (page > 0) gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.PAPER).setDisplayName("<aqua>Previous Page").build(), (e, h, i) -> openAddStarMenu(player, event, page - 1), 3, 5));
        if (endIndex < availableStars.size()) gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.PAPER).setDisplayName("<aqua>Next Page").build(), (e, h, i) -> openAddStarMenu(player, event, page + 1), 5, 5));

        // When there is nothing left to add, a barrier with an empty action at x 4, y 2 explains
        // why the grid is blank.
        if (availableStars.isEmpty()) {
            gui.addItem(new GuiItem(new ItemStackBuilder()
                    .setType(Material.BARRIER)
                    .setDisplayName("<red>No more stars available")
                    .setLore("<gray>All defined stars are already in this event.")
                    .build(), (e, h, i) -> {}, 4, 2));
        }

        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);
        gui.show(player);
    }

    public void setStarDirectory(FallingStarDirectory starDirectory) {
        this.starDirectory = starDirectory;
    }

    public void setEventEditGui(EventEditGui eventEditGui) {
        this.eventEditGui = eventEditGui;
    }
}
