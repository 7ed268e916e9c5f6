/*
 * Persists which players have turned the HUD off, as a set of UUIDs kept in the overworld's data
 * storage. The HUD is on by default, and only opt-outs are stored, so an unknown player counts as
 * enabled.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class OdbHudSavedData extends SavedData {
    private static final String TAG_DISABLED_PLAYERS = "disabled_players";

    private final Set<UUID> disabledPlayers = new HashSet<>();

    static OdbHudSavedData create() {
        return new OdbHudSavedData();
    }

    /**
     * Entries are stored as a compound keyed by UUID string with boolean values. Entries set to
     * false are dropped, and keys that aren't valid UUIDs are skipped with a warning.
     */
    static OdbHudSavedData load(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        OdbHudSavedData data = create();
        CompoundTag disabled = tag.getCompound(TAG_DISABLED_PLAYERS);

        for (String key : disabled.getAllKeys()) {
            try {
                if (disabled.getBoolean(key)) {
                    data.disabledPlayers.add(UUID.fromString(key));
                }
            } catch (IllegalArgumentException exception) {
                OfonsDimensionalBordersAndPregeneration.LOGGER.warn(
                        "Ignoring malformed ODBP HUD player UUID '{}'.",
                        key
                );
            }
        }

        return data;
    }

    /**
     * Always uses the overworld's storage, so one record serves every dimension. It is created
     * empty on first access.
     */
    static OdbHudSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        OdbHudSavedData::create,
                        OdbHudSavedData::load
                ),
                OdbConstants.HUD_DATA_NAME
        );
    }

    boolean isEnabled(UUID playerId) {
        return !disabledPlayers.contains(playerId);
    }

    /**
     * Returns true only when the set actually changed. For example, enabling a player who was
     * never disabled returns false and leaves the data clean.
     */
    boolean setEnabled(UUID playerId, boolean enabled) {
        boolean changed = enabled
                ? disabledPlayers.remove(playerId)
                : disabledPlayers.add(playerId);

        if (changed) {
            setDirty();
        }

        return changed;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag disabled = new CompoundTag();

        for (UUID playerId : disabledPlayers) {
            disabled.putBoolean(playerId.toString(), true);
        }

        tag.put(TAG_DISABLED_PLAYERS, disabled);
        return tag;
    }
}
