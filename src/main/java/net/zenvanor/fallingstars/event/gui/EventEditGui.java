/*
 * Builds inventory menus that let a player edit one event entry: a six-row main editor, a five-row
 * menu of settings for the entry's type, and a three-row boss bar menu. Each menu has an open
 * method that creates a Gui and a draw method that rebuilds it. Click handlers change the
 * EventEntry in place, save it through ConfigurationContainer, then redraw the same Gui and show
 * it again. Text values go through promptInput, which closes the inventory and waits for a chat
 * reply, then either passes the reply to a callback or reopens a menu on cancel. One per-player
 * click timestamp map, shared by all three menus, drops clicks that come within 250 ms of the last
 * accepted one.
 */
package net.zenvanor.fallingstars.event.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.zenvanor.fallingstars.config.BossBarConfig;
import net.zenvanor.fallingstars.config.SelectionMethod;
import net.zenvanor.fallingstars.core.gui.Gui;
import net.zenvanor.fallingstars.core.gui.ItemStackBuilder;
import net.zenvanor.fallingstars.core.spi.ChatPrompts;
import net.zenvanor.fallingstars.event.EventDirectory;
import net.zenvanor.fallingstars.event.EventEntry;
import net.zenvanor.fallingstars.event.EventType;
import net.zenvanor.fallingstars.event.EventValidator;
import net.zenvanor.fallingstars.event.SpawnMode;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.di.ConfigurationContainer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

@Component
public class EventEditGui {

    @Inject
    private EventDirectory eventDirectory;

    @Inject
    private EventStarGui eventStarGui;

    /**
     * Maps a player's UUID to the millisecond time of their last accepted click; this class only
     * adds or overwrites entries, it never removes them.
     */
    private final HashMap<UUID, Long> lastClick = new HashMap<>();

    /**
     * Only an accepted click moves the stored time, so rejected clicks do not extend the wait.
     * Example: accepted at 1000 ms, a click at 1200 is rejected (200 < 250) and one at 1260 is
     * accepted (260 ≥ 250). A player with no entry gets 0, so their first click always passes.
     */
    private boolean isThrottled(Player player) {
        long now = System.currentTimeMillis();
        long last = lastClick.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < 250) return true;
        lastClick.put(player.getUniqueId(), now);
        return false;
    }

    /**
     * Public entry point; the Back buttons of the type and boss bar menus call it too, so each
     * return builds a new main Gui rather than reusing the old one. Cancelled clicks keep players
     * from taking the display items.
     */
    public void open(Player player, EventEntry event) {
        Gui gui = new Gui("<yellow>Editing: " + event.getId(), 6);
        gui.setCancelClick(true);
        draw(gui, player, event);
        gui.show(player);
    }

    /**
     * Called on every redraw of the same Gui (by saveAndRefresh and by prompt cancel), so it
     * starts with refresh(true) and re-adds every button. The x, y arguments of addItem are column
     * and row.
     */
    private void draw(Gui gui, Player player, EventEntry event) {
        gui.refresh(true);
        gui.fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Header: Validation Status
        List<String> validationErrors = EventValidator.validate(event);
        // validate supplies the error lines and isValid picks the header style; a valid entry gets
        // a writable book and a green line, an invalid one a plain book followed by each error
        // line.
        boolean isValid = EventValidator.isValid(event);
        
        // The blank first line puts a gap between the item name and the status text.
        List<String> headerLore = new ArrayList<>();
        headerLore.add("");
        if (isValid) {
            headerLore.add("<green>✔ Configuration is valid.");
        } else {
            headerLore.add("<red>✖ Configuration has issues:");
            headerLore.addAll(validationErrors);
        }

        // The header has an empty handler, so clicking it does nothing; it sits at column 4 of the
        // top border row.
        gui.addItem(new ItemStackBuilder()
                .setType(isValid ? Material.WRITABLE_BOOK : Material.BOOK)
                .setDisplayName("<yellow><b>Event: " + event.getId())
                .setLore(headerLore)
                .build(), (e, h, i) -> {}, 4, 0);

        // Back Button (0,0)
        gui.addItem(new ItemStackBuilder().setType(Material.ARROW).setDisplayName("<red>Back to List").build(), (e, h, i) -> {
            // Goes back by running the player's list command rather than calling a GUI method
            // directly.
            player.performCommand("fallingstar events");
        }, 0, 0);

        // Enabled Toggle (2,1)
        gui.addItem(new ItemStackBuilder()
                .setType(event.isEnabled() ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE)
                .setDisplayName("<gray>Enabled: " + (event.isEnabled() ? "<green>Yes" : "<red>No"))
                .setLore("<gray>Click to toggle.")
                .build(), (e, h, i) -> {
            // Every stateful button checks the throttle first, so a double click cannot flip a
            // toggle twice or skip two cycle steps.
            if (isThrottled(player)) return;
            event.setEnabled(!event.isEnabled());
            saveAndRefresh(gui, player, event);
        }, 2, 1);

        // Event Type (4,1)
        gui.addItem(new ItemStackBuilder()
                .setType(Material.COMPARATOR)
                .setDisplayName("<gray>Type: <yellow>" + event.getType())
                .setLore(generateCyclingLore(EventType.values(), event.getType()))
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            EventType[] types = EventType.values();
            // Adding one to the ordinal and taking the remainder wraps the last constant back to
            // the first. Example: with three constants, ordinal 2 gives (2 + 1) % 3 = 0.
            int nextIndex = (event.getType().ordinal() + 1) % types.length;
            event.setType(types[nextIndex]);
            saveAndRefresh(gui, player, event);
        }, 4, 1);

        // Remove on End (6,1)
        gui.addItem(new ItemStackBuilder()
                .setType(Material.TNT_MINECART)
                .setDisplayName("<gray>Remove On End: " + (event.isRemoveOnEnd() ? "<green>Yes" : "<red>No"))
                .setLore("<gray>Remove stars when event stops.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            event.setRemoveOnEnd(!event.isRemoveOnEnd());
            saveAndRefresh(gui, player, event);
        }, 6, 1);

        // Manage Stars (3,2)
        gui.addItem(new ItemStackBuilder()
                .setType(Material.NETHER_STAR)
                .setDisplayName("<yellow>Manage Stars")
                .setLore("<gray>Click to add, edit, or remove", "<gray>stars for this event.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            eventStarGui.open(player, event);
        }, 3, 2);

        // Selection Method (4,2)
        gui.addItem(new ItemStackBuilder().setType(Material.HOPPER).setDisplayName("<yellow>Selection Method")
                .setLore(generateCyclingLore(SelectionMethod.values(), event.getSpawnMethod())).build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            SelectionMethod[] methods = SelectionMethod.values();
            int nextIndex = (event.getSpawnMethod().ordinal() + 1) % methods.length;
            event.setSpawnMethod(methods[nextIndex]);
            saveAndRefresh(gui, player, event);
        }, 4, 2);

        // Global Total Cap (5,2)
        gui.addItem(new ItemStackBuilder().setType(Material.CHEST).setDisplayName("<yellow>Total Max Spawns")
                .setLore("<gray>Maximum total stars that", "<gray>can spawn during this event.", "",
                        "<gray>Current value: <yellow>" + (event.getTotalMaxSpawns() == -1 ? "Unlimited" : event.getTotalMaxSpawns()), "",
                        "<yellow>Click to edit.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            // Passing false makes a cancelled prompt redraw this main menu. Any parse failure
            // leaves the old value in place and still saves and redraws, so the menu comes back
            // either way; -1 is shown as Unlimited.
            promptInput(gui, player, event, false, "Total life-time cap (-1 for unlimited):", input -> {
                try {
                    event.setTotalMaxSpawns(Integer.parseInt(input));
                    saveAndRefresh(gui, player, event);
                } catch (Exception ex) {
                    player.sendMessage("§cInvalid number!");
                    saveAndRefresh(gui, player, event);
                }
            });
        }, 5, 2);

        // Spawn Mode
        gui.addItem(new ItemStackBuilder()
                .setType(Material.LECTERN)
                .setDisplayName("<yellow>Spawn Mode")
                .setLore(generateCyclingLore(SpawnMode.values(), event.getSpawnMode()))
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            SpawnMode[] modes = SpawnMode.values();
            int nextIndex = (event.getSpawnMode().ordinal() + 1) % modes.length;
            event.setSpawnMode(modes[nextIndex]);
            saveAndRefresh(gui, player, event);
        }, 6, 2);

        // Spawn Amount Per Trigger
        gui.addItem(new ItemStackBuilder()
                .setType(Material.BUNDLE)
                .setDisplayName("<yellow>Spawn Amount Per Trigger")
                .setLore("<gray>How many stars to select every cycle.", "<gray>Current: <yellow>" + event.getSpawnAmountPerTrigger(), "", "<yellow>Click to edit.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            // The amount is stored exactly as typed with no parsing here, so a range such as "1-5"
            // is kept as text.
            promptInput(gui, player, event, false, "Enter spawn amount (e.g. 10 or 1-5):", input -> {
                event.setSpawnAmountPerTrigger(input);
                saveAndRefresh(gui, player, event);
            });
        }, 3, 3);

        // Interval
        String intervalText = event.getInterval().getMinDelay();
        if (event.getInterval().getMaxDelay() != null && !event.getInterval().getMaxDelay().isEmpty()) {
            intervalText += " - " + event.getInterval().getMaxDelay();
        }
        gui.addItem(new ItemStackBuilder().setType(Material.CLOCK).setDisplayName("<yellow>Trigger Interval")
                .setLore("<gray>How often the event triggers.", "<gray>For EVENLY mode, this is ignored.", "", "<gray>Current: <yellow>" + intervalText, "", 
                        "<yellow>Left-Click: Set Min Delay", "<yellow>Right-Click: Set Max Delay (Empty to disable)")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            // Clicks other than left or right do nothing, but they have still used up the throttle
            // window because isThrottled already recorded them.
            if (e.isLeftClick()) {
                promptInput(gui, player, event, false, "Enter Min Delay (e.g. 10s):", input -> {
                    event.getInterval().setMinDelay(input);
                    saveAndRefresh(gui, player, event);
                });
            } else if (e.isRightClick()) {
                promptInput(gui, player, event, false, "Enter Max Delay (e.g. 20s) or 'none':", input -> {
                    // Typing "none" in any letter case stores null, which hides the max part in
                    // the interval text above.
                    if (input.equalsIgnoreCase("none")) event.getInterval().setMaxDelay(null);
                    else event.getInterval().setMaxDelay(input);
                    saveAndRefresh(gui, player, event);
                });
            }
        }, 5, 3);

        // Button that opens the type specific settings GUI
        gui.addItem(new ItemStackBuilder().setType(Material.COMMAND_BLOCK).setDisplayName("<aqua><b>Type Specific Settings")
                .setLore("<gray>Edit settings unique to:", "<yellow>" + event.getType())
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            openTypeSettings(player, event);
        }, 3, 4);

        // BossBar Configuration
        gui.addItem(new ItemStackBuilder().setType(Material.PURPLE_BANNER).setDisplayName("<light_purple><b>BossBar Settings")
                .setLore("<gray>Click to edit the visual", "<gray>BossBar for this event.")
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            openBossBarEditor(player, event);
        }, 5, 4);

        // Delete
        gui.addItem(new ItemStackBuilder().setType(Material.BARRIER).setDisplayName("<red><b>DELETE EVENT").setLore("<gray>Permanently remove this event.").build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            // Deletion takes effect on one click. Because it changes the directory's event list,
            // it saves the whole EventDirectory config instead of only the entry as the other
            // buttons do.
            eventDirectory.getEvents().remove(event);
            ConfigurationContainer.getInstance().saveConfig(EventDirectory.class);
            player.performCommand("fallingstar events");
            player.sendMessage("§cEvent deleted.");
        }, 8, 5);

        // Runs after every button has been added, so the filler goes in last.
        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);
    }

    /**
     * Cancelled prompts and failed number parses in the type menu call this method, so they reopen
     * into a new Gui rather than redrawing the old one.
     */
    private void openTypeSettings(Player player, EventEntry event) {
        Gui gui = new Gui("<aqua>" + event.getType() + " Settings", 5);
        gui.setCancelClick(true);
        drawTypeSettings(gui, player, event);
        gui.show(player);
    }

    /**
     * Buttons are placed with a moving x, y cursor: each addItem uses x++, so buttons fill row 1
     * from left to right starting at column 1.
     */
    private void drawTypeSettings(Gui gui, Player player, EventEntry event) {
        gui.refresh(true);
        gui.fillBorder(Material.BLACK_STAINED_GLASS_PANE);

        // Back
        gui.addItem(new ItemStackBuilder().setType(Material.ARROW).setDisplayName("<red>Back").build(), (e, h, i) -> open(player, event), 0, 0);

        int x = 1, y = 1;
        // CENTER falls through into TIMER's case, so both share center, radius and spawn window;
        // TIMER also gets region and world. Any other type gets only the Back button and the
        // filler.
        switch (event.getType()) {
            case CENTER:
            case TIMER:
                // Location
                gui.addItem(new ItemStackBuilder().setType(Material.COMPASS).setDisplayName("<gray>Center Location")
                        .setLore("<white>" + (event.getCenterLocation() != null ? event.getCenterLocation() : "Not set"), "", "<yellow>Click to set to CURRENT location.")
                        .build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    Location loc = player.getLocation();
                    // Stored as "world,x,y,z" with whole block coordinates. Example: standing at x
                    // 10.7, y 64.0, z -3.2 in world "world" gives "world,10,64,-4", because the
                    // block getters round down.
                    event.setCenterLocation(String.format("%s,%d,%d,%d", loc.getWorld().getName(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()));
                    saveAndRefreshType(gui, player, event);
                }, x++, y);
                // Radius
                gui.addItem(new ItemStackBuilder().setType(Material.ENDER_PEARL).setDisplayName("<gray>Radius: <yellow>" + event.getRadius())
                        .build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    // Uses the Runnable overload, so a cancel calls openTypeSettings; a bad number
                    // also reopens the menu without changing or saving the radius.
                    promptInput(player, () -> openTypeSettings(player, event), "Enter new radius (number):", input -> {
                        try {
                            event.setRadius(Double.parseDouble(input));
                            saveAndRefreshType(gui, player, event);
                        } catch (Exception ex) {
                            player.sendMessage("§cInvalid number!");
                            openTypeSettings(player, event);
                        }
                    });
                }, x++, y);
                // Spawn Window
                gui.addItem(new ItemStackBuilder().setType(Material.CLOCK).setDisplayName("<gray>Spawn Window: <yellow>" + event.getSpawnWindow())
                        .setLore("<gray>Time window to spawn stars.", "<yellow>Click to edit.")
                        .build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    promptInput(player, () -> openTypeSettings(player, event), "Enter spawn window (e.g. 5m):", input -> {
                        event.setSpawnWindow(input);
                        saveAndRefreshType(gui, player, event);
                    });
                }, x++, y);
                // TIMER Only: Region
                if (event.getType() == EventType.TIMER) {
                    gui.addItem(new ItemStackBuilder().setType(Material.OAK_FENCE).setDisplayName("<gray>WorldGuard Region")
                            .setLore("<white>" + (event.getWorldGuardRegion() != null ? event.getWorldGuardRegion() : "Not set"), "", "<yellow>Click to edit.")
                            .build(), (e, h, i) -> {
                        if (isThrottled(player)) return;
                        promptInput(player, () -> openTypeSettings(player, event), "Enter region ID (or 'none'):", input -> {
                            event.setWorldGuardRegion(input.equalsIgnoreCase("none") ? null : input);
                            saveAndRefreshType(gui, player, event);
                        });
                    }, x++, y);
                    // World
                    gui.addItem(new ItemStackBuilder().setType(Material.GRASS_BLOCK).setDisplayName("<gray>World")
                            .setLore("<white>" + (event.getWorld() != null ? event.getWorld() : "Not set"))
                            .build(), (e, h, i) -> {
                        if (isThrottled(player)) return;
                        promptInput(player, () -> openTypeSettings(player, event), "Enter world name (or 'none'):", input -> {
                            event.setWorld(input.equalsIgnoreCase("none") ? null : input);
                            saveAndRefreshType(gui, player, event);
                        });
                    }, x++, y);
                }
                break;
            // REGION reuses the same region, world and window handlers as TIMER, in a different
            // order: region at column 1, world at 2, window at 3.
            case REGION:
                gui.addItem(new ItemStackBuilder().setType(Material.OAK_FENCE).setDisplayName("<gray>WorldGuard Region")
                        .setLore("<white>" + (event.getWorldGuardRegion() != null ? event.getWorldGuardRegion() : "Not set"), "", "<yellow>Click to edit.")
                        .build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    promptInput(player, () -> openTypeSettings(player, event), "Enter region ID (or 'none'):", input -> {
                        event.setWorldGuardRegion(input.equalsIgnoreCase("none") ? null : input);
                        saveAndRefreshType(gui, player, event);
                    });
                }, x++, y);
                gui.addItem(new ItemStackBuilder().setType(Material.GRASS_BLOCK).setDisplayName("<gray>World")
                        .setLore("<white>" + (event.getWorld() != null ? event.getWorld() : "Not set"))
                        .build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    promptInput(player, () -> openTypeSettings(player, event), "Enter world name (or 'none'):", input -> {
                        event.setWorld(input.equalsIgnoreCase("none") ? null : input);
                        saveAndRefreshType(gui, player, event);
                    });
                }, x++, y);
                // Spawn Window
                gui.addItem(new ItemStackBuilder().setType(Material.CLOCK).setDisplayName("<gray>Spawn Window: <yellow>" + event.getSpawnWindow())
                        .setLore("<gray>Time window to spawn stars.", "<yellow>Click to edit.")
                        .build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    promptInput(player, () -> openTypeSettings(player, event), "Enter spawn window (e.g. 5m):", input -> {
                        event.setSpawnWindow(input);
                        saveAndRefreshType(gui, player, event);
                    });
                }, x++, y);
                break;
            case PLAYER:
                gui.addItem(new ItemStackBuilder().setType(Material.PLAYER_HEAD).setDisplayName("<gray>Random Player Pick: " + (event.isRandomPlayerPick() ? "<green>Yes" : "<red>No")).build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    event.setRandomPlayerPick(!event.isRandomPlayerPick());
                    saveAndRefreshType(gui, player, event);
                }, x++, y);
                // The chance is parsed as a double and stored without a range check here; the
                // label appends "%" to whatever value is stored.
                gui.addItem(new ItemStackBuilder().setType(Material.EXPERIENCE_BOTTLE).setDisplayName("<gray>Chance Per Player: <yellow>" + event.getChancePerPlayer() + "%").build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    promptInput(player, () -> openTypeSettings(player, event), "Enter chance per player (0-100):", input -> {
                        try {
                            event.setChancePerPlayer(Double.parseDouble(input));
                            saveAndRefreshType(gui, player, event);
                        } catch (Exception ex) {
                            player.sendMessage("§cInvalid number!");
                            openTypeSettings(player, event);
                        }
                    });
                }, x++, y);
                gui.addItem(new ItemStackBuilder().setType(Material.RECOVERY_COMPASS).setDisplayName("<gray>Cooldown: <yellow>" + event.getCooldown()).build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    promptInput(player, () -> openTypeSettings(player, event), "Enter cooldown (e.g. 1h):", input -> {
                        event.setCooldown(input);
                        saveAndRefreshType(gui, player, event);
                    });
                }, x++, y);
                // After three buttons x is 4, so this check does not fire and all five PLAYER
                // buttons stay in row 1 at columns 1 to 5; it would only wrap after x passed 7.
                if (x > 7) { x = 1; y++; }
                gui.addItem(new ItemStackBuilder().setType(Material.REDSTONE).setDisplayName("<gray>Max Triggers: <yellow>" + (event.getMaxTriggers() == -1 ? "Infinite" : event.getMaxTriggers())).build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    promptInput(player, () -> openTypeSettings(player, event), "Enter max triggers (-1 for infinite):", input -> {
                        try {
                            // -1 is shown as Infinite on the label; any other integer, including
                            // other negatives, is stored as typed.
                            event.setMaxTriggers(Integer.parseInt(input));
                            saveAndRefreshType(gui, player, event);
                        } catch (Exception ex) {
                            player.sendMessage("§cInvalid number!");
                            openTypeSettings(player, event);
                        }
                    });
                }, x++, y);
                gui.addItem(new ItemStackBuilder().setType(Material.DAYLIGHT_DETECTOR).setDisplayName("<gray>Daily Limit: <yellow>" + (event.getDailyLimit() == -1 ? "Infinite" : event.getDailyLimit())).build(), (e, h, i) -> {
                    if (isThrottled(player)) return;
                    promptInput(player, () -> openTypeSettings(player, event), "Enter daily limit (-1 for infinite):", input -> {
                        try {
                            event.setDailyLimit(Integer.parseInt(input));
                            saveAndRefreshType(gui, player, event);
                        } catch (Exception ex) {
                            player.sendMessage("§cInvalid number!");
                            openTypeSettings(player, event);
                        }
                    });
                }, x++, y);
                break;
            default:
                break;
        }
        gui.fillEmpty(Material.CYAN_STAINED_GLASS_PANE);
    }

    /**
     * Saves just this entry, redraws the type menu into the same Gui, then refreshes and shows it
     * again so the new labels appear.
     */
    private void saveAndRefreshType(Gui gui, Player player, EventEntry event) {
        ConfigurationContainer.getInstance().saveItemObject(event, false);
        drawTypeSettings(gui, player, event);
        gui.refresh();
        gui.show(player);
    }

    /**
     * Fixed cycle orders for boss bar color and style, stored on the config as strings rather than
     * enums.
     */
    private static final String[] BOSSBAR_COLORS = {"PINK", "BLUE", "RED", "GREEN", "YELLOW", "PURPLE", "WHITE"};
    private static final String[] BOSSBAR_STYLES = {"SOLID", "SEGMENTED_6", "SEGMENTED_10", "SEGMENTED_12", "SEGMENTED_20"};

    /**
     * Uses three rows: the border plus one row of five settings in columns 1 to 5.
     */
    private void openBossBarEditor(Player player, EventEntry event) {
        Gui gui = new Gui("<light_purple>BossBar: " + event.getId(), 3);
        gui.setCancelClick(true);
        drawBossBar(gui, player, event);
        gui.show(player);
    }

    private void drawBossBar(Gui gui, Player player, EventEntry event) {
        gui.refresh(true);
        gui.fillBorder(Material.PURPLE_STAINED_GLASS_PANE);
        // Every handler below changes this same object and then saves the owning event, so its
        // changes are saved as part of that event; it is used at once, so getBossBar must not
        // return null.
        BossBarConfig bbc = event.getBossBar();

        // Back
        gui.addItem(new ItemStackBuilder().setType(Material.ARROW).setDisplayName("<red>Back").build(), (e, h, i) -> open(player, event), 0, 0);

        // Enabled
        gui.addItem(new ItemStackBuilder()
                .setType(bbc.isEnabled() ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE)
                .setDisplayName("<gray>Enabled: " + (bbc.isEnabled() ? "<green>Yes" : "<red>No"))
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            bbc.setEnabled(!bbc.isEnabled());
            saveAndRefreshBossBar(gui, player, event);
        }, 1, 1);

        // Title
        gui.addItem(new ItemStackBuilder()
                .setType(Material.NAME_TAG)
                .setDisplayName("<gray>Title: <white>" + bbc.getTitle())
                .setLore("<yellow>Click to edit (use <end> for timer).")
                .build(), (e, h, i) -> {
            // The title and time format buttons skip the throttle check. Passing true makes a
            // cancelled prompt redraw this boss bar menu instead of the main one.
            promptInput(gui, player, event, true, "Enter BossBar title:", input -> {
                bbc.setTitle(input);
                saveAndRefreshBossBar(gui, player, event);
            });
        }, 2, 1);

        // Color Cycle
        gui.addItem(new ItemStackBuilder()
                .setType(Material.PURPLE_DYE)
                .setDisplayName("<gray>Color: <white>" + bbc.getColor())
                .setLore(generateCyclingLore(BOSSBAR_COLORS, bbc.getColor()))
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            int current = 0;
            // A case-insensitive linear search finds the current index; a stored value not in the
            // list leaves current at 0, so the next color is index 1. Example: "purple" matches
            // index 5 and moves to "WHITE"; "ORANGE" does not match and moves to "BLUE".
            for (int j = 0; j < BOSSBAR_COLORS.length; j++) if (BOSSBAR_COLORS[j].equalsIgnoreCase(bbc.getColor())) { current = j; break; }
            bbc.setColor(BOSSBAR_COLORS[(current + 1) % BOSSBAR_COLORS.length]);
            saveAndRefreshBossBar(gui, player, event);
        }, 3, 1);

        // Style Cycle
        gui.addItem(new ItemStackBuilder()
                .setType(Material.PAINTING)
                .setDisplayName("<gray>Style: <white>" + bbc.getStyle())
                .setLore(generateCyclingLore(BOSSBAR_STYLES, bbc.getStyle()))
                .build(), (e, h, i) -> {
            if (isThrottled(player)) return;
            int current = 0;
            // The same search and wrap as for color. Example: "SEGMENTED_20" is index 4, and (4 +
            // 1) % 5 = 0 gives "SOLID".
            for (int j = 0; j < BOSSBAR_STYLES.length; j++) if (BOSSBAR_STYLES[j].equalsIgnoreCase(bbc.getStyle())) { current = j; break; }
            bbc.setStyle(BOSSBAR_STYLES[(current + 1) % BOSSBAR_STYLES.length]);
            saveAndRefreshBossBar(gui, player, event);
        }, 4, 1);

        // Time Format
        gui.addItem(new ItemStackBuilder()
                .setType(Material.CLOCK)
                .setDisplayName("<gray>Time Format: <white>" + bbc.getTimeFormat())
                .setLore("<yellow>Click to edit (e.g. mm:ss).")
                .build(), (e, h, i) -> {
            promptInput(gui, player, event, true, "Enter time format (e.g. mm:ss):", input -> {
                bbc.setTimeFormat(input);
                saveAndRefreshBossBar(gui, player, event);
            });
        }, 5, 1);

        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);
    }

    /**
     * Compares enums by name() and other objects by toString(), ignoring case, and upper-cases
     * every option. Example: options PINK, BLUE with current "blue" give "    PINK" and " ➤ BLUE",
     * with the match shown in green. current is dereferenced, so it must not be null.
     */
    private List<String> generateCyclingLore(Object[] options, Object current) {
        List<String> lore = new ArrayList<>();
        lore.add("<gray>Click to cycle options.");
        lore.add("");
        for (Object opt : options) {
            String optName = opt instanceof Enum ? ((Enum<?>) opt).name() : opt.toString();
            String currentName = current instanceof Enum ? ((Enum<?>) current).name() : current.toString();
            if (optName.equalsIgnoreCase(currentName)) lore.add("<green> ➤ " + optName.toUpperCase());
            else lore.add("<yellow>    " + optName.toUpperCase());
        }
        return lore;
    }

    /**
     * The boss bar config has no save of its own, so the owning event is saved before the boss bar
     * menu is redrawn.
     */
    private void saveAndRefreshBossBar(Gui gui, Player player, EventEntry event) {
        ConfigurationContainer.getInstance().saveItemObject(event, false);
        drawBossBar(gui, player, event);
        gui.refresh();
        gui.show(player);
    }

    /**
     * Closes the inventory first so the player can type in chat. A null reply or "cancel" in any
     * letter case runs reOpenAction if one is given; every other reply goes to the callback, which
     * then has to reopen a menu itself, as every callback in this class does.
     */
    public void promptInput(Player player, Runnable reOpenAction, String message, Consumer<String> callback) {
        player.closeInventory();
        player.sendMessage("§b§lPROMPT: §b" + message);
        player.sendMessage("§7Type §f\"cancel\" §7to abort.");
        ChatPrompts.promptPlayer(player, input -> {
            if (input == null || input.equalsIgnoreCase("cancel")) {
                player.sendMessage("§cAction cancelled.");
                if (reOpenAction != null) reOpenAction.run();
                return;
            }
            callback.accept(input);
        });
    }

    /**
     * Unlike the Runnable overload used by the type menu, a cancel here redraws and shows the
     * existing Gui: the boss bar menu when isBossBar is true, otherwise the main editor.
     */
    public void promptInput(Gui gui, Player player, EventEntry event, boolean isBossBar, String message, Consumer<String> callback) {
        promptInput(player, () -> {
            if (isBossBar) drawBossBar(gui, player, event);
            else draw(gui, player, event);
            gui.show(player);
        }, message, callback);
    }

    /**
     * Saves the entry before the redraw, then refresh and show put the rebuilt main menu back in
     * front of the player.
     */
    private void saveAndRefresh(Gui gui, Player player, EventEntry event) {
        ConfigurationContainer.getInstance().saveItemObject(event, false);
        draw(gui, player, event);
        gui.refresh();
        gui.show(player);
    }

    /**
     * Lets the directory be set without the container, such as when the class is built by hand.
     */
    public void setEventDirectory(EventDirectory eventDirectory) {
        this.eventDirectory = eventDirectory;
    }

    public void setEventStarGui(EventStarGui eventStarGui) {
        this.eventStarGui = eventStarGui;
    }
}
