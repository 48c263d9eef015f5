// Stand-in for Minecraft's Click, not the game's code: a mouse button event (0 left, 1 right, 2 middle).
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int button, boolean shift) {
    public int method_74245() {
        return this.button;
    }

    public boolean method_74239() {
        return this.shift;
    }
}
