// Stand-in for Minecraft's Unit: the one value of a ticket that carries none.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
