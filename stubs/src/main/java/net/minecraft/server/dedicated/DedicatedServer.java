// Stand-in for Minecraft's dedicated server program. It reads server.properties, has the loader load the
// mods (from mods/ and the classpath), starts the server in world/ and reads console lines: a command,
// with or without '/', runs as the console; a line ending in a tab prints its completions; and these verbs
// stand in for what players do: join NAME [op], leave NAME, move NAME DIM X Z, respawn NAME,
// as NAME COMMAND, screen NAME (what that player's client shows), stop.
package net.minecraft.server.dedicated;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.neoforged.fml.loading.FMLLoader;

public class DedicatedServer extends MinecraftServer {
    private DedicatedServer(Path worldDir, List<String> dimensionIds, long millisPerChunk, int viewDistance,
            Consumer<String> console) throws IOException {
        super(worldDir, dimensionIds, millisPerChunk, viewDistance, console);
    }

    public static void main(String[] args) throws Exception {
        DedicatedServer server = start(Path.of("").toAbsolutePath(), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.handleConsoleInput(line);
        }
        server.handleConsoleInput("stop").join();
        System.exit(0);
    }

    /**
     * Settings (server.properties, written with its defaults when absent): chunk-generation-millis, the
     * time generating one chunk takes; view-distance, in chunks; extra-dimensions, comma-separated ids of
     * further levels, standing for modded dimensions.
     */
    public static DedicatedServer start(Path dir, Consumer<String> console) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("chunk-generation-millis", "10");
        properties.setProperty("view-distance", "10");
        properties.setProperty("extra-dimensions", "");
        Path file = dir.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        } else {
            try (Writer writer = Files.newBufferedWriter(file)) {
                properties.store(writer, "Stand-in dedicated server settings");
            }
        }
        List<Path> modJars = new ArrayList<>();
        if (Files.isDirectory(dir.resolve("mods"))) {
            try (Stream<Path> files = Files.list(dir.resolve("mods"))) {
                files.filter(path -> path.toString().endsWith(".jar")).forEach(modJars::add);
            }
        }
        FMLLoader.loadMods(modJars);
        List<String> dimensionIds = new ArrayList<>(List.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end"));
        for (String id : properties.getProperty("extra-dimensions").split(",")) {
            if (!id.isBlank()) {
                dimensionIds.add(id.trim());
            }
        }
        DedicatedServer server = new DedicatedServer(dir.resolve("world"), dimensionIds,
                Long.parseLong(properties.getProperty("chunk-generation-millis").trim()),
                Integer.parseInt(properties.getProperty("view-distance").trim()), console);
        server.startServer();
        return server;
    }

    /** Completes once the line has run, or for stop once the server has stopped. */
    public CompletableFuture<Void> handleConsoleInput(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                runLine(line);
            } catch (RuntimeException exception) {
                print("Could not run '" + line.trim() + "': " + exception.getMessage());
            } finally {
                done.complete(null);
            }
        });
        return line.trim().equals("stop") ? done.thenCompose(ignored -> stopped) : done;
    }

    private void runLine(String line) {
        if (line.endsWith("\t")) {
            printCompletions(line.substring(0, line.length() - 1));
            return;
        }
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            // This console verb takes the place of /stop, because Commands registers no vanilla
            // commands in this stub.
            case "stop" -> halt();
            // Players join with no connection or login, and 'op' sets level 4 directly instead of
            // through ops.json.
            case "join" -> getPlayerList().placeNewPlayer(new ServerPlayer(this, words[1],
                    words.length > 2 && words[2].equals("op") ? 4 : 0, overworld()));
            case "leave" -> getPlayerList().remove(getPlayerList().getPlayerByName(words[1]));
            case "move" -> getPlayerList().getPlayerByName(words[1]).teleportTo(level(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "respawn" -> getPlayerList().respawn(getPlayerList().getPlayerByName(words[1]));
            case "as" -> commands.performPrefixedCommand(getPlayerList().getPlayerByName(words[1]).createCommandSourceStack(),
                    line.trim().split(" +", 3)[2]);
            case "screen" -> printScreen(getPlayerList().getPlayerByName(words[1]));
            default -> commands.performPrefixedCommand(createCommandSourceStack(), line.trim());
        }
    }

    private ServerLevel level(String id) {
        ResourceLocation location = Objects.requireNonNull(ResourceLocation.tryParse(id), "Invalid dimension id " + id);
        return Objects.requireNonNull(getLevel(ResourceKey.create(Registries.DIMENSION, location)), "No level " + id);
    }

    private void printCompletions(String partial) {
        String input = partial.startsWith("/") ? partial.substring(1) : partial;
        try {
            // Brigadier's dispatcher takes ParseResults here and gives a CompletableFuture of
            // Suggestion objects; in this stub the call takes the text, and getList holds plain
            // strings.
            print(String.join(" ", commands.getDispatcher().getCompletionSuggestions(input, createCommandSourceStack()).getList()));
        } catch (CommandSyntaxException exception) {
            print(exception.getMessage());
        }
    }

    private void printScreen(ServerPlayer player) {
        String name = player.getScoreboardName();
        ClientboundInitializeBorderPacket border = player.connection.border();
        print(border == null ? name + " sees no border" : String.format(Locale.ROOT, "%s sees the border at %.1f, %.1f with diameter %.1f",
                name, border.getNewCenterX(), border.getNewCenterZ(), border.getNewSize()));
        if (player.connection.bossBars.isEmpty()) {
            print(name + " sees no boss bar");
        }
        for (BossEvent bar : player.connection.bossBars) {
            print(String.format(Locale.ROOT, "%s sees the boss bar '%s' at %.1f%% (%s)", name, bar.getName().getString(),
                    bar.getProgress() * 100.0F, bar.getColor()));
        }
    }
}
