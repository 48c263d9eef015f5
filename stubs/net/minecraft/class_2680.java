// Stand-in for Minecraft's BlockState, not the game's code: a placed block, which hands a player's use to its block.
package net.minecraft;

public class class_2680 {
    private final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    public class_1269 onUse(class_1937 world, class_1657 player, class_2338 pos, class_3965 hit) {
        return this.block.method_55766(this, world, pos, player, hit);
    }
}
