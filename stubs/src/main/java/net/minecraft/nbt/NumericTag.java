// Stand-in for Minecraft's numeric tags (ByteTag, IntTag, LongTag, DoubleTag) in one class.
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override
    public int getId() {
        if (value instanceof Byte) {
            return 1;
        }
        if (value instanceof Integer) {
            return 3;
        }
        return value instanceof Long ? 4 : 6;
    }
}
