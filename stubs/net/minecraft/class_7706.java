// Stand-in for Minecraft's ItemGroups, not the game's code: the keys of the creative tabs.
package net.minecraft;

public class class_7706 {
    public static final class_5321<class_1761> field_40197 = keyOf(class_2960.method_60655("minecraft", "functional_blocks"));
    public static final class_5321<class_1761> field_41060 = keyOf(class_2960.method_60655("minecraft", "tools_and_utilities"));

    public static class_5321<class_1761> keyOf(class_2960 id) {
        return new class_5321<>(class_2960.method_60655("minecraft", "item_group"), id);
    }
}
