/*
 * Holds one dimension's pregeneration job: fixed geometry derived from a border, plus progress
 * fields that other code changes in place. create turns a border's center and radius into
 * inclusive chunk and region bounds, clamped to plus or minus MAX_CENTER. It also sizes a
 * center-spiral traversal around the chunk containing the center. restore rebuilds a job from
 * stored values without recomputing or checking anything. percentComplete derives progress from
 * processed over totalChunks.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.util.UUID;

final class OdbPregenJob
{
	final String jobId;
	final String dimensionId;
	final double centerX;
	final double centerZ;
	final double radius;
	/**
	 * Chunk bounds are inclusive on both ends, so a job covers maxChunkX - minChunkX + 1 columns.
	 */
	final int minChunkX;
	final int maxChunkX;
	final int minChunkZ;
	final int maxChunkZ;
	final int minRegionX;
	final int maxRegionX;
	final int minRegionZ;
	final int maxRegionZ;
	/**
	 * Counts the regions spanned on X, including both end regions.
	 */
	final long regionWidth;
	final long regionHeight;
	final OdbPregenTraversal traversal;
	final int traversalOriginChunkX;
	final int traversalOriginChunkZ;
	/**
	 * totalSlots is the spiral slot count OdbCenterSpiral gives for the outermost ring.
	 * totalChunks is the chunk count inside the bounds, and only totalChunks drives
	 * percentComplete.
	 */
	final long totalSlots;
	final long totalChunks;

	OdbPregenState state;
	OdbPregenPriority priority;
	/**
	 * Position in the traversal; new jobs start at 0.
	 */
	long cursorSlot;
	long processed;
	long generated;
	long skippedExisting;
	long failed;
	int lastChunkX;
	int lastChunkZ;

	private OdbPregenJob(String jobId, String dimensionId, double centerX, double centerZ, double radius, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ, int minRegionX, int maxRegionX, int minRegionZ, int maxRegionZ, long regionWidth, long regionHeight, OdbPregenTraversal traversal, int traversalOriginChunkX, int traversalOriginChunkZ, long totalSlots, long totalChunks, OdbPregenState state, OdbPregenPriority priority, long cursorSlot, long processed, long generated, long skippedExisting, long failed, int lastChunkX, int lastChunkZ)
	{
		this.jobId = jobId;
		this.dimensionId = dimensionId;
		this.centerX = centerX;
		this.centerZ = centerZ;
		this.radius = radius;
		this.minChunkX = minChunkX;
		this.maxChunkX = maxChunkX;
		this.minChunkZ = minChunkZ;
		this.maxChunkZ = maxChunkZ;
		this.minRegionX = minRegionX;
		this.maxRegionX = maxRegionX;
		this.minRegionZ = minRegionZ;
		this.maxRegionZ = maxRegionZ;
		this.regionWidth = regionWidth;
		this.regionHeight = regionHeight;
		this.traversal = traversal;
		this.traversalOriginChunkX = traversalOriginChunkX;
		this.traversalOriginChunkZ = traversalOriginChunkZ;
		this.totalSlots = totalSlots;
		this.totalChunks = totalChunks;
		this.state = state;
		this.priority = priority;
		this.cursorSlot = cursorSlot;
		this.processed = processed;
		this.generated = generated;
		this.skippedExisting = skippedExisting;
		this.failed = failed;
		this.lastChunkX = lastChunkX;
		this.lastChunkZ = lastChunkZ;
	}

	static OdbPregenJob create(String dimensionId, OdbSavedData.BorderSettings border, OdbPregenPriority priority)
	{
		// The area spans center minus radius, inclusive, to center plus radius, exclusive, on each
		// axis, and is clamped to the plus or minus MAX_CENTER range.
		double minX = Math.max(-OdbConstants.MAX_CENTER, border.centerX() - border.radius());
		double maxXExclusive = Math.min(OdbConstants.MAX_CENTER, border.centerX() + border.radius());
		double minZ = Math.max(-OdbConstants.MAX_CENTER, border.centerZ() - border.radius());
		double maxZExclusive = Math.min(OdbConstants.MAX_CENTER, border.centerZ() + border.radius());

		// Example: center 0 with radius 100 gives X from -100 to an exclusive 100. That maps to
		// chunks -7 through 6, which is 14 columns, and 196 chunks for the same Z range.
		int minChunkX = floorBlockToChunk(minX);
		int maxChunkX = lastBlockToChunk(maxXExclusive);
		int minChunkZ = floorBlockToChunk(minZ);
		int maxChunkZ = lastBlockToChunk(maxZExclusive);

		int minRegionX = Math.floorDiv(minChunkX, OdbConstants.REGION_CHUNKS);
		int maxRegionX = Math.floorDiv(maxChunkX, OdbConstants.REGION_CHUNKS);
		int minRegionZ = Math.floorDiv(minChunkZ, OdbConstants.REGION_CHUNKS);
		int maxRegionZ = Math.floorDiv(maxChunkZ, OdbConstants.REGION_CHUNKS);
		// Widths are computed in long so that subtracting extreme int bounds cannot overflow.
		// multiplyExact throws ArithmeticException if the product overflows.
		long regionWidth = (long) maxRegionX - minRegionX + 1L;
		long regionHeight = (long) maxRegionZ - minRegionZ + 1L;
		long chunkWidth = (long) maxChunkX - minChunkX + 1L;
		long chunkHeight = (long) maxChunkZ - minChunkZ + 1L;
		long totalChunks = Math.multiplyExact(chunkWidth, chunkHeight);
		// The center can fall outside the clamped bounds when it lies beyond MAX_CENTER, so the
		// spiral origin is pulled onto the nearest edge chunk.
		int originChunkX = clamp(floorBlockToChunk(border.centerX()), minChunkX, maxChunkX);
		int originChunkZ = clamp(floorBlockToChunk(border.centerZ()), minChunkZ, maxChunkZ);
		int maxRing = OdbCenterSpiral.maxRing(originChunkX, originChunkZ, minChunkX, maxChunkX, minChunkZ, maxChunkZ);
		long totalSlots = OdbCenterSpiral.totalSlots(maxRing);

		// New jobs get a random UUID id, CENTER_SPIRAL traversal, RUNNING state and all counters
		// at zero.
		return new OdbPregenJob(UUID.randomUUID().toString(), dimensionId, border.centerX(), border.centerZ(), border.radius(), minChunkX, maxChunkX, minChunkZ, maxChunkZ, minRegionX, maxRegionX, minRegionZ, maxRegionZ, regionWidth, regionHeight, OdbPregenTraversal.CENTER_SPIRAL, originChunkX, originChunkZ, totalSlots, totalChunks, OdbPregenState.RUNNING, priority, 0L, 0L, 0L, 0L, 0L, 0, 0);
	}

	/**
	 * Stores the given values as-is. Any validation is the caller's job, as
	 * OdbPregenSavedData.load does.
	 */
	static OdbPregenJob restore(String jobId, String dimensionId, double centerX, double centerZ, double radius, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ, int minRegionX, int maxRegionX, int minRegionZ, int maxRegionZ, long regionWidth, long regionHeight, OdbPregenTraversal traversal, int traversalOriginChunkX, int traversalOriginChunkZ, long totalSlots, long totalChunks, OdbPregenState state, OdbPregenPriority priority, long cursorSlot, long processed, long generated, long skippedExisting, long failed, int lastChunkX, int lastChunkZ)
	{
		return new OdbPregenJob(jobId, dimensionId, centerX, centerZ, radius, minChunkX, maxChunkX, minChunkZ, maxChunkZ, minRegionX, maxRegionX, minRegionZ, maxRegionZ, regionWidth, regionHeight, traversal, traversalOriginChunkX, traversalOriginChunkZ, totalSlots, totalChunks, state, priority, cursorSlot, processed, generated, skippedExisting, failed, lastChunkX, lastChunkZ);
	}

	/**
	 * Compares exactly with Double.compare. Any change in center or radius is a mismatch, and 0.0
	 * against -0.0 also counts as different.
	 */
	boolean borderMatches(OdbSavedData.BorderSettings border)
	{
		return Double.compare(centerX, border.centerX()) == 0
			&& Double.compare(centerZ, border.centerZ()) == 0
			&& Double.compare(radius, border.radius()) == 0;
	}

	double percentComplete()
	{
		// An empty area counts as finished, which also avoids dividing by zero.
		if (totalChunks <= 0L)
			return 100.0D;

		// Capped at 100 in case processed goes past totalChunks. For example, 49 of 196 chunks
		// gives 25.0.
		return Math.min(100.0D, (processed * 100.0D) / totalChunks);
	}

	private static int floorBlockToChunk(double coordinate)
	{
		// Flooring first and then using floorDiv rounds negative coordinates down. For example,
		// -0.5 becomes block -1, which is chunk -1.
		long block = (long) Math.floor(coordinate);
		return (int) Math.floorDiv(block, 16L);
	}

	private static int lastBlockToChunk(double exclusiveCoordinate)
	{
		// The edge is exclusive, so the last block is one below it. For example, 16.0 gives block
		// 15 in chunk 0, while 16.2 gives block 16 in chunk 1.
		long lastBlock = (long) Math.ceil(exclusiveCoordinate) - 1L;
		return (int) Math.floorDiv(lastBlock, 16L);
	}

	private static int clamp(int value, int min, int max)
	{
		return Math.max(min, Math.min(max, value));
	}
}
