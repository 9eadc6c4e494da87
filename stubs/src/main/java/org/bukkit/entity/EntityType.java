// Stand-in for the Paper API (org.bukkit.entity.EntityType): the kinds the stand-in server makes.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND, PLAYER
}
