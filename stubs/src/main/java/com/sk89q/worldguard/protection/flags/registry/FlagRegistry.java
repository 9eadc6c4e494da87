// Stand-in for WorldGuard 7 (com.sk89q.worldguard.protection.flags.registry.FlagRegistry): only the members the plugin calls.
package com.sk89q.worldguard.protection.flags.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.protection.flags.Flag;

public class FlagRegistry {

    private final Map<String, Flag<?>> flags = new ConcurrentHashMap<>();

    /**
     * This stub never locks registration, while WorldGuard throws IllegalStateException once its
     * flags are initialized.
     */
    public void register(Flag<?> flag) throws FlagConflictException {
        if (flags.putIfAbsent(flag.getName().toLowerCase(), flag) != null) {
            throw new FlagConflictException("A flag already exists by the name " + flag.getName());
        }
    }

    public Flag<?> get(String name) {
        return name == null ? null : flags.get(name.toLowerCase());
    }
}
