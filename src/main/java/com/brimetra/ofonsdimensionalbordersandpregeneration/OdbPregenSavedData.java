/*
 * Stores pregeneration jobs in the overworld's data storage, keyed by dimension id so each
 * dimension holds at most one job. get loads them through computeIfAbsent using load, or create
 * when nothing is stored. load rebuilds each job from an NBT list, skips malformed entries with a
 * warning and turns RUNNING jobs into PAUSED. putJob and removeJob mark the data dirty so it gets
 * written. Code that changes a job's fields in place must call changed() for the same effect.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class OdbPregenSavedData extends SavedData
{
	private static final String TAG_JOBS = "jobs";

	/**
	 * Insertion order is kept, so save writes jobs in the order they were first added. Putting a
	 * job for a dimension that already has one replaces it.
	 */
	private final Map<String, OdbPregenJob> jobs = new LinkedHashMap<>();

	static OdbPregenSavedData create()
	{
		return new OdbPregenSavedData();
	}

	static OdbPregenSavedData load(CompoundTag tag, HolderLookup.Provider lookupProvider)
	{
		OdbPregenSavedData data = create();
		// A missing jobs key yields an empty list, so data that was never saved loads with no
		// jobs.
		ListTag list = tag.getList(TAG_JOBS, Tag.TAG_COMPOUND);

		for (int i = 0; i < list.size(); i++)
		{
			CompoundTag entry = list.getCompound(i);
			try
			{
				// Entries without traversal fields load as LEGACY_REGION_SCAN with origin 0,0. An
				// unknown enum name makes valueOf throw, which is caught below.
				OdbPregenJob job = OdbPregenJob.restore(entry.getString("job_id"), entry.getString("dimension"), entry.getDouble("center_x"), entry.getDouble("center_z"), entry.getDouble("radius"), entry.getInt("min_chunk_x"), entry.getInt("max_chunk_x"), entry.getInt("min_chunk_z"), entry.getInt("max_chunk_z"), entry.getInt("min_region_x"), entry.getInt("max_region_x"), entry.getInt("min_region_z"), entry.getInt("max_region_z"), entry.getLong("region_width"), entry.getLong("region_height"), entry.contains("traversal") ? OdbPregenTraversal.valueOf(entry.getString("traversal")) : OdbPregenTraversal.LEGACY_REGION_SCAN, entry.contains("traversal_origin_chunk_x") ? entry.getInt("traversal_origin_chunk_x") : 0, entry.contains("traversal_origin_chunk_z") ? entry.getInt("traversal_origin_chunk_z") : 0, entry.getLong("total_slots"), entry.getLong("total_chunks"), OdbPregenState.valueOf(entry.getString("state")), OdbPregenPriority.valueOf(entry.getString("priority")), entry.getLong("cursor_slot"), entry.getLong("processed"), entry.getLong("generated"), entry.getLong("skipped_existing"), entry.getLong("failed"), entry.getInt("last_chunk_x"), entry.getInt("last_chunk_z"));

				// Missing string keys read as empty and missing numbers as zero, so these checks
				// reject incomplete entries.
				if (job.dimensionId.isBlank() || job.jobId.isBlank() || job.totalChunks <= 0L || job.totalSlots <= 0L)
					throw new IllegalArgumentException("invalid persisted pregeneration geometry");

				// A restored RUNNING job becomes PAUSED, so loading never leaves a job in the
				// RUNNING state. This change does not mark the data dirty.
				if (job.state == OdbPregenState.RUNNING)
					job.state = OdbPregenState.PAUSED;

				// A later entry for the same dimension replaces an earlier one.
				data.jobs.put(job.dimensionId, job);
			}
			catch (RuntimeException exception)
			{
				OfonsDimensionalBordersAndPregeneration.LOGGER.warn("Ignoring malformed ODBP pregeneration job #{}.", i, exception);
			}
		}

		return data;
	}

	static OdbPregenSavedData get(MinecraftServer server)
	{
		// Jobs for every dimension share this one overworld entry.
		return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(OdbPregenSavedData::create, OdbPregenSavedData::load), OdbConstants.PREGEN_DATA_NAME);
	}

	Optional<OdbPregenJob> getJob(String dimensionId)
	{
		return Optional.ofNullable(jobs.get(dimensionId));
	}

	Map<String, OdbPregenJob> getAllJobs()
	{
		// Read-only view of the live map. Jobs can be added or removed only through putJob and
		// removeJob.
		return Collections.unmodifiableMap(jobs);
	}

	void putJob(OdbPregenJob job)
	{
		jobs.put(job.dimensionId, job);
		setDirty();
	}

	boolean removeJob(String dimensionId)
	{
		if (jobs.remove(dimensionId) != null)
		{
			setDirty();
			return true;
		}

		return false;
	}

	/**
	 * Marks the data dirty after a job's fields were changed in place, since the map itself did
	 * not change.
	 */
	void changed()
	{
		setDirty();
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries)
	{
		ListTag list = new ListTag();

		// Key names must match the ones load reads, or the field falls back to an empty or zero
		// value on the next load.
		for (OdbPregenJob job : jobs.values())
		{
			CompoundTag entry = new CompoundTag();
			entry.putString("job_id", job.jobId);
			entry.putString("dimension", job.dimensionId);
			entry.putString("state", job.state.name());
			entry.putString("priority", job.priority.name());
			entry.putDouble("center_x", job.centerX);
			entry.putDouble("center_z", job.centerZ);
			entry.putDouble("radius", job.radius);
			entry.putInt("min_chunk_x", job.minChunkX);
			entry.putInt("max_chunk_x", job.maxChunkX);
			entry.putInt("min_chunk_z", job.minChunkZ);
			entry.putInt("max_chunk_z", job.maxChunkZ);
			entry.putInt("min_region_x", job.minRegionX);
			entry.putInt("max_region_x", job.maxRegionX);
			entry.putInt("min_region_z", job.minRegionZ);
			entry.putInt("max_region_z", job.maxRegionZ);
			entry.putLong("region_width", job.regionWidth);
			entry.putLong("region_height", job.regionHeight);
			entry.putString("traversal", job.traversal.name());
			entry.putInt("traversal_origin_chunk_x", job.traversalOriginChunkX);
			entry.putInt("traversal_origin_chunk_z", job.traversalOriginChunkZ);
			entry.putLong("total_slots", job.totalSlots);
			entry.putLong("total_chunks", job.totalChunks);
			entry.putLong("cursor_slot", job.cursorSlot);
			entry.putLong("processed", job.processed);
			entry.putLong("generated", job.generated);
			entry.putLong("skipped_existing", job.skippedExisting);
			entry.putLong("failed", job.failed);
			entry.putInt("last_chunk_x", job.lastChunkX);
			entry.putInt("last_chunk_z", job.lastChunkZ);
			list.add(entry);
		}

		tag.put(TAG_JOBS, list);
		return tag;
	}
}
