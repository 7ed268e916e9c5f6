/*
 * Keeps each dimension's world border in line with per-dimension settings stored in OdbSavedData,
 * keyed by the dimension's resource-location string such as "minecraft:the_nether". After startup,
 * detachVanillaDimensionMirroring strips the delegate listeners from the overworld border, and
 * applyAll pushes every saved record onto its level's border. setRadius, setCenter and
 * stopManaging each ask OdbPregenManager to invalidate that dimension's pregeneration before they
 * change the saved record. After a change, syncAllPlayers and syncPlayer send each player a full
 * border-initialize packet for the level that player is in.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import com.brimetra.ofonsdimensionalbordersandpregeneration.mixin.WorldBorderAccessor;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderChangeListener;
import net.minecraft.world.level.border.WorldBorder;

final class OdbBorderManager {
    private OdbBorderManager() {
    }

    /**
     * Returns how many listeners were removed, which is zero when none are attached. removeIf
     * works on the list returned by the accessor mixin. Only DelegateBorderChangeListener
     * instances are removed; any other listener type stays registered.
     */
    static int detachVanillaDimensionMirroring(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        WorldBorder overworldBorder = overworld.getWorldBorder();
        List<BorderChangeListener> listeners = ((WorldBorderAccessor) overworldBorder).odb$getListeners();

        int before = listeners.size();
        listeners.removeIf(BorderChangeListener.DelegateBorderChangeListener.class::isInstance);
        int removed = before - listeners.size();

        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                "ODBP detached {} vanilla cross-dimension world-border delegate listener(s).", removed
        );

        return removed;
    }

    /**
     * A level with no saved record keeps its current border untouched. Borders are applied with
     * per-level sync turned off, and one sync follows the loop, so each player gets one packet per
     * call instead of one per managed level.
     */
    static void applyAll(MinecraftServer server) {
        OdbSavedData data = OdbSavedData.get(server);

        for (ServerLevel level : server.getAllLevels()) {
            String id = dimensionId(level);
            data.getBorder(id).ifPresent(settings -> apply(level, settings, false));
        }

        syncAllPlayers(server);
    }

    /**
     * Keeps the stored center if a record exists. Otherwise it takes the live border's center, so
     * the first setRadius on an unmanaged dimension starts managing it. Invalidation runs before
     * the save, and its result is returned.
     */
    static boolean setRadius(ServerLevel level, double radius) {
        MinecraftServer server = level.getServer();
        OdbSavedData data = OdbSavedData.get(server);
        String id = dimensionId(level);
        boolean invalidatedPregen = OdbPregenManager.invalidateForBorderChange(server, id);

        OdbSavedData.BorderSettings settings = data.getBorder(id)
                .map(existing -> new OdbSavedData.BorderSettings(existing.centerX(), existing.centerZ(), radius))
                .orElseGet(() -> {
                    WorldBorder live = level.getWorldBorder();
                    return new OdbSavedData.BorderSettings(live.getCenterX(), live.getCenterZ(), radius);
                });

        data.putBorder(id, settings);
        apply(level, settings, true);
        return invalidatedPregen;
    }

    /**
     * Unlike setRadius, this refuses unmanaged dimensions. An empty Optional means there is no
     * saved border, and in that case nothing is invalidated. Otherwise the Optional holds the
     * invalidation flag.
     */
    static Optional<Boolean> setCenter(ServerLevel level, double centerX, double centerZ) {
        MinecraftServer server = level.getServer();
        OdbSavedData data = OdbSavedData.get(server);
        String id = dimensionId(level);

        Optional<OdbSavedData.BorderSettings> existing = data.getBorder(id);
        if (existing.isEmpty()) {
            return Optional.empty();
        }

        boolean invalidatedPregen = OdbPregenManager.invalidateForBorderChange(server, id);
        OdbSavedData.BorderSettings updated = new OdbSavedData.BorderSettings(
                centerX,
                centerZ,
                existing.get().radius()
        );

        data.putBorder(id, updated);
        apply(level, updated, true);
        return Optional.of(invalidatedPregen);
    }

    /**
     * Invalidates pregeneration even when no record exists, and returns whether a record was
     * removed. The live border keeps its current center and size.
     */
    static boolean stopManaging(MinecraftServer server, ServerLevel level) {
        String id = dimensionId(level);
        OdbPregenManager.invalidateForBorderChange(server, id);
        return OdbSavedData.get(server).removeBorder(id);
    }

    static Optional<OdbSavedData.BorderSettings> getManagedSettings(MinecraftServer server, ServerLevel level) {
        return getManagedSettings(server, dimensionId(level));
    }

    static Optional<OdbSavedData.BorderSettings> getManagedSettings(MinecraftServer server, String dimensionId) {
        return OdbSavedData.get(server).getBorder(dimensionId);
    }

    /**
     * Aliases are matched after trimming and lowercasing, so " Nether " becomes
     * "minecraft:the_nether". Any other input goes to tryParse untrimmed and with its original
     * case, and null is returned when parsing fails.
     */
    static String canonicalDimensionId(String rawDimension) {
        String value = rawDimension.trim().toLowerCase(Locale.ROOT);

        ResourceLocation id = switch (value) {
            case "overworld", "ow" -> ResourceLocation.fromNamespaceAndPath("minecraft", "overworld");
            case "nether" -> ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether");
            case "end" -> ResourceLocation.fromNamespaceAndPath("minecraft", "the_end");
            default -> ResourceLocation.tryParse(rawDimension);
        };

        return id == null ? null : id.toString();
    }

    /**
     * Empty when the input can't be parsed or when the server has no level under that key.
     */
    static Optional<ServerLevel> resolveLevel(MinecraftServer server, String rawDimension) {
        String canonical = canonicalDimensionId(rawDimension);
        if (canonical == null) {
            return Optional.empty();
        }

        ResourceLocation id = ResourceLocation.tryParse(canonical);
        if (id == null) {
            return Optional.empty();
        }

        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        return Optional.ofNullable(server.getLevel(key));
    }

    static String dimensionId(ServerLevel level) {
        return level.dimension().location().toString();
    }

    static void syncAllPlayers(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncPlayer(player);
        }
    }

    static void syncPlayer(ServerPlayer player) {
        WorldBorder border = player.serverLevel().getWorldBorder();
        player.connection.send(new ClientboundInitializeBorderPacket(border));
    }

    /**
     * Settings store a radius, but WorldBorder.setSize takes a diameter, so a radius of 1000 gives
     * a size of 2000.
     */
    private static void apply(ServerLevel level, OdbSavedData.BorderSettings settings, boolean syncPlayers) {
        WorldBorder border = level.getWorldBorder();
        border.setCenter(settings.centerX(), settings.centerZ());
        border.setSize(settings.radius() * 2.0);

        if (syncPlayers) {
            syncAllPlayers(level.getServer());
        }

        OfonsDimensionalBordersAndPregeneration.LOGGER.info(
                "Applied ODBP border to {}: center=({}, {}), radius={}, diameter={}",
                dimensionId(level),
                settings.centerX(),
                settings.centerZ(),
                settings.radius(),
                settings.radius() * 2.0
        );
    }
}
