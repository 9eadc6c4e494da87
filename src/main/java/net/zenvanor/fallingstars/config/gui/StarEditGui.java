/*
 * Builds a five-row editor for one FallingStarEntry. Chat prompts edit its display name, material,
 * skin URL and sound radius. Clicks cycle its fall particle, impact effect and reward selection
 * method through their enum values. Other buttons delete the star or go back. Each edit changes
 * the entry object in place, and saveAndRefresh then drops its cached item, saves the entry,
 * redraws the same Gui and shows it again. Most buttons pass through a per-player 250 ms click
 * throttle.
 */
package net.zenvanor.fallingstars.config.gui;

import net.zenvanor.fallingstars.config.FallingStarDirectory;
import net.zenvanor.fallingstars.config.FallingStarEntry;
import net.zenvanor.fallingstars.config.SelectionMethod;
import net.zenvanor.fallingstars.core.gui.Gui;
import net.zenvanor.fallingstars.core.gui.ItemStackBuilder;
import net.zenvanor.fallingstars.core.spi.ChatPrompts;
import net.zenvanor.fallingstars.star.FallAnimationParticle;
import net.zenvanor.fallingstars.star.StarItemCache;
import net.zenvanor.fallingstars.star.effect.SpawnedEffectStrategy;
import net.zenvanor.vinject.annotation.Inject;
import net.zenvanor.vinject.annotation.component.Component;
import net.zenvanor.vinject.di.ConfigurationContainer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

@Component
public class StarEditGui {

    @Inject
    private FallingStarDirectory starDirectory;
    @Inject
    private StarListGui starListGui;
    @Inject
    private StarItemCache itemCache;

    /**
     * Last accepted click time per player. A click within 250 ms of it is ignored, and an ignored
     * click does not move the window.
     */
    private final java.util.HashMap<java.util.UUID, Long> lastClick = new java.util.HashMap<>();
    private boolean isThrottled(Player player) {
        long now = System.currentTimeMillis();
        long last = lastClick.getOrDefault(player.getUniqueId(), 0L);
        if (now - last < 250) return true;
        lastClick.put(player.getUniqueId(), now);
        return false;
    }

    public void open(Player player, FallingStarEntry star) {
        // Each call builds a new Gui. Edits that succeed redraw the existing one through
        // saveAndRefresh instead.
        Gui gui = new Gui("<black><b>Edit Star: " + star.getId(), 5);
        gui.setCancelClick(true);
        draw(gui, player, star);
        gui.show(player);
    }

    /**
     * Places every button on the given Gui. saveAndRefresh calls it again, so each button's lore
     * is rebuilt from the star's current values.
     */
    private void draw(Gui gui, Player player, FallingStarEntry star) {
        // Border/Decoration
        gui.fillBorder(Material.PINK_STAINED_GLASS_PANE);

        // Basic Info
        gui.addItem(new ItemStackBuilder()
                .setType(Material.PAPER)
                .setDisplayName("<yellow>Star ID: <white>" + star.getId())
                .setLore("<gray>Internal identifier for this star.")
                .build(), (e, h, s) -> {}, 0, 0);

        gui.addItem(new ItemStackBuilder()
                .setType(Material.NAME_TAG)
                .setDisplayName("<yellow>Display Name")
                .setLore("<gray>Current: <white>" + (star.getCustomName() == null ? "None" : star.getCustomName()), "", "<yellow>Click to edit.")
                .build(), (e, h, s) -> {
            if (isThrottled(player)) return;
            // Cancelling the prompt goes through open and a new Gui. A reply goes through
            // saveAndRefresh on this gui.
            promptInput(player, () -> open(player, star), "Enter new display name:", input -> {
                star.setCustomName(input);
                saveAndRefresh(gui, player, star);
                });
        }, 1, 2);

        gui.addItem(new ItemStackBuilder()
                .setType(Material.GRASS_BLOCK)
                .setDisplayName("<yellow>Block Material")
                .setLore("<gray>The block or head used for the star.", "<gray>Current: <white>" + star.getMaterial(), "", "<yellow>Click to edit.")
                .build(), (e, h, s) -> {
            if (isThrottled(player)) return;
            promptInput(player, () -> open(player, star), "Enter Material name (e.g. PLAYER_HEAD):", input -> {
                        try {
                        // Material.valueOf is used only to check the name, and throws for an
                        // unknown one. The upper-cased text is what is stored, so "player_head" is
                        // saved as "PLAYER_HEAD".
                        Material.valueOf(input.toUpperCase());
                        star.setMaterial(input.toUpperCase());
                        saveAndRefresh(gui, player, star);
                    } catch (Exception ex) {
                        player.sendMessage("§cInvalid material name!");
                        open(player, star);
                    }
                });
        }, 3, 2);

        gui.addItem(new ItemStackBuilder()
                .setType(Material.PLAYER_HEAD)
                .setDisplayName("<yellow>Skin URL")
                .setLore("<gray>URL for PLAYER_HEAD skins.", "<gray>Only active if material is PLAYER_HEAD.", "", "<yellow>Click to edit.")
                .build(), (e, h, s) -> {
            if (isThrottled(player)) return;
            promptInput(player, () -> open(player, star), "Enter skin texture URL:", input -> {
                star.setSkinUrl(input);
                saveAndRefresh(gui, player, star);
                });
        }, 4, 2);

        gui.addItem(new ItemStackBuilder()
                .setType(Material.FEATHER)
                .setDisplayName("<yellow>Fall Animation")
                .setLore(generateCyclingLore(FallAnimationParticle.values(), star.getParticle()))
                .build(), (e, h, s) -> {
            if (isThrottled(player)) return;
            FallAnimationParticle[] values = FallAnimationParticle.values();
                // Moves to the next constant and wraps past the end. With three values and current
                // ordinal 2, (2 + 1) % 3 gives 0.
                int nextIndex = (star.getParticle().ordinal() + 1) % values.length;
                star.setParticle(values[nextIndex]);
                saveAndRefresh(gui, player, star);
        }, 6, 2);

        gui.addItem(new ItemStackBuilder()
                .setType(Material.BEACON)
                .setDisplayName("<yellow>Impact Effect")
                .setLore(generateCyclingLore(SpawnedEffectStrategy.values(), star.getImpactEffect()))
                .build(), (e, h, s) -> {
            if (isThrottled(player)) return;
            SpawnedEffectStrategy[] values = SpawnedEffectStrategy.values();
                int nextIndex = (star.getImpactEffect().ordinal() + 1) % values.length;
                star.setImpactEffect(values[nextIndex]);
                saveAndRefresh(gui, player, star);
        }, 7, 2);

        gui.addItem(new ItemStackBuilder()
                .setType(Material.NOTE_BLOCK)
                .setDisplayName("<yellow>Sound Radius")
                .setLore("<gray>Radius for impact sounds.", "<gray>Current: <yellow>" + star.getSoundRadius(), "", "<yellow>Click to edit.")
                .build(), (e, h, s) -> {
            if (isThrottled(player)) return;
            promptInput(player, () -> open(player, star), "Enter sound radius (e.g. 100):", input -> {
                try {
                        // Text that cannot be parsed as a double is caught below, shows an error
                        // and reopens the editor without saving.
                        star.setSoundRadius(Double.parseDouble(input));
                        saveAndRefresh(gui, player, star);
                    } catch (Exception ex) {
                        player.sendMessage("§cInvalid number!");
                        open(player, star);
                    }
                });
        }, 2, 3);

        gui.addItem(new ItemStackBuilder()
                .setType(Material.HOPPER)
                .setDisplayName("<yellow>Reward Collection Method")
                .setLore(generateCyclingLore(SelectionMethod.values(), star.getRewardCollectionMethod()))
                .build(), (e, h, s) -> {
            if (isThrottled(player)) return;
            SelectionMethod[] values = SelectionMethod.values();
                int nextIndex = (star.getRewardCollectionMethod().ordinal() + 1) % values.length;
                star.setRewardCollectionMethod(values[nextIndex]);
                saveAndRefresh(gui, player, star);
        }, 4, 3);

        // Reward Summary/Shortcut
        gui.addItem(new ItemStackBuilder()
                .setType(Material.CHEST)
                .setDisplayName("<yellow>Manage Rewards")
                .setLore("<gray>Click to view and edit", "<gray>reward drops and commands.")
                .build(), (e, h, s) -> {
            // This button only sends a chat message and is not throttled.
            player.sendMessage("§eReward editor coming soon! Use YAML for now.");
                }, 6, 3);

        // Navigation
        gui.addItem(new ItemStackBuilder()
                .setType(Material.ARROW)
                .setDisplayName("<red>Back to List")
                .build(), (e, h, s) -> {
            if (isThrottled(player)) return;
            // Goes back by running the command as the player, rather than by calling starListGui.
            player.performCommand("fallingstar stars");
        }, 0, 4);

        gui.addItem(new ItemStackBuilder()
                .setType(Material.BARRIER)
                .setDisplayName("<red><b>DELETE STAR TYPE")
                .setLore("<gray>Permanently remove this star.")
                .build(), (e, h, s) -> {
            if (isThrottled(player)) return;
            // Removes the entry from the directory's list and saves FallingStarDirectory before
            // opening the star list.
            starDirectory.getFallingStars().remove(star);
            ConfigurationContainer.getInstance().saveConfig(FallingStarDirectory.class);
            starListGui.open(player);
            player.sendMessage("§cStar type deleted.");
            }, 8, 4);

        gui.fillEmpty(Material.BLUE_STAINED_GLASS_PANE);
    }

    /**
     * Drops the cached item for this id, since the fields it is built from have just changed. The
     * entry is then saved before the menu is redrawn on the same Gui and shown again.
     */
    private void saveAndRefresh(Gui gui, Player player, FallingStarEntry star) {
        itemCache.invalidate(star.getId());
        ConfigurationContainer.getInstance().saveItemObject(star, false);
        draw(gui, player, star);
        gui.refresh();
        gui.show(player); // Re-show to update the view
    }

    /**
     * Builds the lore for a cycling button. The option whose name matches the current value,
     * ignoring case, is marked in green with an arrow, and the others are listed in yellow. For
     * values A and B with B current, the lines are "    A" in yellow and " ➤ B" in green.
     */
    private java.util.List<String> generateCyclingLore(Object[] options, Object current) {
        java.util.List<String> lore = new java.util.ArrayList<>();
        lore.add("<gray>Click to cycle options.");
        lore.add("");
        for (Object opt : options) {
            // Enum constants are compared by name(), and other objects by toString().
            String optName = opt instanceof Enum ? ((Enum<?>) opt).name() : opt.toString();
            String currentName = current instanceof Enum ? ((Enum<?>) current).name() : current.toString();
            if (optName.equalsIgnoreCase(currentName)) {
                lore.add("<green> ➤ " + optName.toUpperCase());
            } else {
                lore.add("<yellow>    " + optName.toUpperCase());
            }
        }
        return lore;
    }

    /**
     * Closes the inventory so the player can type in chat. A null reply or "cancel" in any case
     * runs reOpenAction, and any other text goes to callback.
     */
    private void promptInput(Player player, Runnable reOpenAction, String message, java.util.function.Consumer<String> callback) {
        player.closeInventory();
        player.sendMessage("§b§lPROMPT: §b" + message);
        player.sendMessage("§7Type §f\"cancel\" §7to abort.");
        ChatPrompts.promptPlayer(player, input -> {
            if (input == null || input.equalsIgnoreCase("cancel")) {
                reOpenAction.run();
                return;
            }
                callback.accept(input);
            });
    }

    public void setStarDirectory(FallingStarDirectory starDirectory) {
        this.starDirectory = starDirectory;
    }

    public void setStarListGui(StarListGui starListGui) {
        this.starListGui = starListGui;
    }

    public void setItemCache(StarItemCache itemCache) {
        this.itemCache = itemCache;
    }
}
