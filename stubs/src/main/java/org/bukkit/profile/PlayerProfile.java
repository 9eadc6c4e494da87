// Stand-in for the Paper API (org.bukkit.profile.PlayerProfile): id, name and textures of a profile.
package org.bukkit.profile;

import java.util.UUID;

/**
 * PlayerProfile is a class here; in the Paper API it is an interface that the server creates.
 */
public class PlayerProfile implements Cloneable {
    private final UUID uniqueId;
    private final String name;
    private PlayerTextures textures = new PlayerTextures();

    public PlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) throw new IllegalArgumentException("uuid and name are both empty");
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() { return uniqueId; }
    public String getName() { return name; }
    public PlayerTextures getTextures() { return textures; }

    public void setTextures(PlayerTextures textures) {
        this.textures = new PlayerTextures();
        if (textures != null) this.textures.setSkin(textures.getSkin());
    }

    @Override
    public PlayerProfile clone() {
        PlayerProfile copy = new PlayerProfile(uniqueId, name);
        copy.setTextures(textures);
        return copy;
    }
}
