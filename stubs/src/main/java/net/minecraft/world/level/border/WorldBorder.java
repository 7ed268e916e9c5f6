// Stand-in for Minecraft's WorldBorder: a level's centre and diameter, which tells its listeners of each
// change.
package net.minecraft.world.level.border;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only centre and size; Minecraft's border also changes size over time, warns and deals
 * damage.
 */
public class WorldBorder {
    private final List<BorderChangeListener> listeners = new ArrayList<>();
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public void addListener(BorderChangeListener listener) {
        listeners.add(listener);
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
        for (BorderChangeListener listener : listeners) {
            listener.onBorderCenterSet(this, x, z);
        }
    }

    public void setSize(double size) {
        this.size = size;
        for (BorderChangeListener listener : listeners) {
            listener.onBorderSizeSet(this, size);
        }
    }
}
