package net.zenvanor.fallingstars.core.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class HeadUtils {

    private HeadUtils() {
    }

    /**
     * Gives a player head the skin at {@code skinUrl} (a textures.minecraft.net URL); a bad URL is ignored.
     */
    public static void applyTexture(ItemStack item, String skinUrl) {
        if (skinUrl == null || skinUrl.isEmpty() || !(item.getItemMeta() instanceof SkullMeta meta)) return;

        try {
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(skinUrl.getBytes(StandardCharsets.UTF_8)), "FallingStar");
            PlayerTextures textures = profile.getTextures();
            textures.setSkin(new URL(skinUrl));
            profile.setTextures(textures);
            meta.setOwnerProfile(profile);
            item.setItemMeta(meta);
        } catch (MalformedURLException | IllegalArgumentException ignored) {
            // not a usable skin URL: the head keeps its default skin
        }
    }
}
