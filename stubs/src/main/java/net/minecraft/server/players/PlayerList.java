// Stand-in for Minecraft's PlayerList: the players online, and their joining, leaving and respawning.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getScoreboardName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player named " + name));
    }

    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        sendLevelInfo(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        players.remove(player);
    }

    /** The stand-in respawns a player at its spawn point in the level it is in. */
    public void respawn(ServerPlayer player) {
        sendLevelInfo(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
    }

    /** As vanilla does, a player is sent the overworld's border, whatever level it is in. */
    public void sendLevelInfo(ServerPlayer player) {
        player.connection.send(new ClientboundInitializeBorderPacket(server.overworld().getWorldBorder()));
    }
}
