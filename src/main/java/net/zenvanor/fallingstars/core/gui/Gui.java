package net.zenvanor.fallingstars.core.gui;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

import net.zenvanor.fallingstars.core.text.AdventureUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * A chest menu: items are placed by column and row, drawn into one inventory, and their handlers run on click
 * (see {@link GuiManager}).
 */
public class Gui implements InventoryHolder {

    private static final int COLUMNS = 9;

    private final Inventory inventory;
    private final GuiItem[] items;

    @Getter
    @Setter
    private boolean cancelClick;

    public Gui(String miniMessageTitle, int rows) {
        this.items = new GuiItem[rows * COLUMNS];
        this.inventory = Bukkit.createInventory(this, items.length, AdventureUtils.formatComponent(miniMessageTitle));
    }

    @Override
    public @NotNull Inventory getInventory() {
        return inventory;
    }

    /**
     * Puts the item at its slot, replacing what was there.
     */
    public void addItem(GuiItem item) {
        items[item.getY() * COLUMNS + item.getX()] = item;
    }

    public void addItem(ItemStack itemStack, GuiItem.ClickHandler handler, int x, int y) {
        addItem(new GuiItem(itemStack, handler, x, y));
    }

    public GuiItem getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : null;
    }

    public void fillBorder(Material material) {
        int rows = items.length / COLUMNS;
        for (int slot = 0; slot < items.length; slot++) {
            int x = slot % COLUMNS;
            int y = slot / COLUMNS;
            if (y == 0 || y == rows - 1 || x == 0 || x == COLUMNS - 1) {
                addItem(filler(material, x, y));
            }
        }
    }

    public void fillEmpty(Material material) {
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) {
                addItem(filler(material, slot % COLUMNS, slot / COLUMNS));
            }
        }
    }

    /**
     * Redraws the items into the inventory.
     */
    public void refresh() {
        inventory.clear();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                inventory.setItem(slot, items[slot].getItemStack());
            }
        }
    }

    /**
     * Redraws the inventory; {@code clear} removes every item first.
     */
    public void refresh(boolean clear) {
        if (clear) Arrays.fill(items, null);
        refresh();
    }

    /**
     * Draws the items and opens the inventory for the player, unless it is already open.
     */
    public void show(Player player) {
        refresh();
        if (player.getOpenInventory().getTopInventory() != inventory) {
            player.openInventory(inventory);
        }
    }

    private static GuiItem filler(Material material, int x, int y) {
        return new GuiItem(new ItemStackBuilder().setType(material).setDisplayName(" ").build(), (event, gui, item) -> {
        }, x, y);
    }
}
