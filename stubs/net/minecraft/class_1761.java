// Stand-in for Minecraft's ItemGroup, not the game's code: a creative inventory tab.
package net.minecraft;

public class class_1761 {
}
