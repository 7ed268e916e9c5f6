// Stand-in for Minecraft's ChatFormatting: the colours and formats a chat component can take.
package net.minecraft;

public enum ChatFormatting {
    DARK_GREEN(true),
    DARK_AQUA(true),
    DARK_RED(true),
    DARK_PURPLE(true),
    GOLD(true),
    GRAY(true),
    DARK_GRAY(true),
    GREEN(true),
    AQUA(true),
    RED(true),
    LIGHT_PURPLE(true),
    YELLOW(true),
    WHITE(true),
    BOLD(false);

    private final boolean color;

    ChatFormatting(boolean color) {
        this.color = color;
    }

    public boolean isColor() {
        return color;
    }
}
