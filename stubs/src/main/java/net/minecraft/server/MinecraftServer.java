// Stand-in for Minecraft's MinecraftServer: the levels, the players, the command tree and the server
// thread, which ticks 20 times a second and, between ticks, runs the tasks handed to the server as an
// Executor. On stop it posts ServerStoppingEvent and saves the levels' chunks and dirty saved data.
package net.minecraft.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.BorderChangeListener;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long TICK_NANOS = 50_000_000L;
    protected final Commands commands;
    protected final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final ExecutorService worldgen = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), task -> {
        Thread thread = new Thread(task, "Worldgen");
        thread.setDaemon(true);
        return thread;
    });
    private final Consumer<String> console;
    private volatile boolean running = true;

    /** The first dimension id is the overworld. */
    protected MinecraftServer(Path worldDir, List<String> dimensionIds, long millisPerChunk, int viewDistance,
            Consumer<String> console) throws IOException {
        this.console = console;
        ChunkGenerator generator = new ChunkGenerator(millisPerChunk);
        for (String id : dimensionIds) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, location);
            Path dir = levels.isEmpty() ? worldDir : worldDir.resolve("dimensions").resolve(location.namespace()).resolve(location.path());
            levels.put(key, new ServerLevel(this, key, dir, generator, worldgen, viewDistance));
        }
        // As vanilla does, the overworld border is mirrored to every other level's border.
        for (ServerLevel level : levels.values()) {
            if (level != overworld()) {
                overworld().getWorldBorder().addListener(new BorderChangeListener.DelegateBorderChangeListener(level.getWorldBorder()));
            }
        }
        this.commands = new Commands();
    }

    protected void startServer() {
        new Thread(this::runServer, "Server thread").start();
    }

    private void runServer() {
        try {
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
            LOGGER.info("Done! Type a command, or join, leave, move, respawn, as, screen or stop");
            // No autosave runs during this loop, unlike Minecraft's periodic one.
            while (running) {
                // Each deadline counts from the start of its own tick, so time lost to a slow tick
                // is never made up; Minecraft keeps a fixed schedule and runs late ticks sooner.
                long deadline = System.nanoTime() + TICK_NANOS;
                // hasTime() tells whether the tick is still within its 50 ms.
                BooleanSupplier hasTime = () -> System.nanoTime() < deadline;
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTime, this));
                // Nothing ticks between Pre and Post in this stub; Minecraft ticks its levels,
                // players and connections between them.
                NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTime, this));
                runTasksUntil(deadline);
            }
            stopServer();
        } catch (Throwable throwable) {
            LOGGER.error("Encountered an unexpected exception", throwable);
        } finally {
            stopped.complete(null);
        }
    }

    /** Tasks waiting after a tick that overran its 50 ms still run before the next tick. */
    private void runTasksUntil(long deadline) throws InterruptedException {
        while (running) {
            long remaining = deadline - System.nanoTime();
            Runnable task = remaining > 0 ? tasks.poll(remaining, TimeUnit.NANOSECONDS) : tasks.poll();
            if (task == null) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException exception) {
                LOGGER.error("Error executing task on Server thread", exception);
            }
        }
    }

    private void stopServer() throws IOException, InterruptedException {
        LOGGER.info("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            playerList.remove(player);
        }
        // Chunks still generating are finished and stored before the chunk stores are written.
        worldgen.shutdown();
        worldgen.awaitTermination(1, TimeUnit.MINUTES);
        LOGGER.info("Saving worlds");
        for (ServerLevel level : levels.values()) {
            level.save();
        }
    }

    public void halt() {
        running = false;
    }

    @Override
    public void execute(Runnable task) {
        // Always queued, even from the server thread, where Minecraft's server runs the task at
        // once.
        tasks.add(task);
    }

    public ServerLevel overworld() {
        // The first level added, not a lookup of minecraft:overworld as in Minecraft.
        return levels.values().iterator().next();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, overworld(), 4, "Server", this, null);
    }

    public void sendSystemMessage(Component message) {
        print(message.getString());
    }

    public void print(String line) {
        console.accept(line);
    }
}
