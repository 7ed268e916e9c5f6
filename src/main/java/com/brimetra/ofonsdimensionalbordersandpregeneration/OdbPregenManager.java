/*
 * Runs chunk pregeneration inside a dimension's managed border, with at most one job active in
 * memory at a time. Durable progress lives in an OdbPregenJob held by OdbPregenSavedData, while
 * the static activeRuntime holds dispatch cursors, in-flight counts and telemetry. Commands
 * (start, pause, resume, cancel, setPriority) change the saved job and the runtime. tick() then
 * adapts the concurrency window, submits candidate chunks to OdbChunkGenerator.ensureFull, and
 * completions run back on the server executor. Completions are buffered by sequence number and
 * committed strictly in order, so the saved cursor only moves past a contiguous run of finished
 * chunks. Server start and stop demote RUNNING jobs to PAUSED and drop the runtime.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class OdbPregenManager {
    /**
     * Soft cap on completions waiting for an earlier sequence to finish; once the buffer reaches
     * it, pump stops submitting until commits drain it.
     */
    private static final int MAX_UNCOMMITTED_COMPLETIONS = OdbConstants.MAX_COMMIT_BACKLOG;
    private static final int DEFAULT_PERF_LOG_INTERVAL_SECONDS = 30;
    /**
     * The long literal keeps the product in long arithmetic: 30 * 1,000,000,000 = 30,000,000,000
     * ns, which would overflow an int.
     */
    private static final long PERF_LOG_INTERVAL_NANOS =
            DEFAULT_PERF_LOG_INTERVAL_SECONDS * 1_000_000_000L;
    /**
     * The single in-memory runtime. Null means no work at all. It stays non-null after a pause or
     * cancel until its in-flight chunks drain. It is read and replaced both from tick and from
     * completion callbacks that run on the server executor.
     */
    private static RuntimeJob activeRuntime;

    private OdbPregenManager() {
    }

    /**
     * The static field can outlive a previous server in the same JVM, so any stale runtime, tick
     * health and cache are cleared first. Saved RUNNING jobs are then demoted to PAUSED, so no job
     * restarts without an explicit resume. The data is only marked dirty when at least one job was
     * demoted.
     */
    static void onServerStarted(MinecraftServer server) {
        activeRuntime = null;
        OdbTickHealth.reset();
        OdbKnownFullCache.clear();
        OdbPregenHud.onServerStarted(server);
        OdbPregenSavedData data = OdbPregenSavedData.get(server);
        boolean changed = false;
        for (OdbPregenJob job : data.getAllJobs().values()) {
            if (job.state == OdbPregenState.RUNNING) {
                job.state = OdbPregenState.PAUSED;
                changed = true;
            }
        }
        if (changed) {
            data.changed();
        }
    }

    /**
     * Jobs are demoted before the runtime is dropped. After that, any completion still arriving
     * sees activeRuntime != runtime and returns without committing, leaving the saved cursor at
     * the last contiguous commit.
     */
    static void onServerStopping(MinecraftServer server) {
        OdbPregenSavedData data = OdbPregenSavedData.get(server);
        boolean changed = false;
        for (OdbPregenJob job : data.getAllJobs().values()) {
            if (job.state == OdbPregenState.RUNNING) {
                job.state = OdbPregenState.PAUSED;
                changed = true;
            }
        }
        if (changed) {
            data.changed();
        }
        activeRuntime = null;
        OdbTickHealth.reset();
        OdbKnownFullCache.clear();
        OdbPregenHud.onServerStopping();
        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                "ODBP pregeneration stopped for server shutdown; unfinished jobs remain paused.");
    }

    /**
     * Also true while a paused or cancelled job is still draining in-flight chunks, not only while
     * it is submitting.
     */
    static boolean hasActiveWork() {
        return activeRuntime != null;
    }

    /**
     * Reads the field once into a local so a concurrent clear cannot turn it null between the
     * check and the use.
     */
    static Optional<Status> activeStatus(MinecraftServer server) {
        RuntimeJob runtime = activeRuntime;
        if (runtime == null) {
            return Optional.empty();
        }
        return status(server, runtime.dimensionId);
    }

    /**
     * Checks run in a fixed order: a managed border must exist, no runtime may be active or
     * draining, and any saved job for the dimension must be COMPLETE. The new runtime takes its
     * dispatch cursor and sequences from the freshly created job.
     */
    static StartResult start(MinecraftServer server, ServerLevel level, OdbPregenPriority priority) {
        String dimensionId = OdbBorderManager.dimensionId(level);
        Optional<OdbSavedData.BorderSettings> borderOptional =
                OdbBorderManager.getManagedSettings(server, dimensionId);
        if (borderOptional.isEmpty()) {
            return StartResult.failure("No ODBP border is configured for " + dimensionId
                    + ". Set one with /odbp worldborder <dimension> <diameter> first.");
        }
        if (activeRuntime != null) {
            return StartResult.failure("Another ODBP pregeneration job is still active or draining: "
                    + activeRuntime.dimensionId + ".");
        }
        OdbPregenSavedData data = OdbPregenSavedData.get(server);
        Optional<OdbPregenJob> existing = data.getJob(dimensionId);
        // Only a COMPLETE job may be replaced by a new scan; a paused or running one must be
        // resumed or cancelled first, so its progress is not silently discarded.
        if (existing.isPresent() && existing.get().state != OdbPregenState.COMPLETE) {
            return StartResult.failure("A saved pregeneration job already exists for " + dimensionId
                    + ". Use /odbp pregen " + dimensionId + " resume or /odbp pregen "
                    + dimensionId + " cancel first.");
        }

        OdbPregenJob job = OdbPregenJob.create(dimensionId, borderOptional.get(), priority);
        data.putJob(job);
        activeRuntime = RuntimeJob.create(job);
        OdbTickHealth.reset();
        OdbPregenHud.refreshNow(server);
        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                "Started ODBP pregeneration for {} at {} priority: {} chunks, radius {}, center ({}, {}), traversal {}.",
                dimensionId, priority.displayName(), job.totalChunks, job.radius, job.centerX,
                job.centerZ, job.traversal.displayName());
        return StartResult.success(job);
    }

    /**
     * Pausing only flips the saved state. Chunks already submitted keep running, and tick or the
     * last completion callback clears activeRuntime once inFlight reaches zero.
     */
    static ActionResult pause(MinecraftServer server, String dimensionId) {
        OdbPregenSavedData data = OdbPregenSavedData.get(server);
        Optional<OdbPregenJob> optional = data.getJob(dimensionId);
        if (optional.isEmpty()) {
            return ActionResult.failure("No saved ODBP pregeneration job exists for " + dimensionId + ".");
        }
        OdbPregenJob job = optional.get();
        if (job.state == OdbPregenState.COMPLETE) {
            return ActionResult.failure("Pregeneration for " + dimensionId + " is already complete.");
        }
        if (job.state == OdbPregenState.PAUSED) {
            return ActionResult.failure("Pregeneration for " + dimensionId + " is already paused.");
        }
        // Null when no runtime exists or when the active runtime belongs to a different job; in
        // that case no run summary is logged.
        RuntimeJob runtime = activeRuntime != null && activeRuntime.matches(job) ? activeRuntime : null;
        if (runtime != null) {
            sampleAndUpdatePeaks(runtime);
            logRunSummary(job, runtime, "PAUSE");
        }
        job.state = OdbPregenState.PAUSED;
        data.changed();
        OdbPregenHud.refreshNow(server);
        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                "Paused ODBP pregeneration for {}. In-flight chunk work will drain safely.", dimensionId);
        return ActionResult.success("Pregeneration paused for " + dimensionId
                + ". In-flight chunk work is draining safely.");
    }

    /**
     * Resume refuses when another job's runtime is active, when the border is missing or has
     * changed shape, or when the dimension is not loaded. It then either builds a new runtime from
     * the saved cursor, or reuses a runtime that is still draining.
     */
    static ActionResult resume(MinecraftServer server, String dimensionId) {
        OdbPregenSavedData data = OdbPregenSavedData.get(server);
        Optional<OdbPregenJob> optional = data.getJob(dimensionId);
        if (optional.isEmpty()) {
            return ActionResult.failure("No saved ODBP pregeneration job exists for " + dimensionId + ".");
        }
        OdbPregenJob job = optional.get();
        if (job.state == OdbPregenState.COMPLETE) {
            return ActionResult.failure("Pregeneration for " + dimensionId
                    + " is already complete. Use /odbp pregen " + dimensionId + " start to scan it again.");
        }
        if (activeRuntime != null && !activeRuntime.matches(job)) {
            return ActionResult.failure("Another ODBP pregeneration job is still active or draining: "
                    + activeRuntime.dimensionId + ".");
        }
        Optional<OdbSavedData.BorderSettings> border = OdbBorderManager.getManagedSettings(server, dimensionId);
        if (border.isEmpty()) {
            return ActionResult.failure("No ODBP border is configured for " + dimensionId
                    + ". Pregeneration cannot resume.");
        }
        if (!job.borderMatches(border.get())) {
            return ActionResult.failure("The ODBP border for " + dimensionId
                    + " no longer matches this saved pregeneration job. Cancel it and start a new one.");
        }
        Optional<ServerLevel> level = OdbBorderManager.resolveLevel(server, dimensionId);
        if (level.isEmpty()) {
            return ActionResult.failure("Dimension " + dimensionId + " is not currently loaded.");
        }
        // Read before the state is set to RUNNING, since it picks between resetting metrics and
        // leaving them alone.
        boolean wasPaused = job.state == OdbPregenState.PAUSED;
        // Reusing a draining runtime keeps its dispatchCursor, sequences and buffered completions,
        // so chunks already in flight still commit in order. A fresh runtime would restart from
        // job.cursorSlot and redispatch them.
        if (activeRuntime == null) {
            activeRuntime = RuntimeJob.create(job);
        } else if (wasPaused) {
            activeRuntime.targetWindow = job.priority.initialWindow();
            activeRuntime.resetRunMetrics();
        }
        job.state = OdbPregenState.RUNNING;
        data.changed();
        // Applied on every path, so resuming an already running job also resets its window to the
        // priority's starting size.
        activeRuntime.targetWindow = job.priority.initialWindow();
        OdbTickHealth.reset();
        OdbPregenHud.refreshNow(server);
        return ActionResult.success("Pregeneration resumed for " + dimensionId + " at "
                + job.priority.displayName() + " priority.");
    }

    /**
     * The saved job is removed at once. The runtime is only flagged, and tick or the final
     * completion callback discards it after in-flight work finishes, so late completions commit
     * nothing.
     */
    static ActionResult cancel(MinecraftServer server, String dimensionId) {
        OdbPregenSavedData data = OdbPregenSavedData.get(server);
        Optional<OdbPregenJob> optional = data.getJob(dimensionId);
        if (optional.isEmpty()) {
            return ActionResult.failure("No saved ODBP pregeneration job exists for " + dimensionId + ".");
        }
        OdbPregenJob job = optional.get();
        // Matches on dimension only, so a runtime left over from an older job id in the same
        // dimension is stopped too. The summary is only logged when the runtime really belongs to
        // this running job.
        if (activeRuntime != null && activeRuntime.dimensionId.equals(dimensionId)) {
            if (job.state == OdbPregenState.RUNNING && activeRuntime.matches(job)) {
                sampleAndUpdatePeaks(activeRuntime);
                logRunSummary(job, activeRuntime, "CANCEL");
            }
            activeRuntime.cancelled = true;
        }
        data.removeJob(dimensionId);
        OdbPregenHud.refreshNow(server);
        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                "Cancelled ODBP pregeneration metadata for {}. Already generated chunks are unchanged.",
                dimensionId);
        return ActionResult.success("Cancelled pregeneration for " + dimensionId
                + ". Already generated chunks were left unchanged.");
    }

    /**
     * Allowed in any job state. The summary is logged only when a running job actually changes
     * priority. The window and severe-load counters reset even when the priority is unchanged.
     */
    static ActionResult setPriority(MinecraftServer server, String dimensionId, OdbPregenPriority priority) {
        OdbPregenSavedData data = OdbPregenSavedData.get(server);
        Optional<OdbPregenJob> optional = data.getJob(dimensionId);
        if (optional.isEmpty()) {
            return ActionResult.failure("No saved ODBP pregeneration job exists for " + dimensionId + ".");
        }
        OdbPregenJob job = optional.get();
        OdbPregenPriority previous = job.priority;
        RuntimeJob runtime = activeRuntime != null && activeRuntime.matches(job) ? activeRuntime : null;
        if (runtime != null && job.state == OdbPregenState.RUNNING && previous != priority) {
            sampleAndUpdatePeaks(runtime);
            logRunSummary(job, runtime, "PROFILE_SWITCH");
        }
        job.priority = priority;
        data.changed();
        if (runtime != null) {
            runtime.targetWindow = priority.initialWindow();
            if (previous != priority) {
                runtime.resetRunMetrics();
            }
            runtime.severeHighIntervals = 0;
            runtime.severeExtremeIntervals = 0;
        }
        OdbPregenHud.refreshNow(server);
        return ActionResult.success("Pregeneration priority for " + dimensionId
                + " is now " + priority.displayName() + ".");
    }

    /**
     * Builds a read-only snapshot. With no matching runtime, every rate and latency is zero and
     * the window ceiling falls back to the profile maximum.
     */
    static Optional<Status> status(MinecraftServer server, String dimensionId) {
        Optional<OdbPregenJob> optional = OdbPregenSavedData.get(server).getJob(dimensionId);
        if (optional.isEmpty()) {
            return Optional.empty();
        }
        OdbPregenJob job = optional.get();
        RuntimeJob runtime = activeRuntime != null && activeRuntime.matches(job) ? activeRuntime : null;
        // Clamped so a processed count past the total never yields a negative remaining count.
        long remaining = Math.max(0L, job.totalChunks - job.processed);
        OdbPregenTelemetry.Snapshot telemetry = runtime == null ? null : runtime.telemetry.snapshot();
        OdbPregenTelemetry.Rates one = telemetry == null
                ? new OdbPregenTelemetry.Rates(0.0D, 0.0D, 0.0D, 0.0D)
                : telemetry.oneSecond();
        OdbPregenTelemetry.Rates thirty = telemetry == null
                ? new OdbPregenTelemetry.Rates(0.0D, 0.0D, 0.0D, 0.0D)
                : telemetry.thirtySeconds();
        OdbPregenTelemetry.Rates five = telemetry == null
                ? new OdbPregenTelemetry.Rates(0.0D, 0.0D, 0.0D, 0.0D)
                : telemetry.fiveMinutes();
        OdbPregenTelemetry.Rates session = telemetry == null
                ? new OdbPregenTelemetry.Rates(0.0D, 0.0D, 0.0D, 0.0D)
                : telemetry.session();
        OdbPregenTelemetry.Latency latency30 = telemetry == null
                ? new OdbPregenTelemetry.Latency(0.0D, 0.0D)
                : telemetry.thirtySecondLatency();
        // The ETA prefers the 30-second rate and falls back to the session rate. It is -1 when
        // both are at most 0.01. Example: 12,000 remaining at 40 chunks/s gives round(300.0) = 300
        // seconds.
        double etaBasis = thirty.processed() > 0.01D ? thirty.processed() : session.processed();
        long etaSeconds = etaBasis > 0.01D ? Math.max(0L, Math.round(remaining / etaBasis)) : -1L;
        int inFlight = runtime == null ? 0 : runtime.inFlight;
        int completionBacklog = runtime == null ? 0 : runtime.completedBySequence.size();
        // inFlight is passed twice, as both the in-flight count and windowUsed.
        return Optional.of(new Status(job, inFlight, completionBacklog, inFlight,
                runtime == null ? 0 : runtime.targetWindow,
                one.processed(), one.generated(), one.existing(), one.failed(),
                thirty.processed(), thirty.generated(), thirty.existing(), thirty.failed(),
                five.processed(), five.generated(), five.existing(), five.failed(),
                session.processed(), session.generated(), session.existing(), session.failed(),
                latency30.averageMs(), latency30.maxMs(),
                runtime == null ? 0 : runtime.maxCompletionBacklog,
                runtime == null ? 0L : runtime.sessionCacheHits,
                OdbTickHealth.averageMspt(), OdbTickHealth.recentAverageMspt(),
                OdbTickHealth.recentMaxMspt(),
                runtime == null ? job.priority.maximumWindow() : runtime.effectiveWindowCeiling,
                runtime == null ? 0 : runtime.playerCount,
                runtime != null && runtime.recentPlayerTravel(), etaSeconds,
                runtime != null && runtime.cancelled));
    }

    /**
     * Returns false when there is nothing to clear. Otherwise it flags any runtime for the
     * dimension, deletes the saved job, and returns true so the caller knows progress was
     * discarded.
     */
    static boolean invalidateForBorderChange(MinecraftServer server, String dimensionId) {
        OdbPregenSavedData data = OdbPregenSavedData.get(server);
        if (data.getJob(dimensionId).isEmpty()) {
            return false;
        }
        if (activeRuntime != null && activeRuntime.dimensionId.equals(dimensionId)) {
            activeRuntime.cancelled = true;
        }
        data.removeJob(dimensionId);
        OdbPregenHud.refreshNow(server);
        OfonsDimensionalBordersAndPregeneration.LOGGER.warn(
                "Cleared saved ODBP pregeneration job for {} because its managed border geometry changed.",
                dimensionId);
        return true;
    }

    /**
     * Called once per server tick. The work runs in order: count ticks and player movement, retire
     * a cancelled or orphaned runtime, adapt the window on its interval, drain a paused job, then
     * submit and check for completion.
     */
    static void tick(MinecraftServer server, boolean hasSpareTickTime) {
        RuntimeJob runtime = activeRuntime;
        if (runtime == null) {
            return;
        }
        // These counters feed adapt's spare-time ratio and are reset there after each interval.
        runtime.sampleTicks++;
        if (hasSpareTickTime) {
            runtime.spareTicks++;
        }
        // Observed before the cancel check so travel cooldowns keep counting down while a runtime
        // drains.
        runtime.observePlayerActivity(server);
        if (runtime.cancelled) {
            if (runtime.inFlight == 0) {
                activeRuntime = null;
                OdbTickHealth.reset();
            }
            return;
        }

        OdbPregenSavedData data = OdbPregenSavedData.get(server);
        Optional<OdbPregenJob> optional = data.getJob(runtime.dimensionId);
        // The saved job was removed or replaced by one with a different id, so this runtime can no
        // longer commit to it.
        if (optional.isEmpty() || !runtime.matches(optional.get())) {
            runtime.cancelled = true;
            if (runtime.inFlight == 0) {
                activeRuntime = null;
            }
            return;
        }
        OdbPregenJob job = optional.get();
        // LOW clamps the window every tick, so a player starting to travel shrinks it before the
        // next adapt interval.
        if (job.priority == OdbPregenPriority.LOW) {
            runtime.applyImmediateLowActivityCap(job.priority.maximumWindow());
        }
        runtime.ticksSinceAdapt++;
        if (runtime.ticksSinceAdapt >= OdbConstants.ADAPT_INTERVAL_TICKS) {
            adapt(server, job, runtime);
            runtime.ticksSinceAdapt = 0;
        }

        // A non-running job gets no new submissions. Once the last in-flight chunk returns,
        // leftover ready completions are committed and saved, and the runtime is dropped while the
        // job stays PAUSED.
        if (job.state != OdbPregenState.RUNNING) {
            if (runtime.inFlight == 0) {
                commitReady(data, job, runtime);
                data.changed();
                OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                        "ODBP pregeneration drain complete for {}; saved job remains paused.", job.dimensionId);
                activeRuntime = null;
                OdbTickHealth.reset();
            }
            return;
        }

        Optional<ServerLevel> levelOptional = OdbBorderManager.resolveLevel(server, job.dimensionId);
        // An unloaded dimension pauses the job. The runtime remains, and the next tick takes the
        // drain branch above.
        if (levelOptional.isEmpty()) {
            job.state = OdbPregenState.PAUSED;
            data.changed();
            OfonsDimensionalBordersAndPregeneration.LOGGER.warn(
                    "Paused ODBP pregeneration because dimension {} is not loaded.", job.dimensionId);
            return;
        }

        // Stored so pump calls made from completion callbacks between ticks use this tick's
        // spare-time flag.
        runtime.lastHasSpareTickTime = hasSpareTickTime;
        if (!shouldSubmit(job.priority, hasSpareTickTime, OdbTickHealth.averageMspt())) {
            return;
        }

        ServerLevel level = levelOptional.get();
        pump(server, level, data, job, runtime, job.priority.maxSubmissionsPerTick());

        // Done only when every slot has been dispatched, nothing is in flight, and no completion
        // is waiting for commit.
        if (runtime.dispatchCursor >= job.totalSlots && runtime.inFlight == 0
                && runtime.completedBySequence.isEmpty()) {
            finish(server, data, job, runtime);
        }
    }

    /**
     * HIGH and EXTREME always submit. MEDIUM submits when the tick had spare time or the average
     * MSPT is under 35, which covers a zero reading; at 40 MSPT with no spare time it waits. LOW
     * submits only on ticks with spare time.
     */
    private static boolean shouldSubmit(OdbPregenPriority priority, boolean hasSpareTickTime,
            double mspt) {
        return switch (priority) {
            case HIGH, EXTREME -> true;
            case MEDIUM -> hasSpareTickTime || mspt <= 0.0D || mspt < 35.0D;
            case LOW -> hasSpareTickTime;
        };
    }

    /**
     * Fills the window up to targetWindow, limited by the per-call submission limit. Example:
     * window 16, 12 in flight, limit 8 gives capacity 4 and budget 4.
     */
    private static void pump(MinecraftServer server, ServerLevel level, OdbPregenSavedData data,
            OdbPregenJob job, RuntimeJob runtime, int submissionLimit) {
        // The activeRuntime identity check stops callbacks of a replaced runtime from submitting
        // work under the new one.
        if (submissionLimit <= 0 || runtime.cancelled || activeRuntime != runtime
                || job.state != OdbPregenState.RUNNING) {
            return;
        }
        if (!shouldSubmit(job.priority, runtime.lastHasSpareTickTime, OdbTickHealth.averageMspt())) {
            return;
        }
        // Checked again inside the loop, because earlier submissions in this call could complete
        // synchronously and grow the buffer.
        if (runtime.completedBySequence.size() >= MAX_UNCOMMITTED_COMPLETIONS) {
            return;
        }
        int capacity = Math.max(0, runtime.targetWindow - runtime.inFlight);
        int budget = Math.min(capacity, submissionLimit);
        for (int submitted = 0; submitted < budget
                && runtime.completedBySequence.size() < MAX_UNCOMMITTED_COMPLETIONS; submitted++) {
            Candidate candidate = runtime.nextCandidate(job);
            if (candidate == null) {
                // Null means every remaining slot is dispatched or out of bounds.
                break;
            }
            dispatch(server, level, data, job, runtime, candidate);
        }
    }

    private static void dispatch(MinecraftServer server, ServerLevel level, OdbPregenSavedData data,
            OdbPregenJob job, RuntimeJob runtime, Candidate candidate) {
        // Counted before the future is created so the window sees the slot as taken immediately.
        runtime.inFlight++;
        long dispatchStartedNanos = System.nanoTime();
        // Passing server as the executor runs the callback on the server thread, where it may
        // touch the saved job and the static runtime.
        OdbChunkGenerator.ensureFull(level, candidate.chunkX, candidate.chunkZ).whenCompleteAsync(
                (result, throwable) -> {
                    // Clamped so the count never drops below zero.
                    runtime.inFlight = Math.max(0, runtime.inFlight - 1);
                    // A cancelled or replaced runtime drops its results without committing. The
                    // callback that brings a cancelled, still-active runtime to zero in flight
                    // clears it.
                    if (runtime.cancelled || activeRuntime != runtime) {
                        if (runtime.inFlight == 0 && runtime.cancelled && activeRuntime == runtime) {
                            activeRuntime = null;
                            OdbTickHealth.reset();
                        }
                        return;
                    }
                    // Measured from dispatch to callback, so it includes the wait for the server
                    // executor as well as generation time.
                    long latencyNanos = Math.max(0L, System.nanoTime() - dispatchStartedNanos);

                    Completion completion;
                    // Classification: an exception becomes FAILED and the job goes on;
                    // SKIPPED_CACHED counts as existing plus a cache hit; SKIPPED_EXISTING counts
                    // as existing; any other result counts as generated.
                    if (throwable != null) {
                        OfonsDimensionalBordersAndPregeneration.LOGGER.warn(
                                "ODBP pregeneration failed chunk {},{} in {}. The job will continue.",
                                candidate.chunkX, candidate.chunkZ, job.dimensionId, throwable);
                        completion = new Completion(candidate, CompletionKind.FAILED);
                        runtime.telemetry.recordFailed(latencyNanos);
                    } else if (result == OdbChunkGenerator.Result.SKIPPED_CACHED) {
                        completion = new Completion(candidate, CompletionKind.CACHED);
                        runtime.telemetry.recordExisting(latencyNanos);
                        runtime.sessionCacheHits += 1L;
                    } else if (result == OdbChunkGenerator.Result.SKIPPED_EXISTING) {
                        completion = new Completion(candidate, CompletionKind.SKIPPED);
                        runtime.telemetry.recordExisting(latencyNanos);
                    } else {
                        completion = new Completion(candidate, CompletionKind.GENERATED);
                        runtime.telemetry.recordGenerated(latencyNanos);
                    }
                    // Keyed by sequence so a chunk that finishes early waits until all earlier
                    // chunks have committed.
                    runtime.completedBySequence.put(candidate.sequence, completion);
                    runtime.maxCompletionBacklog = Math.max(runtime.maxCompletionBacklog,
                            runtime.completedBySequence.size());
                    commitReady(data, job, runtime);

                    // After committing there are three cases. A paused job that has drained drops
                    // its runtime. A job with every slot done finishes. Otherwise one replacement
                    // chunk is submitted, except under LOW, which only submits from tick.
                    if (job.state != OdbPregenState.RUNNING && runtime.inFlight == 0) {
                        data.changed();
                        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                                "ODBP pregeneration drain complete for {}; saved job remains paused.",
                                job.dimensionId);
                        activeRuntime = null;
                        OdbTickHealth.reset();
                    } else if (runtime.dispatchCursor >= job.totalSlots && runtime.inFlight == 0
                            && runtime.completedBySequence.isEmpty()) {
                        finish(server, data, job, runtime);
                    } else if (job.state == OdbPregenState.RUNNING
                            && job.priority != OdbPregenPriority.LOW) {
                        // One submission per completion keeps the window full between ticks; pump
                        // rechecks every gate before submitting.
                        pump(server, level, data, job, runtime, 1);
                    }
                }, server);
    }

    /**
     * Commits only the exact next sequence and repeats until it hits a gap. Example: with next =
     * 10 and entries 11 and 12 buffered, nothing commits; when 10 arrives, 10, 11 and 12 commit
     * and next becomes 13.
     */
    private static void commitReady(OdbPregenSavedData data, OdbPregenJob job, RuntimeJob runtime) {
        boolean committedAny = false;
        while (true) {
            Completion completion = runtime.completedBySequence.remove(runtime.nextCommitSequence);
            if (completion == null) {
                if (committedAny && job.processed >= job.totalChunks) {
                    data.changed();
                }
                return;
            }
            Candidate candidate = completion.candidate;
            // Advancing the saved cursor only on in-order commits means a restart resumes after
            // the last contiguous finished chunk. Chunks that finished out of order are dispatched
            // again.
            job.cursorSlot = candidate.cursorAfter;
            // Clamped so processed never passes totalChunks.
            job.processed = Math.min(job.totalChunks, job.processed + 1L);
            job.lastChunkX = candidate.chunkX;
            job.lastChunkZ = candidate.chunkZ;
            switch (completion.kind) {
                case GENERATED -> job.generated++;
                // Cached and already-existing chunks both add to skippedExisting.
                case SKIPPED, CACHED -> job.skippedExisting++;
                case FAILED -> job.failed++;
            }
            runtime.nextCommitSequence++;
            runtime.commitsSinceDirty++;
            committedAny = true;
            // Marks the data dirty every PROGRESS_DIRTY_INTERVAL commits instead of on each one.
            // At the end, it also marks dirty once processed reaches the total.
            if (runtime.commitsSinceDirty >= OdbConstants.PROGRESS_DIRTY_INTERVAL) {
                data.changed();
                runtime.commitsSinceDirty = 0L;
            }
        }
    }

    /**
     * Ignored for a stale or cancelled runtime. Otherwise it forces cursor and processed to their
     * totals and marks the job COMPLETE before clearing the runtime.
     */
    private static void finish(MinecraftServer server, OdbPregenSavedData data, OdbPregenJob job,
            RuntimeJob runtime) {
        if (activeRuntime != runtime || runtime.cancelled) {
            return;
        }
        job.cursorSlot = job.totalSlots;
        job.processed = job.totalChunks;
        job.state = OdbPregenState.COMPLETE;
        data.changed();
        sampleAndUpdatePeaks(runtime);
        logRunSummary(job, runtime, "COMPLETE");
        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                "ODBP pregeneration complete for {}: {} chunks processed ({} newly generated, {} already FULL, {} failed).",
                job.dimensionId, job.processed, job.generated, job.skippedExisting, job.failed);
        activeRuntime = null;
        OdbTickHealth.reset();
        OdbPregenHud.refreshNow(server);
    }

    /**
     * Runs every ADAPT_INTERVAL_TICKS. It reads tick health, turns the spare-tick counters into a
     * ratio and resets them, picks a new window by priority, clamps it to the ceiling and minimum,
     * and occasionally logs performance.
     */
    private static void adapt(MinecraftServer server, OdbPregenJob job, RuntimeJob runtime) {
        double mspt = OdbTickHealth.averageMspt();
        double recentMspt = OdbTickHealth.recentAverageMspt();
        double recentMaxMspt = OdbTickHealth.recentMaxMspt();
        // With no sampled ticks the ratio defaults to 1.0. Example: 15 spare of 20 sampled ticks
        // gives 0.75.
        double spareRatio = runtime.sampleTicks <= 0 ? 1.0D
                : (double) runtime.spareTicks / runtime.sampleTicks;
        OdbPregenTelemetry.Snapshot snapshot = sampleAndUpdatePeaks(runtime);
        runtime.sampleTicks = 0;
        runtime.spareTicks = 0;

        int target = runtime.targetWindow;
        switch (job.priority) {
            // EXTREME cuts straight to 32 at 1000 MSPT or above and primes the counter to 3. From
            // 500 up, it drops to 64 only after three such intervals in a row, so one following
            // 500–999 interval already gives 64. Below 500 it returns to the maximum.
            case EXTREME -> {
                if (mspt >= 1000.0D) {
                    runtime.severeExtremeIntervals = 3;
                    target = 32;
                } else if (mspt >= 500.0D) {
                    runtime.severeExtremeIntervals++;
                    target = runtime.severeExtremeIntervals >= 3 ? 64 : job.priority.maximumWindow();
                } else {
                    runtime.severeExtremeIntervals = 0;
                    target = job.priority.maximumWindow();
                }
            }
            // HIGH mirrors EXTREME with thresholds of 250 and 120. In the 80–120 band the window
            // is capped at 80 but never raised.
            case HIGH -> {
                if (mspt >= 250.0D) {
                    runtime.severeHighIntervals = 3;
                    target = 32;
                } else if (mspt >= 120.0D) {
                    runtime.severeHighIntervals++;
                    target = runtime.severeHighIntervals >= 3 ? 64 : job.priority.maximumWindow();
                } else if (mspt >= 80.0D) {
                    runtime.severeHighIntervals = 0;
                    target = Math.min(target, 80);
                } else {
                    runtime.severeHighIntervals = 0;
                    target = job.priority.maximumWindow();
                }
            }
            // MEDIUM grows by small steps and shrinks faster. No MSPT reading resets to the
            // initial window; 42 and below is stable, under 47 shrinks by 8, and 47 or more
            // halves. Example: window 20 at 50 MSPT becomes max(minimum, 10).
            case MEDIUM -> {
                if (mspt <= 0.0D) {
                    target = job.priority.initialWindow();
                } else if (mspt < 25.0D && spareRatio >= 0.70D) {
                    target += 4;
                } else if (mspt < 35.0D && spareRatio >= 0.50D) {
                    target += 2;
                } else if (mspt <= 42.0D) {
                    // Stable band: keep the current window.
                } else if (mspt < 47.0D) {
                    target -= 8;
                } else {
                    target = Math.max(job.priority.minimumWindow(), target / 2);
                }
            }
            // LOW checks its conditions in order and the first match wins. Recent spikes force the
            // window to 1 or at most 4. Player travel under load caps it at 4. Sustained load
            // shrinks it. Only calm ticks with spare time grow it, by 1.
            case LOW -> {
                int lowCap = runtime.lowActivityCeiling(job.priority.maximumWindow());
                runtime.effectiveWindowCeiling = lowCap;
                if (recentMaxMspt >= 100.0D || recentMspt >= 50.0D) {
                    target = 1;
                } else if (recentMaxMspt >= 60.0D || recentMspt >= 40.0D) {
                    target = Math.min(4, Math.max(job.priority.minimumWindow(), target / 2));
                } else if (runtime.recentPlayerTravel() && (recentMspt >= 30.0D || spareRatio < 0.55D)) {
                    target = Math.min(4, Math.max(2, target / 2));
                } else if (mspt >= 40.0D) {
                    target = Math.max(job.priority.minimumWindow(), target / 2);
                } else if (mspt >= 35.0D) {
                    target -= 4;
                } else if (mspt >= 30.0D || spareRatio < 0.55D) {
                    target -= 2;
                } else if (recentMspt < 22.0D && mspt < 25.0D && spareRatio >= 0.70D) {
                    target += 1;
                }
                target = Math.min(target, lowCap);
            }
        }
        // Priorities other than LOW always use the full profile maximum as their ceiling.
        if (job.priority != OdbPregenPriority.LOW) {
            runtime.effectiveWindowCeiling = job.priority.maximumWindow();
        }
        // Math.max is applied last, so the priority's minimum wins if it ever exceeds the
        // effective ceiling.
        target = Math.max(job.priority.minimumWindow(), Math.min(runtime.effectiveWindowCeiling, target));
        runtime.targetWindow = target;

        long now = System.nanoTime();
        // Limits the performance line to one per 30-second interval.
        if (now - runtime.lastPerfLogNanos >= PERF_LOG_INTERVAL_NANOS) {
            logPerformance(job, runtime, mspt, snapshot);
            runtime.lastPerfLogNanos = now;
        }
    }

    /**
     * Writes one line covering all four rate windows, tick health, window state, players, commit
     * backlog and 30-second latency; Window prints in-flight over target.
     */
    private static void logPerformance(OdbPregenJob job, RuntimeJob runtime, double mspt,
            OdbPregenTelemetry.Snapshot snapshot) {
        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                "[ODBP PERF] {} {} progress={} traversal={} | Chunks/sec 1s P/G/E/F={}/{}/{}/{} 30s={}/{}/{}/{} 5m={}/{}/{}/{} session={}/{}/{}/{} | MSPT={} Recent1s avg/max={}/{} Window={}/{} EffectiveCap={} ProfileCeiling={} Players={} Travel={} CommitWait={}/{}(soft) MaxCommitWait={} CacheHits={} | Latency30 avg={}ms max={}ms",
                job.dimensionId,
                job.priority.displayName().toUpperCase(Locale.ROOT),
                format1(job.percentComplete()) + "%",
                job.traversal.displayName(),
                format1(snapshot.oneSecond().processed()),
                format1(snapshot.oneSecond().generated()),
                format1(snapshot.oneSecond().existing()),
                format1(snapshot.oneSecond().failed()),
                format1(snapshot.thirtySeconds().processed()),
                format1(snapshot.thirtySeconds().generated()),
                format1(snapshot.thirtySeconds().existing()),
                format1(snapshot.thirtySeconds().failed()),
                format1(snapshot.fiveMinutes().processed()),
                format1(snapshot.fiveMinutes().generated()),
                format1(snapshot.fiveMinutes().existing()),
                format1(snapshot.fiveMinutes().failed()),
                format1(snapshot.session().processed()),
                format1(snapshot.session().generated()),
                format1(snapshot.session().existing()),
                format1(snapshot.session().failed()),
                format1(mspt),
                format1(OdbTickHealth.recentAverageMspt()),
                format1(OdbTickHealth.recentMaxMspt()),
                runtime.inFlight,
                runtime.targetWindow,
                runtime.effectiveWindowCeiling,
                job.priority.maximumWindow(),
                runtime.playerCount,
                runtime.recentPlayerTravel(),
                runtime.completedBySequence.size(),
                MAX_UNCOMMITTED_COMPLETIONS,
                runtime.maxCompletionBacklog,
                runtime.sessionCacheHits,
                format1(snapshot.thirtySecondLatency().averageMs()),
                format1(snapshot.thirtySecondLatency().maxMs()));
    }

    /**
     * Takes a fresh telemetry sample, then folds its 30-second rates and the current window into
     * running maxima kept since the last resetRunMetrics.
     */
    private static OdbPregenTelemetry.Snapshot sampleAndUpdatePeaks(RuntimeJob runtime) {
        runtime.telemetry.sample();
        OdbPregenTelemetry.Snapshot snapshot = runtime.telemetry.snapshot();
        runtime.peakProcessed30 = Math.max(runtime.peakProcessed30,
                snapshot.thirtySeconds().processed());
        runtime.peakGenerated30 = Math.max(runtime.peakGenerated30,
                snapshot.thirtySeconds().generated());
        runtime.peakExisting30 = Math.max(runtime.peakExisting30,
                snapshot.thirtySeconds().existing());
        runtime.peakFailed30 = Math.max(runtime.peakFailed30, snapshot.thirtySeconds().failed());
        runtime.peakTargetWindow = Math.max(runtime.peakTargetWindow, runtime.targetWindow);
        return snapshot;
    }

    /**
     * Does not sample by itself; each caller runs sampleAndUpdatePeaks first so the snapshot and
     * peaks are current.
     */
    private static void logRunSummary(OdbPregenJob job, RuntimeJob runtime, String reason) {
        OdbPregenTelemetry.Snapshot snapshot = runtime.telemetry.snapshot();
        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                "[ODBP RUN SUMMARY] {} {} reason={} runtime={}s traversal={} | Chunks/sec session P/G/E/F={}/{}/{}/{} last5m={}/{}/{}/{} | Peak30 P/G/E/F={}/{}/{}/{} | Window current={} effectiveCap={} profileCeiling={} peak={} | CommitWait current={} peak={} softLimit={} CacheHits={} | Latency session avg={}ms max={}ms",
                job.dimensionId,
                job.priority.displayName().toUpperCase(Locale.ROOT),
                reason,
                format1(snapshot.sessionSeconds()),
                job.traversal.displayName(),
                format1(snapshot.session().processed()),
                format1(snapshot.session().generated()),
                format1(snapshot.session().existing()),
                format1(snapshot.session().failed()),
                format1(snapshot.fiveMinutes().processed()),
                format1(snapshot.fiveMinutes().generated()),
                format1(snapshot.fiveMinutes().existing()),
                format1(snapshot.fiveMinutes().failed()),
                format1(runtime.peakProcessed30),
                format1(runtime.peakGenerated30),
                format1(runtime.peakExisting30),
                format1(runtime.peakFailed30),
                runtime.targetWindow,
                runtime.effectiveWindowCeiling,
                job.priority.maximumWindow(),
                runtime.peakTargetWindow,
                runtime.completedBySequence.size(),
                runtime.maxCompletionBacklog,
                MAX_UNCOMMITTED_COMPLETIONS,
                runtime.sessionCacheHits,
                format1(snapshot.sessionLatency().averageMs()),
                format1(snapshot.sessionLatency().maxMs()));
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the server locale is; 12.345 becomes
     * "12.3".
     */
    private static String format1(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * A success carries the job with an empty message; a failure carries the message with a null
     * job.
     */
    record StartResult(boolean success, String message, OdbPregenJob job) {
        static StartResult success(OdbPregenJob job) {
            return new StartResult(true, "", job);
        }

        static StartResult failure(String message) {
            return new StartResult(false, message, null);
        }
    }

    record ActionResult(boolean success, String message) {
        static ActionResult success(String message) {
            return new ActionResult(true, message);
        }

        static ActionResult failure(String message) {
            return new ActionResult(false, message);
        }
    }

    /**
     * Rates are chunks per second over the named window, etaSeconds is -1 when no rate is known,
     * and cancelling mirrors the runtime's cancelled flag.
     */
    record Status(OdbPregenJob job, int inFlight, int completionBacklog, int windowUsed,
            int targetWindow, double processedCps1, double generatedCps1, double existingCps1,
            double failedCps1, double processedCps30, double generatedCps30, double existingCps30,
            double failedCps30, double processedCps5m, double generatedCps5m, double existingCps5m,
            double failedCps5m, double processedCpsSession, double generatedCpsSession,
            double existingCpsSession, double failedCpsSession, double latencyAverage30Ms,
            double latencyMax30Ms, int maxCompletionBacklog, long sessionCacheHits, double mspt,
            double recentMspt, double recentMaxMspt, int effectiveWindowCeiling, int playerCount,
            boolean recentPlayerTravel, long etaSeconds, boolean cancelling) {
    }

    /**
     * SKIPPED and CACHED both count as existing in the job totals; only CACHED also counts toward
     * session cache hits.
     */
    private enum CompletionKind {
        GENERATED, SKIPPED, CACHED, FAILED
    }

    /**
     * sequence is the commit-order index. cursorAfter is the dispatch cursor just past this slot,
     * including any out-of-bounds slots skipped before it, and becomes the saved cursor on commit.
     */
    private record Candidate(long sequence, long cursorAfter, int chunkX, int chunkZ) {
    }

    private record Completion(Candidate candidate, CompletionKind kind) {
    }

    /**
     * Holds only in-memory state; none of it is saved, so a restart rebuilds it from the saved
     * cursor and processed count.
     */
    private static final class RuntimeJob {
        final String jobId;
        final String dimensionId;
        /**
         * A TreeMap keyed by sequence; commitReady removes only the entry equal to
         * nextCommitSequence.
         */
        final TreeMap<Long, Completion> completedBySequence = new TreeMap<>();
        /**
         * Runs ahead of the saved cursorSlot by the slots that are in flight or waiting to commit.
         */
        long dispatchCursor;
        long nextDispatchSequence;
        long nextCommitSequence;
        /**
         * Touched only on the server thread, from dispatch and from its completion callbacks.
         */
        int inFlight;
        int targetWindow;
        /**
         * Once set, it is never cleared; the runtime is only discarded.
         */
        boolean cancelled;
        int ticksSinceAdapt;
        OdbPregenTelemetry telemetry = new OdbPregenTelemetry();
        long sessionCacheHits;
        long commitsSinceDirty;
        int sampleTicks;
        int spareTicks;
        /**
         * Starts true so a pump from a callback before the first tick does not block LOW or
         * MEDIUM.
         */
        boolean lastHasSpareTickTime = true;
        /**
         * Count consecutive heavy adapt intervals for HIGH and EXTREME; adapt resets them once
         * load drops.
         */
        int severeHighIntervals;
        int severeExtremeIntervals;
        int maxCompletionBacklog;
        double peakProcessed30;
        double peakGenerated30;
        double peakExisting30;
        double peakFailed30;
        int peakTargetWindow;
        /**
         * The upper bound adapt clamps to; below the profile maximum only for LOW while players
         * are online.
         */
        int effectiveWindowCeiling;
        int playerCount;
        boolean anyPlayersOnline;
        int playerTravelCooldownTicks;
        /**
         * Last chunk per player UUID. Entries for departed players stay until nobody is online.
         */
        final Map<UUID, Long> lastPlayerChunks = new HashMap<>();
        long lastPerfLogNanos = System.nanoTime();

        /**
         * Resumes from the saved cursor and processed count; the peak window starts at the initial
         * window.
         */
        private RuntimeJob(OdbPregenJob job) {
            this.jobId = job.jobId;
            this.dimensionId = job.dimensionId;
            this.dispatchCursor = job.cursorSlot;
            // processed is both the completed count and the monotonically increasing dispatch sequence.
            this.nextDispatchSequence = job.processed;
            this.nextCommitSequence = job.processed;
            this.targetWindow = job.priority.initialWindow();
            this.effectiveWindowCeiling = job.priority.maximumWindow();
            this.peakTargetWindow = this.targetWindow;
        }

        /**
         * Resets only telemetry and peaks. Cursors, sequences, buffered completions and inFlight
         * are left alone, and the backlog peak starts at the current buffer size rather than zero.
         */
        void resetRunMetrics() {
            telemetry = new OdbPregenTelemetry();
            sessionCacheHits = 0L;
            maxCompletionBacklog = completedBySequence.size();
            peakProcessed30 = 0.0D;
            peakGenerated30 = 0.0D;
            peakExisting30 = 0.0D;
            peakFailed30 = 0.0D;
            peakTargetWindow = targetWindow;
            lastPerfLogNanos = System.nanoTime();
            sampleTicks = 0;
            spareTicks = 0;
            severeHighIntervals = 0;
            severeExtremeIntervals = 0;
        }

        /**
         * Packs chunk X into the high 32 bits and chunk Z into the low 32 bits; X = 1, Z = -1
         * packs to 0x00000001FFFFFFFF. A player's first sighting never counts as travel.
         */
        void observePlayerActivity(MinecraftServer server) {
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            playerCount = players.size();
            anyPlayersOnline = playerCount > 0;
            boolean crossedChunkBoundary = false;
            for (ServerPlayer player : players) {
                int chunkX = player.chunkPosition().x;
                int chunkZ = player.chunkPosition().z;
                long packed = ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
                Long previous = lastPlayerChunks.put(player.getUUID(), packed);
                // previous unboxes for the comparison, so this compares values, not Long
                // identities.
                if (previous != null && previous != packed) {
                    crossedChunkBoundary = true;
                }
            }
            if (crossedChunkBoundary) {
                // Players count as travelling for 60 ticks after crossing a chunk boundary.
                playerTravelCooldownTicks = 60;
            } else if (playerTravelCooldownTicks > 0) {
                playerTravelCooldownTicks--;
            }
            // With nobody online, travel state and stored positions are cleared so a returning
            // player is not seen as travelling.
            if (!anyPlayersOnline) {
                playerTravelCooldownTicks = 0;
                lastPlayerChunks.clear();
            }
        }

        boolean recentPlayerTravel() {
            return anyPlayersOnline && playerTravelCooldownTicks > 0;
        }

        /**
         * With nobody online the profile ceiling applies. Recent travel caps the window at 8,
         * otherwise at 16, never above the profile ceiling.
         */
        int lowActivityCeiling(int profileCeiling) {
            if (!anyPlayersOnline) {
                return profileCeiling;
            }
            return recentPlayerTravel() ? Math.min(8, profileCeiling) : Math.min(16, profileCeiling);
        }

        /**
         * Only lowers the window; growing back happens in adapt, one step per interval.
         */
        void applyImmediateLowActivityCap(int profileCeiling) {
            effectiveWindowCeiling = lowActivityCeiling(profileCeiling);
            targetWindow = Math.min(targetWindow, effectiveWindowCeiling);
        }

        static RuntimeJob create(OdbPregenJob job) {
            return new RuntimeJob(job);
        }

        /**
         * Both id and dimension must match, so a newer job in the same dimension never adopts this
         * runtime.
         */
        boolean matches(OdbPregenJob job) {
            return jobId.equals(job.jobId) && dimensionId.equals(job.dimensionId);
        }

        /**
         * Any traversal other than CENTER_SPIRAL uses region order.
         */
        Candidate nextCandidate(OdbPregenJob job) {
            return job.traversal == OdbPregenTraversal.CENTER_SPIRAL
                    ? nextCenterSpiralCandidate(job)
                    : nextLegacyRegionCandidate(job);
        }

        /**
         * Walks spiral offsets from the traversal origin. Slots outside the chunk bounds are
         * skipped, but the cursor still advances past them. Coordinates are computed in long so
         * the bounds check happens before narrowing to int.
         */
        private Candidate nextCenterSpiralCandidate(OdbPregenJob job) {
            while (dispatchCursor < job.totalSlots) {
                long slot = dispatchCursor++;
                OdbCenterSpiral.ChunkOffset offset = OdbCenterSpiral.offsetAt(slot);
                long chunkXLong = (long) job.traversalOriginChunkX + offset.x();
                long chunkZLong = (long) job.traversalOriginChunkZ + offset.z();
                if (chunkXLong < job.minChunkX || chunkXLong > job.maxChunkX
                        || chunkZLong < job.minChunkZ || chunkZLong > job.maxChunkZ) {
                    continue;
                }
                long sequence = nextDispatchSequence++;
                return new Candidate(sequence, dispatchCursor, (int) chunkXLong, (int) chunkZLong);
            }
            return null;
        }

        /**
         * Walks regions row by row, with X varying fastest, and visits each region's chunks row by
         * row as well.
         */
        private Candidate nextLegacyRegionCandidate(OdbPregenJob job) {
            while (dispatchCursor < job.totalSlots) {
                long slot = dispatchCursor++;
                // A region holds 32 x 32 = 1024 chunks.
                long regionOrdinal = slot / OdbConstants.REGION_SLOT_COUNT;
                // Example with regionWidth 3: slot 1500 is ordinal 1, local 476, so regionX =
                // minRegionX + 1, regionZ = minRegionZ, localX = 476 & 31 = 28 and localZ = 476
                // >>> 5 = 14.
                int localSlot = (int) (slot % OdbConstants.REGION_SLOT_COUNT);
                int regionX = job.minRegionX + (int) (regionOrdinal % job.regionWidth);
                int regionZ = job.minRegionZ + (int) (regionOrdinal / job.regionWidth);
                int localX = localSlot & 31;
                int localZ = localSlot >>> 5;
                int chunkX = regionX * OdbConstants.REGION_CHUNKS + localX;
                int chunkZ = regionZ * OdbConstants.REGION_CHUNKS + localZ;
                // Regions at the edge stick out past the border box, so their outside chunks are
                // skipped without taking a sequence number.
                if (chunkX < job.minChunkX || chunkX > job.maxChunkX
                        || chunkZ < job.minChunkZ || chunkZ > job.maxChunkZ) {
                    continue;
                }
                long sequence = nextDispatchSequence++;
                return new Candidate(sequence, dispatchCursor, chunkX, chunkZ);
            }
            return null;
        }
    }
}
