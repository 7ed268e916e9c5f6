// Stand-in for Minecraft's CompoundTag: named tags. Reading an absent key, or one of another type, gives
// NBT's default: 0, false, "", or an empty compound or list.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public int getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void put(String key, Tag tag) {
        tags.put(key, tag);
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public void putInt(String key, int value) {
        put(key, new NumericTag(value));
    }

    public void putLong(String key, long value) {
        put(key, new NumericTag(value));
    }

    public void putDouble(String key, double value) {
        put(key, new NumericTag(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new NumericTag((byte) (value ? 1 : 0)));
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag string ? string.value() : "";
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The list under the key when it holds elements of the given type (or none yet), else an empty one. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.size() == 0 || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag numeric ? numeric.value() : 0;
    }
}
