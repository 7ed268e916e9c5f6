// Stand-in for Minecraft's ClientboundInitializeBorderPacket: the border a client is told to show.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.border.WorldBorder;

public class ClientboundInitializeBorderPacket {
    private final double newCenterX;
    private final double newCenterZ;
    private final double newSize;

    /**
     * Minecraft's newSize is the lerp target; it also sends oldSize and warnings.
     */
    public ClientboundInitializeBorderPacket(WorldBorder border) {
        this.newCenterX = border.getCenterX();
        this.newCenterZ = border.getCenterZ();
        this.newSize = border.getSize();
    }

    public double getNewCenterX() {
        return newCenterX;
    }

    public double getNewCenterZ() {
        return newCenterZ;
    }

    public double getNewSize() {
        return newSize;
    }
}
