// Stand-in for Brigadier's CommandDispatcher: walks literals and arguments and runs the command of the last node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new CopyOnWriteArrayList<>();

    /**
     * Brigadier builds the node, merges it into its root and returns a LiteralCommandNode. This
     * stub stores the builder as it is, so a repeated literal becomes a second root.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        int pos = 0;
        while (pos < input.length()) {
            if (node != null) {
                if (input.charAt(pos) != ' ') throw unknown(input);
                pos++;
            }
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> c : children) {
                int end = c.parse(input, pos, args);
                if (end >= 0) { next = c; pos = end; break; }
            }
            if (next == null) throw unknown(input);
            node = next;
            children = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw unknown(input);
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    // host side: whether a root literal is this word (the client sends other commands to the server)
    public boolean hasRoot(String word) {
        for (ArgumentBuilder<S, ?> r : roots)
            if (r instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(word)) return true;
        return false;
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException("Unknown or incomplete command: /" + input);
    }
}
