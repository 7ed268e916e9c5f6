package com.brimetra.ofonsdimensionalbordersandpregeneration.mixin;

import java.util.List;

import net.minecraft.world.level.border.BorderChangeListener;
import net.minecraft.world.level.border.WorldBorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * WorldBorder keeps its listeners private. OdbBorderManager needs the live list to take out the
 * vanilla delegates that mirror the overworld border into the other dimensions.
 */
@Mixin(WorldBorder.class)
public interface WorldBorderAccessor {
    @Accessor("listeners")
    List<BorderChangeListener> odb$getListeners();
}
