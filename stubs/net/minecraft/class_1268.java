// Stand-in for Minecraft's Hand, not the game's code: the hand that holds the used item.
package net.minecraft;

public enum class_1268 {
    /**
     * OFF_HAND is missing here.
     */
    MAIN_HAND
}
