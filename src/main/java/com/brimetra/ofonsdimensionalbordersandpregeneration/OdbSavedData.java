/*
 * Keeps one border setting (center and radius) per dimension id and persists them as an NBT list
 * in the overworld's data storage, so one instance serves every dimension. get() loads or creates
 * the instance, and load() rebuilds the map while skipping unusable entries with a warning.
 * putBorder and removeBorder mark the data dirty so that save() writes the full map back.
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

final class OdbSavedData extends SavedData {
    private static final String TAG_BORDERS = "borders";
    private static final String TAG_DIMENSION = "dimension";
    private static final String TAG_CENTER_X = "center_x";
    private static final String TAG_CENTER_Z = "center_z";
    private static final String TAG_RADIUS = "radius";

    /**
     * Insertion-ordered, so save() writes dimensions in the order they were first added; replacing
     * an existing key keeps its original position.
     */
    private final Map<String, BorderSettings> borders = new LinkedHashMap<>();

    static OdbSavedData create() {
        return new OdbSavedData();
    }

    static OdbSavedData load(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        OdbSavedData data = create();
        // A missing list reads as empty, which gives empty data.
        ListTag list = tag.getList(TAG_BORDERS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            String dimension = entry.getString(TAG_DIMENSION);
            double centerX = entry.getDouble(TAG_CENTER_X);
            double centerZ = entry.getDouble(TAG_CENTER_Z);
            double radius = entry.getDouble(TAG_RADIUS);
            if (dimension.isBlank()) {
                OfonsDimensionalBordersAndPregeneration.LOGGER.warn("Ignoring ODBP saved border with a blank dimension id.");
                continue;
            }
            // A missing coordinate reads as 0, so an entry without a radius fails here.
            if (!BorderSettings.isValid(centerX, centerZ, radius)) {
                OfonsDimensionalBordersAndPregeneration.LOGGER.warn(
                        "Ignoring invalid ODBP border data for {} (center {}, {}, radius {}).",
                        dimension,
                        centerX,
                        centerZ,
                        radius);
                continue;
            }
            // A repeated dimension id overwrites the earlier entry, so the last one in the list
            // wins.
            data.borders.put(dimension, new BorderSettings(centerX, centerZ, radius));
        }
        // Loading does not mark the data dirty, so skipped entries leave the file only once a
        // later change triggers a save.
        return data;
    }

    static OdbSavedData get(MinecraftServer server) {
        // Stored under the overworld whichever dimension the border is for; the factory's create
        // supplies empty data when nothing has been saved yet.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(OdbSavedData::create, OdbSavedData::load),
                OdbConstants.DATA_NAME);
    }

    Optional<BorderSettings> getBorder(String dimensionId) {
        return Optional.ofNullable(this.borders.get(dimensionId));
    }

    Map<String, BorderSettings> getAllBorders() {
        // A read-only view backed by the live map, so later puts and removals show through.
        return Collections.unmodifiableMap(this.borders);
    }

    void putBorder(String dimensionId, BorderSettings settings) {
        this.borders.put(dimensionId, settings);
        // Without this the change would stay in memory and be lost on shutdown.
        this.setDirty();
    }

    boolean removeBorder(String dimensionId) {
        // Only a real removal marks the data dirty; an unknown id returns false and causes no
        // save.
        BorderSettings removed = this.borders.remove(dimensionId);
        if (removed != null) {
            this.setDirty();
            return true;
        }
        return false;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Rebuilds the list from scratch each time, fully replacing what load() read.
        ListTag list = new ListTag();
        for (Map.Entry<String, BorderSettings> entry : this.borders.entrySet()) {
            CompoundTag compound = new CompoundTag();
            BorderSettings settings = entry.getValue();
            compound.putString(TAG_DIMENSION, entry.getKey());
            compound.putDouble(TAG_CENTER_X, settings.centerX());
            compound.putDouble(TAG_CENTER_Z, settings.centerZ());
            compound.putDouble(TAG_RADIUS, settings.radius());
            list.add(compound);
        }
        tag.put(TAG_BORDERS, list);
        return tag;
    }

    /**
     * Validation lives in isValid, not in the constructor, so any caller building one directly
     * must check the values first.
     */
    record BorderSettings(double centerX, double centerZ, double radius) {
        /**
         * Rejects NaN and infinities, centers beyond ±29,999,984, and radii outside 0.5 (the
         * smallest diameter the command takes, 1, halved) to 29,999,984.
         */
        static boolean isValid(double centerX, double centerZ, double radius) {
            return Double.isFinite(centerX)
                    && Double.isFinite(centerZ)
                    && Double.isFinite(radius)
                    && Math.abs(centerX) <= OdbConstants.MAX_CENTER
                    && Math.abs(centerZ) <= OdbConstants.MAX_CENTER
                    && radius >= 0.5D
                    && radius <= OdbConstants.MAX_RADIUS;
        }
    }
}
