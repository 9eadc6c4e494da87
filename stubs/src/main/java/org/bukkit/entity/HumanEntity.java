// Stand-in for the Paper API (org.bukkit.entity.HumanEntity): the open inventory of a player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class HumanEntity extends LivingEntity {
    private final Inventory crafting;
    private InventoryView openInventory;

    protected HumanEntity(UUID uniqueId, EntityType type, Location location) {
        super(uniqueId, type, location);
        this.crafting = new Inventory(null, 5, net.kyori.adventure.text.Component.text("Crafting"));
    }

    public InventoryView getOpenInventory() {
        return openInventory != null ? openInventory : new InventoryView(this, crafting);
    }

    public InventoryView openInventory(Inventory inventory) {
        if (openInventory != null) closeInventory();
        // No InventoryOpenEvent is fired here, so the view always opens, unlike Paper, where a
        // cancelled open event keeps it closed.
        openInventory = new InventoryView(this, inventory);
        inventory.getViewers().add(this);
        return openInventory;
    }

    public void closeInventory() {
        InventoryView view = openInventory;
        if (view == null) return;
        openInventory = null;
        view.getTopInventory().getViewers().remove(this);
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }
}
