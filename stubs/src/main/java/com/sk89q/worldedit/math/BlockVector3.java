// Stand-in for WorldEdit 7 (com.sk89q.worldedit.math.BlockVector3): only the members the plugin calls.
package com.sk89q.worldedit.math;

public record BlockVector3(int x, int y, int z) {

    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }

    public static BlockVector3 at(double x, double y, double z) {
        return new BlockVector3((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public int getBlockX() {
        return x;
    }

    public int getBlockY() {
        return y;
    }

    public int getBlockZ() {
        return z;
    }
}
