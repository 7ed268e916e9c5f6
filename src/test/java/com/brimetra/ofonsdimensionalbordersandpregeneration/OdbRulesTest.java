/*
 * Checks the mod's rules by calling them directly, without a running server: the order in which a
 * job visits chunks around its centre, a job's chunk and region bounds derived from a border, the
 * cache marking chunks as known full, what loading from NBT keeps or drops, telemetry rates and
 * the two ETA formats. Mod loading runs once first, and private formatters are reached by
 * reflection. Expected values are worked out by hand, so a changed rule shows here as a plain
 * number mismatch.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on, called directly.
 */
final class OdbRulesTest {
    @BeforeAll
    static void loadAsTheHostDoes() throws Exception {
        // Runs once before any test, loading with an empty list as the host does before any mod
        // class runs.
        TestServer.loadMods();
    }

    @Test
    void spiralWalksRingByRingFromTheCentre() {
        // Slot 0 is the centre; ring 1 starts at (-1,-1), runs along z=-1 to x=1, along x=1 to
        // z=1, back along z=1 and up x=-1, ending at (-1,0) beside its start.
        int[][] firstRing = {{0, 0}, {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}};
        for (int slot = 0; slot < firstRing.length; slot++) {
            assertEquals(new OdbCenterSpiral.ChunkOffset(firstRing[slot][0], firstRing[slot][1]), OdbCenterSpiral.offsetAt(slot));
        }
        Set<OdbCenterSpiral.ChunkOffset> seen = new HashSet<>();
        int ring = 0;
        // totalSlots(5) is 11×11 = 121, rings 0 to 5; ring k owns slots (2k-1)² to (2k+1)²-1, so
        // the counter steps at slots 1, 9, 25 and on.
        for (long slot = 0; slot < OdbCenterSpiral.totalSlots(5); slot++) {
            if (slot == (2L * ring + 1) * (2L * ring + 1)) {
                ring++;
            }
            OdbCenterSpiral.ChunkOffset offset = OdbCenterSpiral.offsetAt(slot);
            // Each offset's larger absolute coordinate equals its ring, and the set catches
            // repeats, so 121 distinct offsets fill the 11×11 square.
            assertEquals(ring, Math.max(Math.abs(offset.x()), Math.abs(offset.z())), "slot " + slot);
            assertTrue(seen.add(offset));
        }
        assertEquals(121, seen.size());
        // Far out, where the square root is least exact, each ring still starts and ends in its place.
        long r = 1_000_000L;
        // Ring r's first slot, (2r-1)², must be (-r,-r) and its last, (2r+1)²-1, must be
        // (-r,-r+1), as slots 1 and 8 are for r = 1.
        assertEquals(new OdbCenterSpiral.ChunkOffset((int) -r, (int) -r), OdbCenterSpiral.offsetAt((2 * r - 1) * (2 * r - 1)));
        assertEquals(new OdbCenterSpiral.ChunkOffset((int) -r, (int) -r + 1), OdbCenterSpiral.offsetAt((2 * r + 1) * (2 * r + 1) - 1));
        // Expects 5, the largest magnitude among -3, 5, -1 and 2, with the first two arguments 0.
        assertEquals(5, OdbCenterSpiral.maxRing(0, 0, -3, 5, -1, 2));
        // A negative slot is refused rather than mapped.
        assertThrows(IllegalArgumentException.class, () -> OdbCenterSpiral.offsetAt(-1));
    }

    @Test
    void jobGeometryFromTheBorder() {
        // The third BorderSettings value is the radius, as the load test below shows, so this
        // border spans blocks -100 to 100 around 0, 0.
        OdbPregenJob job = OdbPregenJob.create("minecraft:overworld", new OdbSavedData.BorderSettings(0, 0, 100), OdbPregenPriority.HIGH);
        // The far edge is exclusive: -100 lies in chunk -7 and 99 in chunk 6, giving 14×14 = 196
        // chunks; regions are chunk >> 5, so -1 and 0.
        assertEquals(List.of(-7, 6, -7, 6, -1, 0), List.of(job.minChunkX, job.maxChunkX, job.minChunkZ, job.maxChunkZ, job.minRegionX, job.maxRegionX));
        assertEquals(196, job.totalChunks);
        // Slots cover the whole spiral square out to ring 7, the farthest chunk from origin chunk
        // 0, so 15² = 225, more than the chunks inside the bounds.
        assertEquals(225, job.totalSlots);
        assertEquals(OdbPregenState.RUNNING, job.state);

        OdbPregenJob offCentre = OdbPregenJob.create("x:y", new OdbSavedData.BorderSettings(8.5, -16, 16), OdbPregenPriority.LOW);
        // x runs -7.5 to 24.5, chunks -1 to 1; z runs -32 up to an exclusive 0, chunks -2 to -1;
        // the origin is the chunk holding the centre, 0 and -1.
        assertEquals(List.of(-1, 1, -2, -1, 0, -1), List.of(offCentre.minChunkX, offCentre.maxChunkX, offCentre.minChunkZ,
                offCentre.maxChunkZ, offCentre.traversalOriginChunkX, offCentre.traversalOriginChunkZ));

        OdbPregenJob edge = OdbPregenJob.create("x:y", new OdbSavedData.BorderSettings(29_999_984, 0, 100), OdbPregenPriority.LOW);
        // The border would reach 30,000,084, but the bounds stop before 29,999,984: max chunk
        // 1,874,998 holds block 29,999,983, and the origin, chunk 1,874,999 by the centre, is
        // pulled in to it; 7 columns by 14 rows give 98.
        assertEquals(List.of(1_874_992, 1_874_998, 1_874_998), List.of(edge.minChunkX, edge.maxChunkX, edge.traversalOriginChunkX));
        assertEquals(7 * 14, edge.totalChunks);

        assertTrue(job.borderMatches(new OdbSavedData.BorderSettings(0, 0, 100)));
        // Matching is exact, so a radius off by 0.5 counts as another border.
        assertFalse(job.borderMatches(new OdbSavedData.BorderSettings(0, 0, 100.5)));
    }

    @Test
    void knownFullCacheKeepsRegionsApartAtNegativeCoordinates() {
        // The cache is static, so it is emptied first to keep other tests' marks out.
        OdbKnownFullCache.clear();
        // Chunk (-1,33) is in region (-1,1) at local (31,1); chunk (0,-1) is in region (0,-1) at
        // local (0,31).
        OdbKnownFullCache.markFull("a", -1, 33);
        OdbKnownFullCache.markFull("a", 0, -1);
        assertTrue(OdbKnownFullCache.isKnownFull("a", -1, 33));
        assertTrue(OdbKnownFullCache.isKnownFull("a", 0, -1));
        // Same place in other regions, and in another dimension.
        for (int[] other : new int[][] {{31, 33}, {-1, 1}, {-33, 33}, {-1, -31}, {-32, -1}, {32, -1}}) {
            // Each pair keeps a marked chunk's local position but lies in a neighbouring region,
            // e.g. 31 is local 31 of region 0, where -1 is local 31 of region -1.
            assertFalse(OdbKnownFullCache.isKnownFull("a", other[0], other[1]), other[0] + "," + other[1]);
        }
        // Marks are kept per dimension id.
        assertFalse(OdbKnownFullCache.isKnownFull("b", -1, 33));
        OdbKnownFullCache.clear();
        // clear drops every mark.
        assertFalse(OdbKnownFullCache.isKnownFull("a", -1, 33));
    }

    @Test
    void savedBordersSkipBadEntries() {
        // The test expects the empty id, radius 0.25 and NaN to be dropped, and of the two
        // overworld entries the later one, 200, to be kept.
        ListTag list = new ListTag();
        list.add(border("", 100));
        list.add(border("minecraft:the_end", 0.25));
        list.add(border("minecraft:the_nether", Double.NaN));
        list.add(border("minecraft:overworld", 100));
        list.add(border("minecraft:overworld", 200));
        CompoundTag tag = new CompoundTag();
        tag.put("borders", list);
        // The centre 1, 2 comes from the border helper; null is passed as load's second argument.
        assertEquals(Map.of("minecraft:overworld", new OdbSavedData.BorderSettings(1, 2, 200)), OdbSavedData.load(tag, null).getAllBorders());
    }

    @Test
    void savedHudPreferencesSkipMalformedIds() {
        UUID off = UUID.randomUUID();
        UUID on = UUID.randomUUID();
        CompoundTag disabled = new CompoundTag();
        // A true value marks the player disabled, false leaves them enabled, and the malformed key
        // must be skipped without failing the load.
        disabled.putBoolean(off.toString(), true);
        disabled.putBoolean(on.toString(), false);
        disabled.putBoolean("not-a-uuid", true);
        CompoundTag tag = new CompoundTag();
        tag.put("disabled_players", disabled);
        OdbHudSavedData data = OdbHudSavedData.load(tag, null);
        assertFalse(data.isEnabled(off));
        assertTrue(data.isEnabled(on));
    }

    @Test
    void savedJobsComeBackPausedAndBrokenOnesAreSkipped() {
        OdbPregenSavedData saved = OdbPregenSavedData.create();
        for (String dimension : List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end")) {
            OdbPregenJob job = OdbPregenJob.create(dimension, new OdbSavedData.BorderSettings(0, 0, 100), OdbPregenPriority.HIGH);
            // processed is set so the round trip can show progress is kept.
            job.processed = 10;
            saved.putJob(job);
        }
        CompoundTag tag = saved.save(new CompoundTag(), null);
        ListTag jobs = tag.getList("jobs", Tag.TAG_COMPOUND);
        // The second saved entry gets an unknown state name and the third a zero chunk total; the
        // test expects these to be the nether and end jobs, leaving only the overworld.
        jobs.getCompound(1).putString("state", "BROKEN");
        jobs.getCompound(2).putLong("total_chunks", 0);
        Map<String, OdbPregenJob> loaded = OdbPregenSavedData.load(tag, null).getAllJobs();
        assertEquals(Set.of("minecraft:overworld"), loaded.keySet());
        OdbPregenJob job = loaded.get("minecraft:overworld");
        // A job saved RUNNING comes back PAUSED, with processed kept and a CENTER_SPIRAL
        // traversal.
        assertEquals(OdbPregenState.PAUSED, job.state);
        assertEquals(10, job.processed);
        assertEquals(OdbPregenTraversal.CENTER_SPIRAL, job.traversal);
    }

    @Test
    void telemetryCountsEachOutcomeOnceBeforeAndAfterSampling() {
        OdbPregenTelemetry telemetry = new OdbPregenTelemetry();
        // Latencies are nanoseconds: 2,000,000 and 4,000,000 appear as 2.0 and 4.0 ms below; the
        // existing outcome is given -5.
        telemetry.recordGenerated(2_000_000L);
        telemetry.recordExisting(-5L);
        telemetry.recordFailed(4_000_000L);
        // Before any sample the one-second rates already show each outcome, and processed is their
        // sum.
        OdbPregenTelemetry.Rates pending = telemetry.snapshot().oneSecond();
        assertTrue(pending.generated() > 0 && pending.existing() > 0 && pending.failed() > 0);
        assertEquals(pending.processed(), pending.generated() + pending.existing() + pending.failed(), 1e-6);
        // After one sample the thirty-second processed rate is three times generated, one of each
        // outcome.
        telemetry.sample();
        OdbPregenTelemetry.Snapshot sampled = telemetry.snapshot();
        assertEquals(sampled.thirtySeconds().processed(), 3 * sampled.thirtySeconds().generated(), 1e-6);
        assertEquals(2.0, sampled.sessionLatency().averageMs(), 1e-9);
        assertEquals(4.0, sampled.sessionLatency().maxMs(), 1e-9);
    }

    @Test
    void etaFormats() throws Exception {
        // Both formatEta methods are private statics, reached by reflection; invoke takes null
        // since there is no instance.
        Method status = OdbCommands.class.getDeclaredMethod("formatEta", long.class);
        Method hud = OdbPregenHud.class.getDeclaredMethod("formatEta", long.class);
        status.setAccessible(true);
        hud.setAccessible(true);
        // -1 means not yet known; 3725 s is 1h 2m 5s and drops the seconds; 90061 s is 25h 1m 1s,
        // which status shows in hours and the HUD as 1d 1h.
        long[] seconds = {-1, 0, 125, 3725, 90061};
        String[] inStatus = {"calculating", "0s", "2m 5s", "1h 2m", "25h 1m"};
        String[] onHud = {"calculating", "0s", "2m 5s", "1h 2m", "1d 1h"};
        for (int i = 0; i < seconds.length; i++) {
            assertEquals(inStatus[i], status.invoke(null, seconds[i]));
            assertEquals(onHud[i], hud.invoke(null, seconds[i]));
        }
    }

    /**
     * Builds one saved border entry with the given id and radius and centre 1, 2.
     */
    private static CompoundTag border(String dimension, double radius) {
        CompoundTag entry = new CompoundTag();
        entry.putString("dimension", dimension);
        entry.putDouble("center_x", 1);
        entry.putDouble("center_z", 2);
        entry.putDouble("radius", radius);
        return entry;
    }
}
