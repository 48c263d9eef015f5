// Stand-in for Minecraft's PlayerEntity, the player, not the game's code: passed through only.
package net.minecraft;

public class class_1657 {
}
