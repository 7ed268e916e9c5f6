// Stand-in for Mojang's brigadier CommandDispatcher: holds the registered command tree, runs a typed line
// through it and answers completions. A node whose requirement the source fails is hidden from it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = walk(words, words.length, context);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /**
     * The last word of the input is the one being typed: literals below the words before it are offered
     * when they start with it, and each argument there answers from its suggestion provider.
     */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        String typed = words[words.length - 1];
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = walk(words, words.length - 1, context);
        List<String> result = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : node == null ? roots : node.getArguments()) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            if (child instanceof LiteralArgumentBuilder<?> literal) {
                if (literal.getLiteral().toLowerCase(Locale.ROOT).startsWith(typed.toLowerCase(Locale.ROOT))) {
                    result.add(literal.getLiteral());
                }
            } else if (child instanceof RequiredArgumentBuilder<?, ?> argument && argument.getSuggestionsProvider() != null) {
                @SuppressWarnings("unchecked")
                SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                result.addAll(provider.getSuggestions(context, new SuggestionsBuilder()).join().getList());
            }
        }
        return new Suggestions(result);
    }

    private ArgumentBuilder<S, ?> walk(String[] words, int count, CommandContext<S> context) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = null;
        for (int i = 0; i < count; i++) {
            node = match(node == null ? roots : node.getArguments(), words[i], context);
        }
        return node;
    }

    /**
     * A literal that matches wins over the arguments beside it, as in brigadier. When no argument takes
     * the word, the last argument's refusal is reported.
     */
    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> children, String word, CommandContext<S> context)
            throws CommandSyntaxException {
        S source = context.getSource();
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                    && child.getRequirement().test(source)) {
                return child;
            }
        }
        CommandSyntaxException refusal = new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                try {
                    context.putArgument(argument.getName(), argument.getType().parse(word));
                    return child;
                } catch (CommandSyntaxException exception) {
                    refusal = exception;
                }
            }
        }
        throw refusal;
    }
}
