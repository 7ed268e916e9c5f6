// Stand-in for Minecraft's StringTag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    /**
     * A Class here, not Minecraft's TagType.
     */
    public static final Class<StringTag> TYPE = StringTag.class;

    @Override
    public int getId() {
        return 8;
    }
}
