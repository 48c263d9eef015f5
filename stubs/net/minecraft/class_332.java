// Stand-in for Minecraft's DrawContext, not the game's code: records each text drawn; fill and scissor draw nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final List<DrawnText> texts = new ArrayList<>();

    public record DrawnText(int x, int y, String text) {
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        this.method_51433(textRenderer, text, x, y, color, true);
    }

    /**
     * Color, shadow and font are dropped; only the string and its matrix-transformed, rounded
     * position are recorded.
     */
    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        Vector2f position = this.matrices.transformPosition(x, y, new Vector2f());
        this.texts.add(new DrawnText(Math.round(position.x), Math.round(position.y), text));
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public Matrix3x2fStack method_51448() {
        return this.matrices;
    }

    public List<DrawnText> getTexts() {
        return this.texts;
    }
}
