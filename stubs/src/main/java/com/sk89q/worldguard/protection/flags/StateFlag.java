// Stand-in for WorldGuard 7 (com.sk89q.worldguard.protection.flags.StateFlag): only the members the plugin calls.
package com.sk89q.worldguard.protection.flags;

public class StateFlag extends Flag<StateFlag.State> {

    public enum State {
        ALLOW,
        DENY
    }

    private final boolean def;

    public StateFlag(String name, boolean def) {
        super(name);
        this.def = def;
    }

    @Override
    public State getDefault() {
        return def ? State.ALLOW : null;
    }

    @Override
    public State unmarshal(Object o) {
        String value = String.valueOf(o);
        if (value.equalsIgnoreCase("allow")) return State.ALLOW;
        if (value.equalsIgnoreCase("deny")) return State.DENY;
        return null;
    }
}
