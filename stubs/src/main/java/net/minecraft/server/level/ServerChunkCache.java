// Stand-in for Minecraft's ServerChunkCache: a level's chunk source, with its tickets and chunk futures.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    public final ChunkMap chunkMap;

    ServerChunkCache(ChunkMap chunkMap) {
        this.chunkMap = chunkMap;
    }

    public ChunkMap chunkScanner() {
        return chunkMap;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        chunkMap.addTicket(pos);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        chunkMap.removeTicket(pos);
    }

    /** The stand-in generates every chunk straight to FULL, the one status it knows beside none. */
    public CompletableFuture<CompoundTag> getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean load) {
        return chunkMap.getChunkFuture(new ChunkPos(x, z));
    }
}
