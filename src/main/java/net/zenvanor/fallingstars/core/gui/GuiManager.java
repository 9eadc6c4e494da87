/*
 * Registers one listener that forwards inventory clicks to Gui menus. It finds the Gui as the
 * holder of the top inventory, cancels the click when the menu asks, and runs the handler of the
 * item at the raw slot.
 */
package net.zenvanor.fallingstars.core.gui;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Routes clicks in an open {@link Gui} to the clicked item's handler.
 */
public final class GuiManager implements Listener {

    private GuiManager() {
    }

    public static void register(Plugin plugin) {
        Bukkit.getPluginManager().registerEvents(new GuiManager(), plugin);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getInventory();
        if (!(top.getHolder() instanceof Gui gui)) return;

        // The click is cancelled before the handler runs, so a handler can still change the cancel
        // state.
        if (gui.isCancelClick()) event.setCancelled(true);

        // Raw slots past the menu, i.e. in the player's own inventory or outside the window, give
        // null and run no handler.
        GuiItem item = gui.getItem(event.getRawSlot());
        if (item != null) {
            item.getHandler().onClick(event, gui, item);
        }
    }
}
