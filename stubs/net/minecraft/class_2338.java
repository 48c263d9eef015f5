// Stand-in for Minecraft's BlockPos, a block's position, not the game's code: passed through only.
package net.minecraft;

public class class_2338 {
}
