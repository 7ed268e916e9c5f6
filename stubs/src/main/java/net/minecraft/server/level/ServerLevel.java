// Stand-in for Minecraft's ServerLevel: a loaded dimension with its border, chunks and saved data.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Chunks go to one chunks.dat file, not Minecraft's region files, and save takes no progress
 * listener or flags, writing chunks and dirty data at once.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dir, ChunkGenerator generator,
            Executor worldgen, int viewDistance) throws IOException {
        super(dimension);
        this.server = server;
        this.chunkSource = new ServerChunkCache(new ChunkMap(this, dir.resolve("chunks.dat"), generator, worldgen, viewDistance));
        this.dataStorage = new DimensionDataStorage(dir.resolve("data"));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(player -> player.serverLevel() == this).toList();
    }

    public void save() throws IOException {
        chunkSource.chunkMap.save();
        dataStorage.save();
    }
}
