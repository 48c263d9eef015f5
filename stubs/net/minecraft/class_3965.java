// Stand-in for Minecraft's BlockHitResult, where a player's pointer hits a block, not the game's code: passed through only.
package net.minecraft;

public class class_3965 {
}
