// Stand-in for the Paper API (org.bukkit.Registry): only Registry.SOUNDS, looked up by key.
package org.bukkit;

import java.util.Arrays;
import java.util.function.Supplier;

public final class Registry<T extends Keyed> {
    public static final Registry<Sound> SOUNDS = new Registry<>(Sound::values);

    private final Supplier<T[]> values;

    private Registry(Supplier<T[]> values) {
        this.values = values;
    }

    public T get(NamespacedKey key) {
        return Arrays.stream(values.get()).filter(v -> v.getKey().equals(key)).findFirst().orElse(null);
    }
}
