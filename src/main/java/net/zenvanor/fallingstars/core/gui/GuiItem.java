package net.zenvanor.fallingstars.core.gui;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * An item shown in a {@link Gui} at column {@code x} (0-8) and row {@code y}, with its click handler.
 */
@Getter
@AllArgsConstructor
public class GuiItem {

    private final ItemStack itemStack;
    private final ClickHandler handler;
    private final int x;
    private final int y;

    @FunctionalInterface
    public interface ClickHandler {
        void onClick(InventoryClickEvent event, Gui gui, GuiItem item);
    }
}
