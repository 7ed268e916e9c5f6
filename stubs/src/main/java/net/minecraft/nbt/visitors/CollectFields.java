// Stand-in for Minecraft's CollectFields: copies the selected fields out of a stored compound, so that a
// caller reads them without loading the rest.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class CollectFields {
    private final FieldSelector[] selectors;
    private CompoundTag result;

    public CollectFields(FieldSelector... selectors) {
        this.selectors = selectors;
    }

    public void visit(CompoundTag stored) {
        result = new CompoundTag();
        for (FieldSelector selector : selectors) {
            Tag field = stored.get(selector.name());
            if (selector.type().isInstance(field)) {
                result.put(selector.name(), field);
            }
        }
    }

    /** Null until a stored compound was visited. */
    public Tag getResult() {
        return result;
    }
}
