// Stand-in for Minecraft's Screen, not the game's code: a GUI screen, its children, focus and input.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    private final class_2561 title;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;
    private boolean dragging;
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 getTitle() {
        return this.title;
    }

    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.textRenderer;
        this.field_22789 = width;
        this.field_22790 = height;
        this.method_41843();
    }

    protected void method_25426() {
    }

    public <T extends class_339> T method_37063(T child) {
        this.children.add(child);
        return child;
    }

    protected void method_37067() {
        this.children.clear();
        this.focused = null;
    }

    protected void method_41843() {
        this.method_37067();
        this.method_25426();
    }

    public void method_25395(class_339 element) {
        if (this.focused != null) {
            this.focused.method_25365(false);
        }
        this.focused = element;
        if (element != null) {
            element.method_25365(true);
        }
    }

    public void method_25419() {
        this.field_22787.method_1507(null);
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : this.children) {
            child.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 child : this.children) {
            if (child.method_25402(click, doubled)) {
                this.method_25395(child);
                this.dragging = click.method_74245() == 0;
                return true;
            }
        }
        return false;
    }

    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        return this.focused != null && this.dragging && this.focused.method_25403(click, dragX, dragY);
    }

    public boolean method_25406(class_11909 click) {
        this.dragging = false;
        return this.focused != null && this.focused.method_25406(click);
    }

    /**
     * Always false here; the game's screen passes scrolling to the child under the pointer.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public boolean method_25404(class_11908 key) {
        // Escape
        if (key.comp_4795() == 256) {
            // Closes on Escape unconditionally; the game's screen first asks whether Escape may
            // close it.
            this.method_25419();
            return true;
        }
        // No Tab or arrow-key focus navigation here, unlike the game's screen.
        return this.focused != null && this.focused.method_25404(key);
    }

    public boolean method_25400(class_11905 input) {
        return this.focused != null && this.focused.method_25400(input);
    }
}
