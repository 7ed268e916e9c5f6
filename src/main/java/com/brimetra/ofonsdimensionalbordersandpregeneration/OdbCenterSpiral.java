/*
 * Maps a running slot number onto a square spiral of chunk offsets, so pregeneration can walk
 * outward from an origin. Ring r is the square outline at Chebyshev distance r. Its slots run from
 * (2r-1)² up to (2r+1)² exclusive, so totalSlots(maxRing) covers rings 0 through maxRing.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

final class OdbCenterSpiral {
    private OdbCenterSpiral() {
    }

    /**
     * Chebyshev distance from the origin to the farthest edge, computed in long so subtraction
     * can't overflow. For example, origin 0 with bounds -3..5 gives 5.
     */
    static int maxRing(int originX, int originZ, int minX, int maxX, int minZ, int maxZ) {
        long distance = 0L;
        distance = Math.max(distance, Math.abs((long) minX - originX));
        distance = Math.max(distance, Math.abs((long) maxX - originX));
        distance = Math.max(distance, Math.abs((long) minZ - originZ));
        distance = Math.max(distance, Math.abs((long) maxZ - originZ));

        if (distance > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("center-out pregeneration ring exceeds integer range");
        }

        return (int) distance;
    }

    /**
     * maxRing 2 gives a side of 5 and 25 slots. Overflow throws ArithmeticException.
     */
    static long totalSlots(int maxRing) {
        long side = Math.addExact(Math.multiplyExact(2L, maxRing), 1L);
        return Math.multiplyExact(side, side);
    }

    static ChunkOffset offsetAt(long slot) {
        if (slot < 0L) {
            throw new IllegalArgumentException("slot must be non-negative");
        }

        if (slot == 0L) {
            return new ChunkOffset(0, 0);
        }

        // Floating-point estimate of the ring; the two loops below correct any rounding error.
        long ring = (long) Math.ceil((Math.sqrt(slot + 1.0D) - 1.0D) / 2.0D);
        if (ring < 1L) {
            ring = 1L;
        }

        while (slot < ringStart(ring)) {
            ring--;
        }

        while (slot >= ringEndExclusive(ring)) {
            ring++;
        }

        long start = ringStart(ring);
        long offset = slot - start;
        long side = ring * 2L;

        long x;
        long z;

        // Walks the four sides, each 2r long. In ring 1, start is 1: slot 1 gives (-1,-1), slot 3
        // gives (1,-1), slot 4 gives (1,0) and slot 5 gives (1,1).
        if (offset < side) {
            x = -ring + offset;
            z = -ring;
        } else if (offset < side * 2L) {
            x = ring;
            z = -ring + (offset - side);
        } else if (offset < side * 3L) {
            x = ring - (offset - side * 2L);
            z = ring;
        } else {
            x = -ring;
            z = ring - (offset - side * 3L);
        }

        return new ChunkOffset(Math.toIntExact(x), Math.toIntExact(z));
    }

    private static long ringStart(long ring) {
        long side = ring * 2L - 1L;
        return Math.multiplyExact(side, side);
    }

    private static long ringEndExclusive(long ring) {
        long side = ring * 2L + 1L;
        return Math.multiplyExact(side, side);
    }

    record ChunkOffset(int x, int z) {
    }
}
