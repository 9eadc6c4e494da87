// Stand-in for the Paper API (org.bukkit.inventory.meta.ItemMeta): display name, lore, flags and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer persistentDataContainer = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component displayName) { this.displayName = displayName; }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    public PersistentDataContainer getPersistentDataContainer() { return persistentDataContainer; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.persistentDataContainer = persistentDataContainer.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Persistent data is left out of equality here, unlike Paper, where items that differ only
        // in persistent data are not equal.
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore); }
}
