// Stand-in for Minecraft's KeyInput, not the game's code: a key press with its GLFW key code.
package net.minecraft;

public record class_11908(int comp_4795, boolean ctrl, boolean shift) {
    public boolean method_74240() {
        return this.ctrl;
    }

    public boolean method_74239() {
        return this.shift;
    }
}
