// Stand-in for Minecraft's Entity: what has a UUID in a level.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
