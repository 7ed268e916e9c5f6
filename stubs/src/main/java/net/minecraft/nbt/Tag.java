// Stand-in for Minecraft's NBT Tag: a value in saved data. Tags are Serializable so that the stand-in can
// write them to world/ with Java serialization in place of NBT's binary form.
package net.minecraft.nbt;

import java.io.Serializable;

public interface Tag extends Serializable {
    int TAG_COMPOUND = 10;

    /** NBT's type id: 1 byte, 3 int, 4 long, 6 double, 8 string, 9 list, 10 compound. */
    int getId();
}
