// Stand-in for Minecraft's Registries: the registry key that dimension keys are made under.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registries {
    public static final ResourceKey<Object> DIMENSION = new ResourceKey<>(
            ResourceLocation.fromNamespaceAndPath("minecraft", "root"),
            ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"));

    private Registries() {
    }
}
