// Stand-in for the Paper API (org.bukkit.entity.ArmorStand): only the members the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Location;

@Getter
@Setter
public class ArmorStand extends LivingEntity {
    private boolean visible = true;
    private boolean gravity = true;
    private boolean small;
    private boolean marker;
    private boolean invulnerable;
    private boolean basePlate = true;
    private boolean arms;

    public ArmorStand(Location location) {
        this(UUID.randomUUID(), location);
    }

    public ArmorStand(UUID uniqueId, Location location) {
        super(uniqueId, EntityType.ARMOR_STAND, location);
    }

    public boolean hasGravity() { return gravity; }
    public boolean hasBasePlate() { return basePlate; }
    public boolean hasArms() { return arms; }
}
