// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryClickEvent): a click on a raw slot of a view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final ClickType click;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return getView().convertSlot(rawSlot); }
    /**
     * Slots past the top inventory give null here, so the player's own inventory is never the
     * clicked one, unlike Paper, which returns it.
     */
    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }

    public ItemStack getCurrentItem() {
        Inventory inventory = getClickedInventory();
        return inventory == null ? null : inventory.getItem(getSlot());
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
