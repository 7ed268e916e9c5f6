// Stand-in for Minecraft's ChunkHolder: a loaded chunk and the status it has reached.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkHolder {
    private final ChunkStatus latestStatus;

    ChunkHolder(ChunkStatus latestStatus) {
        this.latestStatus = latestStatus;
    }

    public ChunkStatus getLatestStatus() {
        return latestStatus;
    }
}
