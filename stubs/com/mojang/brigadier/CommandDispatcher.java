// Stand-in for Brigadier: written from PritaVan's callers, not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Holds the command tree; execute() parses a typed line word by word down the tree and runs the
// command of the node the line ends on.
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = parse(root, reader, source, args);
        return node.getCommand().run(new CommandContext<>(source, input, args));
    }

    // Literals that match the next word are tried first; otherwise each argument in turn. A node
    // whose requirement the source fails is invisible. The first path that reaches the end of the
    // line on a node with a command wins.
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        String input = reader.getString();
        if (!reader.canRead()) {
            if (node.getCommand() != null) return node;
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", input, start);
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                        input, start);
            }
            reader.skip();
            start = reader.getCursor();
        }
        String word = reader.getRemaining().split(" ", -1)[0];
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() && child.getName().equals(word) && child.canUse(source)) candidates.add(child);
        }
        if (candidates.isEmpty()) {
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.isLiteral() && child.canUse(source)) candidates.add(child);
            }
        }
        CommandSyntaxException error = null;
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            Map<String, Object> tried = new HashMap<>(args);
            try {
                if (child.isLiteral()) {
                    reader.setCursor(start + word.length());
                } else {
                    tried.put(child.getName(), child.getType().parse(reader));
                }
                CommandNode<S> end = parse(child, reader, source, tried);
                args.clear();
                args.putAll(tried);
                return end;
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        if (error != null) throw error;
        throw new CommandSyntaxException(node == root ? "Unknown or incomplete command, see below for error"
                : "Incorrect argument for command", input, start);
    }
}
