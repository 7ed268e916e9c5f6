// Stand-in for Minecraft's ChunkGenerator: makes a chunk FULL, taking a set time for each, as the
// stored compound that the level's chunk store keeps.
package net.minecraft.world.level.chunk;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkGenerator {
    private final long millisPerChunk;

    public ChunkGenerator(long millisPerChunk) {
        this.millisPerChunk = millisPerChunk;
    }

    public CompoundTag generate(ChunkPos pos) {
        try {
            Thread.sleep(millisPerChunk);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Generation of chunk " + pos.x + ", " + pos.z + " was interrupted", exception);
        }
        CompoundTag chunk = new CompoundTag();
        chunk.putInt("xPos", pos.x);
        chunk.putInt("zPos", pos.z);
        chunk.putString("Status", "minecraft:full");
        return chunk;
    }
}
