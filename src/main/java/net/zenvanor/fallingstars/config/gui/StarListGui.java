/*
 * Builds a paged six-row menu of falling star entries, 21 per page inside a pink border, with
 * entries whose ids repeat collapsed to the first one. Clicking an entry opens the edit menu for
 * it. A create button closes the menu and starts a chat prompt. The prompt checks the typed id,
 * adds a new entry to the directory, saves it as a yml file and opens its editor. The star buttons
 * and the create button share one per-player click timestamp map, which limits each player to one
 * accepted click per 250 ms.
 */
package net.zenvanor.fallingstars.config.gui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import net.zenvanor.fallingstars.config.FallingStarDirectory;
import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.fallingstars.core.gui.Gui;
import net.zenvanor.fallingstars.core.gui.GuiItem;
import net.zenvanor.fallingstars.core.gui.ItemStackBuilder;
import net.zenvanor.fallingstars.core.spi.ChatPrompts;
import net.zenvanor.fallingstars.core.text.AdventureUtils;
import net.zenvanor.fallingstars.core.utils.HeadUtils;
import net.zenvanor.fallingstars.star.StarItemCache;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.di.ConfigurationContainer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@Component
public class StarListGui {
    @Inject
    private FallingStarDirectory starDirectory;

    @Inject
    private StarEditGui starEditGui;

    @Inject
    private StarItemCache itemCache;

    /**
     * Holds each player's last accepted click time in epoch milliseconds, keyed by UUID; only
     * isThrottled reads or writes it.
     */
    private final java.util.HashMap<java.util.UUID, Long> lastClick = new java.util.HashMap<>();

    /**
     * A missing entry counts as time 0, so a first click always passes. Only accepted clicks
     * update the time, so rejected clicks do not extend the wait: with an accepted click at 1000,
     * a click at 1200 is rejected (200 < 250) and one at 1260 is accepted.
     */
    private boolean isThrottled(Player player) {
        long now = System.currentTimeMillis();
        long last = lastClick.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < 250) return true;
        lastClick.put(player.getUniqueId(), now);
        return false;
    }

    public void open(Player player) {
        // Always starts on page zero, which is also where every exit from the create prompt
        // returns to.
        openPage(player, 0);
    }

    private void openPage(Player player, int page) {
        // The count in the title is taken from the raw list, before the duplicate ids are
        // collapsed below; the page number is shown 1-based.
        Gui gui = new Gui("<black><b>Star Manager <gray>(" + starDirectory.getFallingStars().size() + ") (Page " + (page + 1) + ")", 6);
        gui.setCancelClick(true);

        gui.fillBorder(Material.PINK_STAINED_GLASS_PANE);

        // The merge function (a, b) -> a keeps the first entry for each id, and LinkedHashMap
        // keeps the order in which entries were met. The id match here is case-sensitive.
        List<FallingStarEntry> stars = starDirectory.getFallingStars().stream()
                .collect(Collectors.toMap(FallingStarEntry::getId, s -> s, (a, b) -> a, LinkedHashMap::new))
                .values().stream().toList();

        // Interior slots (1-indexed: rows 1-3, columns 1-7)
        int itemsPerPage = 21;
        // Example: on page 1 with 30 entries, startIndex is 21 and endIndex is min(42, 30) = 30,
        // so 9 entries are shown.
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, stars.size());

        int currentItem = 0;
        // Walks rows 1 to 3 and, within each row, columns 1 to 7. Once index reaches endIndex, the
        // remaining interior slots stay empty until fillEmpty runs.
        for (int y = 1; y <= 3; y++) {
            for (int x = 1; x <= 7; x++) {
                int index = startIndex + currentItem;
                if (index < endIndex) {
                    FallingStarEntry star = stars.get(index);
                    gui.addItem(createStarItem(player, star, x, y));
                    currentItem++;
                }
            }
        }

        // Create Star button (at 8,0)
        gui.addItem(new GuiItem(new ItemStackBuilder()
                .setType(Material.NETHER_STAR)
                .setDisplayName("<green><b>Create New Star")
                .setLore(
                        "<gray>Click to create a new falling star type.",
                        "<dark_gray>Total stars loaded: " + starDirectory.getFallingStars().size()
                )
                .build(), (eventItem, holder, item) -> {

            // Throttled like the star buttons, so a double click cannot open two creation prompts.
            if (isThrottled(player)) return;
            createNewStar(player);
        }, 8, 0));

        // Close button (at 0,0)
        gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.BARRIER).setDisplayName("<red>Close Menu").build(), (e, h, i) -> {
            player.closeInventory();
        }, 0, 0));


        // Page arrows in the bottom row (columns 3 and 5)
        if (page > 0) {
            // The lambda captures this page number, and each arrow builds a new Gui for the page
            // next to it.
            gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.PAPER).setDisplayName("<aqua>Previous Page").build(), (e, h, i) -> {
                openPage(player, page - 1);
            }, 3, 5));
        }

        // A next arrow appears only when entries remain past this page. With exactly 21 entries,
        // endIndex equals the size and no arrow is added; with 22 entries, one is added.
        if (endIndex < stars.size()) {
            gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.PAPER).setDisplayName("<aqua>Next Page").build(), (e, h, i) -> {
                openPage(player, page + 1);
            }, 5, 5));
        }

        // Fill remaining slots with background
        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);

        gui.show(player);
    }

    private GuiItem createStarItem(Player viewer, FallingStarEntry star, int x, int y) {
        // Changes to name, lore and texture are made on a clone, not on the object returned by the
        // cache.
        ItemStack itemStack = itemCache.getStarItem(star).clone();

        // Custom Name and Lore
        ItemMeta meta = itemStack.getItemMeta();
        // getItemMeta can return null, for example for air. In that case the item keeps the name
        // and lore it had in the cache.
        if (meta != null) {
            meta.displayName(AdventureUtils.formatComponent("<yellow><b>Star: " + star.getId()));
            
            java.util.List<net.kyori.adventure.text.Component> lore = new java.util.ArrayList<>();
            lore.add(AdventureUtils.formatComponent("<gray>Display Name: <white>" + (star.getCustomName() != null ? star.getCustomName() : "None")));
            lore.add(net.kyori.adventure.text.Component.empty());
            lore.add(AdventureUtils.formatComponent("<yellow>Click to edit this star."));
            meta.lore(lore);
            itemStack.setItemMeta(meta);
        }

        // Apply texture if it's a head and has a URL
        if (itemStack.getType() == Material.PLAYER_HEAD && star.getSkinUrl() != null && !star.getSkinUrl().isEmpty()) {
            HeadUtils.applyTexture(itemStack, star.getSkinUrl());
        }

        // The entry captured here is the one handed to the editor when the item is clicked.
        return new GuiItem(itemStack, (clickEvent, holder, item) -> {
            if (isThrottled(viewer)) return;
            starEditGui.open(viewer, star);
        }, x, y);
    }

    private void createNewStar(Player player) {
        // The menu is closed first so the player can type the answer in chat.
        player.closeInventory();
        player.sendMessage("§b§lPROMPT: §bPlease type the ID for the new star type.");
        player.sendMessage("§7Type §f\"cancel\" §7to abort creation.");

        ChatPrompts.promptPlayer(player, input -> {
            // A null input or "cancel" in any letter case aborts and reopens the list on page
            // zero.
            if (input == null || input.equalsIgnoreCase("cancel")) {
                player.sendMessage("§cCreation cancelled.");
                open(player);
                return;
            }

            // The id becomes a file name, so it is checked together with the ".yml" suffix. "a/b"
            // gives two path elements and is rejected.
            if (!isPlainFileName(input + ".yml")) {
                player.sendMessage("§cThat ID cannot be used as a file name.");
                open(player);
                return;
            }

            // check if ID already exists
            if (starDirectory.getFallingStars().stream().anyMatch(s -> s.getId().equalsIgnoreCase(input))) {
                // The duplicate check ignores case, so "Nova" is refused when "nova" already
                // exists.
                player.sendMessage("§cA star with that ID already exists.");
                open(player);
                return;
            }

            // A new entry starts as a player head named after its id in yellow, with an empty
            // rewards map.
            FallingStarEntry newStar = FallingStarEntry.builder()
                    .id(input)
                    .customName("<yellow>" + input)
                    .material("PLAYER_HEAD")
                    .rewards(new java.util.HashMap<>())
                    .build();

            // The entry is added to the in-memory list before it is saved, so the directory
            // already holds it when the editor opens.
            starDirectory.getFallingStars().add(newStar);
            ConfigurationContainer.getInstance().registerAndSaveItemObject(FallingStarDirectory.class, input + ".yml", newStar);

            player.sendMessage("§aStar '" + input + "' created and saved to stars/" + input + ".yml!");
            starEditGui.open(player, newStar);
        });
    }

    /**
     * Returns true only when the name has no root, is exactly one path element, and reads back
     * unchanged from Paths.get. The last check rejects any input that parsing rewrites. "/x.yml"
     * is rejected for its root, and a name Paths.get cannot parse returns false through the catch.
     */
    private static boolean isPlainFileName(String name) {
        try {
            java.nio.file.Path path = java.nio.file.Paths.get(name);
            return path.getRoot() == null
                    && path.getNameCount() == 1
                    && path.getFileName().toString().equals(name);
        } catch (java.nio.file.InvalidPathException e) {
            return false;
        }
    }

    /**
     * These setters replace the injected collaborators; openPage and createNewStar use whatever
     * was set last.
     */
    public void setStarDirectory(FallingStarDirectory starDirectory) {
        this.starDirectory = starDirectory;
    }

    public void setStarEditGui(StarEditGui starEditGui) {
        this.starEditGui = starEditGui;
    }

    public void setItemCache(StarItemCache itemCache) {
        this.itemCache = itemCache;
    }
}
