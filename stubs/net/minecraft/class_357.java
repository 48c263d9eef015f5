// Stand-in for Minecraft's SliderWidget, not the game's code: a value from 0 to 1 set by the pointer.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    protected void onClick(double mouseX) {
        this.field_22753 = Math.max(0.0, Math.min(1.0, (mouseX - this.x) / this.width));
        this.method_25344();
        this.method_25346();
    }

    @Override
    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        this.onClick(click.comp_4798());
        return true;
    }
}
