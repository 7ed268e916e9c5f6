/*
 * Process-wide, in-memory record of chunks known to be full, held per dimension. Chunks are
 * grouped into 32×32-chunk regions, each holding a 1024-bit BitSet. Nothing here is persisted, and
 * clear drops all of it. The outer maps are concurrent, and each BitSet is read and written only
 * while synchronized on itself.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.util.BitSet;
import java.util.concurrent.ConcurrentHashMap;

final class OdbKnownFullCache {
    private static final ConcurrentHashMap<String, ConcurrentHashMap<Long, BitSet>> BY_DIMENSION =
            new ConcurrentHashMap<>();

    private OdbKnownFullCache() {
    }

    static void clear() {
        BY_DIMENSION.clear();
    }

    static boolean isKnownFull(String dimensionId, int chunkX, int chunkZ) {
        ConcurrentHashMap<Long, BitSet> regions = BY_DIMENSION.get(dimensionId);
        if (regions == null) {
            return false;
        }

        // floorDiv maps negative chunks correctly: chunk -1 lands in region -1, not region 0.
        int regionX = Math.floorDiv(chunkX, OdbConstants.REGION_CHUNKS);
        int regionZ = Math.floorDiv(chunkZ, OdbConstants.REGION_CHUNKS);
        BitSet bits = regions.get(packRegion(regionX, regionZ));

        if (bits == null) {
            return false;
        }

        int bit = localIndex(chunkX, chunkZ);
        synchronized (bits) {
            return bits.get(bit);
        }
    }

    static void markFull(String dimensionId, int chunkX, int chunkZ) {
        int regionX = Math.floorDiv(chunkX, OdbConstants.REGION_CHUNKS);
        int regionZ = Math.floorDiv(chunkZ, OdbConstants.REGION_CHUNKS);

        long key = packRegion(regionX, regionZ);
        BitSet bits = BY_DIMENSION
                .computeIfAbsent(dimensionId, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(key, ignored -> new BitSet(OdbConstants.REGION_SLOT_COUNT));

        int bit = localIndex(chunkX, chunkZ);
        synchronized (bits) {
            bits.set(bit);
        }
    }

    private static int localIndex(int chunkX, int chunkZ) {
        int localX = Math.floorMod(chunkX, OdbConstants.REGION_CHUNKS);
        int localZ = Math.floorMod(chunkZ, OdbConstants.REGION_CHUNKS);
        // localX takes the low five bits and localZ the next five. Chunk (-1, 2) gives local (31,
        // 2), which is 31 | 64 = 95.
        return localX | (localZ << 5);
    }

    private static long packRegion(int regionX, int regionZ) {
        // Region X goes in the high 32 bits and Z in the low 32. Z is masked so that a negative
        // value can't overwrite the high half.
        return ((long) regionX << 32) ^ (regionZ & 0xFFFFFFFFL);
    }
}
