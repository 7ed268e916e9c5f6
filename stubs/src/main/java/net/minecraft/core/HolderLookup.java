// Stand-in for Minecraft's HolderLookup. Saved data is handed a Provider of registries; the stand-in has
// no registries, so it hands null.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
