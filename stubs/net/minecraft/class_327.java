// Stand-in for Minecraft's TextRenderer, not the game's code: the font.
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9;
}
