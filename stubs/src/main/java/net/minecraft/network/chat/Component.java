// Stand-in for Minecraft's chat Component: text that is shown to a player or the console.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this component and its siblings, without styles. */
    String getString();
}
