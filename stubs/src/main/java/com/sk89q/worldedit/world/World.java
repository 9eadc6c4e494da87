// Stand-in for WorldEdit 7 (com.sk89q.worldedit.world.World): only the members the plugin calls.
package com.sk89q.worldedit.world;

public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
