// Stand-in for the Paper API (org.bukkit.inventory.InventoryView): the top inventory a player looks at.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }

    public Inventory getInventory(int rawSlot) { return rawSlot >= 0 && rawSlot < top.getSize() ? top : null; }

    public int convertSlot(int rawSlot) { return rawSlot; }

}
