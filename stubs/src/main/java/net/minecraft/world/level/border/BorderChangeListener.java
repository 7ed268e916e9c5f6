// Stand-in for Minecraft's BorderChangeListener. The server adds a DelegateBorderChangeListener for each
// other level's border to the overworld border, so that changes to the overworld border are mirrored.
package net.minecraft.world.level.border;

public interface BorderChangeListener {
    void onBorderSizeSet(WorldBorder border, double size);

    void onBorderCenterSet(WorldBorder border, double x, double z);

    class DelegateBorderChangeListener implements BorderChangeListener {
        private final WorldBorder worldBorder;

        public DelegateBorderChangeListener(WorldBorder worldBorder) {
            this.worldBorder = worldBorder;
        }

        @Override
        public void onBorderSizeSet(WorldBorder border, double size) {
            worldBorder.setSize(size);
        }

        @Override
        public void onBorderCenterSet(WorldBorder border, double x, double z) {
            worldBorder.setCenter(x, z);
        }
    }
}
