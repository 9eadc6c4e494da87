// Stand-in for the Paper API (org.bukkit.block.data.BlockData): a block state, here only its material.
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() { return material; }
}
