// Stand-in for Minecraft's ChunkStatus. The stand-in's chunks are either not generated yet or FULL.
package net.minecraft.world.level.chunk.status;

public enum ChunkStatus {
    EMPTY,
    FULL
}
