// Stand-in for Minecraft's ListTag: an ordered list of tags of one type.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public int getId() {
        return 9;
    }

    /** The type of the elements, 0 while the list is empty. */
    int getElementType() {
        return list.isEmpty() ? 0 : list.get(0).getId();
    }

    public boolean add(Tag tag) {
        return list.add(tag);
    }

    public int size() {
        return list.size();
    }

    /** An empty compound when the index is out of range or holds another type, as NBT does. */
    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag compound) {
            return compound;
        }
        return new CompoundTag();
    }
}
