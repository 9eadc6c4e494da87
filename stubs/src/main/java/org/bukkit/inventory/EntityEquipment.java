// Stand-in for the Paper API (org.bukkit.inventory.EntityEquipment): only the helmet.
package org.bukkit.inventory;

public class EntityEquipment {
    private ItemStack helmet;

    public ItemStack getHelmet() { return helmet == null ? null : helmet.clone(); }

    public void setHelmet(ItemStack helmet) { this.helmet = helmet == null ? null : helmet.clone(); }
}
