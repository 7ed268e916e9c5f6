// Stand-in for Minecraft's FieldSelector: a named field of a given tag type to pick out of stored data.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.Tag;

public record FieldSelector(Class<? extends Tag> type, String name) {
}
