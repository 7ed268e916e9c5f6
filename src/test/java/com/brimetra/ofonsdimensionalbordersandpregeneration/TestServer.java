package com.brimetra.ofonsdimensionalbordersandpregeneration;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.fml.loading.FMLLoader;

/**
 * The stand-in dedicated server, started in-process over a world folder with the mod loaded from the
 * classpath. Console replies are collected per line; log lines are collected from standard output, where
 * the server logs.
 */
final class TestServer implements AutoCloseable {
    static final List<String> LOG = new CopyOnWriteArrayList<>();

    static {
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                LOG.add(line);
                super.println(line);
            }
        });
    }

    final DedicatedServer server;
    private final List<String> console = new CopyOnWriteArrayList<>();

    private TestServer(Path dir) throws Exception {
        this.server = DedicatedServer.start(dir, console::add);
    }

    /** Loads the mod as the host does, before any of its classes runs, for tests that call it directly. */
    static void loadMods() throws Exception {
        FMLLoader.loadMods(List.of());
    }

    /** Chunks take 1 ms to generate unless a setting says otherwise. */
    static TestServer start(Path dir, String... settings) throws Exception {
        Files.write(dir.resolve("server.properties"), List.of("chunk-generation-millis=1", "view-distance=2",
                String.join("\n", settings)));
        return new TestServer(dir);
    }

    /** What the console printed while the line ran. */
    String run(String line) {
        int from = console.size();
        server.handleConsoleInput(line).join();
        return String.join("\n", console.subList(from, console.size()));
    }

    <T> T onServerThread(Supplier<T> read) {
        return CompletableFuture.supplyAsync(read, server).join();
    }

    OdbPregenJob job(String dimensionId) {
        return onServerThread(() -> OdbPregenSavedData.get(server).getJob(dimensionId).orElse(null));
    }

    /** Waits until the saved job reaches the state and its runtime has let go. */
    OdbPregenJob await(String dimensionId, OdbPregenState state) {
        until(() -> onServerThread(() -> !OdbPregenManager.hasActiveWork()
                && OdbPregenSavedData.get(server).getJob(dimensionId).map(job -> job.state == state).orElse(false)));
        return job(dimensionId);
    }

    static void until(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    static boolean logged(String fragment) {
        return LOG.stream().anyMatch(line -> line.contains(fragment));
    }

    @Override
    public void close() {
        server.handleConsoleInput("stop").join();
    }
}
