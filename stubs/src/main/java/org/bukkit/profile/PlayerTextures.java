// Stand-in for the Paper API (org.bukkit.profile.PlayerTextures): only the skin URL.
package org.bukkit.profile;

import java.net.URL;

public class PlayerTextures {
    private URL skin;

    public URL getSkin() { return skin; }
    public void setSkin(URL skinUrl) { this.skin = skinUrl; }
}
