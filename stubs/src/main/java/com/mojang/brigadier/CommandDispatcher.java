// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses typed commands and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }
    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    private record Parse<S>(int cursor, Map<String, Object> args, List<CommandNode<S>> nodes, CommandSyntaxException error) {}

    private static CommandSyntaxException error(String message, StringReader reader) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }

    /** Tries the children of {@code node} in insertion order (a matching literal alone when there is one); the first parse that uses the whole input wins. */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args, List<CommandNode<S>> nodes) {
        List<CommandNode<S>> relevant = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren())
            if (child instanceof LiteralCommandNode<S> lit && lit.matches(reader)) { relevant.add(child); break; }
        if (relevant.isEmpty())
            for (CommandNode<S> child : node.getChildren()) if (child instanceof ArgumentCommandNode<?, ?>) relevant.add(child);
        Parse<S> best = null;
        CommandSyntaxException err = null;
        for (CommandNode<S> child : relevant) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> a = new LinkedHashMap<>(args);
            List<CommandNode<S>> n = new ArrayList<>(nodes);
            try {
                Object value = child.parse(r);
                if (r.canRead() && r.peek() != ' ') throw error("Expected whitespace to end one argument, but found trailing data", r);
                if (child instanceof ArgumentCommandNode<?, ?>) a.put(child.getName(), value);
            } catch (CommandSyntaxException e) {
                if (err == null) err = e;
                continue;
            }
            n.add(child);
            Parse<S> p;
            if (r.canRead(2)) {
                r.skip();
                p = parseNodes(child.getRedirect() != null ? child.getRedirect() : child, r, source, a, n);
            } else {
                p = new Parse<>(r.getCursor(), a, n, null);
            }
            if (p.cursor == reader.getString().length() && p.error == null) return p;
            if (best == null || p.cursor > best.cursor) best = p;
        }
        if (best != null) return best;
        return new Parse<>(reader.getCursor(), args, nodes, err);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> p = parseNodes(root, reader, source, new LinkedHashMap<>(), new ArrayList<>());
        if (p.cursor < input.length()) {
            if (p.error != null) throw p.error;
            reader.setCursor(p.cursor);
            throw error(p.nodes.isEmpty() ? "Unknown command" : "Incorrect argument for command", reader);
        }
        if (p.nodes.isEmpty() || p.nodes.get(p.nodes.size() - 1).getCommand() == null) {
            reader.setCursor(p.cursor);
            throw error("Unknown or incomplete command", reader);
        }
        Command<S> command = p.nodes.get(p.nodes.size() - 1).getCommand();
        return command.run(new CommandContext<>(source, input, p.args, command, p.nodes));
    }
}
