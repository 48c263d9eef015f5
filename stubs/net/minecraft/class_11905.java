// Stand-in for Minecraft's CharInput, not the game's code: a typed character.
package net.minecraft;

public record class_11905(int comp_4793) {
}
