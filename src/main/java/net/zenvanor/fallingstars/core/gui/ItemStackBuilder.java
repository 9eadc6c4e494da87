/*
 * Collects a material, a MiniMessage name and MiniMessage lore lines through chained setters, and
 * build turns them into an item stack. Name and lore are set only when given. Each line gets
 * italic turned off unless its own text sets it, since item names and lore otherwise render in
 * italics.
 */
package net.zenvanor.fallingstars.core.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.zenvanor.fallingstars.core.text.AdventureUtils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds a menu item from MiniMessage name and lore lines (not italic unless the text says so).
 */
public class ItemStackBuilder {

    /**
     * STONE is used when no type is set.
     */
    private Material type = Material.STONE;
    private String displayName;
    private List<String> lore;

    public ItemStackBuilder setType(Material type) {
        this.type = type;
        return this;
    }

    public ItemStackBuilder setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public ItemStackBuilder setLore(String... lore) {
        // List.of throws on a null line.
        return setLore(List.of(lore));
    }

    public ItemStackBuilder setLore(List<String> lore) {
        this.lore = lore;
        return this;
    }

    public ItemStack build() {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        // Materials without metadata, such as AIR, come back bare, without name or lore.
        if (meta == null) return item;

        if (displayName != null) meta.displayName(format(displayName));
        if (lore != null) {
            List<Component> lines = new ArrayList<>();
            for (String line : lore) {
                lines.add(format(line));
            }
            meta.lore(lines);
        }
        item.setItemMeta(meta);
        return item;
    }

    private static Component format(String miniMessage) {
        // An empty string gives an empty component without parsing.
        if (miniMessage.isEmpty()) return Component.empty();
        // decorationIfAbsent turns italic off only where the parsed text left it unset, so an
        // explicit <italic> tag still applies.
        return AdventureUtils.formatComponent(miniMessage).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
