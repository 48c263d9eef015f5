// Stand-in for Minecraft's MinecraftClient, not the game's code: the one client, its open screen, keyboard and font.
package net.minecraft;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public final class_309 field_1774 = new class_309();
    public final class_327 textRenderer = new class_327();
    public int width = 640;
    public int height = 360;
    public class_437 currentScreen;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void method_1507(class_437 screen) {
        this.currentScreen = screen;
        if (screen != null) {
            screen.method_25423(this, this.width, this.height);
        }
    }
}
