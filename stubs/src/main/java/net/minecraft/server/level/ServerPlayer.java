// Stand-in for Minecraft's ServerPlayer: a player with a name, a permission level, a level and a place in
// it, and a connection to its client.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Its permission level is fixed when it is made, unlike Minecraft's, which comes from the server's
 * operator list.
 */
public class ServerPlayer extends Entity {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;
    private ServerLevel level;
    private double x;
    private double z;

    public ServerPlayer(MinecraftServer server, String name, int permissionLevel, ServerLevel level) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.level = level;
    }

    public ServerLevel serverLevel() {
        return level;
    }

    public String getScoreboardName() {
        return name;
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** A change of level is sent to the client as vanilla sends it, then posted to mods. */
    public void teleportTo(ServerLevel target, double x, double z) {
        ServerLevel from = level;
        this.level = target;
        this.x = x;
        this.z = z;
        if (from != target) {
            server.getPlayerList().sendLevelInfo(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this));
        }
    }

    /**
     * Printed by the server rather than sent to the client as Minecraft does.
     */
    public void sendSystemMessage(Component message) {
        server.print("(to " + name + ") " + message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, level, permissionLevel, name, server, this);
    }
}
