// Stand-in for the Paper API (org.bukkit.Sound): an enum-like type keyed like minecraft's sound events.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Sound implements Keyed {
    private static final Map<String, Sound> BY_NAME = new LinkedHashMap<>();

    public static final Sound BLOCK_AMETHYST_BLOCK_CHIME = new Sound("block.amethyst_block.chime");
    public static final Sound BLOCK_NOTE_BLOCK_PLING = new Sound("block.note_block.pling");
    public static final Sound ENTITY_EXPERIENCE_ORB_PICKUP = new Sound("entity.experience_orb.pickup");
    public static final Sound ENTITY_FIREWORK_ROCKET_BLAST = new Sound("entity.firework_rocket.blast");
    public static final Sound ENTITY_GENERIC_EXPLODE = new Sound("entity.generic.explode");
    public static final Sound ENTITY_LIGHTNING_BOLT_THUNDER = new Sound("entity.lightning_bolt.thunder");
    public static final Sound ENTITY_PLAYER_LEVELUP = new Sound("entity.player.levelup");
    public static final Sound UI_BUTTON_CLICK = new Sound("ui.button.click");

    private final NamespacedKey key;
    private final String name;

    private Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
        this.name = key.toUpperCase(Locale.ROOT).replace('.', '_');
        BY_NAME.put(name, this);
    }

    /**
     * Only the eight sounds declared here exist, so valueOf throws and values() and Registry
     * lookups miss for every other sound Bukkit has.
     */
    public static Sound valueOf(String name) {
        Sound sound = BY_NAME.get(name);
        if (sound == null) throw new IllegalArgumentException("No Sound " + name);
        return sound;
    }

    public static Sound[] values() { return BY_NAME.values().toArray(new Sound[0]); }

    public String name() { return name; }

    @Override
    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return name; }
}
