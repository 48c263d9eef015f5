// Stand-in for Minecraft's Registry, not the game's code: a map from id to entry.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> {
    private final Map<class_2960, T> entries = new LinkedHashMap<>();

    public static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T entry) {
        // Unlike the game's registry, this never refuses registering after freezing.
        registry.entries.put(key.value(), entry);
        return entry;
    }

    public T get(class_2960 id) {
        return this.entries.get(id);
    }

    public class_2960 getId(T entry) {
        for (Map.Entry<class_2960, T> registered : this.entries.entrySet()) {
            if (registered.getValue() == entry) {
                return registered.getKey();
            }
        }
        return null;
    }
}
