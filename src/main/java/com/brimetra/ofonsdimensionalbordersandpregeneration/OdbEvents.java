/*
 * Connects NeoForge events to the border, pregeneration and HUD code. On server start it detaches
 * vanilla border mirroring, applies saved borders, and then notifies OdbPregenManager. Server
 * ticks drive pregeneration and the HUD while work or tracking is active. Login, respawn and
 * dimension change resend the border of the player's current level.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class OdbEvents {
    private OdbEvents() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        OdbCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Detaching nothing only logs a warning; startup continues.
        int detached = OdbBorderManager.detachVanillaDimensionMirroring(event.getServer());

        if (detached == 0) {
            OfonsDimensionalBordersAndPregeneration.LOGGER.warn(
                    "ODBP found no vanilla cross-dimension border delegate listeners to detach. "
                            + "Independent-border behavior should be verified before using this world as production."
            );
        }

        // Runs after the detach, so setting the overworld border here no longer pushes its values
        // to other dimensions through the removed delegates.
        OdbBorderManager.applyAll(event.getServer());
        OdbPregenManager.onServerStarted(event.getServer());

        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                "ODBP persistent borders applied after server startup. Pregeneration never auto-starts or auto-resumes."
        );
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        OdbPregenManager.onServerStopping(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTickPre(ServerTickEvent.Pre event) {
        if (OdbPregenManager.hasActiveWork()) {
            OdbTickHealth.beginTick();
        }
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        // Captured before tick runs, so the HUD still refreshes on the tick where work finishes.
        // endTick pairs with the beginTick from the pre-tick handler.
        boolean hadActiveWork = OdbPregenManager.hasActiveWork();

        if (hadActiveWork) {
            OdbPregenManager.tick(event.getServer(), event.hasTime());
            OdbTickHealth.endTick();
        }

        if (hadActiveWork || OdbPregenManager.hasActiveWork() || OdbPregenHud.isTracking()) {
            OdbPregenHud.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Each dimension's border can differ, so the packet uses the player's current level.
            OdbBorderManager.syncPlayer(player);
            OdbPregenHud.onPlayerLoggedIn(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            OdbPregenHud.onPlayerLoggedOut(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            OdbBorderManager.syncPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            OdbBorderManager.syncPlayer(player);
        }
    }
}
