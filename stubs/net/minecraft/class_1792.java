// Stand-in for Minecraft's Item, not the game's code: an item type and its settings.
package net.minecraft;

import java.util.Objects;

public class class_1792 {
    private final int maxCount;

    public class_1792(class_1793 settings) {
        Objects.requireNonNull(settings.key, "Item id not set");
        // Keeps only the stack size from the settings; Minecraft's Item builds its components from
        // them.
        this.maxCount = settings.maxCount;
    }

    public class_1269 method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        return class_1269.PASS;
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    public static class class_1793 {
        private class_5321<class_1792> key;
        private int maxCount = 64;

        public class_1793 method_63686(class_5321<class_1792> key) {
            this.key = key;
            return this;
        }

        public class_1793 method_63685() {
            return this;
        }

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }
    }
}
