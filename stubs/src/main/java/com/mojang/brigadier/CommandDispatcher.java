// Stand-in for Brigadier (not served by any registry we reach): a dispatcher that parses the input
// word by word against the registered tree of literals and arguments and runs the node it reaches.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // Appends the builder as given; Brigadier builds a node and merges it with any root node
        // of the same name.
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Splits on spaces only, so quoted and greedy arguments are not read as they are by
        // Brigadier's StringReader.
        String[] words = input.trim().split(" +");
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        int cursor = 0;
        for (String word : words) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                    next = child;
                    break;
                }
            }
            CommandSyntaxException argumentError = null;
            for (int i = 0; next == null && i < children.size(); i++) {
                if (children.get(i) instanceof RequiredArgumentBuilder<?, ?> argument) {
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        next = children.get(i);
                    } catch (CommandSyntaxException e) {
                        argumentError = argumentError == null ? new CommandSyntaxException(e.getMessage(), cursor) : argumentError;
                    }
                }
            }
            if (next == null) {
                if (argumentError != null) throw argumentError;
                throw new CommandSyntaxException(node == null ? "Unknown command: " + word
                        : "Incorrect argument for command at '" + word + "'", cursor);
            }
            node = next;
            children = node.getChildren();
            cursor += word.length() + 1;
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input.trim(), cursor);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
