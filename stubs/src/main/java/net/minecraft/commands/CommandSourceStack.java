// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level and in which
// level, and where its replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(Consumer<Component> output, ServerLevel level, int permissionLevel, String textName,
            MinecraftServer server, Entity entity) {
        this.output = output;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The player that runs the command, or null for the console. */
    public Entity getEntity() {
        return entity;
    }

    /** As vanilla does, a logged success is also shown to the other ops, and to the console when a player ran it. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        output.accept(text);
        if (allowLogging) {
            Component line = Component.literal("[" + textName + ": " + text.getString() + "]");
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player != entity && player.hasPermissions(2)) {
                    player.sendSystemMessage(line);
                }
            }
            if (entity != null) {
                server.sendSystemMessage(line);
            }
        }
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
