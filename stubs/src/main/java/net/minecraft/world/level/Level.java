// Stand-in for Minecraft's Level: a dimension with its key and its world border.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.border.WorldBorder;

public abstract class Level {
    private final ResourceKey<Level> dimension;
    private final WorldBorder worldBorder = new WorldBorder();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }
}
