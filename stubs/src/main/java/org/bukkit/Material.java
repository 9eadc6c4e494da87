// Stand-in for the Paper API (org.bukkit.Material): the materials the plugin names, plus common blocks and items.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    // Not solid blocks (B), solid blocks (S), items that are not blocks (I)
    AIR('B'), WATER('B'), LAVA('B'), SHORT_GRASS('B'), TALL_GRASS('B'), TORCH('B'), DANDELION('B'), POPPY('B'),
    SUNFLOWER('B'), OAK_SAPLING('B'), REDSTONE_WIRE('B'), PURPLE_BANNER('B'), COMPARATOR('B'), SNOW('B'),
    BLACK_STAINED_GLASS_PANE('S'), BLUE_STAINED_GLASS_PANE('S'), CYAN_STAINED_GLASS_PANE('S'),
    GRAY_STAINED_GLASS_PANE('S'), LIME_STAINED_GLASS_PANE('S'), PINK_STAINED_GLASS_PANE('S'),
    PURPLE_STAINED_GLASS_PANE('S'), RED_STAINED_GLASS_PANE('S'), WHITE_STAINED_GLASS_PANE('S'),
    YELLOW_STAINED_GLASS_PANE('S'),
    BARRIER('S'), BEACON('S'), BEDROCK('S'), CHEST('S'), COBBLESTONE('S'), COMMAND_BLOCK('S'), DAYLIGHT_DETECTOR('S'),
    DIAMOND_BLOCK('S'), DIRT('S'), EMERALD_BLOCK('S'), GLASS('S'), GLOWSTONE('S'), GOLD_BLOCK('S'), GRASS_BLOCK('S'),
    HOPPER('S'), IRON_BLOCK('S'), LECTERN('S'), NOTE_BLOCK('S'), OAK_FENCE('S'), OAK_LOG('S'), OAK_PLANKS('S'),
    OBSIDIAN('S'), PLAYER_HEAD('S'), SAND('S'), STONE('S'), TNT('S'),
    ARROW('I'), BOOK('I'), BUNDLE('I'), CHAINMAIL_BOOTS('I'), CLOCK('I'), COMPASS('I'), DIAMOND('I'), DIAMOND_SWORD('I'),
    EMERALD('I'), ENDER_PEARL('I'), EXPERIENCE_BOTTLE('I'), FEATHER('I'), GOLD_INGOT('I'), GOLDEN_APPLE('I'),
    IRON_INGOT('I'), LEATHER_BOOTS('I'), MAP('I'), NAME_TAG('I'), NETHER_STAR('I'), PAINTING('I'), PAPER('I'),
    PURPLE_DYE('I'), RECOVERY_COMPASS('I'), REDSTONE('I'), TNT_MINECART('I'), WRITABLE_BOOK('I');

    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public boolean isSolid() { return kind == 'S'; }

    public boolean isItem() { return this != AIR && this != WATER && this != LAVA && this != REDSTONE_WIRE; }

    public BlockData createBlockData() { return new BlockData(this); }

    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, unlike Paper, which throws
        // IllegalArgumentException.
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
