/*
 * Builds styled chat text. Each helper maps a dimension id, outcome kind, priority, progress,
 * state or command string to a ChatFormatting color, and a few wrap strings as literal components
 * in that color, so all messages share one palette.
 */
package com.brimetra.ofonsdimensionalbordersandpregeneration;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class OdbText {
    private OdbText() {
    }

    static MutableComponent dimension(String dimensionId) {
        // Only the three vanilla ids get short names; any other id is shown as it is.
        String display = switch (dimensionId) {
            case "minecraft:overworld" -> "Overworld";
            case "minecraft:the_nether" -> "Nether";
            case "minecraft:the_end" -> "End";
            default -> dimensionId;
        };
        return Component.literal(display).withStyle(dimensionColor(dimensionId));
    }

    static ChatFormatting dimensionColor(String dimensionId) {
        return switch (dimensionId) {
            case "minecraft:overworld" -> ChatFormatting.GREEN;
            case "minecraft:the_nether" -> ChatFormatting.RED;
            case "minecraft:the_end" -> ChatFormatting.LIGHT_PURPLE;
            default -> ChatFormatting.YELLOW;
        };
    }

    static ChatFormatting processedColor() {
        return ChatFormatting.AQUA;
    }

    static ChatFormatting generatedColor() {
        return ChatFormatting.GREEN;
    }

    static ChatFormatting existingColor() {
        return ChatFormatting.YELLOW;
    }

    static ChatFormatting failedColor() {
        return ChatFormatting.RED;
    }

    /**
     * The switch has no default, so adding a priority constant fails to compile until it gets a
     * color here.
     */
    static ChatFormatting priorityColor(OdbPregenPriority priority) {
        return switch (priority) {
            case EXTREME -> ChatFormatting.RED;
            case HIGH -> ChatFormatting.GOLD;
            case MEDIUM -> ChatFormatting.YELLOW;
            case LOW -> ChatFormatting.GREEN;
        };
    }

    /**
     * Example: 49.9 is red, 50.0 is yellow and 80.0 is green; values above 100 or below 0 still
     * land in the outer bands.
     */
    static ChatFormatting progressColor(double percent) {
        if (percent < 50.0D) {
            return ChatFormatting.RED;
        }
        if (percent < 80.0D) {
            return ChatFormatting.YELLOW;
        }
        return ChatFormatting.GREEN;
    }

    /**
     * Exhaustive like priorityColor; running and complete share green.
     */
    static ChatFormatting stateColor(OdbPregenState state) {
        return switch (state) {
            case RUNNING -> ChatFormatting.GREEN;
            case PAUSED -> ChatFormatting.YELLOW;
            case COMPLETE -> ChatFormatting.GREEN;
        };
    }

    /**
     * Checks run in order and the first match wins, so "… pregen cancel" is red, not light purple,
     * because " cancel" is tested before " pregen". The leading spaces stop a keyword from
     * matching at the end of another word. The " set" suffix check covers the bare subcommand at
     * the end of a string, which " set " would miss.
     */
    static ChatFormatting commandColor(String command) {
        if (command.contains(" remove") || command.contains(" cancel") || command.contains(" hud off")) {
            return ChatFormatting.RED;
        }
        if (command.contains(" set ") || command.endsWith(" set") || command.contains(" start")) {
            return ChatFormatting.GOLD;
        }
        if (command.contains(" center") || command.contains(" pause")) {
            return ChatFormatting.YELLOW;
        }
        if (command.contains(" resume") || command.contains(" hud on")) {
            return ChatFormatting.GREEN;
        }
        if (command.contains(" list") || command.contains(" status") || command.contains(" dimensions")) {
            return ChatFormatting.AQUA;
        }
        if (command.contains(" help") || command.contains(" priority") || command.contains(" pregen")) {
            return ChatFormatting.LIGHT_PURPLE;
        }
        // Anything unmatched falls back to the same aqua used for list and status.
        return ChatFormatting.AQUA;
    }

    static MutableComponent command(String command) {
        return Component.literal(command).withStyle(commandColor(command));
    }

    /**
     * Gray labels paired with white values give status lines their label/value look.
     */
    static MutableComponent label(String label) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY);
    }

    static MutableComponent value(String value) {
        return Component.literal(value).withStyle(ChatFormatting.WHITE);
    }
}
