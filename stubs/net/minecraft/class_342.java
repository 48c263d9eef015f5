// Stand-in for Minecraft's TextFieldWidget, not the game's code: a one-line text box with a caret.
package net.minecraft;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private int cursor;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /**
     * Unlike the game's field, existing text is not cut to a smaller limit.
     */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public void method_1852(String text) {
        // No limit check; the game's field truncates text past the maximum.
        this.text = text;
        this.cursor = text.length();
    }

    public String method_1882() {
        return this.text;
    }

    public int method_1881() {
        return this.cursor;
    }

    public void method_1883(int cursor, boolean shift) {
        this.cursor = Math.max(0, Math.min(this.text.length(), cursor));
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!this.method_25370() || Character.isISOControl(input.comp_4793())) {
            return false;
        }
        String typed = Character.toString(input.comp_4793());
        if (this.text.length() + typed.length() <= this.maxLength) {
            this.text = this.text.substring(0, this.cursor) + typed + this.text.substring(this.cursor);
            this.cursor += typed.length();
        }
        return true;
    }

    @Override
    public boolean method_25404(class_11908 key) {
        if (!this.method_25370()) {
            return false;
        }
        switch (key.comp_4795()) {
            // Backspace
            case 259 -> {
                if (this.cursor > 0) {
                    this.text = this.text.substring(0, this.cursor - 1) + this.text.substring(this.cursor);
                    this.cursor--;
                }
            }
            // Delete
            case 261 -> {
                if (this.cursor < this.text.length()) {
                    this.text = this.text.substring(0, this.cursor) + this.text.substring(this.cursor + 1);
                }
            }
            // Left, Right, Home, End
            case 263 -> this.method_1883(this.cursor - 1, false);
            case 262 -> this.method_1883(this.cursor + 1, false);
            case 268 -> this.cursor = 0;
            case 269 -> this.cursor = this.text.length();
            // Ctrl shortcuts end here unhandled; the game's field supports copy, cut, paste and
            // select all.
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.drawLabel(context, this.text);
    }
}
