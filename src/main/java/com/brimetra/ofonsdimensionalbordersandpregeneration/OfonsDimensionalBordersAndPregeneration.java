/*
 * Mod entry point: on construction it registers OdbEvents' static handlers on the NeoForge game
 * event bus and logs the build name.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/*
 * Ofon's Dimensional Borders & Pregeneration entrypoint.
 */
@Mod(OfonsDimensionalBordersAndPregeneration.MOD_ID)
public final class OfonsDimensionalBordersAndPregeneration {
	public static final String MOD_ID = "ofonsdimensionalbordersandpregeneration";
	public static final Logger LOGGER = LogUtils.getLogger();

	public OfonsDimensionalBordersAndPregeneration(IEventBus modBus, ModContainer modContainer) {
		// Passing the class rather than an instance registers only its static event handlers.
		NeoForge.EVENT_BUS.register(OdbEvents.class);
		LOGGER.info("Ofon's Dimensional Borders & Pregeneration {} loaded.", OdbConstants.BUILD_NAME);
	}
}
