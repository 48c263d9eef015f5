// Stand-in for Minecraft's ClickableWidget, not the game's code: a screen's child with a box, a message and focus.
package net.minecraft;

public abstract class class_339 {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private class_2561 message;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public boolean method_25370() {
        return this.focused;
    }

    // A left click inside the box is taken.
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        // No active or visible check and no click sound; the game's widget ignores clicks while
        // inactive or hidden.
        if (click.method_74245() != 0 || mouseX < this.x || mouseX >= this.x + this.width
                || mouseY < this.y || mouseY >= this.y + this.height) {
            return false;
        }
        this.onClick(mouseX);
        return true;
    }

    protected void onClick(double mouseX) {
    }

    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        return false;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }

    public boolean method_25404(class_11908 key) {
        return false;
    }

    public boolean method_25400(class_11905 input) {
        return false;
    }

    /**
     * Draws only the label text; the game's widget draws nothing while hidden.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.drawLabel(context, this.message.getString());
    }

    protected void drawLabel(class_332 context, String label) {
        context.method_25303(class_310.method_1551().textRenderer, label, this.x + 4, this.y + (this.height - 8) / 2, 0xFFFFFFFF);
    }
}
