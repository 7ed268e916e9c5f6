// Stand-in for Minecraft's MutableComponent: literal text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    /**
     * Only formats are kept; Minecraft's Style also holds click, hover, insertion and font.
     */
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) {
        this.text = text;
    }

    /** A colour replaces the one before it; other formats add up. */
    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            if (format.isColor()) {
                style.removeIf(ChatFormatting::isColor);
            }
            style.add(format);
        }
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(text);
        for (Component sibling : siblings) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }
}
