// Stand-in for Minecraft's ServerGamePacketListenerImpl, the server's end of a player's connection. It
// keeps what that player's client shows: the border last sent to it and the boss bars it was added to.
package net.minecraft.server.network;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.world.BossEvent;

public class ServerGamePacketListenerImpl {
    public final Set<BossEvent> bossBars = new LinkedHashSet<>();
    private ClientboundInitializeBorderPacket border;

    public void send(ClientboundInitializeBorderPacket packet) {
        border = packet;
    }

    public ClientboundInitializeBorderPacket border() {
        return border;
    }
}
