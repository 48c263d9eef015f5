// Stand-in for Minecraft's Block, not the game's code: a block type.
package net.minecraft;

public class class_2248 extends class_4970 {
    public class_2248(class_4970.class_2251 settings) {
        super(settings);
    }
}
