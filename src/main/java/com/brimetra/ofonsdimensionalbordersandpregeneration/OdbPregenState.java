/*
 * Lifecycle states of a pregeneration job; displayName gives the lowercase name.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.util.Locale;

enum OdbPregenState
{
	RUNNING,
	PAUSED,
	COMPLETE;

	String displayName()
	{
		return name().toLowerCase(Locale.ROOT);
	}
}
