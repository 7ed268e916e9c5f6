/*
 * Registers the /odbp command tree with Brigadier and maps each command onto calls to the border
 * manager, the pregeneration manager, saved data and the HUD preference store, then renders the
 * results as styled chat components. register builds the root, gated at permission level 2, and
 * attaches the help pages, the dimension listing, the HUD toggles, and the worldborder and pregen
 * subtrees built by the two builder methods. Dimension arguments pass through one of two
 * resolvers. withLoadedDimension needs a loaded ServerLevel and hands it to a LevelAction.
 * canonicalOrFail only needs a canonical id string, so it also reaches saved jobs for dimensions
 * that are not loaded. Every executor returns 1 on success and 0 on failure, and the broadcast
 * flag on sendSuccess is true only on messages that report a border or pregeneration change.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.border.WorldBorder;

/**
 * Holder of static members only; the private constructor prevents instances, and register is the
 * only non-private method.
 */
final class OdbCommands {
    private OdbCommands() {
    }

    /**
     * The whole tree hangs off one root literal and is registered once at the end. Because the
     * permission requirement sits on the root, a source below level 2 can reach none of the
     * subcommands. Bare /odbp and /odbp help both print the general help.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("odbp")
                .requires(source -> source.hasPermission(2))
                .executes(context -> showHelp(context.getSource()));
        // The help branch's literals mirror the top-level command names, so each command has a
        // focused page under /odbp help <name>.
        root.then(Commands.literal("help")
                .executes(context -> showHelp(context.getSource()))
                .then(Commands.literal("list").executes(context -> showListHelp(context.getSource())))
                .then(Commands.literal("dimensions").executes(context -> showDimensionsHelp(context.getSource())))
                .then(Commands.literal("hud").executes(context -> showHudHelp(context.getSource())))
                .then(Commands.literal("pregen").executes(context -> showPregenHelp(context.getSource())))
                .then(Commands.literal("worldborder").executes(context -> showWorldborderHelp(context.getSource()))));
        // The worldborder and pregen subtrees are built separately because they contain argument
        // nodes and loops over priorities.
        root.then(buildWorldborderCommands());
        root.then(Commands.literal("dimensions").executes(context -> listDimensions(context.getSource())));
        // Shares listWorldBorders with /odbp worldborder list, so both commands print identical
        // output.
        root.then(Commands.literal("list").executes(context -> listWorldBorders(context.getSource())));
        // Bare /odbp hud prints the HUD help. When the caller is a player, showHudHelp also
        // appends that player's current setting.
        root.then(Commands.literal("hud")
                .executes(context -> showHudHelp(context.getSource()))
                .then(Commands.literal("on").executes(context -> setHud(context.getSource(), true)))
                .then(Commands.literal("off").executes(context -> setHud(context.getSource(), false)))
                .then(Commands.literal("status").executes(context -> showHudStatus(context.getSource()))));
        root.then(buildPregenCommands());
        dispatcher.register(root);
    }

    /**
     * Builds the tree worldborder [list | <dimension> [<diameter> | center <x> <z> | remove]].
     * Every dimension-bound executor resolves through withLoadedDimension, so these commands fail
     * for a dimension with no loaded ServerLevel, even if saved border settings exist for it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildWorldborderCommands() {
        LiteralArgumentBuilder<CommandSourceStack> worldborder = Commands.literal("worldborder")
                .executes(context -> showWorldborderHelp(context.getSource()));
        // Brigadier tries a matching literal before an argument sibling, so the input list reaches
        // this branch instead of being parsed as a dimension name.
        worldborder.then(Commands.literal("list").executes(context -> listWorldBorders(context.getSource())));
        // The argument node carries its own executor, so /odbp worldborder <dimension> with
        // nothing after it prints that dimension's status.
        RequiredArgumentBuilder<CommandSourceStack, String> dimension = Commands.argument("dimension", StringArgumentType.word())
                .suggests(OdbCommands::suggestDimensions)
                .executes(context -> withLoadedDimension(context, "dimension", level -> showWorldBorderStatus(context.getSource(), level)));

        // The parser enforces the bounds before the executor runs: 1 up to twice MAX_RADIUS. After
        // setDiameter halves the value, the radius passed on ranges from 0.5 to MAX_RADIUS.
        dimension.then(Commands.argument("diameter", DoubleArgumentType.doubleArg(1.0D, OdbConstants.MAX_RADIUS * 2.0D))
                .executes(context -> withLoadedDimension(context, "dimension",
                        level -> setDiameter(context.getSource(), level, DoubleArgumentType.getDouble(context, "diameter")))));

        // x and z are each limited to plus or minus MAX_CENTER. Both are required, because only
        // the z node has an executor.
        dimension.then(Commands.literal("center")
                .then(Commands.argument("x", DoubleArgumentType.doubleArg(-OdbConstants.MAX_CENTER, OdbConstants.MAX_CENTER))
                        .then(Commands.argument("z", DoubleArgumentType.doubleArg(-OdbConstants.MAX_CENTER, OdbConstants.MAX_CENTER))
                                .executes(context -> withLoadedDimension(context, "dimension",
                                        level -> setCenter(context.getSource(), level,
                                                DoubleArgumentType.getDouble(context, "x"),
                                                DoubleArgumentType.getDouble(context, "z")))))));

        // remove ends ODBP management but leaves the live border as it is; see removeManaged.
        dimension.then(Commands.literal("remove")
                .executes(context -> withLoadedDimension(context, "dimension",
                        level -> removeManaged(context.getSource(), level))));

        worldborder.then(dimension);
        return worldborder;
    }

    /**
     * Builds the tree pregen [list | <dimension> [start [priority] | pause | resume | cancel |
     * status | priority [<priority>]]]. Only start resolves a loaded level. The other actions take
     * a canonical id from canonicalOrFail, so a saved job can be inspected, paused, resumed,
     * cancelled or reprioritised by id alone.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildPregenCommands() {
        LiteralArgumentBuilder<CommandSourceStack> pregen = Commands.literal("pregen")
                .executes(context -> showPregenHelp(context.getSource()));
        pregen.then(Commands.literal("list").executes(context -> listPregenJobs(context.getSource())));

        // Suggestions here are limited to dimensions that have a saved job or border, unlike the
        // worldborder argument.
        RequiredArgumentBuilder<CommandSourceStack, String> dimension = Commands.argument("dimension", StringArgumentType.word())
                .suggests(OdbCommands::suggestPregenDimensions)
                .executes(context -> {
                    // A null id means canonicalOrFail has already sent the failure messages, so
                    // the executor only returns 0. Bare /odbp pregen <dimension> gives the same
                    // output as the status literal.
                    String dimensionId = canonicalOrFail(context.getSource(), StringArgumentType.getString(context, "dimension"));
                    return dimensionId == null ? 0 : showPregenStatus(context.getSource(), dimensionId);
                });

        // start with no priority literal defers to the saved job's priority, or MEDIUM if there is
        // no job.
        LiteralArgumentBuilder<CommandSourceStack> start = Commands.literal("start")
                .executes(context -> withLoadedDimension(context, "dimension",
                        level -> startPregenWithSavedPriority(context.getSource(), level)));
        // The enhanced for gives each iteration its own effectively final priority, so each
        // literal's lambda captures its own value. For example, start high calls startPregen with
        // HIGH.
        for (OdbPregenPriority priority : pregenPriorityCommandOrder()) {
            start.then(Commands.literal(priority.displayName())
                    .executes(context -> withLoadedDimension(context, "dimension",
                            level -> startPregen(context.getSource(), level, priority))));
        }
        dimension.then(start);
        // These four actions share one shape: canonicalise the id, then call a manager method or
        // the status view with it.
        dimension.then(dimensionPregenAction("pause", OdbCommands::pausePregen));
        dimension.then(dimensionPregenAction("resume", OdbCommands::resumePregen));
        dimension.then(dimensionPregenAction("cancel", OdbCommands::cancelPregen));
        dimension.then(dimensionPregenAction("status", OdbCommands::showPregenStatus));
        // priority with no value prints the profile descriptions and changes nothing.
        LiteralArgumentBuilder<CommandSourceStack> priority = Commands.literal("priority")
                .executes(context -> showPregenPriorityHelp(context.getSource()));
        // Same per-iteration capture as the start loop. Each value literal sets exactly that
        // priority on the saved job.
        for (OdbPregenPriority value : pregenPriorityCommandOrder()) {
            priority.then(Commands.literal(value.displayName()).executes(context -> {
                String dimensionId = canonicalOrFail(context.getSource(), StringArgumentType.getString(context, "dimension"));
                return dimensionId == null ? 0 : setPregenPriority(context.getSource(), dimensionId, value);
            }));
        }
        dimension.then(priority);
        pregen.then(dimension);
        return pregen;
    }

    /**
     * Factors out the common id-based action: read the dimension argument, canonicalise it, and
     * run the action only if that worked. The argument name is fixed to dimension, so the returned
     * literal must sit beneath a node with that name.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> dimensionPregenAction(String literal, DimensionAction action) {
        return Commands.literal(literal).executes(context -> {
            String dimensionId = canonicalOrFail(context.getSource(), StringArgumentType.getString(context, "dimension"));
            return dimensionId == null ? 0 : action.run(context.getSource(), dimensionId);
        });
    }

    /**
     * Fixed order from LOW to EXTREME. Only priorities in this list get start and priority
     * literals, and each literal's text is that priority's displayName.
     */
    private static List<OdbPregenPriority> pregenPriorityCommandOrder() {
        return List.of(OdbPregenPriority.LOW, OdbPregenPriority.MEDIUM, OdbPregenPriority.HIGH, OdbPregenPriority.EXTREME);
    }

    /**
     * Converts vanilla-style diameter input into the radius the border manager stores. For
     * example, 80000 becomes 40000 and 5000 becomes 2500; the minimum diameter of 1 gives 0.5.
     */
    private static int setDiameter(CommandSourceStack source, ServerLevel level, double diameter) {
        return setBorderRadius(source, level, diameter / 2.0D);
    }

    /**
     * Writes the radius, then re-reads the stored settings for the report, so the center, diameter
     * and radius shown are the saved values rather than the raw argument. The boolean returned by
     * setRadius decides whether the pregeneration-cleared notice follows.
     */
    private static int setBorderRadius(CommandSourceStack source, ServerLevel level, double radius) {
        boolean invalidated = OdbBorderManager.setRadius(level, radius);
        // orElseThrow assumes managed settings exist right after setRadius. An empty Optional here
        // would throw NoSuchElementException and fail the command.
        OdbSavedData.BorderSettings settings = OdbBorderManager.getManagedSettings(source.getServer(), level).orElseThrow();
        String id = OdbBorderManager.dimensionId(level);

        // Only the headline is broadcast to other operators and logged. The detail line goes to
        // the caller alone.
        source.sendSuccess(() -> Component.literal("ODBP world border set for ").withStyle(ChatFormatting.GOLD)
                .append(OdbText.dimension(id)), true);
        // The diameter is recomputed as twice the stored radius, so a radius of 2500 prints as
        // Diameter: 5,000 | Radius: 2,500.
        source.sendSuccess(() -> OdbText.label("Center: ")
                .append(Component.literal(format(settings.centerX()) + ", " + format(settings.centerZ()))
                        .withStyle(ChatFormatting.AQUA))
                .append(OdbText.label(" | Diameter: "))
                .append(Component.literal(format(settings.radius() * 2.0D)).withStyle(ChatFormatting.GOLD))
                .append(OdbText.label(" | Radius: "))
                .append(Component.literal(format(settings.radius())).withStyle(ChatFormatting.GREEN)), false);
        if (invalidated) {
            sendPregenInvalidated(source);
        }
        return 1;
    }

    /**
     * An empty Optional is reported as "not managed", so a center can only be moved after a
     * diameter has been set. A present value says whether the saved pregeneration job was cleared.
     */
    private static int setCenter(CommandSourceStack source, ServerLevel level, double x, double z) {
        String id = OdbBorderManager.dimensionId(level);
        Optional<Boolean> result = OdbBorderManager.setCenter(level, x, z);
        if (result.isEmpty()) {
            source.sendFailure(Component.literal("ODBP is not managing " + id + ". Use /odbp worldborder <dimension> <diameter> first."));
            return 0;
        }
        // Echoes the requested x and z instead of re-reading stored settings, unlike
        // setBorderRadius.
        source.sendSuccess(() -> Component.literal("ODBP center changed for ").withStyle(ChatFormatting.GOLD)
                .append(OdbText.dimension(id))
                .append(Component.literal(" to ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(format(x) + ", " + format(z)).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(".").withStyle(ChatFormatting.WHITE)), true);
        if (result.get()) {
            sendPregenInvalidated(source);
        }
        return 1;
    }

    /**
     * Prints the saved ODBP settings and the live WorldBorder side by side, since they can differ;
     * for example, remove leaves the runtime border in place. An unmanaged dimension still gets a
     * report, with NO in the managed part and the runtime values below.
     */
    private static int showWorldBorderStatus(CommandSourceStack source, ServerLevel level) {
        MinecraftServer server = source.getServer();
        String id = OdbBorderManager.dimensionId(level);
        Optional<OdbSavedData.BorderSettings> managed = OdbBorderManager.getManagedSettings(server, level);
        WorldBorder runtime = level.getWorldBorder();

        source.sendSuccess(() -> Component.literal("--- ODBP World Border: ").withStyle(ChatFormatting.GOLD)
                .append(OdbText.dimension(id))
                .append(Component.literal(" ---").withStyle(ChatFormatting.GOLD)), false);
        if (managed.isPresent()) {
            OdbSavedData.BorderSettings settings = managed.get();
            source.sendSuccess(() -> OdbText.label("Managed: ")
                    .append(Component.literal("YES").withStyle(ChatFormatting.GREEN))
                    .append(OdbText.label(" | Diameter: "))
                    .append(Component.literal(format(settings.radius() * 2.0D)).withStyle(ChatFormatting.GOLD))
                    .append(OdbText.label(" | Radius: "))
                    .append(Component.literal(format(settings.radius())).withStyle(ChatFormatting.GREEN))
                    .append(OdbText.label(" | Center: "))
                    .append(Component.literal(format(settings.centerX()) + ", " + format(settings.centerZ()))
                            .withStyle(ChatFormatting.AQUA)), false);
        } else {
            source.sendSuccess(() -> OdbText.label("Managed: ")
                    .append(Component.literal("NO").withStyle(ChatFormatting.RED)), false);
        }
        // WorldBorder.getSize is a diameter, so the runtime radius shown is half of it.
        source.sendSuccess(() -> OdbText.label("Runtime diameter: ")
                .append(Component.literal(format(runtime.getSize())).withStyle(ChatFormatting.WHITE))
                .append(OdbText.label(" | Runtime radius: "))
                .append(Component.literal(format(runtime.getSize() / 2.0D)).withStyle(ChatFormatting.WHITE))
                .append(OdbText.label(" | Runtime center: "))
                .append(Component.literal(format(runtime.getCenterX()) + ", " + format(runtime.getCenterZ()))
                        .withStyle(ChatFormatting.AQUA)), false);
        return 1;
    }

    private static int listWorldBorders(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        Map<String, OdbSavedData.BorderSettings> borders = OdbSavedData.get(server).getAllBorders();
        // Takes the union of saved borders and loaded levels, with the set removing duplicates. A
        // saved border for an unloaded dimension still gets a line, and a loaded dimension without
        // settings is listed as not managed. A dimension that is neither saved nor loaded never
        // appears.
        Set<String> dimensionIds = new HashSet<>(borders.keySet());
        for (ServerLevel level : server.getAllLevels()) {
            dimensionIds.add(OdbBorderManager.dimensionId(level));
        }

        source.sendSuccess(() -> Component.literal("--- ODBP World Borders ---").withStyle(ChatFormatting.GOLD), false);
        // Sorting puts the three vanilla dimensions first in a fixed order, then all other ids
        // alphabetically.
        dimensionIds.stream()
                .sorted(OdbCommands::compareWorldBorderDimensionIds)
                .forEach(id -> {
                    ChatFormatting color = worldBorderListColor(id);
                    String display = worldBorderDisplayName(id);
                    OdbSavedData.BorderSettings settings = borders.get(id);
                    // line is assigned exactly once in each branch, which keeps it effectively
                    // final for the sendSuccess lambda below.
                    MutableComponent line;
                    if (settings == null) {
                        line = Component.literal(display).withStyle(color)
                                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                                .append(Component.literal("Not managed yet").withStyle(ChatFormatting.RED));
                    } else {
                        line = Component.literal(display + " | Diameter: " + format(settings.radius() * 2.0D)
                                + " | Radius: " + format(settings.radius())
                                + " | Center: " + format(settings.centerX()) + ", " + format(settings.centerZ()))
                                .withStyle(color);
                        // Only managed entries need a load check. An unmanaged entry can only have
                        // come from the loaded-level loop, so it is loaded by construction.
                        if (OdbBorderManager.resolveLevel(server, id).isEmpty()) {
                            line.append(Component.literal(" | NOT LOADED").withStyle(ChatFormatting.DARK_GRAY));
                        }
                    }
                    source.sendSuccess(() -> line, false);
                });
        return 1;
    }

    /**
     * Orders by rank first, then by String.compareTo. For example, minecraft:the_end (rank 2)
     * sorts before any modded id (rank 3), and modded ids b:x and a:y fall back to string order,
     * giving a:y first.
     */
    private static int compareWorldBorderDimensionIds(String a, String b) {
        int rankA = worldBorderDimensionRank(a);
        int rankB = worldBorderDimensionRank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        return a.compareTo(b);
    }

    /**
     * Exact, case-sensitive matches on the vanilla ids. Anything else, including modded ids,
     * shares rank 3.
     */
    private static int worldBorderDimensionRank(String id) {
        return switch (id) {
            case "minecraft:overworld" -> 0;
            case "minecraft:the_nether" -> 1;
            case "minecraft:the_end" -> 2;
            default -> 3;
        };
    }

    /**
     * Friendly names exist only for the three vanilla ids. Every other id is shown raw.
     */
    private static String worldBorderDisplayName(String id) {
        return switch (id) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> id;
        };
    }

    /**
     * Colors match the ones used for the aliases in the general help and in listDimensions.
     * Non-vanilla ids are yellow.
     */
    private static ChatFormatting worldBorderListColor(String id) {
        return switch (id) {
            case "minecraft:overworld" -> ChatFormatting.GREEN;
            case "minecraft:the_nether" -> ChatFormatting.RED;
            case "minecraft:the_end" -> ChatFormatting.LIGHT_PURPLE;
            default -> ChatFormatting.YELLOW;
        };
    }

    /**
     * Stops management without touching the live border. It returns 0 when the dimension was not
     * managed.
     */
    private static int removeManaged(CommandSourceStack source, ServerLevel level) {
        String id = OdbBorderManager.dimensionId(level);
        // Read before stopManaging runs, so the notice depends on whether a job existed before the
        // removal.
        boolean hadPregen = OdbPregenSavedData.get(source.getServer()).getJob(id).isPresent();
        boolean removed = OdbBorderManager.stopManaging(source.getServer(), level);
        // A false return is reported as "not managing", and no invalidation notice is sent in that
        // case.
        if (!removed) {
            source.sendFailure(Component.literal("ODBP is not currently managing " + id + "."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("ODBP stopped managing ").withStyle(ChatFormatting.RED)
                        .append(OdbText.dimension(id))
                        .append(Component.literal(". The current runtime border was left unchanged.")
                                .withStyle(ChatFormatting.WHITE)),
                true);
        if (hadPregen) {
            sendPregenInvalidated(source);
        }
        return 1;
    }

    /**
     * A saved job supplies its own priority whatever its state; with no saved job, MEDIUM is used.
     * For example, a saved job at HIGH makes plain start request HIGH.
     */
    private static int startPregenWithSavedPriority(CommandSourceStack source, ServerLevel level) {
        String dimensionId = OdbBorderManager.dimensionId(level);
        OdbPregenPriority priority = OdbPregenSavedData.get(source.getServer())
                .getJob(dimensionId)
                .map(job -> job.priority)
                .orElse(OdbPregenPriority.MEDIUM);
        return startPregen(source, level, priority);
    }

    /**
     * All start validation lives in OdbPregenManager.start, and its failure message is shown word
     * for word. On success, the returned job supplies the dimension id and the target chunk count
     * for the report.
     */
    private static int startPregen(CommandSourceStack source, ServerLevel level, OdbPregenPriority priority) {
        OdbPregenManager.StartResult result = OdbPregenManager.start(source.getServer(), level, priority);
        if (!result.success()) {
            source.sendFailure(Component.literal(result.message()));
            return 0;
        }

        OdbPregenJob job = result.job();
        source.sendSuccess(() -> Component.literal("ODBP pregeneration started for ").withStyle(ChatFormatting.GOLD)
                .append(OdbText.dimension(job.dimensionId))
                .append(Component.literal(" at ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(priority.displayName().toUpperCase(Locale.ROOT))
                        .withStyle(OdbText.priorityColor(priority)))
                .append(Component.literal(" priority.").withStyle(ChatFormatting.WHITE)), true);
        // totalChunks is the job's target count, formatted with grouping, e.g. 1,234,567.
        source.sendSuccess(() -> OdbText.label("Target: ")
                .append(Component.literal(formatLong(job.totalChunks)).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" chunks inside the configured ODBP border.").withStyle(ChatFormatting.GRAY)), false);
        return 1;
    }

    /**
     * Thin wrappers that pass the manager's result through sendAction, so all three report
     * outcomes the same way.
     */
    private static int pausePregen(CommandSourceStack source, String dimensionId) {
        return sendAction(source, OdbPregenManager.pause(source.getServer(), dimensionId));
    }

    private static int resumePregen(CommandSourceStack source, String dimensionId) {
        return sendAction(source, OdbPregenManager.resume(source.getServer(), dimensionId));
    }

    private static int cancelPregen(CommandSourceStack source, String dimensionId) {
        return sendAction(source, OdbPregenManager.cancel(source.getServer(), dimensionId));
    }

    /**
     * Changes the saved job's priority through the manager. The confirmation shows the requested
     * priority, not a value read back from the job.
     */
    private static int setPregenPriority(CommandSourceStack source, String dimensionId, OdbPregenPriority priority) {
        OdbPregenManager.ActionResult result = OdbPregenManager.setPriority(source.getServer(), dimensionId, priority);
        if (!result.success()) {
            source.sendFailure(Component.literal(result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Pregeneration priority for ").withStyle(ChatFormatting.WHITE)
                .append(OdbText.dimension(dimensionId))
                .append(Component.literal(" set to ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(priority.displayName().toUpperCase(Locale.ROOT))
                        .withStyle(OdbText.priorityColor(priority)))
                .append(Component.literal(".").withStyle(ChatFormatting.WHITE)), true);
        return 1;
    }

    /**
     * Both the success and the failure text come from the manager. Only success is broadcast, in
     * green.
     */
    private static int sendAction(CommandSourceStack source, OdbPregenManager.ActionResult result) {
        if (!result.success()) {
            source.sendFailure(Component.literal(result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(result.message()).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * Reads jobs straight from saved data, so jobs for unloaded dimensions appear too. An empty
     * map still counts as success and returns 1 after a placeholder line.
     */
    private static int listPregenJobs(CommandSourceStack source) {
        Map<String, OdbPregenJob> jobs = OdbPregenSavedData.get(source.getServer()).getAllJobs();
        source.sendSuccess(() -> Component.literal("--- ODBP Pregeneration Jobs ---").withStyle(ChatFormatting.GOLD), false);
        if (jobs.isEmpty()) {
            source.sendSuccess(() -> Component.literal("No saved pregeneration jobs.").withStyle(ChatFormatting.GRAY), false);
            return 1;
        }

        // Uses the same rank-then-alphabetical order as the world-border list.
        jobs.entrySet().stream()
                .sorted((a, b) -> compareWorldBorderDimensionIds(a.getKey(), b.getKey()))
                .forEach(entry -> {
                    OdbPregenJob job = entry.getValue();
                    // The percentage is computed once per job and drives both the text and its
                    // color.
                    double percent = job.percentComplete();
                    MutableComponent line = OdbText.dimension(entry.getKey())
                            .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                            .append(Component.literal(job.state.displayName().toUpperCase(Locale.ROOT))
                                    .withStyle(OdbText.stateColor(job.state)))
                            .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                            .append(Component.literal(job.priority.displayName().toUpperCase(Locale.ROOT))
                                    .withStyle(OdbText.priorityColor(job.priority)))
                            .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                            .append(Component.literal(formatPercent(percent))
                                    .withStyle(OdbText.progressColor(percent)))
                            .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                            .append(Component.literal(formatLong(job.processed) + " / " + formatLong(job.totalChunks))
                                    .withStyle(ChatFormatting.WHITE));
                    source.sendSuccess(() -> line, false);
                });
        source.sendSuccess(() -> Component.literal("Use /odbp pregen <dimension> for that job's detailed status.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Returns 0 when the manager has no status for the id. Sections print in a fixed order:
     * header, state and priority, counters, traversal, live scheduler metrics only while work is
     * active, and finally the last committed chunk.
     */
    private static int showPregenStatus(CommandSourceStack source, String dimensionId) {
        Optional<OdbPregenManager.Status> optional = OdbPregenManager.status(source.getServer(), dimensionId);
        if (optional.isEmpty()) {
            source.sendFailure(Component.literal("No saved ODBP pregeneration job exists for " + dimensionId + "."));
            return 0;
        }

        OdbPregenManager.Status status = optional.get();
        OdbPregenJob job = status.job();
        double percent = job.percentComplete();
        source.sendSuccess(() -> Component.literal("--- ODBP Pregeneration: ").withStyle(ChatFormatting.GOLD)
                .append(OdbText.dimension(dimensionId))
                .append(Component.literal(" ---").withStyle(ChatFormatting.GOLD)), false);
        source.sendSuccess(() -> OdbText.label("State: ")
                .append(Component.literal(job.state.displayName().toUpperCase(Locale.ROOT))
                        .withStyle(OdbText.stateColor(job.state)))
                .append(OdbText.label(" | Priority: "))
                .append(Component.literal(job.priority.displayName().toUpperCase(Locale.ROOT))
                        .withStyle(OdbText.priorityColor(job.priority)))
                .append(OdbText.label(" | Progress: "))
                .append(Component.literal(formatPercent(percent))
                        .withStyle(OdbText.progressColor(percent))), false);
        // Each counter and its label share one color from OdbText, matching the legend in
        // showPregenHelp.
        source.sendSuccess(() -> Component.literal("Processed: ").withStyle(OdbText.processedColor())
                .append(Component.literal(formatLong(job.processed) + " / " + formatLong(job.totalChunks))
                        .withStyle(OdbText.processedColor()))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("Generated: ").withStyle(OdbText.generatedColor()))
                .append(Component.literal(formatLong(job.generated)).withStyle(OdbText.generatedColor()))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("Existing: ").withStyle(OdbText.existingColor()))
                .append(Component.literal(formatLong(job.skippedExisting)).withStyle(OdbText.existingColor()))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("Failed: ").withStyle(OdbText.failedColor()))
                .append(Component.literal(formatLong(job.failed)).withStyle(OdbText.failedColor())), false);
        // CENTER_SPIRAL is highlighted in aqua; any other traversal is shown in gray.
        source.sendSuccess(() -> OdbText.label("Traversal: ")
                .append(Component.literal(job.traversal.displayName())
                        .withStyle(job.traversal == OdbPregenTraversal.CENTER_SPIRAL
                                ? ChatFormatting.AQUA : ChatFormatting.GRAY)), false);

        // Live metrics appear when the job is RUNNING or when requests are still in flight, e.g. a
        // paused job that still has in-flight requests. A PAUSED job with nothing in flight gets
        // the persistence note instead, and other states print neither.
        if (job.state == OdbPregenState.RUNNING || status.inFlight() > 0) {
            source.sendSuccess(() -> Component.literal("Chunk Rates (chunks/sec)").withStyle(ChatFormatting.GOLD), false);
            // Rate windows print in the order 30s, 1s, 5m, then the whole session, each through
            // chunkRateLine.
            source.sendSuccess(() -> chunkRateLine("30s", status.processedCps30(), status.generatedCps30(),
                    status.existingCps30(), status.failedCps30()), false);
            source.sendSuccess(() -> chunkRateLine("1s", status.processedCps1(), status.generatedCps1(),
                    status.existingCps1(), status.failedCps1()), false);
            source.sendSuccess(() -> chunkRateLine("5m", status.processedCps5m(), status.generatedCps5m(),
                    status.existingCps5m(), status.failedCps5m()), false);
            source.sendSuccess(() -> chunkRateLine("Session", status.processedCpsSession(), status.generatedCpsSession(),
                    status.existingCpsSession(), status.failedCpsSession()), false);
            // windowUsed/targetWindow counts concurrent requests, not a rate. The effective cap is
            // shown next to the priority's maximumWindow so the two ceilings can be compared.
            source.sendSuccess(() -> OdbText.label("Performance: Rolling MSPT ")
                    .append(Component.literal(String.format(Locale.ROOT, "%.1f", status.mspt())).withStyle(ChatFormatting.WHITE))
                    .append(OdbText.label(" | Window: "))
                    .append(Component.literal(status.windowUsed() + "/" + status.targetWindow()).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" (effective cap " + status.effectiveWindowCeiling()
                            + ", profile ceiling " + job.priority.maximumWindow() + ")").withStyle(ChatFormatting.GRAY))
                    .append(OdbText.label(" | ETA: "))
                    .append(Component.literal(formatEta(status.etaSeconds())).withStyle(ChatFormatting.WHITE)), false);
            // The commit backlog is shown with OdbConstants.MAX_COMMIT_BACKLOG as its soft limit,
            // next to the peak backlog reached this run.
            source.sendSuccess(() -> OdbText.label("Scheduler: ")
                    .append(Component.literal(formatLong(status.inFlight())).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" in-flight").withStyle(ChatFormatting.GRAY))
                    .append(OdbText.label(" | Commit wait: "))
                    .append(Component.literal(formatLong(status.completionBacklog())).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" (soft limit " + formatLong(OdbConstants.MAX_COMMIT_BACKLOG) + ")")
                            .withStyle(ChatFormatting.GRAY))
                    .append(OdbText.label(" | Max wait this run: "))
                    .append(Component.literal(formatLong(status.maxCompletionBacklog())).withStyle(ChatFormatting.WHITE))
                    .append(OdbText.label(" | FULL-cache hits: "))
                    .append(Component.literal(formatLong(status.sessionCacheHits())).withStyle(ChatFormatting.AQUA)), false);
            source.sendSuccess(() -> OdbText.label("Completion latency 30s: ")
                    .append(Component.literal(String.format(Locale.ROOT, "avg %.1f ms | max %.1f ms",
                                    status.latencyAverage30Ms(), status.latencyMax30Ms()))
                            .withStyle(ChatFormatting.WHITE)), false);

            // Player count, recent travel and short-window MSPT are shown only for LOW jobs.
            if (job.priority == OdbPregenPriority.LOW) {
                source.sendSuccess(() -> OdbText.label("LOW adaptive: ")
                        .append(Component.literal("players " + status.playerCount()).withStyle(ChatFormatting.WHITE))
                        .append(OdbText.label(" | recent chunk travel: "))
                        .append(Component.literal(status.recentPlayerTravel() ? "YES" : "NO")
                                .withStyle(status.recentPlayerTravel() ? ChatFormatting.YELLOW : ChatFormatting.GREEN))
                        .append(OdbText.label(" | 1s MSPT avg/max: "))
                        .append(Component.literal(String.format(Locale.ROOT, "%.1f / %.1f",
                                        status.recentMspt(), status.recentMaxMspt()))
                                .withStyle(ChatFormatting.WHITE)), false);
            }
        } else if (job.state == OdbPregenState.PAUSED) {
            source.sendSuccess(() -> Component.literal("Paused progress is persistent. ODBP will not auto-resume this job after a restart.")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
        // A processed count of zero means no chunk has been committed yet, so lastChunkX and
        // lastChunkZ are not shown.
        if (job.processed > 0) {
            source.sendSuccess(() -> OdbText.label("Last committed chunk: ")
                    .append(Component.literal(job.lastChunkX + ", " + job.lastChunkZ)
                            .withStyle(ChatFormatting.DARK_AQUA)), false);
        }
        return 1;
    }

    /**
     * Builds one rate row with one decimal place per figure. For example, window 30s with rates
     * 12.34, 10, 2.3 and 0 renders as 30s: Processed 12.3/s | Generated 10.0/s | Existing 2.3/s |
     * Failed 0.0/s.
     */
    private static MutableComponent chunkRateLine(String window, double processed, double generated,
                                                  double existing, double failed) {
        return Component.literal(window + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.format(Locale.ROOT, "Processed %.1f/s", processed))
                        .withStyle(OdbText.processedColor()))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(String.format(Locale.ROOT, "Generated %.1f/s", generated))
                        .withStyle(OdbText.generatedColor()))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(String.format(Locale.ROOT, "Existing %.1f/s", existing))
                        .withStyle(OdbText.existingColor()))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(String.format(Locale.ROOT, "Failed %.1f/s", failed))
                        .withStyle(OdbText.failedColor()));
    }

    /**
     * General help. Apart from helpLine, every line is fixed text, and nothing is broadcast.
     */
    private static int showHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("=== Ofon's Dimensional Borders & Pregeneration ===")
                .withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("World borders use vanilla-style DIAMETER input. ODBP always shows both diameter and radius after changes.")
                .withStyle(ChatFormatting.WHITE), false);
        // The worked example pairs a diameter of 80,000 with a radius of 40,000, matching the
        // halving in setDiameter.
        source.sendSuccess(() -> OdbText.command("/odbp worldborder overworld 80000")
                .append(Component.literal("  <- 80,000 diameter / 40,000 radius")
                        .withStyle(ChatFormatting.GRAY)), false);
        source.sendSuccess(() -> OdbText.command("/odbp pregen overworld start medium")
                .append(Component.literal("  <- explicitly start pregeneration")
                        .withStyle(ChatFormatting.GRAY)), false);
        helpLine(source, "/odbp worldborder ...", "View, set, center, remove, or list ODBP world borders.");
        helpLine(source, "/odbp list", "Show the same all-dimension world-border overview as /odbp worldborder list.");
        helpLine(source, "/odbp dimensions", "Show friendly dimension names and loaded modded dimension IDs.");
        helpLine(source, "/odbp hud <on|off|status>", "Per-admin pregeneration boss-bar display; defaults ON for OPs.");
        helpLine(source, "/odbp pregen ...", "Explicitly pregenerate a configured ODBP border.");
        source.sendSuccess(() -> Component.literal("Use: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("overworld").withStyle(ChatFormatting.GREEN))
                .append(Component.literal(", ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("nether").withStyle(ChatFormatting.RED))
                .append(Component.literal(", ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("end").withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(", or ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("here").withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" for vanilla/current dimensions.").withStyle(ChatFormatting.GRAY)), false);
        source.sendSuccess(() -> Component.literal("For modded dimensions, use the full resource ID shown by /odbp dimensions (example: modid:dimension_name).")
                .withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal("Use /odbp help worldborder or /odbp help pregen for focused command help.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Fixed text for the worldborder commands. The example diameter of 5,000 matches a radius of
     * 2,500.
     */
    private static int showWorldborderHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("=== ODBP World Borders ===").withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("ODBP follows vanilla /worldborder convention: the size you enter is DIAMETER, not radius.")
                .withStyle(ChatFormatting.YELLOW), false);
        helpLine(source, "/odbp worldborder <dimension> <diameter>", "Create or resize that dimension's managed world border.");
        helpLine(source, "/odbp worldborder <dimension>", "Show that dimension's world-border settings.");
        helpLine(source, "/odbp worldborder <dimension> center <x> <z>", "Move that dimension's managed world-border center.");
        helpLine(source, "/odbp worldborder <dimension> remove", "Stop ODBP management for that dimension; current live border remains unchanged.");
        helpLine(source, "/odbp worldborder list", "List every loaded dimension; managed borders show diameter/radius/center and unmanaged dimensions are clearly labeled.");
        source.sendSuccess(() -> OdbText.command("/odbp worldborder end 5000")
                .append(Component.literal("  <- End diameter 5,000 / radius 2,500")
                        .withStyle(ChatFormatting.GRAY)), false);
        source.sendSuccess(() -> OdbText.command("/odbp worldborder end center 0 0"), false);
        source.sendSuccess(() -> Component.literal("Changing border size or center clears that dimension's saved pregeneration job for safety.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Fixed text. The listing itself is produced by listWorldBorders.
     */
    private static int showListHelp(CommandSourceStack source) {
        source.sendSuccess(() -> OdbText.command("/odbp list"), false);
        source.sendSuccess(() -> Component.literal("Shows the exact same all-dimension world-border overview as /odbp worldborder list.")
                .withStyle(ChatFormatting.WHITE), false);
        source.sendSuccess(() -> Component.literal("Managed dimensions show diameter, radius, and center. Unmanaged dimensions are labeled Not managed yet.")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /**
     * Fixed text. The live listing comes from listDimensions.
     */
    private static int showDimensionsHelp(CommandSourceStack source) {
        source.sendSuccess(() -> OdbText.command("/odbp dimensions"), false);
        source.sendSuccess(() -> Component.literal("Shows the friendly vanilla names and full IDs of loaded modded dimensions that ODBP can target.")
                .withStyle(ChatFormatting.WHITE), false);
        return 1;
    }

    /**
     * Fixed text for the pregen commands and the chunk-counter legend. The legend uses the same
     * OdbText colors as showPregenStatus, and the numeric priority ceilings are left to
     * showPregenPriorityHelp.
     */
    private static int showPregenHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("=== ODBP Pregeneration ===").withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("Pregeneration NEVER starts automatically. The target is the dimension's already-configured ODBP border.")
                .withStyle(ChatFormatting.YELLOW), false);
        helpLine(source, "/odbp pregen list", "List all saved dimension pregeneration jobs and their current states.");
        helpLine(source, "/odbp pregen <dimension>", "Show that dimension job's detailed status.");
        helpLine(source, "/odbp pregen <dimension> start [low|medium|high|extreme]", "Start explicitly. Without a priority, reuse that dimension's saved job priority when available; otherwise use MEDIUM. An ODBP border must already exist.");
        helpLine(source, "/odbp pregen <dimension> pause", "Stop submitting new chunks and safely drain in-flight work.");
        helpLine(source, "/odbp pregen <dimension> resume", "Continue a paused persistent dimension job.");
        helpLine(source, "/odbp pregen <dimension> cancel", "Forget that dimension job; already-generated chunks remain.");
        helpLine(source, "/odbp pregen <dimension> status", "Show detailed progress, chunk rates, MSPT, adaptive work window, ETA, and job counts.");
        helpLine(source, "/odbp pregen <dimension> priority <low|medium|high|extreme>", "Change priority without restarting the job.");
        source.sendSuccess(() -> Component.literal("=== Pregeneration Behavior ===").withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("Pregeneration proceeds center-out from the configured world-border center.")
                .withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal("Multiple dimension jobs are saved independently; only one may actively generate globally at a time.")
                .withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal("Pause one dimension and resume another to swap pregeneration work without losing progress.")
                .withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal("After a server or singleplayer-world restart, unfinished pregeneration jobs remain PAUSED until explicitly resumed.")
                .withStyle(ChatFormatting.RED), false);
        source.sendSuccess(() -> Component.literal("For safest progress handling, pause an active pregeneration job before force-closing or abruptly terminating the server/game when practical.")
                .withStyle(ChatFormatting.RED), false);
        source.sendSuccess(() -> Component.literal("Normal /stop shutdown and normal Save and Quit are safe.")
                .withStyle(ChatFormatting.GREEN), false);
        source.sendSuccess(() -> Component.literal("=== Chunk Statistics ===").withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("Processed").withStyle(OdbText.processedColor())
                .append(Component.literal(" = the total number of chunk positions ODBP has finished handling. Every processed chunk is classified as Generated, Existing, or Failed.")
                        .withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("Generated").withStyle(OdbText.generatedColor())
                .append(Component.literal(" = chunks ODBP had to generate to FULL status because they were not already fully generated.")
                        .withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("Existing").withStyle(OdbText.existingColor())
                .append(Component.literal(" = chunks that were already fully generated (FULL) when ODBP reached them, so ODBP could skip generating them again.")
                        .withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("Failed").withStyle(OdbText.failedColor())
                .append(Component.literal(" = chunks ODBP attempted to generate but could not successfully complete because Minecraft, world generation, or another mod returned an error. A failed chunk does not necessarily mean corruption; check the server log for the underlying error.")
                        .withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("Processed").withStyle(OdbText.processedColor())
                .append(Component.literal(" = ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal("Generated").withStyle(OdbText.generatedColor()))
                .append(Component.literal(" + ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal("Existing").withStyle(OdbText.existingColor()))
                .append(Component.literal(" + ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal("Failed").withStyle(OdbText.failedColor())), false);
        source.sendSuccess(() -> Component.literal("Window note: a value such as 8/8 means eight concurrent chunk-FULL requests are active out of a current target of eight; it is not chunks per second.")
                .withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("Use ").withStyle(ChatFormatting.GRAY)
                .append(OdbText.command("/odbp pregen <dimension> priority"))
                .append(Component.literal(" for the LOW / MEDIUM / HIGH / EXTREME guardrails and ceilings.")
                        .withStyle(ChatFormatting.GRAY)), false);
        source.sendSuccess(() -> OdbText.command("/odbp hud off")
                .append(Component.literal("  <- hide your personal pregeneration boss bar")
                        .withStyle(ChatFormatting.GRAY)), false);
        return 1;
    }

    /**
     * Ceilings come from each priority's maximumWindow, so they follow the enum's values. The LOW
     * caps of 16 and 8 and the 1-4 range are fixed literals in the text.
     */
    private static int showPregenPriorityHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("=== ODBP Pregeneration Priorities ===").withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("LOW").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(": gameplay-first adaptive profile; profile ceiling "
                                + OdbPregenPriority.LOW.maximumWindow()
                                + ". With players online it normally caps at 16, and recent player chunk travel caps it at 8; severe tick pressure can drive it toward 1-4.")
                        .withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("MEDIUM").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(": default balanced adaptive profile; ceiling "
                                + OdbPregenPriority.MEDIUM.maximumWindow() + ". Uses spare tick/MSPT headroom when available.")
                        .withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("HIGH").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(": performance-first profile; ceiling "
                                + OdbPregenPriority.HIGH.maximumWindow()
                                + ". Normally runs near its ceiling and backs off only under meaningful sustained pressure.")
                        .withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("EXTREME").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
                .append(Component.literal(": maximum-throughput/off-hours profile; ceiling "
                                + OdbPregenPriority.EXTREME.maximumWindow() + ". Ignores ordinary load and keeps only severe emergency backstops.")
                        .withStyle(ChatFormatting.WHITE)), false);
        source.sendSuccess(() -> Component.literal("The ceiling is concurrent chunk-FULL work, not chunks per second. Actual generation speed depends on CPU, C2ME, storage, worldgen complexity, and other server work.")
                .withStyle(ChatFormatting.GRAY), false);
        source.sendSuccess(() -> Component.literal("LOW yields completed-request vacancies until the next server-tick scheduler pass instead of immediately refilling them.")
                .withStyle(ChatFormatting.AQUA), false);
        return 1;
    }

    /**
     * From a player it ends with the status line and returns that result. From console or another
     * non-player source it returns 1 after the help alone, avoiding the per-player failure in
     * showHudStatus.
     */
    private static int showHudHelp(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("=== ODBP Admin HUD ===").withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("The pregeneration boss bar defaults ON for in-game players with permission level 2 (OP).")
                .withStyle(ChatFormatting.WHITE), false);
        helpLine(source, "/odbp hud on", "Show your personal ODBP pregeneration boss bar.");
        helpLine(source, "/odbp hud off", "Hide your personal ODBP pregeneration boss bar.");
        helpLine(source, "/odbp hud status", "Show whether your personal HUD preference is on or off.");
        source.sendSuccess(() -> Component.literal("HUD preferences persist across reconnects/restarts and do not affect other admins.")
                .withStyle(ChatFormatting.AQUA), false);
        if (source.getEntity() instanceof ServerPlayer) {
            return showHudStatus(source);
        }
        return 1;
    }

    /**
     * The preference is stored per player through OdbPregenHud, so a non-player source gets a
     * failure and 0. It is not broadcast, because the change concerns only the caller.
     */
    private static int setHud(CommandSourceStack source, boolean enabled) {
        if (source.getEntity() instanceof ServerPlayer player) {
            OdbPregenHud.setEnabled(player, enabled);
            source.sendSuccess(() -> Component.literal("ODBP pregeneration HUD: ")
                    .append(Component.literal(enabled ? "ON" : "OFF")
                            .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED))
                    .append(Component.literal(enabled ? ". It will appear while ODBP pregeneration is active." : ". Your preference is saved and other admins are unaffected.")
                            .withStyle(ChatFormatting.WHITE)), false);
            return 1;
        }
        source.sendFailure(Component.literal("ODBP HUD preferences are per-player. Run this command in-game as an OP."));
        return 0;
    }

    /**
     * Reads the caller's stored preference. Non-player sources get the same failure as setHud.
     */
    private static int showHudStatus(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            boolean enabled = OdbPregenHud.isEnabled(player);
            source.sendSuccess(() -> OdbText.label("Your ODBP pregeneration HUD: ")
                    .append(Component.literal(enabled ? "ON" : "OFF")
                            .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED)), false);
            return 1;
        }
        source.sendFailure(Component.literal("ODBP HUD preferences are per-player. Run this command in-game as an OP."));
        return 0;
    }

    /**
     * Prints the alias table (here, overworld, nether, end), then loaded non-vanilla ids in the
     * order getAllLevels returns them. The here line resolves to the dimension of the command
     * source's level.
     */
    private static int listDimensions(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        String current = OdbBorderManager.dimensionId(source.getLevel());
        source.sendSuccess(() -> Component.literal("--- ODBP Dimension Names ---").withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> Component.literal("here").withStyle(ChatFormatting.AQUA)
                .append(Component.literal(" -> current command dimension: ").withStyle(ChatFormatting.GRAY))
                .append(OdbText.dimension(current)), false);
        source.sendSuccess(() -> Component.literal("overworld").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(" -> minecraft:overworld").withStyle(ChatFormatting.DARK_GREEN)), false);
        source.sendSuccess(() -> Component.literal("nether").withStyle(ChatFormatting.RED)
                .append(Component.literal(" -> minecraft:the_nether").withStyle(ChatFormatting.DARK_RED)), false);
        source.sendSuccess(() -> Component.literal("end").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(" -> minecraft:the_end").withStyle(ChatFormatting.DARK_PURPLE)), false);
        // The "Loaded modded dimensions" header is printed once, just before the first non-vanilla
        // id. If none is found, the fallback line is printed instead.
        boolean foundModded = false;
        for (ServerLevel level : server.getAllLevels()) {
            String id = OdbBorderManager.dimensionId(level);
            if (!isVanillaDimensionId(id)) {
                if (!foundModded) {
                    source.sendSuccess(() -> Component.literal("Loaded modded dimensions:").withStyle(ChatFormatting.YELLOW), false);
                    foundModded = true;
                }
                source.sendSuccess(() -> Component.literal("  ").withStyle(ChatFormatting.GRAY)
                        .append(OdbText.dimension(id)), false);
            }
        }
        if (!foundModded) {
            source.sendSuccess(() -> Component.literal("No loaded modded dimensions detected.").withStyle(ChatFormatting.DARK_GRAY), false);
        }
        return 1;
    }

    /**
     * One help row: the command in OdbText's command style, a dark-gray separator, then the
     * description in white. It is never broadcast.
     */
    private static void helpLine(CommandSourceStack source, String command, String description) {
        source.sendSuccess(() -> OdbText.command(command)
                .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(description).withStyle(ChatFormatting.WHITE)), false);
    }

    /**
     * Shared notice printed after setRadius or setCenter reports a cleared job, or after remove of
     * a dimension that had a job. It is not broadcast.
     */
    private static void sendPregenInvalidated(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("Safety: the saved pregeneration job for this dimension was cleared because its ODBP border geometry changed.")
                .withStyle(ChatFormatting.YELLOW), false);
    }

    /**
     * here, in any letter case, goes straight to the command source's level without calling
     * resolveLevel. Any other text must resolve to a loaded level; if it does not, two failure
     * lines are sent and 0 is returned without running the action, so an action can rely on having
     * a level.
     */
    private static int withLoadedDimension(CommandContext<CommandSourceStack> context, String argument, LevelAction action) {
        String raw = StringArgumentType.getString(context, argument);
        if (raw.equalsIgnoreCase("here")) {
            return action.run(context.getSource().getLevel());
        }
        Optional<ServerLevel> level = OdbBorderManager.resolveLevel(context.getSource().getServer(), raw);
        if (level.isEmpty()) {
            context.getSource().sendFailure(Component.literal("Unknown or unloaded dimension: " + raw)
                    .withStyle(ChatFormatting.RED));
            context.getSource().sendFailure(Component.literal("Use /odbp dimensions to see valid dimension names and loaded modded IDs.")
                    .withStyle(ChatFormatting.YELLOW));
            return 0;
        }
        return action.run(level.get());
    }

    /**
     * Unlike withLoadedDimension, no loaded level is needed: any text that canonicalDimensionId
     * accepts passes. A null return has already been reported to the source, so callers only need
     * to return 0.
     */
    private static String canonicalOrFail(CommandSourceStack source, String raw) {
        if (raw.equalsIgnoreCase("here")) {
            return OdbBorderManager.dimensionId(source.getLevel());
        }
        String canonical = OdbBorderManager.canonicalDimensionId(raw);
        if (canonical == null) {
            source.sendFailure(Component.literal("Invalid dimension name/resource ID: " + raw).withStyle(ChatFormatting.RED));
            source.sendFailure(Component.literal("Use /odbp dimensions to see valid dimension names and loaded modded IDs.")
                    .withStyle(ChatFormatting.YELLOW));
        }
        return canonical;
    }

    /**
     * The four aliases are offered every time. The loop skips vanilla ids, since those aliases
     * already cover them, and adds each loaded modded id in full.
     */
    private static CompletableFuture<Suggestions> suggestDimensions(CommandContext<CommandSourceStack> context,
                                                                    SuggestionsBuilder builder) {
        builder.suggest("here");
        builder.suggest("overworld");
        builder.suggest("nether");
        builder.suggest("end");
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) {
            String id = OdbBorderManager.dimensionId(level);
            if (!isVanillaDimensionId(id)) {
                builder.suggest(id);
            }
        }
        return builder.buildFuture();
    }

    /**
     * Offers only dimensions that have a saved job or a saved border. The TreeSet removes
     * duplicates when a dimension has both and keeps the modded ids sorted.
     */
    private static CompletableFuture<Suggestions> suggestPregenDimensions(CommandContext<CommandSourceStack> context,
                                                                          SuggestionsBuilder builder) {
        MinecraftServer server = context.getSource().getServer();
        Set<String> ids = new TreeSet<>();
        ids.addAll(OdbPregenSavedData.get(server).getAllJobs().keySet());
        ids.addAll(OdbSavedData.get(server).getAllBorders().keySet());
        String here = OdbBorderManager.dimensionId(context.getSource().getLevel());
        // here is suggested only if the source's current dimension is in that set, and each
        // vanilla alias only if its full id is.
        if (ids.contains(here)) {
            builder.suggest("here");
        }
        if (ids.contains("minecraft:overworld")) {
            builder.suggest("overworld");
        }
        if (ids.contains("minecraft:the_nether")) {
            builder.suggest("nether");
        }
        if (ids.contains("minecraft:the_end")) {
            builder.suggest("end");
        }
        ids.stream().filter(id -> !isVanillaDimensionId(id)).forEach(builder::suggest);
        return builder.buildFuture();
    }

    /**
     * Exact, case-sensitive matches on the three vanilla ids, so aliases such as overworld do not
     * count.
     */
    private static boolean isVanillaDimensionId(String id) {
        return id.equals("minecraft:overworld")
                || id.equals("minecraft:the_nether")
                || id.equals("minecraft:the_end");
    }

    /**
     * Whole values drop their decimals: 40000.0 becomes 40,000, while 2500.5 becomes 2,500.50.
     * Locale.ROOT fixes comma grouping and a dot as the decimal separator.
     */
    private static String format(double value) {
        if (Math.rint(value) == value) {
            return String.format(Locale.ROOT, "%,.0f", value);
        }
        return String.format(Locale.ROOT, "%,.2f", value);
    }

    /**
     * Two decimals followed by a literal percent sign, e.g. 12.3 becomes 12.30%.
     */
    private static String formatPercent(double value) {
        return String.format(Locale.ROOT, "%.2f%%", value);
    }

    /**
     * Grouped with commas under Locale.ROOT, e.g. 1234567 becomes 1,234,567.
     */
    private static String formatLong(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * A negative value is read as "no estimate yet" and shown as calculating. Otherwise only the
     * two largest non-zero units are shown: 3725 seconds gives 1h 2m, 125 gives 2m 5s, and 45
     * gives 45s.
     */
    private static String formatEta(long seconds) {
        if (seconds < 0L) {
            return "calculating";
        }
        // Integer division splits the total. For 3725, hours is 1, minutes is (3725 % 3600) / 60 =
        // 2, and secs is 3725 % 60 = 5.
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }

    /**
     * Command body that runs once withLoadedDimension has a ServerLevel. Its int becomes the
     * command result.
     */
    @FunctionalInterface
    private interface LevelAction {
        int run(ServerLevel level);
    }

    /**
     * Shape of the id-based pregen actions. pausePregen, resumePregen, cancelPregen and
     * showPregenStatus are passed in as method references.
     */
    @FunctionalInterface
    private interface DimensionAction {
        int run(CommandSourceStack source, String dimensionId);
    }
}
