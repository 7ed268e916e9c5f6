/*
 * Fixes four integer limits per priority level, read through getters: the initial, minimum and
 * maximum window and a per-tick submission cap. displayName is the lowercase constant name. parse
 * turns user text into a level.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.util.Locale;
import java.util.Optional;

enum OdbPregenPriority
{
	/**
	 * Arguments are in constructor order: initial, minimum, maximum, then per tick.
	 */
	EXTREME(128, 32, 128, 128),
	HIGH(96, 16, 96, 96),
	MEDIUM(32, 4, 64, 16),
	LOW(8, 1, 32, 8);

	private final int initialWindow;
	private final int minimumWindow;
	private final int maximumWindow;
	private final int maxSubmissionsPerTick;

	OdbPregenPriority(int initialWindow, int minimumWindow, int maximumWindow, int maxSubmissionsPerTick)
	{
		this.initialWindow = initialWindow;
		this.minimumWindow = minimumWindow;
		this.maximumWindow = maximumWindow;
		this.maxSubmissionsPerTick = maxSubmissionsPerTick;
	}

	int initialWindow()
	{
		return initialWindow;
	}

	int minimumWindow()
	{
		return minimumWindow;
	}

	int maximumWindow()
	{
		return maximumWindow;
	}

	int maxSubmissionsPerTick()
	{
		return maxSubmissionsPerTick;
	}

	String displayName()
	{
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Accepts any case and surrounding whitespace, so " High " gives HIGH. Null or an unknown name
	 * gives an empty result instead of throwing.
	 */
	static Optional<OdbPregenPriority> parse(String raw)
	{
		if (raw == null)
			return Optional.empty();

		try
		{
			return Optional.of(valueOf(raw.trim().toUpperCase(Locale.ROOT)));
		}
		catch (IllegalArgumentException ignored)
		{
			return Optional.empty();
		}
	}
}
