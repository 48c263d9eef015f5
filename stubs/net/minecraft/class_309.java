// Stand-in for Minecraft's Keyboard, not the game's code: holds the system clipboard in memory.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    public void method_1455(String text) {
        this.clipboard = text;
    }

    public String method_1460() {
        return this.clipboard;
    }
}
