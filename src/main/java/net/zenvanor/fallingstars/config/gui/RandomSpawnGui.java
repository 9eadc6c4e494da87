/*
 * Builds a chest-menu editor for the random star spawning settings and a second menu for its boss
 * bar. open creates a 5-row Gui and draw places buttons whose click handlers change the shared
 * FallingStarConfig, save it and redraw the same Gui through saveAndRefresh; the boss bar menu
 * does the same through drawBossBar and saveAndRefreshBossBar. Text and number settings close the
 * inventory and go through promptInput, which waits for one chat reply and then either applies it
 * or reopens the menu. A per-player click timestamp map throttles most buttons across both menus.
 */
package net.zenvanor.fallingstars.config.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.zenvanor.fallingstars.config.BossBarConfig;
import net.zenvanor.fallingstars.config.FallingStarConfig;
import net.zenvanor.fallingstars.config.SelectionMethod;
import net.zenvanor.fallingstars.core.gui.Gui;
import net.zenvanor.fallingstars.core.gui.ItemStackBuilder;
import net.zenvanor.fallingstars.core.spi.ChatPrompts;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.di.ConfigurationContainer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

@Component
public class RandomSpawnGui {

    @Inject
    private FallingStarConfig fallingStarConfig;

    @Inject
    private RandomSpawnStarGui randomSpawnStarGui;

    /**
     * Time of the last accepted click per player UUID, shared by both menus; a throttled click
     * does not update it, so the 250 ms window is measured from the last accepted click.
     */
    private final HashMap<UUID, Long> lastClick = new HashMap<>();

    /**
     * Cycle order for the color button; the next value is the one after the stored color, wrapping
     * to the first. Stored colors are matched ignoring case.
     */
    private static final String[] BOSSBAR_COLORS = {"PINK", "BLUE", "RED", "GREEN", "YELLOW", "PURPLE", "WHITE"};
    /**
     * Cycle order for the style button, used the same way as the color list.
     */
    private static final String[] BOSSBAR_STYLES = {"SOLID", "SEGMENTED_6", "SEGMENTED_10", "SEGMENTED_12", "SEGMENTED_20"};

    // --- Helper Method for Click Delay ---
    private boolean isThrottled(Player player) {
        long now = System.currentTimeMillis();
        long last = lastClick.getOrDefault(player.getUniqueId(), 0L);

        // A player with no entry gets 0, so the gap is huge and the first click passes. Example:
        // accepted at 1000 stores 1000; a click at 1200 gives 200 < 250 and is dropped; a click at
        // 1250 gives 250, which is not below 250, so it passes and stores 1250.
        if (now - last < 250) { // 250ms delay to prevent double clicking
            return true;
        }
        lastClick.put(player.getUniqueId(), now);
        return false;
    }

    public void open(Player player) {
        Gui gui = new Gui("<yellow>Random Spawning Settings", 5);
        gui.setCancelClick(true);
        // draw is also reused by saveAndRefresh on this same Gui object, so every redraw re-reads
        // the config values into the labels.
        draw(gui, player);
        gui.show(player);
    }

    private void draw(Gui gui, Player player) {
        gui.refresh(true);
        // The border is drawn first and fillEmpty runs last, after all buttons are added; the last
        // two addItem arguments are the column and row.
        gui.fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // --- Row 1: Global Settings ---
        // Global Enabled
        gui.addItem(new ItemStackBuilder()
                .setType(fallingStarConfig.isRandomSpawnEnabled() ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE)
                .setDisplayName("<gray>Enabled: " + (fallingStarConfig.isRandomSpawnEnabled() ? "<green>Yes" : "<red>No"))
                .setLore("<gray>Click to toggle global random spawning.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            // Writes the negation of the current value, then saves and redraws so the pane color
            // and label reflect the new state.
            fallingStarConfig.setRandomSpawnEnabled(!fallingStarConfig.isRandomSpawnEnabled());
            saveAndRefresh(gui, player);
        }, 2, 1);

        // Move Detection
        gui.addItem(new ItemStackBuilder()
                .setType(fallingStarConfig.isRandomSpawnMoveDetectionEnabled() ? Material.LEATHER_BOOTS : Material.CHAINMAIL_BOOTS)
                .setDisplayName("<gray>Move Detection: " + (fallingStarConfig.isRandomSpawnMoveDetectionEnabled() ? "<green>Yes" : "<red>No"))
                .setLore("<gray>If false, only timed checks trigger spawns.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            fallingStarConfig.setRandomSpawnMoveDetectionEnabled(!fallingStarConfig.isRandomSpawnMoveDetectionEnabled());
            saveAndRefresh(gui, player);
        }, 3, 1);

        // Chance
        gui.addItem(new ItemStackBuilder()
                .setType(Material.EXPERIENCE_BOTTLE)
                .setDisplayName("<yellow>Spawn Chance")
                .setLore("<gray>Chance per check for a star to spawn.", "<gray>Current: <yellow>" + fallingStarConfig.getRandomSpawnChance() + "%", "", "<yellow>Click to edit.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            // Cancelling calls open, which builds a fresh Gui, while a valid reply redraws the old
            // gui object and shows it again.
            promptInput(player, () -> open(player), "Enter new spawn chance (e.g. 0.1):", input -> {
                try {
                    // Any parse failure, such as "abc", lands in the catch; a parsed value like
                    // "0.1" is passed to the setter as is and shown as "0.1%".
                    fallingStarConfig.setRandomSpawnChance(Double.parseDouble(input));
                    saveAndRefresh(gui, player);
                } catch (Exception ex) {
                    player.sendMessage("§cInvalid number!");
                    open(player);
                }
            });
        }, 5, 1);

        // --- Detailed Settings ---
        // Player Cooldown
        gui.addItem(new ItemStackBuilder()
                .setType(Material.RECOVERY_COMPASS)
                .setDisplayName("<yellow>Player Cooldown")
                .setLore("<gray>Cooldown between two star spawns for a player.", "<gray>Current: <yellow>" + fallingStarConfig.getRandomSpawnPlayerCooldown(), "", "<yellow>Click to edit.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            promptInput(player, () -> open(player), "Enter new player cooldown (e.g. 5m):", input -> {
                // The reply is stored as typed, e.g. "5m", with no parsing in this class.
                fallingStarConfig.setRandomSpawnPlayerCooldown(input);
                saveAndRefresh(gui, player);
            });
        }, 2, 2);

        // Internal Cooldown
        gui.addItem(new ItemStackBuilder()
                .setType(Material.CLOCK)
                .setDisplayName("<yellow>Internal Cooldown")
                .setLore("<gray>Interval in seconds between spawn checks.", "<gray>Current: <yellow>" + fallingStarConfig.getRandomSpawnInternalCooldownSeconds() + "s", "", "<yellow>Click to edit.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            promptInput(player, () -> open(player), "Enter new internal cooldown seconds:", input -> {
                try {
                    // Integer.parseInt rejects values such as "1.5" or "10s", which fall into the
                    // catch, report an invalid number and reopen the main menu.
                    fallingStarConfig.setRandomSpawnInternalCooldownSeconds(Integer.parseInt(input));
                    saveAndRefresh(gui, player);
                } catch (Exception ex) {
                    player.sendMessage("§cInvalid number!");
                    open(player);
                }
            });
        }, 3, 2);

        // Radius
        gui.addItem(new ItemStackBuilder()
                .setType(Material.MAP)
                .setDisplayName("<yellow>Radius Chunks")
                .setLore("<gray>Radius around player where stars can spawn.", "<gray>Current: <yellow>" + fallingStarConfig.getRandomSpawnRadiusChunks(), "", "<yellow>Click to edit.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            promptInput(player, () -> open(player), "Enter new radius in chunks:", input -> {
                try {
                    // The parsed integer is stored without any bounds applied here.
                    fallingStarConfig.setRandomSpawnRadiusChunks(Integer.parseInt(input));
                    saveAndRefresh(gui, player);
                } catch (Exception ex) {
                    player.sendMessage("§cInvalid number!");
                    open(player);
                }
            });
        }, 4, 1);

        // Selection Method
        gui.addItem(new ItemStackBuilder()
                .setType(Material.LECTERN)
                .setDisplayName("<yellow>Spawn Method")
                .setLore(generateCyclingLore(SelectionMethod.values(), fallingStarConfig.getRandomSpawnMethod()))
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            SelectionMethod[] values = SelectionMethod.values();
            // Steps to the next enum constant by ordinal and wraps: with three constants and
            // current ordinal 2, (2 + 1) % 3 = 0 selects the first. The getter must not return
            // null or ordinal() throws.
            int nextIndex = (fallingStarConfig.getRandomSpawnMethod().ordinal() + 1) % values.length;
            fallingStarConfig.setRandomSpawnMethod(values[nextIndex]);
            saveAndRefresh(gui, player);
        }, 1, 2);

        // Amount Per Trigger
        gui.addItem(new ItemStackBuilder()
                .setType(Material.BUNDLE)
                .setDisplayName("<yellow>Spawn Amount Per Trigger")
                .setLore(
                        "<gray>How many stars to select every cycle.",
                        "<gray>Current: <yellow>" + fallingStarConfig.getRandomSpawnAmountPerTrigger(),
                        "",
                        "<yellow>Click to edit."
                )
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            promptInput(player, () -> open(player), "Enter spawn amount (e.g. 1 or 1-5):", input -> {
                // Both a single number and a range like "1-5" are stored as the raw string.
                fallingStarConfig.setRandomSpawnAmountPerTrigger(input);
                saveAndRefresh(gui, player);
            });
        }, 4, 2);

        // Manage Stars
        gui.addItem(new ItemStackBuilder()
                .setType(Material.NETHER_STAR)
                .setDisplayName("<yellow><b>Manage Random Stars Pool")
                .setLore("<gray>Click to edit what stars can spawn", "<gray>randomly and their settings.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            // Only opens the pool editor; nothing changed here, so no save happens.
            randomSpawnStarGui.open(player);
        }, 6, 2);

        // --- Row 3: BossBar Settings ---
        gui.addItem(new ItemStackBuilder()
                .setType(Material.PURPLE_BANNER)
                .setDisplayName("<light_purple><b>BossBar Settings")
                .setLore("<gray>Click to edit the visual BossBar.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            openBossBarEditor(player);
        }, 5, 3);

        // Back closes the inventory instead of opening another menu, and this button is not
        // throttled.
        gui.addItem(new ItemStackBuilder().setType(Material.ARROW).setDisplayName("<red>Back").build(), (e, h, i) -> player.closeInventory(), 0, 4);
        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);
    }

    /**
     * Reached from the BossBar button; its own Back button returns to the main menu through open.
     */
    private void openBossBarEditor(Player player) {
        Gui gui = new Gui("<light_purple>Random Spawn BossBar", 3);
        gui.setCancelClick(true);
        drawBossBar(gui, player);
        gui.show(player);
    }

    private void drawBossBar(Gui gui, Player player) {
        gui.refresh(true);
        gui.fillBorder(Material.PURPLE_STAINED_GLASS_PANE);

        // Handlers below capture this reference and change it in place, then save
        // FallingStarConfig as a whole.
        BossBarConfig bbc = fallingStarConfig.getRandomSpawnBossBar();

        // Back is not throttled and rebuilds the main menu from scratch.
        gui.addItem(new ItemStackBuilder().setType(Material.ARROW).setDisplayName("<red>Back").build(), (e, h, i) -> open(player), 0, 0);

        // Enabled
        gui.addItem(new ItemStackBuilder()
                .setType(bbc.isEnabled() ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE)
                .setDisplayName("<gray>Enabled: " + (bbc.isEnabled() ? "<green>Yes" : "<red>No"))
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            bbc.setEnabled(!bbc.isEnabled());
            saveAndRefreshBossBar(gui, player);
        }, 1, 1);

        // Title
        gui.addItem(new ItemStackBuilder()
                .setType(Material.NAME_TAG)
                .setDisplayName("<gray>Title: <white>" + bbc.getTitle())
                .setLore("<yellow>Click to edit.")
                .build(), (e, h, i) -> {
            // The title and time format buttons skip the throttle check; cancelling reopens a
            // fresh boss bar editor.
            promptInput(player, () -> openBossBarEditor(player), "Enter BossBar title:", input -> {
                bbc.setTitle(input);
                saveAndRefreshBossBar(gui, player);
            });
        }, 2, 1);

        // Color
        gui.addItem(new ItemStackBuilder()
                .setType(Material.PURPLE_DYE)
                .setDisplayName("<gray>Color: <white>" + bbc.getColor())
                .setLore(generateCyclingLore(BOSSBAR_COLORS, bbc.getColor()))
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            // current stays 0 when the stored color is not in the list, so the click sets "BLUE".
            // Examples: stored "red" matches index 2 and moves to "GREEN"; "WHITE" at index 6
            // gives (6 + 1) % 7 = 0, wrapping to "PINK".
            int current = 0;
            for (int j = 0; j < BOSSBAR_COLORS.length; j++) {
                if (BOSSBAR_COLORS[j].equalsIgnoreCase(bbc.getColor())) {
                    current = j;
                    break;
                }
            }
            bbc.setColor(BOSSBAR_COLORS[(current + 1) % BOSSBAR_COLORS.length]);
            saveAndRefreshBossBar(gui, player);
        }, 3, 1);

        // Style
        gui.addItem(new ItemStackBuilder()
                .setType(Material.PAINTING)
                .setDisplayName("<gray>Style: <white>" + bbc.getStyle())
                .setLore(generateCyclingLore(BOSSBAR_STYLES, bbc.getStyle()))
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            // Same lookup for styles: an unknown style moves to "SEGMENTED_6", and "SEGMENTED_20"
            // at index 4 gives 5 % 5 = 0, wrapping to "SOLID".
            int current = 0;
            for (int j = 0; j < BOSSBAR_STYLES.length; j++) {
                if (BOSSBAR_STYLES[j].equalsIgnoreCase(bbc.getStyle())) {
                    current = j;
                    break;
                }
            }
            bbc.setStyle(BOSSBAR_STYLES[(current + 1) % BOSSBAR_STYLES.length]);
            saveAndRefreshBossBar(gui, player);
        }, 4, 1);

        // Time Format
        gui.addItem(new ItemStackBuilder()
                .setType(Material.CLOCK)
                .setDisplayName("<gray>Time Format: <white>" + bbc.getTimeFormat())
                .setLore("<yellow>Click to edit (e.g. mm:ss).")
                .build(), (e, h, i) -> {
            promptInput(player, () -> openBossBarEditor(player), "Enter time format (e.g. mm:ss):", input -> {
                bbc.setTimeFormat(input);
                saveAndRefreshBossBar(gui, player);
            });
        }, 5, 1);

        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);
    }

    /**
     * Produces two header lines, then one line per option, uppercased. Enums compare by name() and
     * other values by toString(), ignoring case, so stored "blue" highlights "BLUE". If current
     * matches no option, no line gets the arrow; a null current throws.
     */
    private List<String> generateCyclingLore(Object[] options, Object current) {
        List<String> lore = new ArrayList<>();
        lore.add("<gray>Click to cycle options.");
        lore.add("");
        for (Object opt : options) {
            String optName = opt instanceof Enum ? ((Enum<?>) opt).name() : opt.toString();
            // Recomputed on every pass although it is the same for each option.
            String currentName = current instanceof Enum ? ((Enum<?>) current).name() : current.toString();
            if (optName.equalsIgnoreCase(currentName)) {
                lore.add("<green> ➤ " + optName.toUpperCase());
            } else {
                lore.add("<yellow>    " + optName.toUpperCase());
            }
        }
        return lore;
    }

    private void saveAndRefresh(Gui gui, Player player) {
        // The config is saved before the redraw so the persisted values match what the labels
        // show. show is called again because a chat prompt closed the inventory, and this reopens
        // it for the player.
        ConfigurationContainer.getInstance().saveConfig(FallingStarConfig.class);
        draw(gui, player);
        gui.refresh();
        gui.show(player);
    }

    private void saveAndRefreshBossBar(Gui gui, Player player) {
        // Same sequence as saveAndRefresh, but redraws with the boss bar layout.
        ConfigurationContainer.getInstance().saveConfig(FallingStarConfig.class);
        drawBossBar(gui, player);
        gui.refresh();
        gui.show(player);
    }

    public void promptInput(Player player, Runnable reOpenAction, String message, Consumer<String> callback) {
        // The inventory is closed first so the player can type the reply in chat.
        player.closeInventory();
        player.sendMessage("§b§lPROMPT: §b" + message);
        player.sendMessage("§7Type §f\"cancel\" §7to abort.");

        ChatPrompts.promptPlayer(player, input -> {
            // A null reply is treated like "cancel", and the cancel word matches in any case, e.g.
            // "CANCEL". Both run reOpenAction and skip the callback.
            if (input == null || input.equalsIgnoreCase("cancel")) {
                reOpenAction.run();
                return;
            }
            // Any other reply reaches the callback untrimmed; the callback decides whether to save
            // or to report an error and reopen.
            callback.accept(input);
        });
    }

    /**
     * Replaces the injected config; handlers read the field through this when clicked, so they use
     * whichever instance is set at that moment.
     */
    public void setFallingStarConfig(FallingStarConfig fallingStarConfig) {
        this.fallingStarConfig = fallingStarConfig;
    }

    /**
     * Replaces the injected pool editor opened by the Manage Random Stars Pool button.
     */
    public void setRandomSpawnStarGui(RandomSpawnStarGui randomSpawnStarGui) {
        this.randomSpawnStarGui = randomSpawnStarGui;
    }
}
