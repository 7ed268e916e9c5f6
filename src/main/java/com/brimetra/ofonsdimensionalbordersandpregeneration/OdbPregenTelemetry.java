/*
 * Collects per-chunk pregeneration outcomes (generated, already existing, failed) with their
 * latencies, and turns them into per-second rates and millisecond latencies. Each record call
 * bumps two sets of counters. The pending set covers the time since the last sample, and the
 * session set is never reset. A periodic sample() call closes the pending set into a timed Sample
 * and trims history older than five minutes. snapshot() then sums the newest samples into
 * 1-second, 30-second and 5-minute windows and divides by their actual elapsed time; without
 * sample() calls, those windows only ever see the pending counters.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

final class OdbPregenTelemetry {
    /**
     * Upper bound of kept history, and also the longest window snapshot() reports.
     */
    private static final long FIVE_MINUTES_NANOS = 300_000_000_000L;

    /**
     * Fixed at construction; session rates divide by the time since this point.
     */
    private final long sessionStartNanos;
    private final Deque<Sample> samples = new ArrayDeque<>();
    /**
     * Start of the current pending interval; set at construction and again after each sample().
     */
    private long lastSampleNanos;
    /**
     * Pending counters hold everything recorded since lastSampleNanos and are zeroed by sample().
     */
    private long pendingProcessed;
    private long pendingGenerated;
    private long pendingExisting;
    private long pendingFailed;
    private long pendingLatencyCount;
    private long pendingLatencyNanos;
    private long pendingMaxLatencyNanos;
    /**
     * Session counters accumulate from construction and are never reset.
     */
    private long sessionProcessed;
    private long sessionGenerated;
    private long sessionExisting;
    private long sessionFailed;
    private long sessionLatencyCount;
    private long sessionLatencyNanos;
    private long sessionMaxLatencyNanos;

    OdbPregenTelemetry() {
        long now = System.nanoTime();
        this.sessionStartNanos = now;
        this.lastSampleNanos = now;
    }

    void recordGenerated(long latencyNanos) {
        this.record(Outcome.GENERATED, latencyNanos);
    }

    void recordExisting(long latencyNanos) {
        this.record(Outcome.EXISTING, latencyNanos);
    }

    void recordFailed(long latencyNanos) {
        this.record(Outcome.FAILED, latencyNanos);
    }

    /**
     * Every outcome counts as processed plus exactly one of the three kinds, so processed equals
     * generated + existing + failed in both counter sets.
     */
    private void record(Outcome kind, long latencyNanos) {
        this.pendingProcessed++;
        this.sessionProcessed++;
        switch (kind) {
            case GENERATED -> {
                this.pendingGenerated++;
                this.sessionGenerated++;
            }
            case EXISTING -> {
                this.pendingExisting++;
                this.sessionExisting++;
            }
            case FAILED -> {
                this.pendingFailed++;
                this.sessionFailed++;
            }
        }
        // Negative latencies count as 0 rather than lowering the sum, and they still raise the
        // latency count, so the average includes them as zero.
        long safeLatency = Math.max(0L, latencyNanos);
        this.pendingLatencyCount++;
        // Saturates at Long.MAX_VALUE instead of wrapping negative over a very long session.
        this.pendingLatencyNanos = saturatingAdd(this.pendingLatencyNanos, safeLatency);
        this.pendingMaxLatencyNanos = Math.max(this.pendingMaxLatencyNanos, safeLatency);
        this.sessionLatencyCount++;
        this.sessionLatencyNanos = saturatingAdd(this.sessionLatencyNanos, safeLatency);
        this.sessionMaxLatencyNanos = Math.max(this.sessionMaxLatencyNanos, safeLatency);
    }

    void sample() {
        long now = System.nanoTime();
        // Clamped to at least 1 ns so every sample has a positive duration; window() relies on
        // this to tell "no samples" (total 0) apart from samples present.
        long elapsed = Math.max(1L, now - this.lastSampleNanos);
        this.samples.addLast(new Sample(
                now,
                elapsed,
                this.pendingProcessed,
                this.pendingGenerated,
                this.pendingExisting,
                this.pendingFailed,
                this.pendingLatencyCount,
                this.pendingLatencyNanos,
                this.pendingMaxLatencyNanos));
        // The pending interval restarts exactly at the sample's end time, so consecutive samples
        // tile time with no gap or overlap.
        this.lastSampleNanos = now;
        this.pendingProcessed = 0;
        this.pendingGenerated = 0;
        this.pendingExisting = 0;
        this.pendingFailed = 0;
        this.pendingLatencyCount = 0;
        this.pendingLatencyNanos = 0;
        this.pendingMaxLatencyNanos = 0;

        // A sample is kept while its end lies within the last five minutes, even if its start lies
        // earlier.
        long minAllowed = now - FIVE_MINUTES_NANOS;
        while (!this.samples.isEmpty() && this.samples.peekFirst().endNanos < minAllowed) {
            this.samples.removeFirst();
        }
    }

    Snapshot snapshot() {
        long now = System.nanoTime();
        Window oneSecond = this.window(now, 1_000_000_000L);
        Window thirtySeconds = this.window(now, 30_000_000_000L);
        Window fiveMinutes = this.window(now, FIVE_MINUTES_NANOS);
        // Floored at 1 ms so a snapshot taken right after construction does not divide by zero.
        double sessionSeconds = Math.max(0.001D, (now - this.sessionStartNanos) / 1_000_000_000.0D);
        return new Snapshot(
                rates(oneSecond),
                rates(thirtySeconds),
                rates(fiveMinutes),
                new Rates(
                        this.sessionProcessed / sessionSeconds,
                        this.sessionGenerated / sessionSeconds,
                        this.sessionExisting / sessionSeconds,
                        this.sessionFailed / sessionSeconds),
                latency(thirtySeconds),
                this.sessionLatencyCount <= 0L
                        ? new Latency(0.0D, 0.0D)
                        : new Latency(
                                (double) this.sessionLatencyNanos / this.sessionLatencyCount / 1_000_000.0D,
                                this.sessionMaxLatencyNanos / 1_000_000.0D),
                sessionSeconds);
    }

    /**
     * Walks samples from newest to oldest and adds whole samples until their combined duration
     * reaches requestedNanos, so the window can exceed the request: with samples of 0.4 s each, a
     * 1 s window takes three samples and covers 1.2 s. Rates stay correct because rates() divides
     * by the summed duration, not the requested one. Samples are chosen by duration alone, not by
     * end time, so the window reflects the most recent samples however old they are.
     */
    private Window window(long now, long requestedNanos) {
        long elapsed = 0L;
        long processed = 0L;
        long generated = 0L;
        long existing = 0L;
        long failed = 0L;
        long latencyCount = 0L;
        long latencyNanos = 0L;
        long maxLatencyNanos = 0L;
        for (Iterator<Sample> it = this.samples.descendingIterator(); it.hasNext() && elapsed < requestedNanos; ) {
            Sample sample = it.next();
            elapsed = saturatingAdd(elapsed, sample.elapsedNanos);
            processed = saturatingAdd(processed, sample.processed);
            generated = saturatingAdd(generated, sample.generated);
            existing = saturatingAdd(existing, sample.existing);
            failed = saturatingAdd(failed, sample.failed);
            latencyCount = saturatingAdd(latencyCount, sample.latencyCount);
            latencyNanos = saturatingAdd(latencyNanos, sample.latencyNanos);
            maxLatencyNanos = Math.max(maxLatencyNanos, sample.maxLatencyNanos);
        }
        // True only when no samples exist, since each sample has an elapsed time of at least 1 ns;
        // the in-progress pending counters then stand in, timed from the last sample.
        if (elapsed == 0L) {
            long partialElapsed = Math.max(1L, now - this.lastSampleNanos);
            return new Window(
                    partialElapsed,
                    this.pendingProcessed,
                    this.pendingGenerated,
                    this.pendingExisting,
                    this.pendingFailed,
                    this.pendingLatencyCount,
                    this.pendingLatencyNanos,
                    this.pendingMaxLatencyNanos);
        }
        return new Window(elapsed, processed, generated, existing, failed, latencyCount, latencyNanos, maxLatencyNanos);
    }

    private static Rates rates(Window window) {
        // Floored at 1 ms to guard against a zero duration; for example, 50 processed over a 2.5 s
        // window gives 20.0 per second.
        double seconds = Math.max(0.001D, window.elapsedNanos / 1_000_000_000.0D);
        return new Rates(
                window.processed / seconds,
                window.generated / seconds,
                window.existing / seconds,
                window.failed / seconds);
    }

    private static Latency latency(Window window) {
        // An empty window reports 0 ms for both values instead of dividing by zero.
        if (window.latencyCount <= 0L) {
            return new Latency(0.0D, 0.0D);
        }
        // Example: 4 latencies totalling 30,000,000 ns give an average of 7.5 ms.
        return new Latency(
                (double) window.latencyNanos / window.latencyCount / 1_000_000.0D,
                window.maxLatencyNanos / 1_000_000.0D);
    }

    /**
     * Returns Long.MAX_VALUE instead of wrapping when a positive right operand would overflow.
     */
    private static long saturatingAdd(long left, long right) {
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    private enum Outcome {
        GENERATED,
        EXISTING,
        FAILED
    }

    /**
     * Counters for one closed interval that ends at endNanos and lasts elapsedNanos.
     */
    private record Sample(
            long endNanos,
            long elapsedNanos,
            long processed,
            long generated,
            long existing,
            long failed,
            long latencyCount,
            long latencyNanos,
            long maxLatencyNanos) {
    }

    /**
     * Sums over several samples, or the pending counters when no sample exists.
     */
    private record Window(
            long elapsedNanos,
            long processed,
            long generated,
            long existing,
            long failed,
            long latencyCount,
            long latencyNanos,
            long maxLatencyNanos) {
    }

    record Rates(double processed, double generated, double existing, double failed) {
    }

    record Latency(double averageMs, double maxMs) {
    }

    /**
     * All rates are per second and all latencies are in milliseconds; only the 30-second window
     * and the session carry latency.
     */
    record Snapshot(
            Rates oneSecond,
            Rates thirtySeconds,
            Rates fiveMinutes,
            Rates session,
            Latency thirtySecondLatency,
            Latency sessionLatency,
            double sessionSeconds) {
    }
}
