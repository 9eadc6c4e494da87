/*
 * Builds a six-row, paged chest menu of the stars in the config's random-spawn map. Each star icon
 * shows its chance, amount and max spawns, and clicks on it edit or remove those settings through
 * chat prompts run by randomSpawnGui.promptInput. A second paged menu lists directory stars whose
 * ids are not yet in the map, and adds one after asking for a chance and then an amount. Every
 * change writes into the map from getRandomSpawnStars, saves FallingStarConfig through
 * ConfigurationContainer and then reopens a menu. Star, add and sunflower clicks pass through one
 * per-player 250 ms throttle shared by both menus.
 */
package net.zenvanor.fallingstars.config.gui;

import net.zenvanor.fallingstars.config.FallingStarConfig;
import net.zenvanor.fallingstars.config.FallingStarDirectory;
import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.fallingstars.core.gui.Gui;
import net.zenvanor.fallingstars.core.gui.GuiItem;
import net.zenvanor.fallingstars.core.gui.ItemStackBuilder;
import net.zenvanor.fallingstars.core.text.AdventureUtils;
import net.zenvanor.fallingstars.event.EventStarSettings;
import net.zenvanor.fallingstars.star.StarItemCache;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.di.ConfigurationContainer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

@Component
public class RandomSpawnStarGui {

    @Inject
    private FallingStarDirectory starDirectory;
    @Inject
    private FallingStarConfig fallingStarConfig;
    @Inject
    private RandomSpawnGui randomSpawnGui;
    @Inject
    private StarItemCache itemCache;

    /**
     * Time of the last accepted click per player UUID, shared by every throttled button in both
     * menus.
     */
    private final java.util.HashMap<java.util.UUID, Long> lastClick = new java.util.HashMap<>();
    /**
     * Returns true when less than 250 ms have passed since this player's last accepted click. A
     * rejected click does not update the stored time. For example, clicks at 1000, 1200 and 1300
     * ms give accepted, rejected (200 < 250) and accepted (300). A player with no entry compares
     * against 0, so their first click passes.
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
        // The page index is 0-based, so the title adds one for display.
        Gui gui = new Gui("<yellow>Random Spawning Stars (Page " + (page + 1) + ")", 6);
        gui.setCancelClick(true);
        gui.fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Copies the map's keys into a list so the page can be taken by index.
        java.util.List<String> starIds = new java.util.ArrayList<>(fallingStarConfig.getRandomSpawnStars().keySet());
        // 21 is the 7 x 3 grid of slots inside the border: x from 1 to 7 and y from 1 to 3. With
        // 30 stars, page 0 covers indices 0 to 20 and page 1 covers 21 to 29.
        int itemsPerPage = 21;
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, starIds.size());

        int currentItem = 0;
        // Fills the grid row by row. Once the index reaches endIndex, later slots are skipped, so
        // a short last page leaves the remaining grid slots empty.
        for (int y = 1; y <= 3; y++) {
            for (int x = 1; x <= 7; x++) {
                int index = startIndex + currentItem;
                if (index < endIndex) {
                    String starId = starIds.get(index);
                    gui.addItem(createStarItem(player, starId, page, x, y));
                    currentItem++;
                }
            }
        }

        // Top-right button that opens the add menu at its first page.
        gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.SUNFLOWER).setDisplayName("<green><b>Add Star to Random Spawning").setLore("<gray>Click to pick a star type to add.").build(),
                (e, h, s) -> {
            if (isThrottled(player)) return;
            openAddStarMenu(player, 0);
        }, 8, 0));

        // Unlike the star buttons, Back and the page arrows are not throttled.
        gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.ARROW).setDisplayName("<red>Back").build(),
                (e, h, s) -> randomSpawnGui.open(player), 0, 0));

        if (page > 0) {
            gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.PAPER).setDisplayName("<aqua>Previous Page").build(),
                    (e, h, s) -> openPage(player, page - 1), 3, 5));
        }
        // Next appears only when stars remain past this page. With 30 stars, page 0 ends at 21 <
        // 30 and shows it, while page 1 ends at 30 and does not.
        if (endIndex < starIds.size()) {
            gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.PAPER).setDisplayName("<aqua>Next Page").build(),
                    (e, h, s) -> openPage(player, page + 1), 5, 5));
        }

        // Runs after every item has been added.
        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);
        gui.show(player);
    }

    /**
     * Builds the icon for one random-spawn entry at grid slot (x, y). The page number is captured
     * so each click handler returns to the same page.
     */
    private GuiItem createStarItem(Player player, String starId, int currentPage, int x, int y) {
        EventStarSettings settings = fallingStarConfig.getRandomSpawnStars().get(starId);
        if (settings == null) {
            // Fall back to default settings when the entry has none
            settings = EventStarSettings.builder()
                    .chance(100.0)
                    .amount("1")
                    .build();
            // The default is stored in the map so later clicks find a settings object, but it is
            // not saved to disk here.
            fallingStarConfig.getRandomSpawnStars().put(starId, settings);
        }

        // Null fields in a stored entry are shown with the same defaults. A max spawns of -1 is
        // shown as "Unlimited".
        double chance = settings.getChance() != null ? settings.getChance() : 100.0;
        String amount = settings.getAmount() != null ? settings.getAmount() : "1";
        int maxSpawns = settings.getMaxSpawns() != null ? settings.getMaxSpawns() : -1;

        // Uses the first directory entry with this id for the icon. Ids missing from the directory
        // fall back to a plain nether star.
        FallingStarEntry star = starDirectory.getFallingStars().stream().filter(s -> s.getId().equals(starId)).findFirst().orElse(null);
        ItemStack itemStack;

        if (star != null) {
            // The cached item is cloned so that setting this menu's name and lore does not change
            // the cached copy.
            itemStack = itemCache.getStarItem(star).clone();
        } else {
            itemStack = new ItemStack(Material.NETHER_STAR);
        }

        org.bukkit.inventory.meta.ItemMeta meta = itemStack.getItemMeta();
        if (meta != null) {
            meta.displayName(AdventureUtils.formatComponent("<yellow><b>" + starId));
            java.util.List<net.kyori.adventure.text.Component> lore = new java.util.ArrayList<>();
            lore.add(net.kyori.adventure.text.Component.empty());
            lore.add(AdventureUtils.formatComponent("<gray>Chance: <yellow>" + chance + "%"));
            lore.add(AdventureUtils.formatComponent("<gray>Amount: <yellow>" + amount));
            lore.add(AdventureUtils.formatComponent("<gray>Star Max Spawns: <yellow>" + (maxSpawns == -1 ? "Unlimited" : maxSpawns)));
            lore.add(net.kyori.adventure.text.Component.empty());
            lore.add(AdventureUtils.formatComponent("<green>Left Click: <white>Edit Chance"));
            lore.add(AdventureUtils.formatComponent("<yellow>Right Click: <white>Edit Amount"));
            lore.add(AdventureUtils.formatComponent("<aqua>Shift + Left Click: <white>Edit Max Spawns"));
            lore.add(AdventureUtils.formatComponent("<red>Shift + Right Click: <white>Remove"));
            meta.lore(lore);
            itemStack.setItemMeta(meta);
        }

            return new GuiItem(itemStack, (e, h, s) -> {
            if (isThrottled(player)) return;
            // Shift plus right-click removes the entry. The config is saved only if the id was
            // actually in the map, but the page is redrawn either way.
            if (e.isShiftClick() && e.isRightClick()) {
                // Remove
                if (fallingStarConfig.getRandomSpawnStars().remove(starId) != null) {
                    ConfigurationContainer.getInstance().saveConfig(FallingStarConfig.class);
                }
                openPage(player, currentPage);
            } else {
                // Edit properties using the latest settings object
                EventStarSettings finalSettings = fallingStarConfig.getRandomSpawnStars().get(starId);
                if (finalSettings == null) {
                    openPage(player, currentPage);
                    return;
                }
                if (e.isShiftClick() && e.isLeftClick()) {
                    // In every prompt, the Runnable reopens this page when the player cancels.
                    randomSpawnGui.promptInput(player, () -> openPage(player, currentPage), "Enter max spawns for " + starId + " (-1 for unlimited):",
                            input -> {
                                try {
                                    // Integer.parseInt throws on non-integer text. The exception
                                    // is caught below, so nothing is saved and the page reopens
                                    // after an error message.
                                    finalSettings.setMaxSpawns(Integer.parseInt(input));
                                    ConfigurationContainer.getInstance().saveConfig(FallingStarConfig.class);
                                    openPage(player, currentPage);
                                } catch (Exception ex) {
                                    player.sendMessage("§cInvalid number!");
                                    openPage(player, currentPage);
                                }
                            });
                } else if (e.isLeftClick()) {
                    randomSpawnGui.promptInput(player, () -> openPage(player, currentPage), "Enter new chance for " + starId + ":",
                            input -> {
                                try {
                                    finalSettings.setChance(Double.parseDouble(input));
                                    ConfigurationContainer.getInstance().saveConfig(FallingStarConfig.class);
                                    openPage(player, currentPage);
                                } catch (Exception ex) {
                                    player.sendMessage("§cInvalid number!");
                                    openPage(player, currentPage);
                                }
                            });
                } else if (e.isRightClick()) {
                    randomSpawnGui.promptInput(player, () -> openPage(player, currentPage), "Enter new amount range for " + starId + " (e.g. 1-5):",
                            input -> {
                                // The amount is stored as the raw typed text, with no check of its
                                // format.
                                finalSettings.setAmount(input);
                                ConfigurationContainer.getInstance().saveConfig(FallingStarConfig.class);
                                openPage(player, currentPage);
                            });
                }
            }
        }, x, y);
    }

    /**
     * Lists the directory stars that can still be added, using the same 7 x 3 grid, border and
     * page arrows as the main list.
     */
    private void openAddStarMenu(Player player, int page) {
        Gui gui = new Gui("<aqua>Add Star Type (Page " + (page + 1) + ")", 6);
        gui.setCancelClick(true);
        gui.fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Stars already in the random-spawn map are dropped. Duplicate ids keep only their first
        // entry, and the LinkedHashMap keeps the directory's order.
        java.util.List<FallingStarEntry> availableStars = starDirectory.getFallingStars().stream()
                .filter(star -> !fallingStarConfig.getRandomSpawnStars().containsKey(star.getId()))
                .collect(java.util.stream.Collectors.toMap(
                        FallingStarEntry::getId,
                        star -> star,
                        (existing, replacement) -> existing,
                        java.util.LinkedHashMap::new))
                .values().stream().toList();

        int itemsPerPage = 21;
        int startIndex = page * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, availableStars.size());

        int currentItem = 0;
        for (int y = 1; y <= 3; y++) {
            for (int x = 1; x <= 7; x++) {
                int index = startIndex + currentItem;
                if (index < endIndex) {
                    FallingStarEntry star = availableStars.get(index);
                    
                    ItemStack itemStack = itemCache.getStarItem(star).clone();
                    org.bukkit.inventory.meta.ItemMeta meta = itemStack.getItemMeta();
                    if (meta != null) {
                        meta.displayName(AdventureUtils.formatComponent("<yellow>" + star.getId()));
                        java.util.List<net.kyori.adventure.text.Component> lore = new java.util.ArrayList<>();
                        lore.add(AdventureUtils.formatComponent("<gray>Click to add this star to random spawning."));
                        meta.lore(lore);
                        itemStack.setItemMeta(meta);
                    }

                    gui.addItem(new GuiItem(itemStack, (e, h, s) -> {
                        if (isThrottled(player)) return;
                        // Adding takes two prompts in turn: the chance, and then the amount.
                        // Cancelling either one returns to this add page.
                        randomSpawnGui.promptInput(player, () -> openAddStarMenu(player, page), "Enter chance for " + star.getId() + " (e.g. 50):",
                                chanceInput -> {
                                    try {
                                        // A chance that cannot be parsed shows an error and
                                        // reopens the add menu, and the amount prompt is then not
                                        // asked.
                                        double chance = Double.parseDouble(chanceInput);
                                        randomSpawnGui.promptInput(player, () -> openAddStarMenu(player, page), "Enter amount range for " + star.getId() + " (e.g. 1-3):",
                                                amountInput -> {
                                                    EventStarSettings settings = EventStarSettings.builder()
                                                            .chance(chance)
                                                            .amount(amountInput)
                                                            .maxSpawns(-1)
                                                            .build();
                                                    // Stores the new settings with max spawns -1
                                                    // (unlimited) and saves. put replaces any entry
                                                    // already stored under this id.
                                                    fallingStarConfig.getRandomSpawnStars().put(star.getId(), settings);
                                                    ConfigurationContainer.getInstance().saveConfig(FallingStarConfig.class);
                                                    // After adding, the player is sent back to page 0 of
                                                    // the main list.
                                                    open(player);
                                                });
                                    } catch (Exception ex) {
                                        player.sendMessage("§cInvalid chance!");
                                        openAddStarMenu(player, page);
                                    }
                                });
                    }, x, y));
                    currentItem++;
                }
            }
        }

        gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.ARROW).setDisplayName("<red>Back").build(),
                (e, h, s) -> open(player), 0, 0));

        if (page > 0) {
            gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.PAPER).setDisplayName("<aqua>Previous Page").build(),
                    (e, h, s) -> openAddStarMenu(player, page - 1), 3, 5));
        }
        if (endIndex < availableStars.size()) {
            gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.PAPER).setDisplayName("<aqua>Next Page").build(),
                    (e, h, s) -> openAddStarMenu(player, page + 1), 5, 5));
        }

        // A dummy barrier in the middle of the grid appears when every directory star is already
        // in the map.
        if (availableStars.isEmpty()) {
            gui.addItem(new GuiItem(new ItemStackBuilder().setType(Material.BARRIER).setDisplayName("<red>No more stars available").setLore("<gray>All defined stars are already in random spawning.").build(), (e, h, s) -> {}, 4, 2));
        }

        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);
        gui.show(player);
    }

    /**
     * These setters let the injected collaborators be supplied directly.
     */
    public void setStarDirectory(FallingStarDirectory starDirectory) {
        this.starDirectory = starDirectory;
    }

    public void setFallingStarConfig(FallingStarConfig fallingStarConfig) {
        this.fallingStarConfig = fallingStarConfig;
    }

    public void setRandomSpawnGui(RandomSpawnGui randomSpawnGui) {
        this.randomSpawnGui = randomSpawnGui;
    }

    public void setItemCache(StarItemCache itemCache) {
        this.itemCache = itemCache;
    }
}
