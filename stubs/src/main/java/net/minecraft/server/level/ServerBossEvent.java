// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to the players added to it while visible.
// Each player's connection keeps the bars its client shows.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Connections keep this object itself, so later changes to it show at once; Minecraft's sends add,
 * remove and update packets instead.
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) {
            player.connection.bossBars.add(this);
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player)) {
            player.connection.bossBars.remove(this);
        }
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : new ArrayList<>(players)) {
            removePlayer(player);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        for (ServerPlayer player : players) {
            if (visible) {
                player.connection.bossBars.add(this);
            } else {
                player.connection.bossBars.remove(this);
            }
        }
    }
}
