// Stand-in for the Paper API (org.bukkit.entity.LivingEntity): only the members the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {
    private final EntityEquipment equipment = new EntityEquipment();

    protected LivingEntity(UUID uniqueId, EntityType type, Location location) {
        super(uniqueId, type, location);
    }

    public EntityEquipment getEquipment() { return equipment; }
}
