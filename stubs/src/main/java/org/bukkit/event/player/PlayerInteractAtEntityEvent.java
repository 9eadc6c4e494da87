// Stand-in for the Paper API (org.bukkit.event.player.PlayerInteractAtEntityEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    /**
     * No clicked position is kept, unlike Bukkit's getClickedPosition().
     */
    public PlayerInteractAtEntityEvent(Player who, Entity clickedEntity) {
        super(who, clickedEntity);
    }
}
