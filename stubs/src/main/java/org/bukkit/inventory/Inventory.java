// Stand-in for the Paper API (org.bukkit.inventory.Inventory): slots, holder and the title it was created with.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

/**
 * Inventory is a class here, but in the Paper API it is an interface that the server implements.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }
    public List<HumanEntity> getViewers() { return viewers; }

    /** Stand-in: the title the inventory was created with. */
    public Component title() { return title; }

    public ItemStack getItem(int index) { return items[index]; }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    public void clear() { java.util.Arrays.fill(items, null); }

    public void clear(int index) { items[index] = null; }
}
