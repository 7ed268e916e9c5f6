/*
 * Measures server tick durations in a static ring buffer of the last 100 ticks, fed by a
 * beginTick()/endTick() pair around each tick. A running total gives the 100-tick average in
 * constant time, while the recent queries scan the newest 20 samples. All state is static and
 * shared, and reset() restarts measurement.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

final class OdbTickHealth {
    private static final int SAMPLE_COUNT = 100;
    private static final int ONE_SECOND_SAMPLES = 20;
    private static final long[] SAMPLES = new long[SAMPLE_COUNT];
    private static int sampleSize;
    private static int sampleIndex;
    private static long sampleTotal;
    private static long tickStartNanos;

    private OdbTickHealth() {
    }

    /**
     * The buffer contents are kept but become unreachable, since queries read only the sampleSize
     * newest slots, all rewritten after the reset.
     */
    static void reset() {
        sampleSize = 0;
        sampleIndex = 0;
        sampleTotal = 0L;
        tickStartNanos = 0L;
    }

    static void beginTick() {
        tickStartNanos = System.nanoTime();
    }

    static void endTick() {
        // Zero means no tick is open, so an endTick without a matching beginTick, or one after
        // reset(), is ignored.
        if (tickStartNanos == 0L) {
            return;
        }
        long duration = Math.max(0L, System.nanoTime() - tickStartNanos);
        tickStartNanos = 0L;
        if (sampleSize < SAMPLE_COUNT) {
            SAMPLES[sampleIndex] = duration;
            sampleTotal += duration;
            sampleSize++;
        } else {
            // Once the buffer is full, the overwritten sample leaves the total before the new one
            // enters, keeping sampleTotal the exact sum of the buffer.
            sampleTotal -= SAMPLES[sampleIndex];
            SAMPLES[sampleIndex] = duration;
            sampleTotal += duration;
        }
        // Always points at the next slot to write, which is the oldest sample once the buffer is
        // full.
        sampleIndex = (sampleIndex + 1) % SAMPLE_COUNT;
    }

    static double averageMspt() {
        if (sampleSize == 0) {
            return 0.0D;
        }
        return (double) sampleTotal / sampleSize / 1_000_000.0D;
    }

    static double recentAverageMspt() {
        int count = Math.min(sampleSize, ONE_SECOND_SAMPLES);
        if (count == 0) {
            return 0.0D;
        }
        long total = 0L;
        for (int i = 0; i < count; i++) {
            total += newestSample(i);
        }
        return (double) total / count / 1_000_000.0D;
    }

    static double recentMaxMspt() {
        int count = Math.min(sampleSize, ONE_SECOND_SAMPLES);
        long max = 0L;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, newestSample(i));
        }
        return max / 1_000_000.0D;
    }

    private static long newestSample(int offset) {
        // Offset 0 is the newest sample, just behind sampleIndex; for example, with sampleIndex 0
        // and offset 2, index starts at -3 and wraps to 97.
        int index = sampleIndex - 1 - offset;
        while (index < 0) {
            index += SAMPLE_COUNT;
        }
        return SAMPLES[index];
    }
}
