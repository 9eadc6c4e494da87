// Stand-in for the Paper API (org.bukkit.inventory.meta.SkullMeta): the owner profile of a head.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

/**
 * SkullMeta is a class here; in the Paper API it is an interface.
 */
public class SkullMeta extends ItemMeta {
    private PlayerProfile ownerProfile;

    public PlayerProfile getOwnerProfile() { return ownerProfile == null ? null : ownerProfile.clone(); }
    public void setOwnerProfile(PlayerProfile profile) { this.ownerProfile = profile == null ? null : profile.clone(); }

    @Override
    public SkullMeta clone() {
        SkullMeta copy = (SkullMeta) super.clone();
        copy.ownerProfile = ownerProfile == null ? null : ownerProfile.clone();
        return copy;
    }
}
