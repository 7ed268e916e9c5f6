/*
 * Brings one chunk to FULL status and reports one of three outcomes. ensureFull first checks
 * OdbKnownFullCache in memory. It then asks whether a loaded holder or the stored chunk data
 * already says full. Only if neither does is the chunk generated under a temporary region ticket.
 * Every chunk confirmed full is marked in the cache, so later passes skip it without disk access.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class OdbChunkGenerator {
    /**
     * The comparator returns 0, so all tickets of this type compare equal; each carries Unit.
     */
    private static final TicketType<Unit> ODBP_PREGEN_TICKET =
            TicketType.create("odb_pregen", (left, right) -> 0);

    private OdbChunkGenerator() {
    }

    /**
     * A cache hit completes at once on the calling thread. Otherwise the decision runs on the
     * server executor, where generateChunk calls getChunkFutureMainThread.
     */
    static CompletableFuture<Result> ensureFull(ServerLevel level, int chunkX, int chunkZ) {
        String dimensionId = level.dimension().location().toString();

        if (OdbKnownFullCache.isKnownFull(dimensionId, chunkX, chunkZ)) {
            return CompletableFuture.completedFuture(Result.SKIPPED_CACHED);
        }

        return isChunkAlreadyFull(level, dimensionId, chunkX, chunkZ)
                .thenComposeAsync(alreadyFull -> {
                    if (alreadyFull) {
                        return CompletableFuture.completedFuture(Result.SKIPPED_EXISTING);
                    }

                    return generateChunk(level, dimensionId, chunkX, chunkZ);
                }, level.getServer());
    }

    private static CompletableFuture<Boolean> isChunkAlreadyFull(
            ServerLevel level,
            String dimensionId,
            int chunkX,
            int chunkZ
    ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        ServerChunkCache chunkSource = level.getChunkSource();

        // A chunk that is already loaded and full skips the disk scan.
        ChunkHolder visible = chunkSource.chunkMap.getVisibleChunkIfPresent(pos.toLong());
        if (visible != null && visible.getLatestStatus() == ChunkStatus.FULL) {
            OdbKnownFullCache.markFull(dimensionId, chunkX, chunkZ);
            return CompletableFuture.completedFuture(true);
        }

        // Reads only the Status string from the stored chunk NBT, not the whole chunk.
        FieldSelector statusSelector = new FieldSelector(StringTag.TYPE, "Status");
        CollectFields fields = new CollectFields(statusSelector);

        return chunkSource.chunkScanner()
                .scanChunk(pos, fields)
                .handle((ignored, throwable) -> {
                    if (throwable != null) {
                        return false;
                    }

                    Tag result = fields.getResult();
                    if (!(result instanceof CompoundTag compound)) {
                        return false;
                    }

                    String status = compound.getString("Status");
                    boolean full = "minecraft:full".equals(status) || "full".equals(status);

                    if (full) {
                        OdbKnownFullCache.markFull(dimensionId, chunkX, chunkZ);
                    }

                    return full;
                });
    }

    private static CompletableFuture<Result> generateChunk(
            ServerLevel level,
            String dimensionId,
            int chunkX,
            int chunkZ
    ) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        ServerChunkCache chunkSource = level.getChunkSource();

        // The ticket keeps the chunk requested while the future runs. It must be removed on every
        // path: in the catch below and in the completion callback.
        chunkSource.addRegionTicket(ODBP_PREGEN_TICKET, pos, 0, Unit.INSTANCE);

        CompletableFuture<?> future;

        try {
            future = chunkSource.getChunkFutureMainThread(chunkX, chunkZ, ChunkStatus.FULL, true);
        } catch (Throwable throwable) {
            chunkSource.removeRegionTicket(ODBP_PREGEN_TICKET, pos, 0, Unit.INSTANCE);
            return CompletableFuture.failedFuture(throwable);
        }

        CompletableFuture<Result> result = new CompletableFuture<>();

        // Runs on the server executor. The ticket is dropped before the outcome is reported,
        // whether the future succeeded or failed. The cache is marked only on success, and
        // failures propagate to the caller.
        future.whenCompleteAsync((ignored, throwable) -> {
            chunkSource.removeRegionTicket(ODBP_PREGEN_TICKET, pos, 0, Unit.INSTANCE);

            if (throwable != null) {
                result.completeExceptionally(throwable);
                return;
            }

            OdbKnownFullCache.markFull(dimensionId, chunkX, chunkZ);
            result.complete(Result.GENERATED);
        }, level.getServer());

        return result;
    }

    enum Result {
        GENERATED,
        SKIPPED_EXISTING,
        SKIPPED_CACHED
    }
}
