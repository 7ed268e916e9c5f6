// Stand-in for Minecraft's BossEvent: a boss bar's name, progress, colour, overlay and flags.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's, it has no id, and its flags cannot be read back.
 */
public abstract class BossEvent {
    private Component name;
    private float progress = 1.0F;
    private BossBarColor color;
    private final BossBarOverlay overlay;
    private boolean darkenScreen;
    private boolean playBossMusic;
    private boolean createWorldFog;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public BossBarColor getColor() {
        return color;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public void setDarkenScreen(boolean darkenScreen) {
        this.darkenScreen = darkenScreen;
    }

    public void setPlayBossMusic(boolean playBossMusic) {
        this.playBossMusic = playBossMusic;
    }

    public void setCreateWorldFog(boolean createWorldFog) {
        this.createWorldFog = createWorldFog;
    }

    /**
     * Three of Minecraft's seven colours.
     */
    public enum BossBarColor {
        RED,
        YELLOW,
        GREEN
    }

    /**
     * Notched overlays are left out.
     */
    public enum BossBarOverlay {
        PROGRESS
    }
}
