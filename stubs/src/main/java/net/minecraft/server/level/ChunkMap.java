// Stand-in for Minecraft's ChunkMap: one level's chunk store, each stored chunk a compound with its
// Status (saved in world/); which chunks are loaded (under a ticket or near a player); and the generation
// of missing chunks off the server thread.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkMap {
    /** Tests replace it to count generations or to make one fail. */
    public ChunkGenerator generator;
    private final ServerLevel level;
    private final Path file;
    private final Executor worldgen;
    private final int viewDistance;
    private final Map<Long, CompoundTag> stored = new ConcurrentHashMap<>();
    private final Map<Long, Integer> tickets = new HashMap<>();

    ChunkMap(ServerLevel level, Path file, ChunkGenerator generator, Executor worldgen, int viewDistance) throws IOException {
        this.level = level;
        this.file = file;
        this.generator = generator;
        this.worldgen = worldgen;
        this.viewDistance = viewDistance;
        if (Files.exists(file)) {
            CompoundTag saved = NbtIo.read(file);
            for (String pos : saved.getAllKeys()) {
                stored.put(Long.parseLong(pos), saved.getCompound(pos));
            }
        }
    }

    /** A holder for a chunk under a ticket or within view distance of a player in this level, else null. */
    public ChunkHolder getVisibleChunkIfPresent(long pos) {
        if (!tickets.containsKey(pos) && !nearPlayer((int) pos, (int) (pos >> 32))) {
            return null;
        }
        return new ChunkHolder(stored.containsKey(pos) ? ChunkStatus.FULL : ChunkStatus.EMPTY);
    }

    private boolean nearPlayer(int chunkX, int chunkZ) {
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            if (Math.abs(at.x - chunkX) <= viewDistance && Math.abs(at.z - chunkZ) <= viewDistance) {
                return true;
            }
        }
        return false;
    }

    void addTicket(ChunkPos pos) {
        tickets.merge(pos.toLong(), 1, Integer::sum);
    }

    void removeTicket(ChunkPos pos) {
        tickets.computeIfPresent(pos.toLong(), (key, count) -> count > 1 ? count - 1 : null);
    }

    /** A stored chunk at once; a missing one is generated on a worldgen thread and then stored. */
    CompletableFuture<CompoundTag> getChunkFuture(ChunkPos pos) {
        CompoundTag chunk = stored.get(pos.toLong());
        if (chunk != null) {
            return CompletableFuture.completedFuture(chunk);
        }
        ChunkGenerator using = generator;
        return CompletableFuture.supplyAsync(() -> {
            CompoundTag generated = using.generate(pos);
            stored.put(pos.toLong(), generated);
            return generated;
        }, worldgen);
    }

    /** Hands the stored chunk, if there is one, to the visitor. */
    public CompletableFuture<Void> scanChunk(ChunkPos pos, CollectFields visitor) {
        CompoundTag chunk = stored.get(pos.toLong());
        if (chunk != null) {
            visitor.visit(chunk);
        }
        return CompletableFuture.completedFuture(null);
    }

    void save() throws IOException {
        CompoundTag all = new CompoundTag();
        stored.forEach((pos, chunk) -> all.put(Long.toString(pos), chunk));
        NbtIo.write(all, file);
    }
}
