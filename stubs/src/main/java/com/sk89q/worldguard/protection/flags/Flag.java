// Stand-in for WorldGuard 7 (com.sk89q.worldguard.protection.flags.Flag): only the members the plugin calls.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {

    private final String name;

    protected Flag(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public T getDefault() {
        return null;
    }

    /** Turns a stored value (as written in regions.yml) into the flag's value, or null. */
    public abstract T unmarshal(Object o);
}
